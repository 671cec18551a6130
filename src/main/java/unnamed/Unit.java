/*
 * Abstract base for a map actor that wraps a SpriteManager holding its position, facing and child
 * animations, and reports events to a script VM by calling "GameCommand" with a numeric code and a
 * parameter. It has two movement modes, both driven by tick(): a script-supplied step list
 * (setStepPath, followSteps) and a pathfinding route of waypoints (startPath, followWaypoints),
 * with the step list taking priority while pendingMove is set. A leader keeps up to
 * OFFSET_PAIRS.length/2 followers in a formation around its facing. Timed effect sprites keyed by
 * serial, skills, tags and a string attribute map also live here. Subclasses supply draw and
 * canBeSelected; tick() is expected once per frame.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Unit implements AnimationEndListener, AnimSource, AttributeMap {
    public static final byte STATE_NONE = 0;

    public static final int STATE_IDLE = 6;
    public static final int STATE_MOVE = 7;
    public static final int STATE_ATTACK = 8;

    /**
     * Applied to the SpriteManager in the constructor and used as the base speed until setState
     * changes it.
     */
    public static final short DEFAULT_SPEED = 90;
    public int stepCount, turnCount;
    public boolean pendingMove, pathActive;
    /**
     * pathRange is the stop distance to the goal (0 means walk the whole route), pathSpeed is
     * handed to each moveTo, and pathTarget is the id of a unit being chased, -1 after resetPath.
     */
    protected int pathRange, pathSpeed, pathTarget;
    protected boolean pathFollowing;
    /**
     * The waypoint last handed to moveTo, so the same move is not reissued on every tick; nulled
     * whenever a new route starts.
     */
    protected short[] lastPathStep;
    /**
     * Payload sent with code 10120 when a route finishes and with 10121 when the player replaces
     * an unfinished route.
     */
    protected int[] pathPoints;
    /**
     * maxX/maxY are passed to moveTo for this unit's own moves, minX/minY for its moves as a
     * follower; stepX/stepY are the values reported with code 10170 after idling.
     */
    public int minX, minY, maxX, maxY;
    public int stepX, stepY;
    /**
     * Counts consecutive ticks without movement, selection or lock; see tick().
     */
    private int idleTicks;
    public Unit leader;
    public boolean autoTarget, autoTargetLocked;
    public int[] savedState;
    public Object[] extraData;
    /**
     * Set once by saveTarget and kept until something sets it back to null.
     */
    public int[] savedPosition;
    /**
     * Holds Unit instances whose leader is this unit; addFollower caps it at OFFSET_PAIRS.length/2
     * entries.
     */
    protected Vector followers;
    public ChannelPoller ticker;
    private String[] tags;
    public boolean visible, needsRedraw;
    /**
     * Owns position, facing, stance, speed and child sprites; state.state is its MoveState, used
     * for halting and region values.
     */
    public SpriteManager state;
    protected ScriptVm scriptVm;
    protected boolean aggressive, mirrored, lockDirection, locked;
    public boolean enabled;
    public int range, priority, speed, damage, mana;
    /**
     * Returned through getVersion and passed to findPath, so pathfinding depends on it.
     */
    private byte type;
    public byte direction;
    /**
     * id is returned by getCount/getUnitId; index is the key used by GameState.team lookups and as
     * pathTarget when another unit chases this one.
     */
    private int id, index;
    public int team;
    public boolean hidden;
    private String name;
    protected boolean canMove = true;
    protected int level;
    public boolean hasSubtitle = false;
    public boolean dead = false;
    /**
     * Maps each skill id to the same Integer; while it holds any entry, startPath refuses to plan
     * a route.
     */
    public Hashtable skillIds = new Hashtable();
    private int moveSpeed;
    /**
     * The step last handed to moveTo by followSteps, compared by value to avoid reissuing it.
     */
    private int[] lastStep;
    /**
     * Queue of int[]{x, y} steps filled by setStepPath and consumed front to back by followSteps.
     */
    Vector commandQueue = new Vector();
    /**
     * Route of short[]{x, y} pixel points: the exact start, cell centers, then the exact target.
     */
    protected Vector waypoints = new Vector();
    /**
     * Effect sprites keyed by their serial; a second sprite with the same serial replaces the
     * first.
     */
    private Hashtable effects = new Hashtable();
    /**
     * Set when a follower had to fall back to the leader's position; makes later followers fall
     * back too until updateFollowers clears it.
     */
    private boolean blocked;
    /**
     * Generic key/value store; also holds sprites registered by registerAnim under "vmDataAnimate"
     * plus the animation name.
     */
    private Hashtable attributes = new Hashtable();
    private boolean inCombat;
    public boolean active, marked;
    public boolean infoLoaded, infoRequested;

    /**
     * Starts with a fixed default name, a SpriteManager bound to this unit at DEFAULT_SPEED,
     * facing and stance 0, moving on and pathing off. pathTarget stays 0 here until the first
     * resetPath sets it to -1.
     */
    protected Unit(int type, int id, int index){
        followers = new Vector();
        autoTarget = false;
        autoTargetLocked = false;
        savedState = null;
        extraData = null;
        savedPosition = null;
        this.type = (byte)type;
        this.id = id;
        this.index = index;
        this.name = "Không rõ";
        state = new SpriteManager(this);
        state.setSpeed(DEFAULT_SPEED);
        lockDirection = false;
        state.setFacing(0);
        state.setStance(0);
        state.setMoving(true);
        state.setUsePathing(false);
    }
    
    // Resolves the horizontal anchor of an effect from its flags and the owner's bounds.
    private int adjustX(int flags, int[] bounds) {
        // The first matching flag wins, in the order 8 (right edge), 16 (horizontal center), 64
        // (unit's x); otherwise the left edge. Example: bounds {100, 50, 40, 60} with flag 16
        // gives 100 + 20 = 120.
        int x = bounds[0];
        if((flags & 8) != 0) {
            x += bounds[2];
        } else if((flags & 16) != 0) {
            x += bounds[2] >> 1;
        } else if((flags & 64) != 0) {
            x = this.state.getPosX();
        }

        return x;
    }

    // Resolves the vertical anchor of an effect from its flags and the owner's bounds.
    private int adjustY(int flags, int[] bounds) {
        // Flags are checked in the order 2 (bottom), 32 (vertical middle), 128 (unit's y), 256
        // (above by text height); otherwise the top edge. Example: bounds {100, 50, 40, 60} with
        // flag 32 gives 50 + 30 = 80.
        int y = bounds[1];
        if((flags & 2) != 0) {
            y += bounds[3];
        } else if((flags & 32) != 0) {
            y += bounds[3] >> 1;
        } else if((flags & 128) != 0) {
            y = this.state.getPosY();
        } else if((flags & 256) != 0) {
            y -= this.state.getTextHeight();
        }

        return y;
    }

    /**
     * Advances the pathfinding route by one tick: stops within pathRange of the goal, skips
     * waypoints already reached, issues moveTo for the next one, and on an empty list either
     * finishes, re-plans toward a moved target, or resets.
     */
    private void followWaypoints() {
        if(this.waypoints.size() > 0) {
            // The goal is the last waypoint, but when chasing a unit that still exists its live
            // position replaces it, so the range check tracks a moving target.
            short[] last = (short[])this.waypoints.lastElement();
            short[] goal = new short[] {last[0], last[1]};
            int target = this.pathTarget;
            if(target >= 0) {
                Unit targetUnit = GameState.getById(target);
                if(targetUnit != null) {
                    goal[0] = (short)targetUnit.state.getPosX();
                    goal[1] = (short)targetUnit.state.getPosY();
                }
            }

            // A range of 0 disables early stopping; within range the MoveState is halted and the
            // route dropped, so the empty-list handling below runs in the same call.
            if(this.pathRange > 0 && GameUtil.distance(this.state.getPosX(), this.state.getPosY(), goal[0], goal[1]) <= this.pathRange) {
                this.state.state.setHalted(true);
                this.waypoints.removeAllElements();
            } else {
                short[] next = (short[])this.waypoints.firstElement();
                // Standing exactly on the first waypoint drops it and recurses, so several reached
                // points can be consumed in one tick; depth is bounded by the list size.
                if(this.state.getPosX() == next[0] && this.state.getPosY() == next[1]) {
                    this.waypoints.removeElementAt(0);
                    this.followWaypoints();
                    return;
                }

                // Compares by value, so moveTo is issued once per new waypoint rather than every
                // tick, which would restart the motion.
                if(this.lastPathStep == null || this.lastPathStep[0] != next[0] || this.lastPathStep[1] != next[1]) {
                    this.state.moveTo(next[0], next[1], this.maxX, this.maxY, this.pathSpeed, this);
                    this.lastPathStep = next;
                }
            }
        }

        if(this.waypoints.size() == 0) {
            // pathPoints is captured before resetPath nulls it, so the finished route's payload
            // can still be sent with 10120.
            if(!this.pathFollowing) {
                int[] points = this.pathPoints;
                this.resetPath();
                if(points != null) {
                    this.sendCommand(10120, points);
                }
            } else if(this.pathTarget >= 0) {
                short[] from = new short[] {(short)this.state.getPosX(), (short)this.state.getPosY()};
                if(this.waypoints.size() > 0) {
                    from = (short[])this.waypoints.lastElement();
                }

                Unit unit = GameState.getById(this.pathTarget);
                if(unit != null && GameUtil.distance(from[0], from[1], unit.state.getPosX(), unit.state.getPosY()) > this.pathRange) {
                    this.startPath(this.state.getPosX(), this.state.getPosY(), unit.state.getPosX(), unit.state.getPosY(), this.pathRange, this.pathSpeed, this.pathTarget, this.pathPoints, this.pathFollowing);
                } else if(unit == null) {
                    this.resetPath();
                }
            } else {
                this.resetPath();
            }
        }

    }

    public Object queryValue(int what, Object param) {
        return null;
    }

    public int getTeam() {
        return this.team;
    }

    /**
     * Same stepping scheme as followWaypoints but for the script step list, at moveSpeed and
     * without a range check; an emptied list calls clearSteps, which ends pendingMove so tick
     * falls back to the route.
     */
    public void followSteps() {
        if(this.commandQueue.size() > 0) {
            int[] step = (int[])this.commandQueue.firstElement();
            if(this.state.getPosX() == step[0] && this.state.getPosY() == step[1]) {
                this.commandQueue.removeElementAt(0);
                this.followSteps();
                return;
            }

            if(this.lastStep == null || this.lastStep[0] != step[0] || this.lastStep[1] != step[1]) {
                this.state.moveTo(step[0], step[1], this.maxX, this.maxY, this.moveSpeed, this);
                this.lastStep = step;
            }
        }

        if(this.commandQueue.size() == 0) {
            this.clearSteps();
        }

    }

    public int getLayer() {
        return this.state.getHomeX();
    }

    /**
     * Detaches every follower by clearing its leader before emptying the list, so no follower
     * keeps pointing at this unit.
     */
    public void clearFollowers() {
        int count = this.followers.size();

        for(int i = 0; i < count; ++i) {
            ((Unit)this.followers.elementAt(i)).leader = null;
        }

        this.followers.removeAllElements();
    }

    public int getTileRow() {
        return this.state.getHomeY();
    }

    public void removeFollower(Unit follower) {
        follower.leader = null;
        this.followers.removeElement(follower);
    }

    public int getAutoTarget() {
        return this.autoTarget?1:0;
    }

    /**
     * Locks both this unit and the VM, registers this unit and the parameter as VM objects and
     * passes their handles with the code to the script's "GameCommand"; scriptVm must be non-null
     * here.
     */
    public synchronized void sendCommand(int code, Object param) {
        synchronized(this.scriptVm) {
            int[] args = new int[] {
                this.scriptVm.addObject(this), code, this.scriptVm.addObject(param)
            };
            this.scriptVm.callByName("GameCommand", args);
        }

    }

    public boolean isBusy() {
        return this.state.isSelected();
    }

    /**
     * Without a VM the parameter comes back unchanged as the default; otherwise it is boxed, sent
     * like sendCommand, and the script's integer result is returned.
     */
    public int sendCommandForResult(int code, int param) {
        if(this.scriptVm == null) {
            return param;
        } else {
            synchronized(this.scriptVm) {
                int[] args = new int[] {
                    this.scriptVm.addObject(this), code, this.scriptVm.addObject(new Integer(param))
                };

                return this.scriptVm.callByName("GameCommand", args);
            }
        }
    }

    public int getDamage() {
        return this.damage;
    }

    /**
     * Places followers around a base point behind or beside the leader, chosen by facing and
     * follower count, and moves each one that is out of its slot.
     */
    void updateFollowers() {
        int count = this.followers.size();
        if(count > 0) {
            int spacingX = 10;
            int spacingY = 20;
            // Example: facing 0 with two followers keeps spacing 10 by 20; facing sideways with
            // two gives 20 by 10; any other count uses 20 by 20.
            if(this.state.getFacing() != 0 && this.state.getFacing() != 3) {
                if(count == 2) {
                    spacingY = 10;
                    spacingX = 20;
                } else {
                    spacingX = 20;
                }
            } else if(count != 2) {
                spacingX = 20;
            }

            // The base point is the leader's position offset by the spacing times the direction
            // scale pair for the current facing, at index facing*2 and facing*2+1.
            int baseX = this.state.getPosX() + spacingX * GameUtil.dirScaleX[this.state.getFacing() << 1];
            int baseY = this.state.getPosY() + spacingY * GameUtil.dirScaleX[(this.state.getFacing() << 1) + 1];

            for(int i = 0; i < count; ++i) {
                Unit follower = (Unit)this.followers.elementAt(i);
                // Only followers whose home X matches the leader's are positioned.
                if(follower.state.getHomeX() == this.state.getHomeX()) {
                    // A follower standing exactly on its leader clears blocked and ends the whole
                    // pass, so later followers are not moved on this call.
                    if(follower.state.getPosX() == follower.leader.state.getPosX() && follower.state.getPosY() == follower.leader.state.getPosY()) {
                        this.blocked = false;
                        return;
                    }

                    // Formation slot offsets swap axes when the leader faces sideways.
                    int slot = i << 1;
                    int targetX = GameUtil.OFFSET_PAIRS[(this.state.getFacing() != 0 && this.state.getFacing() != 3 ? 1 : 0) + slot] * GameUtil.DIAG_DX[this.state.getFacing() << 1] + baseX;
                    int targetY = baseY + GameUtil.OFFSET_PAIRS[slot + (this.state.getFacing() != 0 && this.state.getFacing() != 3 ? 0 : 1)] * GameUtil.DIAG_DX[(this.state.getFacing() << 1) + 1];
                    if(follower.state.getPosX() != targetX || follower.state.getPosY() != targetY) {
                        // If the follower stands on a walkable spot and no earlier follower fell
                        // back, it heads for its slot; otherwise it heads to the leader and sets
                        // blocked, which sends the remaining followers of this pass to the leader
                        // as well.
                        if(GameState.view.isWalkable(follower.state.getPosX(), follower.state.getPosY()) && !this.blocked) {
                            follower.state.moveTo(targetX, targetY, follower.minX, follower.minY, follower.state.getSpeed(), this);
                        } else {
                            follower.state.moveTo(follower.leader.state.getPosX(), follower.leader.state.getPosY(), follower.minX, follower.minY, follower.state.getSpeed(), this);
                            this.blocked = true;
                        }
                    }
                }
            }
        }

    }

    public int getStance() {
        return this.priority;
    }

    public void setRegion(int x, int y, int width, int height, int offsetX, int offsetY) {
        int[] layout = new int[] {
            x, y, width, height, offsetX, offsetY
        };
        this.state.setLayout(layout);
    }

    public String getDisplayName() {
        return this.getName();
    }

    /**
     * Example: "Guard|a|b" sets name to "Guard" and tags to the split of "a|b"; text without '|'
     * (char code 124) keeps the whole text as name and clears tags. hasSubtitle is set in both
     * cases.
     */
    public void setNameWithTags(String text) {
        this.name = text;
        this.hasSubtitle = true;
        int separator = text.indexOf(124);
        if(separator >= 0) {
            this.name = text.substring(0, separator);
            this.tags = GameUtil.splitString(text.substring(separator + 1), '|');
        } else {
            this.tags = null;
        }

    }

    /**
     * Returns a new array on each call, so callers may keep or change it.
     */
    public int[] getPosition() {
        return new int[] {
            this.state.getPosX(), this.state.getPosY()
        };
    }

    /**
     * Plans a grid route from start to target and loads it as waypoints; returns false while any
     * skill is registered or when no path is found.
     */
    public boolean startPath(int startX, int startY,
            int targetX, int targetY,
            int range, int speed,
            int targetIndex, int[] params, boolean isFollow) {
        if(this.skillIds.size() > 0) {
            return false;
        } else {
            // The player's unfinished route is announced with 10121 and its old points before
            // resetPath discards them.
            if(this == GameState.player && this.pathPoints != null) {
                this.sendCommand(10121, this.pathPoints);
            }

            this.resetPath();
            MapRenderer map = GameState.view;
            int gridCellWidth = map.halfTileWidth;
            int gridCellHeight = map.halfTileHeight;
            // Pixel coordinates are divided by the half-tile size to get grid cells; e.g. with
            // halfTileWidth 16, x = 100 maps to column 6.
            short[][] path = map.findPath(startX / gridCellWidth, startY / gridCellHeight, targetX / gridCellWidth, targetY / gridCellHeight, this.type);
            // These flags are set even when no path is found; with pathTarget then -1, the next
            // followWaypoints call resets the route.
            if(isFollow) {
                this.pathActive = true;
                this.pathFollowing = true;
            }

            if(path != null) {
                this.pathActive = true;
                this.pathRange = range;
                this.pathSpeed = speed;
                this.pathTarget = targetIndex;
                this.lastPathStep = null;
                this.pathPoints = params;
                // The grid path's end cells are replaced by the exact start and target pixels, so
                // the unit ends precisely on the requested point.
                this.waypoints.addElement(new short[] {
                    (short)startX, (short)startY
                });

                // Inner path cells become waypoints at the cell centers.
                for(int i = 1; i < path.length - 1; ++i) {
                    Vector points = this.waypoints;
                    short[] cell = path[i];
                    MapRenderer view = GameState.view;
                    int cellWidth = view.halfTileWidth;
                    // Example: cell (3, 5) with half tiles 16 by 8 gives center (3*16+8, 5*8+4) =
                    // (56, 44).
                    short centerX = (short)(cell[0] * cellWidth + cellWidth / 2);
                    int cellHeight = view.halfTileHeight;
                    points.addElement(new short[] {
                        centerX, (short)(cell[1] * cellHeight + cellHeight / 2)
                    });
                }

                this.waypoints.addElement(new short[] {
                    (short)targetX, (short)targetY
                });
                // Keeps the raw grid path in a shared field until resetPath clears it.
                GameCanvas.lastPath = path;
                return true;
            } else {
                return false;
            }
        }
    }

    public int getSpeedBase() {
        return this.state.getSpeed();
    }

    /**
     * Moves the sprite that registerAnim stored under this name into the SpriteManager as a child
     * and drops the attribute, so registerAnim must have run with the same name first.
     */
    public void stopAnimation(String animationName) {
        String key = "vmDataAnimate" + animationName;
        FrameSprite sprite = (FrameSprite)this.attributes.get(key);
        this.state.addChild(sprite);
        this.attributes.remove(key);
    }

    public int getStepRate() {
        return this.state.getAccel();
    }

    public void applyAll(String childName, String[] labels) {
        int count = labels.length;

        for(int i = 0; i < count; ++i) {
            this.state.setChildLabel(childName, labels[i]);
        }

    }

    public byte getType() {
        return this.getVersion();
    }

    public void playEffect(String childName, int frame, int loops, int delay) {
        this.state.playChildAnim(childName, frame, loops, delay, this, false);
    }

    public int getLevel() {
        return this.level;
    }

    public void spawnEffect(int effectId, String text, int x, int y, int startX, int startY, int endX, int endY, int duration, int color, int delay, int flags) {
        this.state.addAnimatedEffect((byte)effectId, text, x, y, startX, startY, endX, endY, duration, color, delay, flags);
    }

    public boolean hasFeature(String featureName) {
        return this.state.hasChild(featureName);
    }

    public void spawnLabel(int id, String text, int x, int y, int startY, int endY, int duration, int color) {
        this.state.addSimpleEffect((byte)id, text, x, y, startY, endY, duration, color);
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setPositionTo(int x, int y) {
        this.state.queueFrame(this.state.getFacing(), x, y);
    }

    public boolean isCombatActive() {
        return this.inCombat;
    }

    /**
     * posX is stored as the sprite's layer and read back as anchor flags by adjustX/adjustY; posY
     * is stored as its speed and read back as the draw mode in drawEffects. The returned serial is
     * the key for removeEffect.
     */
    public int addEffect(FrameSprite sprite, int posX, int posY) {
        sprite.setLayer(posX);
        sprite.setSpeed(posY);
        sprite.setVisible(true);
        this.effects.put(new Integer(sprite.getSerial()), sprite);
        return sprite.getSerial();
    }

    public void removeSkill(int skillId) {
        this.skillIds.remove(new Integer(skillId));
    }

    public void sortChildren() {
        this.state.sortChildren();
    }

    public void forwardCommand(int code, Object param) {
        this.sendCommand(code, param);
    }

    public void playAnimation(String childName, int frame) {
        this.state.setChildFrame(childName, frame);
    }

    /**
     * A negative stance makes the stance follow the current facing.
     */
    public void setDirectionOrKeep(int stance) {
        if(stance < 0) {
            this.state.setStance(this.state.getFacing());
        } else {
            this.state.setStance(stance);
        }

    }

    /**
     * enabled and the moving flag are kept opposite; when an aggressive unit becomes enabled, the
     * player stops targeting it.
     */
    public void setSelected(boolean select) {
        this.enabled = select;
        this.state.setMoving(!select);
        if(select && this.aggressive) {
            AutoTargetUnit player = GameState.player;
            if(player != null && player.target == this) {
                player.clearTarget();
            }
        }

    }

    public void logAnimation(String name, int srcImage, int[] srcIndices, int dstImage, int[] dstIndices) {
        // count comes from srcIndices, so dstIndices must be at least as long.
        int count = srcIndices.length;
        System.out.println("[RPLDATA] ai=" + this.getName() + "/" + this.getIndex() + " anim=" + name + " srcImg=" + srcImage + " dstImg=" + dstImage + " count=" + count + " src0.." + (count > 0?srcIndices[0] + "~" + srcIndices[count - 1]:"-"));

        // Each source index k is paired with the destination index at the same position; e.g. src
        // {4, 5, 6} prints "src0..4~6" and makes three calls.
        for(int k = 0; k < count; ++k) {
            this.state.setChildBox(name, srcImage, srcIndices[k], dstImage, dstIndices[k]);
        }

    }

    /**
     * minX/minY are also mirrored into the MoveState region fields, so both copies change
     * together.
     */
    public void setBoundsRect(int minX, int minY, int maxX, int maxY, int stepX, int stepY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.stepX = stepX;
        this.stepY = stepY;
        MoveState moveState = this.state.state;
        moveState.regionX = minX;
        moveState.regionY = minY;
    }

    public void setLayer(int facing) {
        this.state.setDefaultFacing(facing);
    }

    public void removeEffect(int serial) {
        this.effects.remove(new Integer(serial));
    }

    public void setPaused(boolean paused) {
        this.locked = paused;
    }

    /**
     * Any existing child with this name is removed before the feature is applied.
     */
    public void addFeature(String featureName) {
        this.state.removeChild(featureName);
        Features.applyFeature(this, featureName, false);
    }

    public void setAggressive(boolean isAggressive) {
        this.aggressive = isAggressive;
    }

    public void addFeatures(String[] features) {
        for (int i = 0; i < features.length; i++) {
            String feature = features[i];
            Features.applyFeature(this, feature, false);
        }
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public void setAnimationName(String animationName) {
        this.state.activateChild(animationName);
    }

    public void setFrozen(boolean frozen) {
        this.state.setUsePathing(frozen);
    }

    public void setAnimationMode(String animationName, boolean pause) {
        if (pause) {
            this.state.pauseChild(animationName);
        } else {
            this.state.unpauseChild(animationName);
        }
    }

    /**
     * Sets facing and stance together, unlike setDirectionOrKeep which changes only the stance.
     */
    public void setStance(int stance) {
        this.state.setFacing(stance);
        this.state.setStance(stance);
    }

    @Override
    public byte getVersion() {
        return this.type;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setFacing(int facing) {
        this.direction = (byte)facing;
    }

    @Override
    public void onAnimationEnd(int callbackId, int serial) {
        this.sendCommand(10050, new int[] {
            callbackId, serial
        });
    }

    /**
     * Passes the current facing and mirrored flag, so only the direction lock can change, while
     * selection is forced off.
     */
    public void applyFlags(boolean lockDir) {
        this.updateState(this.state.getFacing(), false, lockDir, this.mirrored);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public void removeAttribute(String key) {
        this.attributes.remove(key);
    }

    public void setLocked(boolean locked) {
        this.state.setVisible(locked);
    }

    /**
     * points is a flat x,y list; e.g. {10, 20, 30, 40} queues (10,20) then (30,40), and an odd
     * trailing value is ignored. A loop appends (limit, visited) as a final step. pendingMove then
     * makes tick use this list instead of the route.
     */
    public void setStepPath(boolean isLoop, int rate, int limit, int visited, int[] points) {
        this.clearSteps();

        for(int i = 0; i < points.length >> 1; ++i) {
            this.commandQueue.addElement(new int[] {
                points[i << 1], points[(i << 1) + 1]
            });
        }

        if(isLoop) {
            this.commandQueue.addElement(new int[] {
                limit, visited
            });
        }

        this.moveSpeed = rate;
        this.pendingMove = true;
    }

    @Override
    public int getCount() {
        return this.id;
    }

    public void playWithData(String trackName, int frame, Object data, int[] tail) {
        if(data == null) {
            this.state.addLabel(trackName, frame, null, null);
        } else {
            // data is a name looked up among global objects and cast to TileSet.
            this.state.addLabel(trackName, frame, (TileSet)GameUtil.getGlobalObject((String)data), tail);
        }

    }

    public void setRegionAlias(int x, int y, int width, int height, int offsetX, int offsetY) {
        this.setRegion(x, y, width, height, offsetX, offsetY);
    }

    @Override
    public Object getAttribute(String key) {
        return this.attributes.get(key);
    }

    /**
     * Key and value are the same Integer, so adding an id twice keeps one entry.
     */
    public void addSkill(int skillId) {
        Integer key = new Integer(skillId);
        this.skillIds.put(key, key);
    }

    public void setIdle(boolean enable) {
        this.state.setLabelsEnabled(enable);
    }

    @Override
    public void setAttribute(String key, Object value) {
        this.attributes.put(key, value);
    }

    /**
     * Turns this unit toward the unit with the given id, using that unit's MoveState outPosition
     * as the output buffer. Facing changes only when not selected; stance and default facing
     * always change, and notify sends 10040.
     */
    public void copyStateFrom(int index, boolean notify) {
        Unit unit = GameState.getById(index);
        if(unit != null) {
            int[] result = unit.state.state.outPosition;
            GameUtil.computeDirection(this.state.getFacing(), this.state.getDefaultFacing(), this.state.getPosX(), this.state.getPosY(), unit.state.getPosX(), unit.state.getPosY(), result);
            if(!this.state.isSelected()) {
                this.state.setFacing(result[0]);
            }

            this.state.setStance(result[0]);
            this.state.setDefaultFacing(result[1]);
            if(notify) {
                this.sendCommand(10040, null);
            }
        }

    }

    public void saveTarget() {
        // Only the first call records the position; later calls keep it until savedPosition is
        // nulled.
        if(this.savedPosition == null) {
            this.savedPosition = new int[2];
            this.savedPosition[0] = this.state.getPosX();
            this.savedPosition[1] = this.state.getPosY();
        }

    }

    /**
     * Wraps the animation in a named sprite stored as an attribute for stopAnimation to retrieve,
     * then notifies the script with code 10020 and the name.
     */
    @Override
    public void registerAnim(String name, Animation anim) {
        FrameSprite sprite = new FrameSprite(name);
        sprite.setAnimation(anim);
        this.setAttribute("vmDataAnimate" + name, sprite);
        this.sendCommand(10020, name);
    }

    public void reset() {
        this.resetPath();
    }

    public void setTeam(int team) {
        this.team = team;
    }

    public boolean addFollower(Unit follower) {
        // Rejects null, a full formation, this unit's own leader (which would make a two-unit
        // loop) and duplicates; an accepted follower is taken from its previous leader first.
        if(follower != null && this.followers.size() < GameUtil.OFFSET_PAIRS.length >> 1 && follower != this.leader && !this.followers.contains(follower)) {
            if(follower.leader != null) {
                follower.leader.removeFollower(follower);
            }

            this.followers.addElement(follower);
            follower.leader = this;
            this.updateFollowers();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Jumps straight to the final queued step instead of walking there, then clears the queue.
     */
    public void applyLastStep() {
        if(this.commandQueue.size() > 0) {
            int[] step = (int[])this.commandQueue.lastElement();
            this.state.setPosition(step[0], step[1]);
        }

        this.clearSteps();
    }

    public void saveState(int[] values) {
        // Copies the values, so later changes to the caller's array do not affect savedState.
        this.savedState = new int[values.length];
        System.arraycopy(values, 0, this.savedState, 0, values.length);
    }

    public void fireAt(int startX, int startY, int endX, int endY, boolean flag, int speed, int height, int duration, int delay) {
        // Animates only when this unit shares the player's home X; otherwise it is parked at x =
        // -1000. GameState.player must be set.
        if(GameState.player.state.getHomeX() == this.state.getHomeX()) {
            this.state.startMove(startX, startY, endX, endY, flag, speed, height, duration, this, true, delay);
        } else {
            this.state.setPosition(-1000, startY);
        }

    }

    public void stop() {
        this.state.clearLabels();
    }

    public void setAnimationData(String name, int data) {
        // -1 clears the data; any other value stores the name with the boxed number.
        if(data == -1) {
            this.extraData = null;
        } else {
            this.extraData = new Object[2];
            this.extraData[0] = name;
            this.extraData[1] = new Integer(data);
        }

    }

    public boolean isIdle() {
        // Idle means the SpriteManager has no pending work and no effect sprite can still advance;
        // an empty effect table skips the scan.
        if(!this.state.hasPendingWork() && this.effects.size() == 0) {
            return true;
        } else if(!this.state.hasPendingWork()) {
            Enumeration sprites = this.effects.elements();

            while(sprites.hasMoreElements()) {
                if(((FrameSprite)sprites.nextElement()).canAdvance()) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public void clearSkills() {
        this.skillIds.clear();
    }

    public void setAutoTarget(boolean enable) {
        // Ignored while setOwnerFlag(1) has locked the choice.
        if(!this.autoTargetLocked) {
            this.autoTarget = enable;
        }

    }

    /**
     * Clears the route, halts the MoveState when the unit is not enabled, restores pathSpeed to
     * the current speed, and also clears locked and the shared lastPath.
     */
    public void resetPath() {
        this.pathActive = false;
        this.pathFollowing = false;
        this.pathRange = 0;
        this.pathTarget = -1;
        this.pathSpeed = this.state.getSpeed();
        this.waypoints.removeAllElements();
        this.lastPathStep = null;
        this.pathPoints = null;
        this.state.state.setHalted(!this.enabled);
        this.locked = false;
        GameCanvas.lastPath = null;
    }

    public int[] getHitbox() {
        return this.state.getBounds();
    }

    public void setNameAndTags(String text) {
        this.setNameWithTags(text);
    }

    /**
     * Empties the step list and ends pendingMove, so tick stops calling followSteps.
     */
    public void clearSteps() {
        this.commandQueue.removeAllElements();
        this.lastStep = null;
        this.pendingMove = false;
        this.moveSpeed = this.state.getSpeed();
    }

    public int getFrame() {
        return this.state.getStance();
    }

    public void setCellPos(int x, int y) {
        this.state.setPosition(x, y);
    }

    /**
     * Per frame: polls the ticker, updates effect sprites, advances the step list or else the
     * route, then counts idle ticks.
     */
    public void tick() {
        if(this.ticker != null) {
            this.ticker.poll();
        }

        Enumeration sprites = this.effects.elements();

        while(sprites.hasMoreElements()) {
            ((FrameSprite)sprites.nextElement()).update();
        }

        if(this.pendingMove) {
            this.followSteps();
        } else if(this.pathActive) {
            this.followWaypoints();
        }

        // Selected, moving or locked units never reach the limit, because the counter is reset
        // here and then incremented only to 1 below.
        if(this.state.isSelected() || this.state.state.moving || this.locked) {
            this.idleTicks = 0;
        }

        // After too many idle ticks, report the resting value to the script.
        if(this.idleTicks > GameCanvas.IDLE_LIMIT) {
            // With a route active, 10170 sends stepY when maxY differs; otherwise stepX when minY
            // differs. The counter resets either way; e.g. with a limit of 5 the check fires on
            // the seventh idle tick.
            if(this.pathActive) {
                if(this.maxY != this.stepY) {
                    this.sendCommand(10170, new Integer(this.stepY));
                }
            } else if(this.minY != this.stepX) {
                this.sendCommand(10170, new Integer(this.stepX));
            }

            this.idleTicks = 0;
        } else {
            ++this.idleTicks;
        }

    }

    public int[] getStatus() {
        // Layout: 0-2 facing, stance and default facing; 3-8 flags as 0/1; 9 level; 10 route
        // active; 11-12 step and turn counts.
        int[] status = new int[13];
        status[0] = this.state.getFacing();
        status[1] = this.state.getStance();
        status[2] = this.state.getDefaultFacing();
        status[3] = this.state.isSelected()?1:0;
        status[4] = this.lockDirection?1:0;
        status[5] = this.mirrored?1:0;
        status[6] = this.locked?1:0;
        status[7] = this.enabled?1:0;
        status[8] = this.canBeSelected()?1:0;
        int active = this.pathActive?1:0;
        status[9] = this.level;
        status[10] = active;
        status[11] = this.stepCount;
        status[12] = this.turnCount;
        return status;
    }

    public void setState(int value) {
        this.state.setSpeed(value);
    }

    /**
     * Applies a feature for each child name the SpriteManager holds, then notifies the script with
     * 10180.
     */
    public void loadFeatures() {
        Vector names = this.state.getChildNames();

        for(int index = 0; index < names.size(); ++index) {
            Features.applyFeature(this, (String)names.elementAt(index), false);
        }

        this.sendCommand(10180, null);
    }

    public FrameSprite getEffect(String name) {
        return this.state.getChild(name);
    }

    public void setTimeout(int value) {
        this.state.setAccel(value);
    }

    public abstract void draw(CanvasPainter painter, int offsetX, int offsetY);

    public int getHeading() {
        return this.state.getDefaultFacing();
    }

    public void setInCombat(boolean inCombat) {
        this.inCombat = inCombat;
    }

    /**
     * Draws effect sprites anchored by their layer flags, shifted by the gap between interpolated
     * and logical position so they track the smoothly drawn unit.
     */
    public void drawEffects(CanvasPainter painter, int offsetX, int offsetY, boolean overlayOnly) {
        int[] bounds = this.state.getBounds();
        Enumeration sprites = this.effects.elements();
        int shiftX = this.state.getInterpX() - this.state.getPosX();
        int shiftY = this.state.getInterpY() - this.state.getPosY();

        while(true) {
            while(sprites.hasMoreElements()) {
                FrameSprite sprite = (FrameSprite)sprites.nextElement();
                // The overlay pass draws only mode-2 sprites; the normal pass queues modes 0 and 3
                // on the map view with flag false or true, skips mode 2, and draws every other
                // mode directly.
                if(overlayOnly) {
                    if(sprite.getSpeed() == 2) {
                        sprite.draw(painter, this.adjustX(sprite.getLayer(), bounds) - offsetX + shiftX, this.adjustY(sprite.getLayer(), bounds) - offsetY + shiftY);
                    }
                } else {
                    int x = this.adjustX(sprite.getLayer(), bounds);
                    int y = this.adjustY(sprite.getLayer(), bounds);
                    if(sprite.getSpeed() == 0) {
                        GameState.view.addSpriteCommand(sprite, x - offsetX + shiftX, y - offsetY + shiftY, false);
                    } else if(sprite.getSpeed() == 3) {
                        GameState.view.addSpriteCommand(sprite, x - offsetX + shiftX, y - offsetY + shiftY, true);
                    } else if(sprite.getSpeed() != 2) {
                        sprite.draw(painter, x - offsetX + shiftX, y - offsetY + shiftY);
                    }
                }
            }

            return;
        }
    }

    public boolean isAttackable() {
        return this.aggressive;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOwnerFlag(int flag) {
        // 1 locks auto-targeting against setAutoTarget; any other value unlocks it.
        this.autoTargetLocked = flag == 1;
    }

    public boolean isMovable() {
        return this.canMove;
    }

    /**
     * Plans a route to a world point; a negative speed means the current speed, and -1 as target
     * id means no unit is chased. Returns false when there is no map view.
     */
    public boolean moveToward(int stopGap, int worldX, int worldY, int speed, int[] points, boolean routeMemory) {
        this.resetPath();
        // The player snaps onto a unit standing in the clicked cell.
        if(this == GameState.player && GameState.view != null) {
            int gridCellWidth = GameState.view.halfTileWidth;
            int gridCellHeight = GameState.view.halfTileHeight;
            if(gridCellWidth > 0 && gridCellHeight > 0) {
                for(int i = 0; i < GameState.sprites.size(); ++i) {
                    Unit unit = (Unit)GameState.sprites.elementAt(i);
                    // The first sprite whose grid cell matches the clicked cell wins; its exact
                    // position becomes the goal with a stop gap of 0.
                    if(unit != null && unit.state != null && unit.state.getPosX() / gridCellWidth == worldX / gridCellWidth && unit.state.getPosY() / gridCellHeight == worldY / gridCellHeight) {
                        worldX = unit.state.getPosX();
                        worldY = unit.state.getPosY();
                        stopGap = 0;
                        break;
                    }
                }
            }
        }

        boolean started = false;
        if(GameState.view != null) {
            int moveSpeed = speed < 0?this.state.getSpeed():speed;
            started = this.startPath(this.state.getPosX(), this.state.getPosY(), worldX, worldY, stopGap, moveSpeed, -1, points, routeMemory);
        }

        return started;
    }

    public int getFacing() {
        return this.state.getFacing();
    }

    /**
     * Passes the target's index so followWaypoints can track its live position and re-plan in
     * follow mode.
     */
    public boolean moveToUnit(int stopGap, int speed, Unit target, int[] points, boolean follow) {
        this.resetPath();
        boolean started = false;
        if(GameState.view != null) {
            speed = speed < 0?this.state.getSpeed():speed;
            started = this.startPath(this.state.getPosX(), this.state.getPosY(), target.state.getPosX(), target.state.getPosY(), stopGap, speed, target.getIndex(), points, follow);
        }

        return started;
    }

    public String[] getTags() {
        return this.tags;
    }

    public boolean hasSkill(int skillId) {
        return this.skillIds.get(new Integer(skillId)) != null;
    }

    public int isPlayerTurn() {
        return this.autoTargetLocked?1:0;
    }

    public int getDirectionByte() {
        return this.direction;
    }

    public boolean hasAllFeatures(String[] features) {
        for(int index = 0; index < features.length; ++index) {
            if(!this.state.hasChild(features[index])) {
                return false;
            }
        }

        return true;
    }

    public int getIndex() {
        return this.index;
    }

    public Unit getLeader() {
        return this.leader;
    }

    public String getName() {
        return this.name;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public abstract boolean canBeSelected();

    public int getSpeed() {
        return this.speed;
    }

    public boolean isInCombat() {
        return this.inCombat;
    }

    public int getRange() {
        return this.range;
    }

    /**
     * Facing changes also reset the stance; commands 10040 and 15050 go out only when facing,
     * selection, mirroring or the direction lock actually changed. Example: calling with all
     * current values returns without sending anything.
     */
    public void updateState(int facing, boolean selected, boolean lockDir, boolean mirror) {
        boolean changed = false;
        if(this.state.getFacing() != facing) {
            this.state.setFacing(facing);
            this.state.setStance(facing);
            changed = true;
        }

        if(this.state.isSelected() != selected || this.mirrored != mirror) {
            this.mirrored = mirror;
            this.state.setSelected(selected);
            changed = true;
        }

        if(this.lockDirection != lockDir) {
            this.lockDirection = lockDir;
        } else if(!changed) {
            return;
        }

        this.sendCommand(10040, null);
        this.sendCommand(15050, null);
    }

    public int getUnitId() {
        return this.getCount();
    }

    /** True while GameState.team lists this unit by its index. */
    public boolean inTeam() {
        return GameState.team.get(new Integer(this.getIndex())) != null;
    }

    public int getOwnerIndex() {
        return this.getIndex();
    }
}
