/*
 * Moves the sprite state owner from a start point to an end point. apply either starts a queued
 * move or ends the current one. To start, it copies the owner's position and the target fields
 * into start, end and speed, and calls begin to time the move and turn the sprite. To end, it may
 * turn the sprite toward direction and sets the final animation. step moves the owner on each
 * call: when target.getVersion() is 0 it goes by accumulated ticks, otherwise by the clock. Either
 * way it snaps to the end and calls apply(true) once the move is over.
 */
package unnamed;

/**
 * Moves a unit from its current position towards a target position over time.
 */
public class MoveState {
	/**
	 * The sprite state being moved; its position, facing, accel and pendingOffset are read and
	 * written here.
	 */
	final SpriteManager owner;
	public int speed;
	public int distance;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	/**
	 * targetX, targetY and targetSpeed hold the next move until apply copies them while queued is
	 * set.
	 */
	public int targetX;
	public int targetY;
	public int targetSpeed;
	public int direction;
	public int facingOffset;
	public int finalFacingOffset;
	public int startTick;
	public int finishTick;
	public boolean usePath;
	public boolean moving;
	public boolean queued;
	public boolean adjusting;
	public boolean started;
	public int regionX;
	public int regionY;
	/**
	 * A reused pair filled with facing, then default facing; begin returns this same array.
	 */
	public int[] outPosition;
	public Unit mover;
	public Unit target;
	public MoveState(SpriteManager owner) {
		this.owner = owner;
		queued = false;
		adjusting = false;
		outPosition = new int[2];
	}
	
	public void apply(boolean updateUnitState) {
		if (queued) {
			startX = owner.posX;
			startY = owner.posY;
			endX = targetX;
			endY = targetY;
			speed = targetSpeed;
			queued = false;
			moving = true;
			int[] pos = begin();
			owner.setFacing(pos[0]);
			owner.setStance(pos[0]);
			owner.setDefaultFacing(pos[1]);
			// Selectable movers animate by facing and other movers by defaultFacing; every
			// mover-based activateFirst call in this class makes the same choice.
			if (mover.canBeSelected()) {
				owner.activateFirst(facingOffset + owner.facing);
			} else {
				owner.activateFirst(facingOffset + owner.defaultFacing);
			}
		} else {
			moving = false;
			if (adjusting) {
				// The long cast keeps timeScale times the trig value from overflowing an int
				// before the division by 10000.
				int cosDir = (int) ((long) GameState.timeScale
						* GameUtil.cosDegrees(direction) / 10000L);
				int sinDir = (int) ((long) GameState.timeScale
						* GameUtil.sinDegrees(direction) / 10000L);
				int x = owner.posX + cosDir;
				int y = owner.posY + sinDir;
				GameUtil.computeDirection(owner.facing, owner.defaultFacing,
						owner.posX, owner.posY, x, y, outPosition);
				owner.setFacing(outPosition[0]);
				owner.setStance(outPosition[0]);
				owner.setDefaultFacing(outPosition[1]);
			}
			if (updateUnitState) {
				// Only this branch checks mover for null; without a mover no final animation is
				// chosen.
				if (mover != null) {
					if (mover.canBeSelected()) {
						owner.activateFirst(finalFacingOffset + owner.facing);
					} else {
						owner.activateFirst(finalFacingOffset + owner.defaultFacing);
					}
				}
			}
		}
	}
	
	public void step() {
		// Version 0 moves by ticks. pendingOffset gains target.state.tickCount on each step and is
		// capped at distance. For example, with distance 200, pendingOffset 50 and dx 100, x
		// becomes startX + 25.
		if (target.getVersion() == 0) {
			if (target.enabled) {
				owner.posX = endX;
				owner.posY = endY;
				apply(true);
			} else {
				int dx = endX - startX;
				int dy = endY - startY;
				owner.pendingOffset += target.state.tickCount;
				int offset = owner.pendingOffset;
				if (offset > distance) {
					offset = distance;
				}
				int x;
				int y;
				// A zero distance would divide by zero, so the owner is placed straight at the
				// end.
				if (distance == 0) {
					x = endX;
					y = endY;
				} else {
					x = startX + dx * offset / distance;
					y = startY + dy * offset / distance;
				}
				owner.posX = x;
				owner.posY = y;
				SpriteManager state = target.state;
				// When target is hidden, target.state is turned toward the end from the owner's
				// new position.
				if (!target.visible) {
					GameUtil.computeDirection(state.facing,
							state.defaultFacing, owner.posX, owner.posY,
							endX, endY, outPosition);
					state.setFacing(outPosition[0]);
					state.setStance(outPosition[0]);
					state.setDefaultFacing(outPosition[1]);
					state.activateFirst(facingOffset + owner.facing);
				}
			}
		} else {
			// The clock-based move ends once the current time passes finishTick, or as soon as
			// target is enabled.
			if (Downloader.currentTime() > finishTick
					|| target.enabled) {
				owner.posX = endX;
				owner.posY = endY;
				apply(true);
			} else if (owner.posX != endX || owner.posY != endY) {
				int timeElapsed = Downloader.currentTime() - startTick;
				int x = endX;
				int y = endY;
				// Speed is in units per second, adjusted by accel as in begin. For example, 500 ms at
				// speed 200 and accel 0 moves 100 units.
				int movedDistance = timeElapsed * (speed * (owner.accel + 100) / 100) / 1000;
				// With zero distance, x and y stay at the end point and no division happens.
				if (distance != 0) {
					int dx = endX - startX;
					int dy = endY - startY;
					x = startX + dx * movedDistance / distance;
					y = startY + dy * movedDistance / distance;
				}
				owner.posX = x;
				owner.posY = y;
				if (!mover.visible) {
					GameUtil.computeDirection(owner.facing,
							owner.defaultFacing, owner.posX, owner.posY,
							endX, endY, outPosition);
					owner.setFacing(outPosition[0]);
					owner.setStance(outPosition[0]);
					owner.setDefaultFacing(outPosition[1]);
					if (mover.canBeSelected()) {
						owner.activateFirst(facingOffset + owner.facing);
					} else {
						owner.activateFirst(facingOffset + owner.defaultFacing);
					}
				}
			}
		}
	}

	/**
	 * With zero distance, outPosition keeps the current facings and the timing fields are left as
	 * they were. Otherwise begin restarts the clock and pendingOffset, and computeDirection fills
	 * outPosition toward the end.
	 */
	public int[] begin() {
		outPosition[0] = owner.facing;
		outPosition[1] = owner.defaultFacing;
		distance = GameUtil.distance(startX, startY, endX, endY);
		if (distance > 0) {
			// A single clock read keeps startTick and finishTick equal before the travel time is
			// added.
			finishTick = startTick = Downloader.currentTime();
			owner.pendingOffset = 0;
			if ((speed != 0) && (owner.accel > -100) && (speed * (owner.accel + 100) / 100 != 0)) {
				// accel is a percentage adjustment to speed. For example, distance 300, speed 100
				// and accel 50 give an effective speed of 150 and a finish 2000 ms after start.
				// When speed is 0, accel is at most -100 or the effective speed rounds down to 0,
				// finishTick equals startTick.
				finishTick += (1000 * distance) / (speed * (owner.accel + 100) / 100);
			}
			GameUtil.computeDirection(owner.facing, owner.defaultFacing, startX,
					startY, endX, endY, outPosition);
		}
		return outPosition;
	}

	/**
	 * Ends the current move where the unit stands, as apply does on arrival; false leaves it
	 * running.
	 */
	public void setHalted(boolean halted) {
		// queued is cleared first so that apply takes its stopping branch rather than starting a
		// pending move.
		if (halted && moving) {
			queued = false;
			apply(true);
		}
	}
}
