package unnamed;

/**
 * Player-controlled unit with target selection support.
 */
public class AutoTargetUnit extends Unit {

    /**
     * These values are compared against mode. setTarget also tests the literals 1 and 2, so
     * renumbering them means updating those checks too.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_NEAREST = 1;
    public static final int MODE_LAST = 2;

    /** Range and speed configuration values, set through {@link #setRangeConfig}. */
    public static int rangeNear = 0x20;
    public static int rangeMid = 0x10;
    public static int rangeFar;
    public static int rangeMax;
    public static int speedNear;
    public static int speedMid = 0x28;
    public static int speedFar = 0x10;
    public static int speedMax = 0x78;
    public static int turnRate;
    public static int turnRateMax;

    /** Target selection mode: manual input. */
    public static final int SELECT_MANUAL = 0;
    /** Target selection mode: automatic selection. */
    public static final int SELECT_AUTO = 1;
    /** Global variable key for the target selection mode. */
    public static final String SELECT_MODE_VAR = "varSelectMode";
    /** Global variable key for the last attacker ID. */
    public static final String LAST_ATTACKER_VAR = "varLastAttacker";

    /** Time of the last position update sent. */
    private int lastUpdateTime;
    /** Currently tracked target unit. */
    public Unit target;
    /**
     * Every selection method except selectNearestTarget clears this flag, as does a successful
     * trySelectById. create and clearTarget set it again.
     */
    public boolean targetPending;
    public boolean canAttack;
    /** Moving flag of the last position update sent. */
    public boolean lastFacing;
    /** Whether the next target refresh prefers a newly found entity. */
    public boolean needsReselect;
    /** Time after which a position update is sent even without changes. */
    public int reselectDelay;
    /** Position of the last update sent. */
    private int lastX;
    /** Position of the last update sent. */
    private int lastY;
    /** Current targeting mode. */
    public int mode = MODE_NONE;
    /** Previous mode, restored when leaving MODE_LAST. */
    private int previousMode = MODE_NONE;
    /** Preferred direction (-1 for none). */
    private int preferredSide = -1;
    public final boolean supportsTargeting = true;
    public final boolean isLocked = false;
    private boolean allowSwitching = false;
    private boolean autoTargeting = true;
    private boolean autoAttacking = true;
    public boolean inputDisabled;
    public int playerId;

    private AutoTargetUnit(int variant, int type) {
        super(variant, type, type);
    }

    /** Refreshes the current target based on {@link #needsReselect}. */
    void refreshTarget() {
        // With needsReselect set, a fresh entity is preferred, and if that is the current target
        // the list advances past it. Otherwise the list just advances. Without a view the target
        // is cleared.
        targetPending = false;
        MapRenderer mapRenderer = GameState.view;
        if (mapRenderer != null) {
            if (needsReselect) {
                Unit newTarget = GameState.view.findTarget(false);
                if (newTarget != target) {
                    setTarget(newTarget);
                } else {
                    newTarget = GameState.view.findNextTarget(target);
                    setTarget(newTarget);
                }
            } else {
                Unit nextUnit = GameState.view.findNextTarget(target);
                setTarget(nextUnit);
            }
        } else {
            setTarget(null);
        }
        // Cleared here so that only the first refresh after a move prefers a fresh entity.
        needsReselect = false;
        return;
    }

    /** Creates an instance of the given type with the given name. */
    public static AutoTargetUnit create(
        int type, String name) {
        AutoTargetUnit inst = new AutoTargetUnit(0, type);
        inst.setNameWithTags(name);
        inst.scriptVm = Context2.get("game_role").create();
        inst.sendCommand(10005, new Integer(type));
        inst.sendCommand(10010, null);
        // A new unit starts pending with no target.
        inst.targetPending = true;
        inst.hasSubtitle = true;
        // Within this window after the last send, sendTargetUpdate skips position sends unless the
        // unit was hidden past hiddenUpdateInterval or has just stopped.
        inst.reselectDelay = GameCanvas.defaultUpdateDelay;
        Downloader.resetInput();
        return inst;
    }

    /** Checks if the other unit shares the player's direction value, has version 1 and is not aggressive. */
    public static boolean isValidAlly(Unit other) {
        // All three must hold: the player's direction value, version 1, and not aggressive.
        if (GameState.player.direction == other.direction
            && other.getVersion() == 1 && !other.aggressive) {
            return true;
        }
        return false;
    }

    /** Returns whether selection mode is manual. */
    public static boolean isManualSelect() {
        return GameUtil.getGlobalInt(SELECT_MODE_VAR) == SELECT_MANUAL;
    }

    /**
     * Sends the current movement state to the server when it changed or is due.
     *
     * @param moving whether the unit is moving
     * @param locked whether direction is locked
     * @param direction facing direction
     */
    public void sendTargetUpdate(boolean moving, boolean locked, int direction) {
        // Deltas are measured from the last position sent, not the last tick, so slow drift
        // accumulates until it passes moveThreshold.
        int[] position = state.getOffsetPoint(0);
        int deltaX = Math.abs(position[1] - lastX);
        int deltaY = Math.abs(position[2] - lastY);
        // Bit 0 of mana tracks moving and changes only when the requested value differs from the
        // state's.
        if (moving != state.isSelected()) {
            if (moving) {
                mana |= 1;
            } else {
                // The 16-bit mask clears bit 0 and also every bit above bit 15.
                mana &= 0xfffe;
            }
        }
        // A lock change is sent at once. Stamping lastUpdateTime also restarts the throttle
        // windows below.
        if (locked != lockDirection) {
            if (locked) {
                mana |= 4;
            } else {
                // The 16-bit mask clears bit 2 and also every bit above bit 15.
                mana &= 0xfffb;
            }
            GameUtil.sendCounterRequest(direction, position[1], position[2], locked);
            lastUpdateTime = Downloader.currentTime();
        }
        boolean shouldUpdate;
        // If hidden and more than hiddenUpdateInterval has passed, an update is forced. Otherwise
        // && binds tighter than ||, so the send is skipped in two cases. One is within
        // reselectDelay of the last send. The other is a move within moveThreshold on both axes,
        // before updateInterval, with moving and direction unchanged.
        if (!hidden || Downloader.currentTime() - lastUpdateTime <= GameCanvas.hiddenUpdateInterval) {
            int threshold = GameCanvas.moveThreshold;
            shouldUpdate = !(deltaX <= threshold
                && deltaY <= threshold
                && Downloader.currentTime() - lastUpdateTime <= GameCanvas.updateInterval
                && state.isSelected() == moving
                && state.getFacing() == direction
                || Downloader.currentTime() - lastUpdateTime <= reselectDelay);
        } else {
            shouldUpdate = true;
        }
        // Stopping after a sent moving update always sends once and bypasses every throttle.
        if (lastFacing && !moving) {
            shouldUpdate = true;
        }
        if (shouldUpdate) {
            if (moving) {
                lastFacing = true;
            } else {
                lastFacing = false;
            }
            if (leader != null) {
                GameUtil.sendPosition(direction, position[1], position[2], mana);
            } else {
                GameUtil.sendPosition(direction, position[1], position[2], mana);
            }
            Utils.markActivity(2);
            // Time and position are recorded only when something is sent, so skipped ticks keep
            // measuring from the last send.
            lastUpdateTime = Downloader.currentTime();
            lastX = position[1];
            lastY = position[2];
            return;
        }
        return;
    }

    /** Selects the nearest target if the current mode allows automatic selection. */
    public void selectNearestTarget() {
        // Runs only when mode is neither MODE_NEAREST nor MODE_LAST.
        if (mode != MODE_NEAREST && mode != MODE_LAST) {
            // A disabled target beyond targetRange is cleared first. That notifies it and the
            // panel before the new pick.
            if (target != null
                && target != this
                && !target.enabled
                && GameUtil.distance(target.state.getPosX(), target.state.getPosY(),
                    state.getPosX(), state.getPosY()) > GameCanvas.targetRange) {
                setTarget(null);
            }
            MapRenderer mapRenderer = GameState.view;
            Unit newTarget;
            if (mapRenderer != null) {
                newTarget = GameState.view.findTarget(true);
                setTarget(newTarget);
            } else {
                setTarget(null);
            }
        }
    }

    /** Reselects the nearest entity or advances to the next entity in the list. */
    public void reselectTarget() {
        // The nearest entity wins. Only when there is none does the list advance past the current
        // target.
        targetPending = false;
        MapRenderer mapRenderer = GameState.view;
        if (mapRenderer != null) {
            Unit newTarget = GameState.view.findNearbyTarget();
            if (newTarget != null) {
                setTarget(newTarget);
            } else {
                newTarget = GameState.view.findNextTarget(target);
                setTarget(newTarget);
            }
        } else {
            setTarget(null);
        }
        needsReselect = false;
        return;
    }

    /** Selects the next selectable entity from the map list. */
    public Unit findNextTarget() {
        targetPending = false;
        needsReselect = false;
        MapRenderer mapRenderer = GameState.view;
        Unit unit = null;
        if (mapRenderer != null) {
            // When nothing is selectable the current target is kept, yet null is returned.
            unit = GameState.view.findFirstNearbyUnit();
            if (unit != null) {
                setTarget(unit);
            }
        } else {
            setTarget(null);
        }
        return unit;
    }

    /** Sets the preferred direction. */
    public void setPreferredSide(int side) {
        preferredSide = side;
    }

    public void setCanAttack(boolean value) {
        canAttack = value;
    }

    /** Sets range/speed configuration values. */
    public void setRangeConfig(int near, int mid, int far,
        int max, int nearSpeed, int midSpeed, int farSpeed, int maxSpeed,
        int turn, int turnMax) {
        // These are static fields, so the values apply to every instance.
        rangeNear = near;
        rangeMid = mid;
        rangeFar = far;
        rangeMax = max;
        speedNear = nearSpeed;
        speedMid = midSpeed;
        speedFar = farSpeed;
        speedMax = maxSpeed;
        turnRate = turn;
        turnRateMax = turnMax;
    }

    /** Selects an entity by ID, filtered by the map view when present. */
    public void selectEntityById(int id) {
        Unit unit = GameState.getById(id);
        MapRenderer mapRenderer = GameState.view;
        if (mapRenderer != null) {
            // With a view, only what filterTargetable returns is selected.
            unit = GameState.view.filterTargetable(unit);
            setTarget(unit);
        } else {
            setTarget(unit);
        }
    }

    /** Restores the last attacker when auto-selection is enabled. */
    public void restoreLastAttacker() {
        // Manual selection ignores the recorded attacker and leaves it stored.
        if (isManualSelect()) {
            refreshTarget();
            return;
        }
        // 0 means no attacker is recorded. The key is removed before selecting, so each attacker
        // is restored at most once, even if trySelectById rejects it.
        int lastId = GameUtil.getGlobalInt(LAST_ATTACKER_VAR);
        if (lastId != 0) {
            GameUtil.removeGlobal(LAST_ATTACKER_VAR);
            trySelectById(lastId);
        } else {
            refreshTarget();
        }
    }

    /** Clears the current target (public wrapper). */
    public void resetTarget() {
        clearTarget();
    }

    /** Returns the current target unit. */
    public Unit getTarget() {
        return target;
    }

    /** Returns the target's count or -1 if none. */
    public int getTargetDistance() {
        return target != null ? target.getCount() : -1;
    }

    /** Returns the target's index or -1 if none. */
    public int getTargetLevel() {
        return target != null ? target.getIndex() : -1;
    }

    /** Returns the target's name or null. */
    public String getTargetName() {
        return target != null ? target.getName() : null;
    }

    /** Returns the target's version or -1 if none. */
    public int getTargetKind() {
        return target != null ? target.getVersion() : -1;
    }

    /** Reverts MODE_LAST back to the previous mode. */
    public void revertMode() {
        if (mode == MODE_LAST) {
            mode = previousMode;
        }
    }

    /** Sets the pending target-update flag. */
    public void setTargetPending(boolean value) {
        targetPending = value;
    }

    /** Sets the targeting mode, remembering the previous one. */
    public void setMode(int newMode) {
        // Setting the current mode again leaves previousMode untouched, so revertMode still
        // returns to the mode before MODE_LAST.
        if (newMode != mode) {
            previousMode = mode;
            mode = newMode;
        }
    }

    /** Selects a target by ID unless the current target is aggressive. */
    public void trySelectById(int id) {
        // Skips null, self, and any switch while the current target is aggressive. A success also
        // returns to MODE_NONE.
        Unit unit = GameState.getById(id);
        if (unit != null && unit != this
            && (target == null || !target.aggressive)) {
            setTarget(unit);
            targetPending = false;
            mode = MODE_NONE;
            return;
        }
        return;
    }

    public void setAllowSwitching(boolean value) {
        allowSwitching = value;
    }

    public boolean isAutoTargeting() {
        return autoTargeting;
    }

    public boolean isAutoAttacking() {
        return autoAttacking;
    }

    public void setAutoTargeting(boolean value) {
        autoTargeting = value;
    }

    public void setAutoAttacking(boolean value) {
        autoAttacking = value;
    }

    /** Handles per-tick input, movement and target processing. */
    @Override
    public void tick() {
        super.tick();
        state.tick();
        // While input is disabled or a modal is open, the current state is still sent so throttled
        // updates keep flowing.
        if (inputDisabled || Context2.activeModal != -1) {
            sendTargetUpdate(state.isSelected(), lockDirection, state.getFacing());
            return;
        }

        // These defaults keep the current direction and lock when no input is read.
        byte currentDirection = state.getFacing();
        boolean locked = lockDirection;
        boolean wasMirrored = mirrored;
        boolean requestedMove = false;
        int stateDir = -1;
        boolean appliedState = false;
        if (autoTargeting) {
            // Codes as set below: up 0, left 1, right 2, down 3. preferredSide and the alternate
            // keys count only with allowSwitching.
            boolean upPressed = Downloader.isKeyDown(1, false)
                || ((Downloader.isKeyDown(19, false) || preferredSide == 0) && allowSwitching);
            boolean rightPressed = Downloader.isKeyDown(2, false)
                || ((Downloader.isKeyDown(15, false) || preferredSide == 2) && allowSwitching);
            boolean leftPressed = Downloader.isKeyDown(3, false)
                || ((Downloader.isKeyDown(17, false) || preferredSide == 1) && allowSwitching);
            boolean downPressed = Downloader.isKeyDown(0, false)
                || ((Downloader.isKeyDown(13, false) || preferredSide == 3) && allowSwitching);

            // Opposite directions cancel each other out
            if (upPressed && downPressed) {
                upPressed = false;
                downPressed = false;
            }
            if (rightPressed && leftPressed) {
                rightPressed = false;
                leftPressed = false;
            }

            boolean verticalActive = upPressed || downPressed;
            boolean horizontalActive = rightPressed || leftPressed;
            // On a diagonal the facing takes the horizontal code and stateDir carries the vertical
            // one (0 or 3). A single axis leaves stateDir at -1.
            if (verticalActive && horizontalActive) {
                requestedMove = true;
                if (rightPressed) {
                    currentDirection = 2;
                } else {
                    currentDirection = 1;
                }
                if (upPressed) {
                    stateDir = 0;
                } else {
                    stateDir = 3;
                }
            } else if (upPressed) {
                requestedMove = true;
                stateDir = -1;
                currentDirection = 0;
            } else if (rightPressed) {
                requestedMove = true;
                stateDir = -1;
                currentDirection = 2;
            } else if (leftPressed) {
                requestedMove = true;
                stateDir = -1;
                currentDirection = 1;
            } else if (downPressed) {
                requestedMove = true;
                stateDir = -1;
                currentDirection = 3;
            }

            // The joystick overrides facing only while some direction is active. 2.414 is tan
            // 67.5°, so facing is vertical only within 22.5° of the Y axis. For example, x 1 and y
            // 2 stays horizontal, while y 3 goes vertical.
            if (Downloader.joystickActive && (verticalActive || horizontalActive)) {
                double absX = Math.abs(Downloader.joystickX);
                double absY = Math.abs(Downloader.joystickY);
                if (absY > absX * 2.414D) {
                    if (Downloader.joystickY > 0.0D) {
                        currentDirection = 0;
                    } else {
                        currentDirection = 3;
                    }
                } else if (Downloader.joystickX >= 0.0D) {
                    currentDirection = 1;
                } else {
                    currentDirection = 2;
                }
                state.setVelocity(true, Downloader.joystickX, Downloader.joystickY);
                requestedMove = true;
                stateDir = -1;
                appliedState = true;
            }
        }

        state.setStepIndex(stateDir);
        // Without a joystick reading, the stored joystick values are zeroed every tick.
        if (!appliedState) {
            state.setVelocity(false, 0.0D, 0.0D);
        }

        if (autoAttacking && Downloader.isKeyDown(4, true) && target != null) {
            target.sendCommand(10140, null);
        }
        // Any directional input makes the next refresh prefer a fresh entity.
        if (requestedMove) {
            needsReselect = true;
        }
        if (state.isSelected() || pathActive) {
            selectNearestTarget();
        }
        // Manual movement interrupts an active path.
        if (requestedMove && pathActive) {
            // The points are read before resetPath so the command carries the path as it was.
            int[] pathArr = pathPoints;
            resetPath();
            if (pathArr != null) {
                sendCommand(10121, pathArr);
            }
        }
        if (requestedMove && !state.isSelected() && autoTargeting) {
            GameState.panel.sendCommand(15040, null);
        }
        // The lock is the one captured at the start of the tick. The direction is that value with
        // any input applied.
        sendTargetUpdate(requestedMove, locked, currentDirection);
        updateState(currentDirection, requestedMove, locked, wasMirrored);
    }

    /** Draws the unit between its two effect passes. */
    @Override
    public void draw(CanvasPainter painter, int x, int y) {
        drawEffects(painter, x, y, true);
        state.draw(painter, x, y);
        drawEffects(painter, x, y, false);
    }

    /** Handles incoming state changes from packets. */
    public void onStateChange(PacketBuffer packet) {
        // The packet carries only the lock flag, and the unit is treated as not moving.
        boolean lockDir = packet.readBoolean();
        sendTargetUpdate(false, lockDir, state.getFacing());
        updateState(state.getFacing(), false, lockDir, mirrored);
    }

    /** Sets the target unit and notifies the panel and both units. */
    public void setTarget(Unit newTarget) {
        // Reassigning the same target posts nothing and keeps the mode.
        if (newTarget == target) {
            return;
        }

        // 1 and 2 are MODE_NEAREST and MODE_LAST. Any target change leaves nearest mode. A nearest
        // mode saved under MODE_LAST becomes MODE_NONE, so revertMode cannot return to it.
        int currentMode = mode;
        if (currentMode == 1) {
            mode = 0;
        } else if (currentMode == 2 && previousMode == 1) {
            previousMode = 0;
        }

        byte targetVersion = -1;
        int targetCount = -1;
        int targetIndex = -1;
        if (newTarget != null) {
            byte version = newTarget.getVersion();
            // Only versions 1, 3 and 5 are reported. Other versions and null post -1 for all three
            // values.
            if (version == 1 || version == 3 || version == 5) {
                targetVersion = newTarget.getVersion();
                targetCount = newTarget.getCount();
                targetIndex = newTarget.getIndex();
            }
        }

        GameState.panel.sendCommand(15020, new int[] {targetVersion, targetCount, targetIndex});

        // The old target is told 0 before the new one is told 1, and the field is assigned last.
        if (target != null) {
            target.sendCommand(10100, new Integer(0));
        }
        if (newTarget != null) {
            newTarget.sendCommand(10100, new Integer(1));
        }

        target = newTarget;
    }

    @Override
    public boolean canBeSelected() {
        return true;
    }

    /** True while the player has teammates in GameState.team. */
    public boolean hasTeam() {
        return !GameState.team.isEmpty();
    }

    /** Clears the current target and selection state. */
    public void clearTarget() {
        // The panel and the old target are notified only if there was a target. Mode and
        // targetPending are reset regardless.
        if (target != null) {
            GameState.panel.sendCommand(15020, new int[] {-1, -1, -1});
            target.sendCommand(10100, new Integer(0));
            target = null;
        }
        mode = MODE_NONE;
        targetPending = true;
    }
}
