/*
 * Tracks one on-screen unit's position, movement, child animation sprites, timed overlay effects,
 * text labels and status bars, and draws them all relative to a view origin. tick() is the
 * per-frame update. It saves the previous position for interpolation, then moves the unit either
 * through the MoveState path that startMove and moveTo set up, or through stepMovement's velocity
 * or facing steps with optional collision clipping. It then updates children, ages effects,
 * promotes queued effects one at a time and expires timed text. draw() reads the interpolated
 * position and layers labels, effects, children, text and the health bar in a fixed order. The
 * cached box in offsets is rebuilt lazily from visible children whenever layoutDirty is set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SpriteManager {
    /**
     * Command id passed to Unit.sendCommandForResult by resolveFrameId for each frame-id half of
     * 10000 or more.
     */
    public static final int REMAP_BASE = 10221;
    public static final int MODE_MERGE = 13;
    public static final int MODE_SPLIT = 14;
    /**
     * Static, so shared by every instance; drawHealthBar raises these to 40 and 5 once the view is
     * at least 480 wide, and nothing shown sets them back.
     */
    public static int barWidth = 20;
    public static int barHeight = 3;
    /**
     * Cached global setting shared by all instances: -1 means not yet read, and 1 suppresses
     * health bars.
     */
    private static int hpBarFlag = -1;
    /**
     * Pixel height used by labels in the last drawLabels call, or 0 while labels are disabled.
     */
    private int textHeight;
    /**
     * Whole movement units for the current tick, produced by advanceTick and used by stepMovement
     * as the step length.
     */
    int tickCount;
    /**
     * Hundredths of a movement unit carried from one tick to the next so slow speeds still make
     * progress.
     */
    private int tickRemainder;
    /**
     * True when at least one child reported canAdvance during the last tick.
     */
    private boolean busy;
    public int pendingOffset;
    int posY;
    /**
     * Position before the last tick, the start point for getInterpX/getInterpY blending.
     */
    private int prevY;
    /**
     * Direction code for GameUtil's step helpers; in velocity mode stepMovement sets 1 for +x, 2
     * for -x, 0 for +y and 3 for -y.
     */
    byte facing;
    byte defaultFacing;
    private byte stance;
    /**
     * Stored as shorts, so setSpeed and setAccel truncate larger values.
     */
    private short speed;
    short accel;
    /**
     * Exposed as isSelected; lets tick step the unit freely even when no MoveState path is
     * running.
     */
    private boolean active;
    private boolean visible;
    /**
     * Master gate: when false, tick moves nothing.
     */
    private boolean canMove;
    /**
     * When set, stepMovement clips each step against GameState.clipRect instead of moving blindly.
     */
    private boolean usePathing;
    private boolean labelsEnabled;
    /**
     * Draw order of children; childrenByName indexes the same objects by name, and
     * addChild/removeChild keep the two in step.
     */
    private Vector children;
    private Hashtable childrenByName;
    /**
     * Starts at -1000 while posY starts at 0.
     */
    int posX;
    /**
     * Integer.MIN_VALUE until the first tick; while it holds that value, both interpolation
     * getters return the raw position.
     */
    private int prevX;
    /**
     * GameCanvas.frameCount value at which the frame queue last advanced.
     */
    private int lastFrame;
    /**
     * Second direction for diagonal steps, or -1 for none.
     */
    private int secondaryDirection;
    private boolean hasVelocity;
    private double velX;
    private double velY;
    /**
     * Sub-unit remainder of velocity movement carried between ticks.
     */
    private double fracX;
    private double fracY;
    /**
     * Box relative to the position as {x, y, width, height}: the union of visible children's frame
     * sizes, rebuilt by recalcStats.
     */
    private int[] offsets;
    /**
     * Each entry is Object[]{String text, Integer color, TileSet icons or null, int[] frame ids}.
     */
    private Vector labels;
    /**
     * Index 0 selects the label anchor, 1 is extra spacing between label rows, 2 the text style, 3
     * and 4 the x and y offsets, and 5 the label draw order.
     */
    private int[] layout;
    private Vector effects;
    /**
     * Each entry is Object[]{SpriteFrame, Integer ticks left}; only the first entry counts down.
     */
    private Vector pendingEffects;
    /**
     * Each entry is int[]{direction, length, scale, progress}, a temporary displacement applied to
     * children in draw.
     */
    private Vector frames;
    private int homeX;
    private int homeY;
    protected boolean layoutDirty;
    /**
     * Reused by every getBounds call, so the returned array is overwritten by the next call.
     */
    protected int[] boundsBuffer;
    /**
     * Timers handle for the current text, or -1 when no text timer is running.
     */
    private int textHandle;
    public String[] textLines;
    /**
     * -1 until resolved, then 0 (no bar) or 1 (draw bar); cached once the attribute lookup
     * succeeds.
     */
    private int attendantState;
    public MoveState state;
    public boolean near;
    public SpriteManager(Unit target) {
        this.children = new Vector();
        this.childrenByName = new Hashtable();
        this.posX = -1000;
        this.prevX = Integer.MIN_VALUE;
        this.lastFrame = Integer.MIN_VALUE;
        this.secondaryDirection = -1;
        this.hasVelocity = false;
        this.velX = 0.0;
        this.velY = 0.0;
        this.fracX = 0.0;
        this.fracY = 0.0;
        this.offsets = new int[4];
        this.labels = new Vector();
        this.layout = new int[6];
        this.effects = new Vector();
        this.pendingEffects = new Vector();
        this.frames = new Vector();
        this.homeX = -1;
        this.homeY = -1;
        this.layoutDirty = false;
        this.boundsBuffer = new int[4];
        this.textHandle = -1;
        this.textLines = null;
        this.attendantState = -1;
        (this.state = new MoveState(this)).mover = target;
    }
    /**
     * Draws ready effects and rebuilds the list of those still alive. Effects whose height is
     * above 0 are still in their start delay, so they are kept without drawing. In the
     * before-children pass only effects with bottom 2 are drawn and the rest wait for the later
     * pass. An effect is dropped once its progress counter (width) reaches its length (right).
     */
    private void drawEffects(final CanvasPainter painter, final int posX, final int posY, final boolean beforeChildren) {
        final int size = this.effects.size();
        final Vector<SpriteFrame> kept = new Vector<SpriteFrame>();
        for (int i = 0; i < size; ++i) {
            final SpriteFrame spriteFrame = (SpriteFrame)this.effects.elementAt(i);
            // height is counted down by tick, so a positive value means the effect has not started
            // yet.
            if (spriteFrame.height > 0) {
                kept.addElement(spriteFrame);
            }
            else if (beforeChildren && spriteFrame.bottom != 2) {
                kept.addElement(spriteFrame);
            }
            else {
                final int bottom = spriteFrame.bottom;
                // bottom 0 and 3 are handed to the view as frame commands, and the flag passed is
                // true only for 3.
                if (bottom == 0) {
                    GameState.view.addFrameCommand(spriteFrame, posX, posY, false);
                }
                else if (bottom == 3) {
                    GameState.view.addFrameCommand(spriteFrame, posX, posY, true);
                }
                else if (spriteFrame.flipped) {
                    final int width = spriteFrame.width;
                    final int offsetY = spriteFrame.offsetY;
                    if (width > offsetY) {
                        final int scaleY = spriteFrame.scaleY;
                        if (width - offsetY < scaleY) {
                            final int scaleX = spriteFrame.scaleX;
                            spriteFrame.draw(painter, posX + scaleX * offsetY * spriteFrame.offsetX, posY - scaleX * offsetY, spriteFrame.left, spriteFrame.frame, 0, 0, 0);
                        }
                        else {
                            final int scaleX = spriteFrame.scaleX;
                            spriteFrame.draw(painter, posX + scaleX * offsetY * spriteFrame.offsetX, posY - scaleX * offsetY - spriteFrame.alpha * (width - offsetY - scaleY), spriteFrame.left, spriteFrame.frame, 0, 0, 0);
                        }
                    }
                    else {
                        final int scaleX = spriteFrame.scaleX;
                        spriteFrame.draw(painter, posX + scaleX * width * spriteFrame.offsetX, posY - scaleX * width, spriteFrame.left, spriteFrame.frame, 0, 0, 0);
                    }
                }
                else {
                    // Plain effects get progress as a percentage; for example width 3 of right 12
                    // passes 25.
                    spriteFrame.draw(painter, posX, posY, spriteFrame.left, spriteFrame.frame, spriteFrame.top, spriteFrame.width * 100 / spriteFrame.right, spriteFrame.width);
                }
                // Effects already queued to the view are also dropped here once finished, even
                // though they are drawn later.
                if (spriteFrame.width < spriteFrame.right) {
                    kept.addElement(spriteFrame);
                }
            }
        }
        this.effects = kept;
    }
    /**
     * Draws or queues the label rows upward from an anchor point and records their total height in
     * textHeight. queued routes drawing through GameState.view commands, with onTop passed along;
     * otherwise the painter draws directly.
     */
    private void drawLabels(final CanvasPainter painter, final int x, final int y, final boolean queued, final boolean onTop) {
        if (this.labelsEnabled) {
            if (this.layoutDirty) {
                this.recalcStats();
            }
            final int size = this.labels.size();
            int lineY = y;
            int centerX = x;
            // Anchor 0 centres on the box and starts at its top; 1 uses the raw point; 2 uses the
            // raw x and the box top. Offsets 3 and 4 shift all of them, and any other mode leaves
            // x and y unchanged.
            switch (this.layout[0]) {
                case 2: {
                    centerX = x + this.layout[3];
                    lineY = y + this.offsets[1] + this.layout[4];
                    break;
                }
                case 1: {
                    centerX = x + this.layout[3];
                    lineY = y + this.layout[4];
                    break;
                }
                case 0: {
                    centerX = x + this.offsets[2] / 2 + this.offsets[0] + this.layout[3];
                    lineY = y + this.offsets[1] + this.layout[4];
                    break;
                }
                default: {
                    break;
                }
            }
            for (int i = 0; i < size; ++i) {
                final Object[] entry = (Object[])this.labels.elementAt(i);
                final String text = (String)entry[0];
                final int color = (Integer)entry[1];
                final TileSet icons = (TileSet)entry[2];
                final int[] frameIds = (int[])entry[3];
                // Text is centred on centerX. Icons run leftward from the text's left edge, each moved
                // by its frame height, and drawX is reset afterward so the text stays centred.
                int drawX = centerX - Downloader.defaultFont.stringWidth(text) / 2;
                // Row height is the font line height unless an icon is taller, in which case it
                // grows.
                int rowHeight = Downloader.lineHeight;
                if (icons != null) {
                    for (int j = 0; j < frameIds.length; ++j) {
                        // Each id may hold an overlay frame in the high half and a base frame in
                        // the low half; the overlay is drawn first so the base lands on top, and a
                        // negative high half means no overlay.
                        final int frameId = this.resolveFrameId(frameIds[j]);
                        final int overlayFrame = frameId >> 16;
                        final int baseFrame = frameId & 0xFFFF;
                        drawX -= icons.getFrameHeight(baseFrame);
                        rowHeight = Math.max(Downloader.lineHeight, icons.getFrameWidth(baseFrame));
                        if (queued) {
                            if (overlayFrame >= 0) {
                                GameState.view.addImageCommand(icons, overlayFrame, drawX, lineY - rowHeight / 2, 6, onTop);
                            }
                            GameState.view.addImageCommand(icons, baseFrame, drawX, lineY - rowHeight / 2, 6, onTop);
                        }
                        else {
                            if (overlayFrame >= 0) {
                                icons.drawAnchored(painter, overlayFrame, drawX, lineY - rowHeight / 2, 0, 6);
                            }
                            icons.drawAnchored(painter, baseFrame, drawX, lineY - rowHeight / 2, 0, 6);
                        }
                    }
                    drawX = centerX - Downloader.defaultFont.stringWidth(text) / 2;
                }
                // Style 1 draws plain text and 0 draws outlined text; any other value draws no
                // text, but the icons are still drawn and the row still advances.
                switch (this.layout[2]) {
                    case 1: {
                        if (queued) {
                            GameState.view.addLabelCommand(text, drawX, lineY, color, 0, 36, false, onTop);
                            break;
                        }
                        painter.setColor(color);
                        GameUtil.drawTextOffset(painter, text, drawX, lineY, 36);
                        break;
                    }
                    case 0: {
                        if (queued) {
                            GameState.view.addLabelCommand(text, drawX, lineY, color, 0, 36, true, onTop);
                            break;
                        }
                        GameUtil.drawOutlinedString(painter, text, drawX, lineY, color, 0, 36);
                        break;
                    }
                }
                // Rows stack upward, so each later label sits above the previous one.
                lineY -= rowHeight + this.layout[1];
            }
            // Example: anchor 0 with box top -40, layout[4] 0, two rows of height 12 and gap 2.
            // lineY ends at y-68, so textHeight is (y-40)-(y-68) = 28.
            this.textHeight = y + this.offsets[1] - lineY;
        }
        else {
            this.textHeight = 0;
        }
    }
    /**
     * Moves the unit one tick outside the MoveState path. Velocity mode derives the step and
     * direction from velX/velY; otherwise it uses facing and secondaryDirection as set. With
     * pathing, each move is tested against GameState.clipRect and the returned value is applied as
     * the distance moved.
     */
    private void stepMovement() {
        int sideStep = 0;
        int step = this.tickCount;
        byte facing = this.facing;
        int secondaryDirection = this.secondaryDirection;
        if (this.hasVelocity) {
            // The cast truncates toward zero and the remainder is carried over. Example: velX 0.3
            // with tickCount 2 gives 0.6, so no move this tick; the next tick gives 1.2, so it
            // moves 1 and keeps 0.2.
            final double moveX = this.velX * this.tickCount + this.fracX;
            final double moveY = this.velY * this.tickCount + this.fracY;
            final int stepX = (int)moveX;
            final int stepY = (int)moveY;
            this.fracX = moveX - stepX;
            this.fracY = moveY - stepY;
            int absX;
            if (stepX < 0) {
                absX = -stepX;
            }
            else {
                absX = stepX;
            }
            int absY;
            if (stepY < 0) {
                absY = -stepY;
            }
            else {
                absY = stepY;
            }
            // A tick with no whole movement returns early and leaves facing unchanged.
            if (absX == 0 && absY == 0) {
                return;
            }
            secondaryDirection = -1;
            int direction;
            // The larger axis becomes the facing and the smaller axis the side step; ties go to x.
            if (absX >= absY) {
                if (stepX >= 0) {
                    direction = 1;
                }
                else {
                    direction = 2;
                }
                step = absX;
                sideStep = absY;
                if (absY != 0) {
                    if (stepY > 0) {
                        secondaryDirection = 0;
                    }
                    else {
                        secondaryDirection = 3;
                    }
                }
            }
            else {
                if (stepY >= 0) {
                    direction = 0;
                }
                else {
                    direction = 3;
                }
                step = absY;
                sideStep = absX;
                if (absX != 0) {
                    if (stepX > 0) {
                        secondaryDirection = 1;
                    }
                    else {
                        secondaryDirection = 2;
                    }
                }
            }
            facing = (byte)direction;
        }
        else {
            if (secondaryDirection >= 0) {
                // Diagonal movement: scale the step by roughly 1/sqrt(2)
                final int diagonalStep = this.tickCount * 7071 / 10000;
                // A positive tickCount that scales to 0 (tickCount 1 gives 0) is forced to 1 so
                // diagonal movement never stalls.
                if (diagonalStep != 0 || this.tickCount <= 0) {
                    step = diagonalStep;
                }
                else {
                    step = 1;
                }
                sideStep = step;
            }
            else {
                sideStep = 0;
            }
        }
        final int[] array = new int[4];
        if (this.usePathing) {
            // Both probes below start from this same footprint, taken before any offset is applied
            // this tick.
            final int[] footprint = this.fillBounds(array, false);
            final int footX = footprint[0];
            final int footY = footprint[1];
            final int footWidth = footprint[2];
            final int footHeight = footprint[3];
            final int moved = GameState.clipRect(GameUtil.dirStepY((byte)0, facing, step) + footX, GameUtil.dirStepY((byte)1, facing, step) + footY, footWidth, footHeight, facing, step, footX, footY);
            if (secondaryDirection >= 0) {
                final int sideMoved = GameState.clipRect(GameUtil.dirStepY((byte)0, secondaryDirection, sideStep) + footX, GameUtil.dirStepY((byte)1, secondaryDirection, sideStep) + footY, footWidth, footHeight, secondaryDirection, sideStep, footX, footY);
                if (sideMoved > 0) {
                    this.addOffset(secondaryDirection, sideMoved);
                }
            }
            // Only a fully blocked primary move triggers the slide search; a partial move is
            // applied as is.
            if (moved == 0) {
                // Blocked: probe both perpendicular directions and slide along the freer one
                for (int multiple = 1; multiple <= GameCanvas.sweepLimit; multiple += GameCanvas.sweepStep) {
                    final int probeLength = step * multiple;
                    byte firstSide;
                    if (facing == 0) {
                        firstSide = 2;
                    }
                    else if (facing != 1 && facing != 2) {
                        if (facing == 3) {
                            firstSide = 2;
                        }
                        else {
                            firstSide = facing;
                        }
                    }
                    else {
                        firstSide = 3;
                    }
                    final int firstMoved = GameState.clipRect(GameUtil.dirStepY((byte)0, firstSide, probeLength) + footX, GameUtil.dirStepY((byte)1, firstSide, probeLength) + footY, footWidth, footHeight, firstSide, probeLength, footX, footY);
                    byte secondSide;
                    if (facing == 0) {
                        secondSide = 1;
                    }
                    else if (facing != 1 && facing != 2) {
                        if (facing == 3) {
                            secondSide = 1;
                        }
                        else {
                            secondSide = facing;
                        }
                    }
                    else {
                        secondSide = 0;
                    }
                    final int secondMoved = GameState.clipRect(GameUtil.dirStepY((byte)0, secondSide, probeLength) + footX, GameUtil.dirStepY((byte)1, secondSide, probeLength) + footY, footWidth, footHeight, secondSide, probeLength, footX, footY);
                    if (firstMoved != secondMoved) {
                        if (firstMoved > secondMoved) {
                            this.addOffset(firstSide, Math.min(firstMoved, tickCount >> 1));
                            break;
                        }
                        this.addOffset(secondSide, Math.min(secondMoved, tickCount >> 1));
                        break;
                    }
                    else {
                        // Both sides equally free means a longer probe is tried; both blocked ends
                        // the search.
                        if (firstMoved == 0) {
                            break;
                        }
                        continue;
                    }
                }
            }
            else {
                this.addOffset(facing, moved);
            }
        }
        else {
            // Without pathing, the main and side steps are both applied unchecked.
            this.addOffset(facing, step);
            if (secondaryDirection >= 0) {
                this.addOffset(secondaryDirection, sideStep);
            }
        }
    }
    /**
     * Rebuilds the cached box from visible children only; with none visible it stays all zeros.
     * Clearing layoutDirty here is what lets the lazy callers skip the rebuild until the next
     * playChildAnim.
     */
    private void recalcStats() {
        this.offsets[3] = 0;
        this.offsets[2] = 0;
        this.offsets[0] = 0;
        this.offsets[1] = 0;
        final int size = this.children.size();
        for (int i = 0; i < size; ++i) {
            final FrameSprite frameSprite = (FrameSprite)this.children.elementAt(i);
            if (frameSprite.isVisible()) {
                GameUtil.unionRect(this.offsets, frameSprite.getFrameSizes());
            }
        }
        this.layoutDirty = false;
    }
    // Queues the effect unless it is already running or queued
    private void queueEffect(final SpriteFrame spriteFrame) {
        int running = 0;
        boolean b = false;
        final int size = this.effects.size();
        int index = 0;
        while (true) {
            running = (b ? 1 : 0);
            if (index >= size) {
                break;
            }
            // Duplicates are judged by SpriteFrame.equals against both the running and the pending
            // lists.
            if (((SpriteFrame)this.effects.elementAt(index)).equals(spriteFrame)) {
                running = 1;
                break;
            }
            ++index;
        }
        final int pendingSize = this.pendingEffects.size();
        int pendingIndex = 0;
        int runningOrQueued;
        while (true) {
            runningOrQueued = running;
            if (pendingIndex >= pendingSize) {
                break;
            }
            if (((SpriteFrame)((Object[])this.pendingEffects.elementAt(pendingIndex))[0]).equals(spriteFrame)) {
                runningOrQueued = 1;
                break;
            }
            ++pendingIndex;
        }
        if (runningOrQueued == 0) {
            // The new entry waits GameCanvas.defaultDelay ticks once it reaches the head of the
            // queue.
            this.pendingEffects.addElement(new Object[] { spriteFrame, new Integer(GameCanvas.defaultDelay) });
        }
    }
    private void advanceTick() {
        // accel acts as a percentage boost on speed. Example: speed 10 and accel 0 add 80
        // hundredths; the first tick gives tickCount 0 with 80 left, and the next gives 160, so
        // tickCount 1 with 60 left.
        final int total = this.tickRemainder + this.speed * (this.accel + 100) * 80 / 1000;
        this.tickCount = total / 100;
        this.tickRemainder = total - this.tickCount * 100;
        // Flags the canvas to redraw whenever movement advances.
        GameCanvas.positionDirty = true;
    }
    private void addOffset(final int direction, final int distance) {
        this.posX += GameUtil.dirStepY((byte)0, direction, distance);
        this.posY += GameUtil.dirStepY((byte)1, direction, distance);
    }
    /**
     * Draws two stacked bars above the unit, filled from the mover's speed/range and
     * damage/priority. It runs only for units whose version is 6, when the global setting is not
     * 1, and when the unit's index is present in the attendant attribute map.
     */
    private void drawHealthBar(final CanvasPainter ec, final int x, final int y) {
        final Unit unit = this.state.mover;
        if (unit.getVersion() != 6) {
            return;
        }
        if (SpriteManager.hpBarFlag == -1) {
            SpriteManager.hpBarFlag = GameUtil.getGlobalInt("NEED_DRAW_HP_MP_2011");
        }
        if (SpriteManager.hpBarFlag == 1) {
            return;
        }
        if (this.attendantState == -1) {
            final IndexedMap indexedMap = (IndexedMap)GameState.instance.getAttribute("vmDataAttendantBag");
            // A missing map is not cached, so the lookup is retried on the next draw.
            if (indexedMap == null) {
                return;
            }
            if (indexedMap.get(new Integer(unit.getIndex())) == null) {
                this.attendantState = 0;
            }
            else {
                this.attendantState = 1;
            }
        }
        if (this.attendantState == 0) {
            return;
        }
        if (GameCanvas.viewWidth >= 480) {
            SpriteManager.barWidth = 40;
            SpriteManager.barHeight = 5;
        }
        if (this.layoutDirty) {
            this.recalcStats();
        }
        final int barX = x - (SpriteManager.barWidth >> 1);
        // The bars sit above the box height, layout offset and one text line. With barHeight 3 the
        // pair spans 2*(3+2) = 10 pixels.
        final int barY = y - this.offsets[3] - this.layout[4] - Downloader.lineHeight - (SpriteManager.barHeight + 2 << 1);
        ec.setColor(16777215);
        ec.fillRect(barX, barY, SpriteManager.barWidth, SpriteManager.barHeight);
        ec.setColor(2236962);
        ec.strokeRect(barX, barY, SpriteManager.barWidth, SpriteManager.barHeight);
        ec.setColor(16711680);
        // A zero range skips the fill and so avoids dividing by zero. Example: barWidth 20, speed
        // 30, range 60 gives a fill of 30*18/60 = 9 pixels.
        if (unit.range != 0) {
            if (GameCanvas.viewWidth >= 480) {
                ec.setColor(16745819);
                ec.drawLine(barX + 1, barY + 1, barX + 1 + unit.speed * (SpriteManager.barWidth - 2) / unit.range, barY + 1);
                ec.setColor(16726297);
                ec.drawLine(barX + 1, barY + 2, barX + 1 + unit.speed * (SpriteManager.barWidth - 2) / unit.range, barY + 2);
                ec.setColor(11599872);
                ec.drawLine(barX + 1, barY + 3, barX + 1 + unit.speed * (SpriteManager.barWidth - 2) / unit.range, barY + 3);
                ec.setColor(13566040);
                ec.drawLine(barX + 1, barY + 4, barX + 1 + unit.speed * (SpriteManager.barWidth - 2) / unit.range, barY + 4);
            }
            else {
                ec.setColor(16728576);
                ec.drawLine(barX + 1, barY + 1, barX + 1 + unit.speed * (SpriteManager.barWidth - 2) / unit.range, barY + 1);
                ec.setColor(12320791);
                ec.drawLine(barX + 1, barY + 2, barX + 1 + unit.speed * (SpriteManager.barWidth - 2) / unit.range, barY + 2);
            }
        }
        ec.setColor(16777215);
        ec.fillRect(barX, barY + SpriteManager.barHeight + 2, SpriteManager.barWidth, SpriteManager.barHeight);
        ec.setColor(0);
        ec.strokeRect(barX, barY + SpriteManager.barHeight + 2, SpriteManager.barWidth, SpriteManager.barHeight);
        ec.setColor(255);
        // Same zero-divisor guard for the lower bar, which is filled from damage/priority.
        if (unit.priority != 0) {
            // Wide views draw four fill rows in graded colours; narrower views draw two.
            if (GameCanvas.viewWidth >= 480) {
                ec.setColor(5759487);
                ec.drawLine(barX + 1, barY + SpriteManager.barHeight + 3, barX + 1 + unit.damage * (SpriteManager.barWidth - 2) / unit.priority, barY + SpriteManager.barHeight + 3);
                ec.setColor(1875199);
                ec.drawLine(barX + 1, barY + SpriteManager.barHeight + 4, barX + 1 + unit.damage * (SpriteManager.barWidth - 2) / unit.priority, barY + SpriteManager.barHeight + 4);
                ec.setColor(20946);
                ec.drawLine(barX + 1, barY + SpriteManager.barHeight + 5, barX + 1 + unit.damage * (SpriteManager.barWidth - 2) / unit.priority, barY + SpriteManager.barHeight + 5);
                ec.setColor(41727);
                ec.drawLine(barX + 1, barY + SpriteManager.barHeight + 6, barX + 1 + unit.damage * (SpriteManager.barWidth - 2) / unit.priority, barY + SpriteManager.barHeight + 6);
            }
            else {
                ec.setColor(52479);
                ec.drawLine(barX + 1, barY + SpriteManager.barHeight + 3, barX + 1 + unit.damage * (SpriteManager.barWidth - 2) / unit.priority, barY + SpriteManager.barHeight + 3);
                ec.setColor(41727);
                ec.drawLine(barX + 1, barY + SpriteManager.barHeight + 4, barX + 1 + unit.damage * (SpriteManager.barWidth - 2) / unit.priority, barY + SpriteManager.barHeight + 4);
            }
        }
    }
    /**
     * Starts animIndex on every child, because the call passes all=true and the first child's name
     * is therefore not used. Nothing happens when there are no children or the mover is enabled.
     */
    final void activateFirst(final int animIndex) {
        if (this.children.size() != 0 && !this.state.mover.enabled) {
            final FrameSprite frameSprite = (FrameSprite)this.children.firstElement();
            if (frameSprite != null) {
                this.playChildAnim(frameSprite.getName(), animIndex, 0, -1, null, true);
                this.state.started = true;
            }
        }
    }
    /**
     * Sets the named child visible; unknown names are ignored. The cached box is not marked dirty
     * here, so it changes only after the next playChildAnim.
     */
    public void pauseChild(final String name) {
        final FrameSprite frameSprite = (FrameSprite)this.childrenByName.get(name);
        if (frameSprite != null) {
            frameSprite.setVisible(true);
        }
    }
    /**
     * Order follows Hashtable enumeration, not draw order.
     */
    public Vector getChildNames() {
        final Vector<Object> vector = new Vector<Object>();
        final Enumeration<Object> keys = this.childrenByName.keys();
        while (keys.hasMoreElements()) {
            vector.addElement(keys.nextElement());
        }
        return vector;
    }
    /**
     * Converts the cached relative box into absolute coordinates in the shared boundsBuffer.
     */
    public int[] getBounds() {
        if (this.layoutDirty) {
            this.recalcStats();
        }
        final int[] boundsBuffer = this.boundsBuffer;
        final int[] offsets = this.offsets;
        boundsBuffer[0] = offsets[0] + this.posX;
        boundsBuffer[1] = offsets[1] + this.posY;
        boundsBuffer[2] = offsets[2];
        boundsBuffer[3] = offsets[3];
        return boundsBuffer;
    }
    public int getStance() {
        return this.stance;
    }
    public FrameSprite getChild(final String name) {
        return (FrameSprite)this.childrenByName.get(name);
    }
    public int getDefaultFacing() {
        return this.defaultFacing;
    }
    public int[] fillBounds(final int[] array, final boolean useBoxWidth) {
        if (this.layoutDirty) {
            this.recalcStats();
        }
        int width;
        int yIndex;
        int height;
        // With useBoxWidth the footprint uses the box width, otherwise a fixed 16. Either way it is 8 high,
        // centred on posX and starting 4 above posY, written into the caller's array.
        if (useBoxWidth) {
            width = this.offsets[2];
            yIndex = 1;
            height = 8;
        }
        else {
            width = 16;
            yIndex = 1;
            height = 8;
        }
        array[0] = this.posX - width / 2;
        array[yIndex] = this.posY - 4;
        array[2] = width;
        array[3] = height;
        return array;
    }
    public byte getFacing() {
        return this.facing;
    }
    public int getTextHeight() {
        return this.textHeight;
    }
    /**
     * Returns the first child in draw order that is visible and not paused, or null.
     */
    public FrameSprite findActiveChild() {
        FrameSprite element;
        for (int i = 0; i < this.children.size(); ++i) {
            element = (FrameSprite)this.children.elementAt(i);
            if (element.isVisible() && !element.isPaused()) {
                return element;
            }
        }
        return null;
    }
    public int getHomeX() {
        return this.homeX;
    }
    public int getHomeY() {
        return this.homeY;
    }
    public boolean isSelected() {
        return this.active;
    }
    /**
     * Returns {facing, x, y}: a point that many box extents from the position along facing.
     */
    public int[] getOffsetPoint(final int extents) {
        if (this.layoutDirty) {
            this.recalcStats();
        }
        final int[] array = new int[3];
        final int x = this.posX + GameUtil.dirStepX((byte)0, this.facing, this.offsets[2]) * extents;
        final int y = this.posY + GameUtil.dirStepX((byte)1, this.facing, this.offsets[3]) * extents;
        array[0] = this.facing;
        array[1] = x;
        array[2] = y;
        return array;
    }
    /**
     * Blends from the previous to the current position by GameCanvas.loadPercent percent. Example:
     * prevX 100, posX 120 and 25 percent give 105. Jumps larger than 64 snap straight to the new
     * position.
     */
    public int getInterpX() {
        if (this.prevX == Integer.MIN_VALUE) {
            return this.posX;
        }
        final int delta = this.posX - this.prevX;
        if (delta > 64 || delta < -64) {
            return this.posX;
        }
        if (delta != 0) {
            // Keeps the canvas redrawing while the blend is still in motion.
            GameCanvas.positionDirty = true;
        }
        return this.prevX + delta * GameCanvas.loadPercent / 100;
    }
    public int getInterpY() {
        // prevX serves as the sentinel for both axes because tick always sets prevX and prevY
        // together.
        if (this.prevX == Integer.MIN_VALUE) {
            return this.posY;
        }
        final int delta = this.posY - this.prevY;
        if (delta > 64 || delta < -64) {
            return this.posY;
        }
        if (delta != 0) {
            GameCanvas.positionDirty = true;
        }
        return this.prevY + delta * GameCanvas.loadPercent / 100;
    }
    public int getSpeed() {
        return this.speed;
    }
    public int getAccel() {
        return this.accel;
    }
    public int getPosX() {
        return this.posX;
    }
    public int getPosY() {
        return this.posY;
    }
    public boolean hasChild(final String name) {
        return this.childrenByName.get(name) != null;
    }
    /**
     * Sets the named child invisible; unknown names are ignored.
     */
    public void unpauseChild(final String name) {
        final FrameSprite frameSprite = (FrameSprite)this.childrenByName.get(name);
        if (frameSprite != null) {
            frameSprite.setVisible(false);
        }
    }
    public boolean isLabelsEnabled() {
        return this.labelsEnabled;
    }
    public boolean isChildReady(final String name) {
        final FrameSprite frameSprite = (FrameSprite)this.childrenByName.get(name);
        // False for unknown names.
        return frameSprite != null && frameSprite.isAtEnd();
    }
    /**
     * Counts running effects but not pending ones, and busy reflects the last tick.
     */
    public boolean hasPendingWork() {
        return this.busy || this.effects.size() != 0;
    }
    // Halves of 10000 or more are remapped through the unit before use
    public int resolveFrameId(final int id) {
        final int high = id >> 16;
        final int low = id & 0xFFFF;
        if (high < 10000 && low < 10000) {
            return id;
        }
        final Unit unit = this.state.mover;
        if (unit == null) {
            return id;
        }
        // Example: id (3<<16)|10005 keeps the high half 3 and replaces only the low half. The low
        // result is masked to 16 bits, while the high result is shifted unmasked.
        final int remappedHigh = (high >= 10000) ? unit.sendCommandForResult(REMAP_BASE, high) : high;
        int remappedLow = low;
        if (low >= 10000) {
            remappedLow = unit.sendCommandForResult(REMAP_BASE, low);
        }
        return (remappedHigh << 16) | (remappedLow & 0xFFFF);
    }
    /**
     * Exchange sort into ascending priority; frameSprite follows whatever element currently sits
     * at position i after each swap.
     */
    public void sortChildren() {
        final int size = this.children.size();
        for (int i = 0; i < size - 1; ++i) {
            FrameSprite frameSprite = (FrameSprite)this.children.elementAt(i);
            for (int j = i + 1; j < size; ++j) {
                final FrameSprite other = (FrameSprite)this.children.elementAt(j);
                if (frameSprite.getPriority() > other.getPriority()) {
                    this.children.setElementAt(frameSprite, j);
                    this.children.setElementAt(other, i);
                    frameSprite = other;
                }
            }
        }
    }
    /**
     * Removes the name from the map and only the first child in the vector with that name.
     */
    public void removeChild(final String name) {
        this.childrenByName.remove(name);
        final int size = this.children.size();
        int index = 0;
        int match;
        while (true) {
            match = -1;
            if (index >= size) {
                break;
            }
            if (((FrameSprite)this.children.elementAt(index)).getName().equals(name)) {
                match = index;
                break;
            }
            ++index;
        }
        if (match >= 0) {
            this.children.removeElementAt(match);
        }
    }
    /**
     * The fractional carry survives only while velocity mode stays on; turning it on or off
     * restarts from zero.
     */
    public void setVelocity(final boolean hasVelocity, final double velX, final double velY) {
        if (!hasVelocity || !this.hasVelocity) {
            this.fracX = 0.0;
            this.fracY = 0.0;
        }
        this.hasVelocity = hasVelocity;
        this.velX = velX;
        this.velY = velY;
    }
    public void setStance(final int stance) {
        this.stance = (byte)stance;
    }
    /**
     * Applies frame data to the named child; unknown names are ignored.
     */
    public void setChildBox(final String name, final int imageId, final int index, final int offsetX, final int offsetY) {
        new FrameSprite(name);
        final FrameSprite frameSprite = (FrameSprite)this.childrenByName.get(name);
        if (frameSprite != null) {
            frameSprite.setFrameData(imageId, index, offsetX, offsetY);
        }
    }
    /**
     * With all set, every child plays and name is ignored. listener is cast to
     * AnimationEndListener, so it must be one or null. The box is marked dirty because frame sizes
     * may change.
     */
    public void playChildAnim(final String name, final int animIndex, final int playMode, final int callbackId, final Object listener, final boolean all) {
        if (all) {
            for (int size = this.children.size(), i = 0; i < size; ++i) {
                ((FrameSprite)this.children.elementAt(i)).play(animIndex, playMode, callbackId, (AnimationEndListener)listener);
            }
        }
        else {
            final FrameSprite frameSprite = (FrameSprite)this.childrenByName.get(name);
            if (frameSprite != null) {
                frameSprite.play(animIndex, playMode, callbackId, (AnimationEndListener)listener);
            }
        }
        this.layoutDirty = true;
    }
    /**
     * A name already present is ignored, and new children go to the end of the draw order.
     */
    public void addChild(final FrameSprite frameSprite) {
        if (!this.childrenByName.containsKey(frameSprite.getName())) {
            this.children.addElement(frameSprite);
            this.childrenByName.put(frameSprite.getName(), frameSprite);
        }
    }
    /**
     * Changes priority only; sortChildren must be called to reorder drawing.
     */
    public void setChildFrame(final String name, final int priority) {
        final FrameSprite frameSprite = (FrameSprite)this.childrenByName.get(name);
        if (frameSprite != null) {
            frameSprite.setPriority(priority);
        }
    }
    /**
     * Replaces the lines and restarts the timer; tick clears the text once the timer has no time
     * remaining.
     */
    public void setText(final String text, final int duration) {
        this.textLines = null;
        this.textLines = GameUtil.splitString(text, '\n');
        if (this.textHandle != -1) {
            Timers.cancel(this.textHandle);
        }
        this.textHandle = Timers.create(duration);
    }
    public void activateChild(final String name) {
        final FrameSprite frameSprite = (FrameSprite)this.childrenByName.get(name);
        if (frameSprite != null) {
            frameSprite.setPaused(true);
        }
    }
    public void setDefaultFacing(final int facing) {
        this.defaultFacing = (byte)facing;
    }
    /**
     * kind 0 stores the numeric value, and any other kind stores the text key. height is the start
     * delay in ticks and right the lifetime in progress steps.
     */
    public void addSimpleEffect(final byte kind, final String text, final int value, final int frame, final int top, final int right, final int bottom, final int height) {
        final SpriteFrame spriteFrame = new SpriteFrame();
        spriteFrame.kind = kind;
        if (kind == 0) {
            spriteFrame.left = value;
        }
        else {
            spriteFrame.key = text;
        }
        spriteFrame.frame = frame;
        spriteFrame.top = top;
        spriteFrame.right = right;
        spriteFrame.bottom = bottom;
        spriteFrame.height = height;
        this.queueEffect(spriteFrame);
    }
    public void setUsePathing(final boolean usePathing) {
        this.usePathing = usePathing;
    }
    public void addAnimatedEffect(final byte kind, final String text, final int value, final int frame, final int offsetX, final int offsetY, final int scaleY, final int scaleX, final int rotation, final int alpha, final int bottom, final int height) {
        final SpriteFrame spriteFrame = new SpriteFrame();
        spriteFrame.kind = kind;
        if (kind == 0) {
            spriteFrame.left = value;
        }
        else {
            spriteFrame.key = text;
        }
        spriteFrame.offsetX = offsetX;
        spriteFrame.frame = frame;
        spriteFrame.offsetY = offsetY;
        spriteFrame.scaleX = scaleY;
        spriteFrame.scaleY = scaleX;
        spriteFrame.rotation = rotation;
        spriteFrame.alpha = alpha;
        spriteFrame.bottom = bottom;
        // flipped selects the three-phase motion in drawEffects, and right adds up the phase
        // lengths as the lifetime.
        spriteFrame.flipped = true;
        spriteFrame.right = offsetY + rotation + scaleX;
        spriteFrame.height = height;
        this.queueEffect(spriteFrame);
    }
    public void setStepIndex(final int secondaryDirection) {
        this.secondaryDirection = secondaryDirection;
    }
    public void addLabel(final String text, final int color, final TileSet icons, final int[] frameIds) {
        this.labels.addElement(new Object[] { text, new Integer(color), icons, frameIds });
    }
    public void setFacing(final int facing) {
        this.facing = (byte)facing;
    }
    public void setChildLabel(final String name, final String imageName) {
        final FrameSprite frameSprite = (FrameSprite)this.childrenByName.get(name);
        if (frameSprite != null) {
            frameSprite.addImage(imageName);
        }
    }
    /**
     * Stores the array itself, not a copy; draw reads index 5, so it needs at least six entries.
     */
    public void setLayout(final int[] layout) {
        this.layout = layout;
    }
    /**
     * Queued entries play in order, one progress step per canvas frame, and displace only the
     * children.
     */
    public void queueFrame(final int direction, final int length, final int scale) {
        this.frames.addElement(new int[] { direction, length, scale, 0 });
    }
    public void setLabelsEnabled(final boolean labelsEnabled) {
        this.labelsEnabled = labelsEnabled;
    }
    /**
     * Plain move to x,y: no dead reckoning and no heading adjustment, and the negative tile makes
     * startMove use x and y.
     */
    public void moveTo(final int x, final int y, final int facingOffset, final int finalFacingOffset, final int speed, final Unit target) {
        this.startMove(x, y, facingOffset, finalFacingOffset, false, 0, 0, speed, target, false, -1);
    }
    public void setHomeX(final int homeX) {
        this.homeX = homeX;
    }
    public void startMove(final int x, final int y, final int facingOffset, final int finalFacingOffset, final boolean deadReckoning, final int heading, final int timestamp, final int speed, final Unit target, final boolean adjust, final int packedTile) {
        // Ignored while the mover is enabled.
        if (this.state.mover.enabled) {
            return;
        }
        // Dead reckoning: timestamp is a past time, heading is in degrees, speed is per 1000
        // time units. Trig results are divided by 10000, the fixed-point scale used throughout.
        if (deadReckoning && packedTile < 0 && GameCanvas.interpWindow > 0) {
            int aimY = y;
            int aimX = x;
            final int elapsed = Downloader.currentTime() - timestamp;
            final int interpWindow = GameCanvas.interpWindow;
            if (elapsed > 0) {
                // Extrapolate the target by the time already elapsed
                final long travelled = elapsed * speed / 1000;
                aimX = x + (int)(GameUtil.cosDegrees(heading) * travelled / 10000L);
                aimY = y + (int)(travelled * GameUtil.sinDegrees(heading) / 10000L);
            }
            final int distance = GameUtil.distance(this.posX, this.posY, aimX, aimY);
            // Already at the extrapolated point, so head to a point interpWindow further along the
            // heading at speed.
            if (distance == 0) {
                final MoveState state = this.state;
                state.startX = this.posX;
                state.startY = this.posY;
                final long window = interpWindow;
                state.endX = aimX + (int)(GameUtil.cosDegrees(heading) * window / 10000L);
                this.state.endY = aimY + (int)(window * GameUtil.sinDegrees(heading) / 10000L);
                this.state.speed = speed;
                this.state.queued = false;
            }
            else {
                // Example: distance 100 with speeds 50 and 200 gives closeTime 500 and lead
                // 200*500/1000 = 100 units ahead along the heading.
                final int closeTime = distance * 1000 / Math.max(this.state.speed, speed);
                final long lead = speed * closeTime / 1000;
                final int aheadX = (int)(GameUtil.cosDegrees(heading) * lead / 10000L) + aimX;
                final int aheadY = (int)(lead * GameUtil.sinDegrees(heading) / 10000L) + aimY;
                // This speed lets the unit reach the lead point within closeTime.
                final int closeSpeed = GameUtil.distance(this.posX, this.posY, aheadX, aheadY) * 1000 / closeTime;
                final MoveState state = this.state;
                state.startX = this.posX;
                state.startY = this.posY;
                state.endX = aheadX;
                state.endY = aheadY;
                state.speed = closeSpeed;
                final long window = interpWindow;
                // After that point the path continues interpWindow further at speed.
                state.targetX = aimX + (int)(GameUtil.cosDegrees(heading) * window / 10000L);
                this.state.targetY = aimY + (int)(window * GameUtil.sinDegrees(heading) / 10000L);
                this.state.targetSpeed = speed;
                this.state.queued = true;
            }
        }
        else {
            final MoveState state = this.state;
            state.startX = this.posX;
            state.startY = this.posY;
            // Only packedTile > 0 is unpacked; 0 or below falls back to x and y.
            if (packedTile > 0) {
                // Packed tile coordinates: x in the high half, y in the low half
                state.endX = (packedTile >> 16 & 0xFFFF) << 1;
                state.endY = ((packedTile & 0xFFFF) << 1);
            }
            else {
                state.endX = x;
                state.endY = y;
            }
            state.speed = speed;
            state.queued = false;
        }
        if (adjust) {
            this.state.adjusting = true;
            // Normalizes the heading into 0..359: -30 becomes 330 and -400 becomes 320.
            this.state.direction = ((heading < 0) ? ((-heading / 360 + 1) * 360 + heading) : heading) % 360;
        }
        else {
            this.state.adjusting = false;
        }
        this.state.target = target;
        this.state.facingOffset = facingOffset;
        // In dead reckoning the alternate priority reuses facingOffset and finalFacingOffset is ignored.
        if (deadReckoning && packedTile < 0) {
            this.state.finalFacingOffset = facingOffset;
        }
        else {
            this.state.finalFacingOffset = finalFacingOffset;
        }
        this.state.started = false;
        this.state.moving = true;
        // begin() supplies the initial facing and stance in element 0 and the default facing in
        // element 1.
        final int[] currentStep = this.state.begin();
        this.setFacing(currentStep[0]);
        this.setStance(currentStep[0]);
        this.setDefaultFacing(currentStep[1]);
        // target is dereferenced here, so target must be non-null.
        if (this.state.target.canBeSelected()) {
            this.activateFirst(this.facing + facingOffset);
        }
        else {
            this.activateFirst(this.defaultFacing + facingOffset);
        }
    }
    public void setHomeY(final int homeY) {
        this.homeY = homeY;
    }
    /** Marks the sprite as the one nearest the player (MapRenderer.updateNearbyUnits). */
    public void setNear(final boolean near) {
        this.near = near;
    }
    public void setSelected(final boolean active) {
        this.active = active;
    }
    public void clearLabels() {
        this.labels.removeAllElements();
    }
    public void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    /**
     * Per-frame update. The order matters: the previous position is saved before any movement so
     * interpolation blends across this tick.
     */
    public void tick() {
        this.prevX = this.posX;
        this.prevY = this.posY;
        if (this.canMove && (this.active || this.state.moving)) {
            if (this.state.moving) {
                // Along a MoveState path, only version-0 movers advance tickCount; others rely on
                // state.step alone.
                if (this.state.mover.getVersion() == 0) {
                    this.advanceTick();
                }
                this.state.step();
            }
            else {
                this.advanceTick();
                this.stepMovement();
            }
        }
        this.busy = false;
        for (int size = this.children.size(), i = 0; i < size; ++i) {
            final FrameSprite frameSprite = (FrameSprite)this.children.elementAt(i);
            frameSprite.update();
            if (frameSprite.canAdvance()) {
                this.busy = true;
            }
        }
        final int effectCount = this.effects.size();
        if (effectCount > 0) {
            final Vector<SpriteFrame> vector = new Vector<SpriteFrame>();
            final long now = GameUtil.now();
            for (int j = 0; j < effectCount; ++j) {
                final SpriteFrame spriteFrame = (SpriteFrame)this.effects.elementAt(j);
                final int height = spriteFrame.height;
                // Delayed effects count down first; a started effect gains one progress step per
                // tick and expires once GameCanvas.expiryMs has passed since it was promoted.
                if (height > 0) {
                    spriteFrame.height = height - 1;
                    vector.addElement(spriteFrame);
                }
                else {
                    ++spriteFrame.width;
                    if (now - spriteFrame.timestamp < GameCanvas.expiryMs) {
                        vector.addElement(spriteFrame);
                    }
                }
            }
            this.effects = vector;
        }
        // Only the head of the queue counts down, so queued effects start one after another.
        if (this.pendingEffects.size() > 0) {
            final Object[] array = (Object[])this.pendingEffects.firstElement();
            final int intValue = ((Integer)array[1]).intValue();
            final int remaining = intValue - 1;
            if (remaining > 0) {
                array[1] = new Integer(remaining);
            }
            else {
                this.pendingEffects.removeElementAt(0);
                final SpriteFrame spriteFrame = (SpriteFrame)array[0];
                spriteFrame.timestamp = GameUtil.now();
                this.effects.addElement(spriteFrame);
            }
        }
        if (this.textHandle == -1 || Timers.getRemaining(this.textHandle) > 0) {
            return;
        }
        this.textHandle = -1;
        this.textLines = null;
    }
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }
    public void setSpeed(final int speed) {
        this.speed = (short)speed;
    }
    /**
     * Draws nothing while invisible. Labels, effects and children all use the interpolated
     * position, but children also take the head of the frame queue as a displacement.
     */
    public void draw(final CanvasPainter painter, final int viewX, final int viewY) {
        if (!this.visible) {
            return;
        }
        final int x = this.getInterpX() - viewX;
        final int y = this.getInterpY() - viewY;
        int childX;
        int childY;
        if (this.frames.size() > 0) {
            final int[] array = (int[])this.frames.firstElement();
            childX = GameUtil.dirDeltaX((byte)0, array[0], array[3]) * array[2] + x;
            childY = GameUtil.dirDeltaX((byte)1, array[0], array[3]) * array[2] + y;
            final int frameCount = GameCanvas.frameCount;
            // Progress moves once per GameCanvas.frameCount value, so two draws in one frame
            // advance it once; the entry is dropped when progress reaches its length.
            if (frameCount != this.lastFrame) {
                this.lastFrame = frameCount;
                if (++array[3] >= array[1]) {
                    this.frames.removeElementAt(0);
                }
            }
        }
        else {
            childY = y;
            childX = x;
        }
        // Label order 2 draws labels directly beneath everything else; the switch below still runs
        // its default branch for this value too.
        if (this.layout[5] == 2) {
            this.drawLabels(painter, x, y, false, false);
        }
        this.drawEffects(painter, x, y, true);
        for (int size = this.children.size(), j = 0; j < size; ++j) {
            ((FrameSprite)this.children.elementAt(j)).draw(painter, childX, childY);
        }
        // 0 queues labels behind, 1 draws them directly over the children, and any other value
        // queues them on top.
        switch (this.layout[5]) {
            default: {
                this.drawLabels(painter, x, y, true, true);
                break;
            }
            case 0: {
                this.drawLabels(painter, x, y, true, false);
                break;
            }
            case 1: {
                this.drawLabels(painter, x, y, false, false);
                break;
            }
        }
        this.drawEffects(painter, x, y, false);
        if (this.textLines != null) {
            this.drawText(painter, x, y, true);
        }
        this.drawHealthBar(painter, x, y);
    }
    public void setAccel(final int accel) {
        this.accel = (short)accel;
    }
    public void drawText(final CanvasPainter painter, final int x, final int y, final boolean onTop) {
        if (this.layoutDirty) {
            this.recalcStats();
        }
        // Text is queued above the box height and one line per label.
        GameState.view.addTextListCommand(this.textLines, x, y - this.offsets[3] - this.labels.size() * Downloader.lineHeight, onTop);
    }
    /**
     * Sets canMove, the gate tick checks before any movement.
     */
    public void setMoving(final boolean canMove) {
        this.canMove = canMove;
    }
}
