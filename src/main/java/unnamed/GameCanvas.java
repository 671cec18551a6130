/*
 * Runs the client's game thread, paints the screen and turns key and touch callbacks into game
 * commands, with nearly all state held in static fields shared by every method. run calls initGame
 * once, then each pass performs up to five 80 ms logic steps through updateGame, paints through
 * drawFrame when Validators accepts the paint flags, and sleeps out a 16 or 33 ms frame. Input
 * callbacks only store packed coordinates in slots and queues, and updateGame drains them and
 * sends them as commands 14042, 14044 and 14043. Incoming packets wait in Downloader.inbox until
 * flushPackets hands them to handlePacket for routing. requestReset only raises a flag, and the
 * loop carries out the reset on this thread unless shouldHoldReset delays it.
 */
package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.util.Hashtable;

/**
 * Canvas chính của game: vòng lặp logic, vẽ và nhận phím/chạm.
 */
public class GameCanvas extends BaseComponent implements Runnable {

    /**
     * updateGame sends a type 101 packet with the player id whenever more than this many
     * milliseconds have passed since lastPingTime; the reply, type 102, is timed against that same
     * stamp in handlePacket.
     */
    public static final long PING_INTERVAL_MS = 15000L;
    public static final int MAX_POINTERS = 10;
    /**
     * Equal to the Integer.MIN_VALUE literal that marks empty event slots; its sign bit makes (evt
     * >> 31) nonzero, which is how updateGame skips an empty slot.
     */
    public static final int NO_EVENT = Integer.MIN_VALUE;
    /**
     * One ring slot always stays free so that head == tail can mean empty, so each pending queue
     * holds at most 15 events.
     */
    static final int QUEUE_SIZE = 16;
    /**
     * Length of one logic step in milliseconds. It also prefills frameTimes, and recordFrameTime
     * accepts only samples from 80 to 240 ms.
     */
    public static final int LOGIC_INTERVAL_MS = 80;
    public static final int FRAME_HISTORY_SIZE = 1000;
    /**
     * Target pass length while the world scene is visible; run uses 33 ms otherwise.
     */
    public static final int FAST_FRAME_MS = 16;
    public static final int BUTTON_AREA = 64;
    /**
     * After five catch-up steps in one pass, run drops the remaining backlog instead of running
     * more steps.
     */
    private static final int MAX_CATCH_UP = 5;
    public static final int LEVEL_COUNT = 3;

    public static String lastError;
    public PacketBuffer currentPacket;

    public static Updatable[] updatables;
    public static Updatable[] extraUpdatables;
    public static ResourceAsyncLoader inputState;
    public static Widget activeWidget;
    /**
     * Screen shake state. While shaking, updateShake fills shakeBuffer with one packed value per
     * step, moving shakeOffset from shakeFrom toward shakeTo by shakeStep for shakeLoops passes,
     * and drawShake paints the buffer.
     */
    public static boolean shaking = false;
    public static int[] shakeBuffer = null;
    public static int shakeIndex;
    public static int shakeFrom;
    public static int shakeTo;
    public static int shakeStep;
    public static int shakeLoops;
    public static int shakeOffset;
    public static int shakeCount;

    /**
     * Camera animation state: animFrames holds x,y offset pairs that updateAnim copies into the
     * view every animPeriod logic steps, for animLoops rounds.
     */
    public static boolean animating = false;
    public static int[] animFrames = null;
    public static int animPeriod;
    public static int animLoops;
    public static int animIndex;
    public static int animRepeat;
    /**
     * Logic and paint time of the last pass; run subtracts both from the 80 ms step to size each
     * batch of queued commands.
     */
    public static long cpuTimeMs;
    public static long paintTimeMs;

    public static ParticleEmitter particles = null;
    /** Game files and images: the synced cache, files the server sent, pooled images. */
    public static ImagePool loader = new ImagePool();
    public static FrameSprite[] effectSprites;
    public static TileSet digitTiles;
    public static int digitBase;
    public static int numberTileBase;
    public static int numberTileStride = 10;
    public static short[][] lastPath;
    public static int outlineMode;
    public static int loadMode;
    public static int option;
    public static boolean receiveThrottled;
    public static boolean positionDirty;
    public static int imageBuildCount;

    // World tuning, in map pixels, milliseconds or logic steps as named.
    public static int targetRange = 240;
    public static int nearRange = 480;
    public static int highlightRange = 160;
    public static int maxVisibleUnits = 0;
    public static int interpWindow = 240;
    public static long expiryMs = 3000L;
    public static int defaultDelay = 0;
    public static int sweepLimit = 16;
    public static int sweepStep = 4;
    public static int moveThreshold = 8;
    public static int updateInterval = 400;
    public static int hiddenUpdateInterval = 2000;
    public static int defaultUpdateDelay = 200;
    public static int IDLE_LIMIT = 25;
    public static int animCountLimit = 1;
    public static MessageCenter messages = new MessageCenter();
    public static FocusManager midlet;
    private static boolean canPaint;
    /**
     * Starts true so the first paint request carries the dirty bit.
     */
    private static boolean wasDirty = true;
    /**
     * Reset to 0 before each drawFrame; when the count differs from lastPaintedItems, the next
     * frame is marked dirty.
     */
    public static int paintedItems = 0;
    private static int lastPaintedItems = 0;
    public static boolean dirty = false;

    public static int clientType = 0;
    public static int clientMode = 0;
    public static Hashtable properties = new Hashtable();
    public static Hashtable worldPacketTypes = new Hashtable();
    /**
     * Default frame widths for levels 0 to 2, used by pickFrameSize when the platform gives no
     * positive width.
     */
    public static final int[] FRAME_WIDTHS = {920, 1058, 1196};
    public static boolean hasPlatformSupport;
    public static int frameWidth;
    public static int frameHeight;

    /**
     * Set by requestReset and cleared by resetClient; run checks it at the start of every pass.
     */
    private static boolean resetPending = false;
    /**
     * Copied from Context2.isWorldVisible(false) on each paint; it picks the 16 or 33 ms frame and
     * feeds bit 1 of the paint flags.
     */
    private static boolean sceneVisible = true;
    public static long lastTimeSync = 0L;
    public static boolean tracing = false;
    public static int traceMode = 0;
    public static boolean suspended = false;
    public static int drawCounter = 0;
    public static int keyCounter = 0;
    public static short[][] mapData = null;
    public static boolean mapLoaded = false;

    public static int loadPercent = 100;

    /**
     * Mean of the recorded step intervals in milliseconds, not frames per second: the history sum
     * divided by 1000, capped at 160. It starts at 80 to match the prefilled history.
     */
    public static int fpsEstimate = 80;
    public static int frameTimeSum = 0;
    /**
     * Ring of accepted step intervals, indexed by frameTimeIndex, with frameTimeSum kept as their
     * running total.
     */
    public static int[] frameTimes = new int[FRAME_HISTORY_SIZE];
    public static int frameTimeIndex = 0;
    /**
     * Cleared before every updateGame; if code run during the step sets it, that step's interval
     * is added to frameTimes.
     */
    public static boolean recordTiming = false;

    public static boolean skipPaint = false;
    /**
     * Logic steps since initGame; updateAnim uses it for its period and skipTick for half-step
     * ticks.
     */
    public static int frameCount;
    public static int evenFrameCount;

    public static GameCanvas instance;

    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int layoutCenterX;
    public static int layoutCenterY;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int titleHeight;
    public static int softKeyHeight;
    public static int lineSpacing;
    public static int marginX;
    public static int marginY;
    public static int iconSize;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int scrollStep;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int topSpace;
    public static int tileShift;
    public static int defaultPercent = 100;
    public static int defaultStep = 20;
    public static int defaultOffset = 0;
    public static int pointerLimit = 10;
    public static int scaleFactor = 1;

    public static int viewWidth;
    public static int viewHeight;
    public static int paintCount;
    static int updateCounter;

    public static GameState world;
    public static boolean initialized = false;
    public static boolean forceUpdate = false;
    public static boolean tileStreaming = false;

    /**
     * Layout as the code reads it: [0] and [1] are two colours chosen by [6] % 2, [2] is the
     * border thickness in pixels, [3] is the period in skip ticks (its sign is ignored), [4] + 1
     * is the count target, [5] is the active flag and [6] is the counter.
     */
    public static int[] frameSkip = null;
    /**
     * -1 means updateFrameSkip has no earlier tick yet, so its next call only records the tick.
     */
    private static int lastSkipTick = -1;
    /**
     * Set from world visibility after each frameSkip update, so it takes effect on the next paint.
     */
    private static boolean skipSuppressed = false;

    // Mỗi sự kiện chạm gói x vào 15 bit thấp, y vào các bit phía trên; NO_EVENT là ô trống.
    static final int[] touchDown = new int[MAX_POINTERS];
    static final int[] touchDragQueue = new int[MAX_POINTERS];
    static final int[] touchUpQueue = new int[MAX_POINTERS];

    // Hàng đợi vòng cho các sự kiện tới khi ô của ngón đó còn bận.
    static final int[] pendingDownXY = new int[QUEUE_SIZE];
    static final int[] pendingDownId = new int[QUEUE_SIZE];
    static final int[] pendingUpXY = new int[QUEUE_SIZE];
    static final int[] pendingUpId = new int[QUEUE_SIZE];
    /**
     * Ring indexes: head is the oldest pending event and tail is the next free slot; head == tail
     * means the queue is empty.
     */
    static int downHead;
    static int downTail;
    static int upHead;
    static int upTail;

    /**
     * Single-pointer events packed as x | (y << 15) without masking x; Integer.MIN_VALUE means no
     * event is waiting.
     */
    public static int pressEvent = Integer.MIN_VALUE;
    public static int pressRawEvent = Integer.MIN_VALUE;
    public static int releaseEvent = Integer.MIN_VALUE;
    public static int pointerX = -1;
    public static int pointerY = -1;

    /**
     * Latches true once the ui_message context has been seen visible and stays true until
     * resetClient clears it.
     */
    private static boolean messageSeen = false;
    /**
     * Time when the current reset hold began, or 0 when no hold is being logged.
     */
    private static long holdStartTime = 0L;
    public long lastPingTime;
    public static final int[] shortcutKeys = {4, 3, 2, 1, 49, 50, 51};
    public static int memoryPeak = 0;
    public static boolean showDebug = false;
    /**
     * Star key hold tracking: onKeyDown starts the hold, updateGame counts steps, and starConsumed
     * makes onKeyUp swallow a long hold.
     */
    public static boolean starHeld = false;
    public static int starHoldTicks = 0;
    public static boolean starConsumed = false;

    /**
     * Coordinates of the last dispatched single-pointer press.
     */
    private static int lastPressX = -1;
    private static int lastPressY = -1;
    /**
     * Passed with resetStartTime to UiMessageState to decide whether a reset waits; resetClient
     * clears both.
     */
    public static String resetVm = null;
    public static long resetStartTime = 0L;

    static {
        // viewWidth and viewHeight are still 0 here, so scaleToView falls back to the 1520 by 720
        // ratio; without platform support the frame is fixed at 1520 by 720.
        hasPlatformSupport = GameUtils.isEnabled();
        frameWidth = hasPlatformSupport ? pickFrameSize(2) : 1520;
        frameHeight = hasPlatformSupport ? scaleToView(frameWidth) : 720;
        // Every per-pointer slot starts empty so updateGame dispatches nothing until a callback
        // fills one.
        for (int i = 0; i < MAX_POINTERS; i++) {
            touchDown[i] = Integer.MIN_VALUE;
            touchDragQueue[i] = Integer.MIN_VALUE;
            touchUpQueue[i] = Integer.MIN_VALUE;
        }
    }

    /**
     * Every element gets the same value: shakeIndex in the low bits and shakeOffset shifted into
     * the top byte. The value written is the offset before this step's move, and shakeBuffer must
     * be non-null while shaking.
     */
    public static void updateShake() {
        int len = shakeBuffer.length;
        int offset = (shakeIndex | (shakeOffset << 24));

        for (int i = 0; i < len; i++) {
            shakeBuffer[i] = offset;
        }

        // The direction comes from the configured range, so shakeFrom 100 with shakeTo 0 counts
        // down.
        boolean forward = shakeFrom <= shakeTo;
        if (forward) {
            shakeOffset += shakeStep;
        } else {
            shakeOffset -= shakeStep;
        }

        // Kiểm tra xem đã vượt quá giới hạn chưa
        if ((forward && shakeOffset > shakeTo)
                || (!forward && shakeOffset < shakeTo)) {

            // Example: from 0 to 100 with step 30 moves through 30, 60 and 90 to 120, passes 100,
            // counts one loop and restarts at 0. shakeCount is not reset here, so whoever starts a
            // shake sets it.
            shakeCount++;
            if (shakeCount >= shakeLoops) {
                shaking = false;
                shakeBuffer = null;
            } else {
                // Lặp lại
                shakeOffset = shakeFrom;
            }
        }

    }

    /**
     * animPeriod must be positive, or the modulo throws and the step ends in updateGame's catch;
     * with animPeriod 2 the view moves on every second logic step.
     */
    public static void updateAnim() {
        if (frameCount % animPeriod == 0) { // mỗi animPeriod nhảy 1 frame
            // Frames are x,y pairs, so an array of 6 ints gives 3 frames; with animLoops 2 the
            // view takes 6 offsets before the animation stops.
            int frames = animFrames.length >> 1;
            // Without a view the index still advances, so the animation runs its course without
            // moving anything.
            if (GameState.view != null) {
                GameState.view.bufferOffsetX = animFrames[(animIndex << 1)];
                GameState.view.bufferOffsetY = animFrames[(animIndex << 1) + 1];
            }

            // animIndex and animRepeat are not reset when the animation ends, so starting one must
            // reset them.
            animIndex++;
            if (animIndex >= frames) {
                animRepeat++;
                if (animRepeat >= animLoops) {
                    animating = false;
                    animFrames = null;
                } else {
                    animIndex = 0;
                }
            }
        }
    }

    /**
     * dựng canvas và chuẩn hoá kích thước màn hình.
     *
     * @param midlet midlet chủ
     */
    public GameCanvas(FocusManager midlet) {
        super(false);
        setFullScreenMode(true);
        // Created before anything else because releaseResources calls clearAll on it.
        inputState = new ResourceAsyncLoader();
        GameCanvas.midlet = midlet;

        instance = this;

        // These dimensions seed the view size; updateGame later watches the display size and
        // reacts when it changes.
        viewWidth = getDisplayWidth();
        viewHeight = getDisplayHeight();

        // kiểm tra kích thước màn hình và đưa về chuẩn
        if (viewWidth == 320) {
            // Example: a 240 by 260 display is treated as 240 by 320, while 240 by 300 is kept as
            // it is.
            if (viewHeight < 200) {
                viewHeight = 240;
            }
        } else if (viewWidth == 240) {
            if (viewHeight < 280) {
                viewHeight = 320;
            }
        } else if (viewWidth == 176) {
            if (viewHeight < 192) {
                viewHeight = 208;
            }
        }

        // Widgets read the screen size from these fields, so they take the normalised values.
        ContainerWidget.screenWidth = viewWidth;
        ContainerWidget.screenHeight = viewHeight;

        GameUtil.setGlobalInt("varDebugModel", 0);
    }

    public static String getChannelCode() {
        return "CCCCCVendor";
    }

    public static String getVersion() {
        return "6.4.2";
    }

    public static String getPlatform() {
        // When the platform property is absent, the model name is reported instead.
        String params = System.getProperty("microedition.platform");
        return params == null ? getModel() : params;
    }

    public static String getModel() {
        return "NewUI_AndroidLarge";
    }

    public static String getUIModel() {
        return "NewUI_AndroidLarge";
    }

    /** Cho biết có còn giữ lại việc reset client hay không, dựa trên trạng thái ui_message. */
    private static boolean shouldHoldReset() {
        // A dialog that shows once sets messageSeen, and the flag is passed on even after the
        // dialog hides.
        Context2 ui = Context2.find("ui_message");
        boolean visible = ui != null && !ui.isHidden();
        if (visible) {
            messageSeen = true;
        }
        long now = System.currentTimeMillis();
        boolean hold = UiMessageState.shouldShowDialog(clientType, resetVm, resetStartTime, visible, messageSeen, now);
        // The start is logged once per hold. When the hold ends, run calls resetClient in the same
        // pass, and resetClient zeroes holdStartTime.
        if (hold && holdStartTime == 0L) {
            holdStartTime = now;
            System.out.println("[V507B] giu reset vm=" + resetVm + " hop truoc " + (now - resetStartTime) + "ms");
        } else if (!hold && holdStartTime != 0L) {
            System.out.println("[V507B] het giu sau " + (now - holdStartTime) + "ms");
        }
        return hold;
    }

    public static void initGame() {
        try {
            // initialized is set before the rest of the setup and stays true, keeping the world
            // undrawn and unticked, until the boot scripts build the world (ResourceAsyncLoader
            // type 4). Any exception is printed rather than rethrown.
            initialized = true;
            // These values are published as globals for the boot scripts loaded just below, so
            // they are set before Context2.load runs.
            GameUtil.setGlobalObject("varModel", getModel());
            GameUtil.setGlobalObject("varVersion", getVersion());
            GameUtil.setGlobalObject("varUIModel", getUIModel());
            GameUtil.setGlobalObject("varJVMCode", getPlatform());
            GameUtil.setGlobalObject("varChannelCode", getChannelCode());
            GameUtil.setGlobalInt("varOpenGL", 0);
            GameUtil.setGlobalObject("varMenuConfig", "");
            GameUtil.setGlobalObject("varRevision", "Vendor");
            GameUtil.setGlobalInt("varRestrictIP", 0);

            // Prefilling all 1000 entries with 80 makes the sum 80000 and the first estimate 80,
            // instead of an average dragged down by zeros.
            frameTimeSum = frameCount = evenFrameCount = 0;
            for (int i = 0; i < frameTimes.length; i++) {
                frameTimes[i] = LOGIC_INTERVAL_MS;
                frameTimeSum += LOGIC_INTERVAL_MS;
            }

            // The message center is set up before the boot context loads, so packet type 189 has a
            // handler.
            messages.init();

            Context2.load("game_init", (byte) 1, true);
            // clientType 3 skips the update UI, just as releaseResources keeps the downloader
            // queues for that type.
            if (clientType != 3) {
                Context2.show("ui_update");
            }
            skipPaint = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Trả về chiều rộng khung cho cỡ {@code level}; nền tảng không cho giá trị dương thì dùng mặc định trong mảng. */
    public static int pickFrameSize(int level) {
        // Out-of-range levels are clamped, not rejected: level 5 becomes 2, and if the platform
        // gives 0 the width is 1196.
        if (level < 0) {
            level = 0;
        } else if (level > 2) {
            level = 2;
        }
        int w = GameUtils.pick(level, FRAME_WIDTHS[level]);
        return w > 0 ? w : FRAME_WIDTHS[level];
    }

    public static void setWorldSize(int level) {
        // Without platform support the frame stays at 1520 by 720 and the request is only logged.
        if (!hasPlatformSupport) { System.out.println("[THEGIOI] muc=" + level + " bo qua (nen tang khong phong)"); return; }
        // Negative levels are ignored here, while pickFrameSize alone would clamp them to 0.
        if (level < 0) return;
        if (level > 2) level = 2;
        int w = pickFrameSize(level);
        int h = scaleToView(w);
        System.out.println("[THEGIOI] muc=" + level + " khung=" + w + "x" + h);
        // Bỏ qua nếu không đổi.
        if (w == frameWidth && h == frameHeight) return;
        frameWidth = w;
        frameHeight = h;
        // The view rebuilds its viewport only when the size actually changed.
        if (GameState.view != null) GameState.view.resetViewport();
    }

    /** Chiều cao khung ứng với chiều rộng {@code gw}, theo tỉ lệ màn hình hiện tại (mặc định 1520×720). */
    public static int scaleToView(int gw) {
        // Zero sizes, as during static initialisation, fall back to a 1520 by 720 screen.
        int viewW = viewWidth > 0 ? viewWidth : 1520;
        int viewH = viewHeight > 0 ? viewHeight : 720;
        // Integer division can give a height that falls short of the screen once it is scaled back
        // up, so the loop raises it until scaling by viewW / gw covers viewH.
        int g = gw * viewH / viewW;
        float t = (float) viewW / gw;
        while ((int) (g * t) < viewH) g++;
        return g;
    }

    /**
     * State is cleared before resources are released and initGame runs. clientType 99 keeps the
     * ScreenFade state.
     */
    public static void resetClient() {
        // State is cleared before releaseResources and initGame run, so a new reset request cannot
        // find leftovers from the old hold.
        if (clientType != 99) {
            ScreenFade.reset();
        }
        resetPending = false;
        resetVm = null;
        resetStartTime = 0L;
        messageSeen = false;
        holdStartTime = 0L;
        UiMessageState.reset();

        releaseResources();
        initGame();
        System.out.println("Log reset client type:" + clientType);
    }

    /**
     * Only records the request; the reset itself runs later on the game thread in run, which keeps
     * it out of callback threads.
     */
    public static void requestReset(int clientType) {
        resetPending = true;
        GameCanvas.clientType = clientType;
    }

    public static void setForceUpdate(boolean v) {
        forceUpdate = v;
    }

    public static void updateFrameSkip(int renderTicks) {
        // The first call, or any call while frameSkip is null, only records the tick.
        int lastTick = lastSkipTick;
        if (frameSkip == null || lastTick < 0) {
            lastSkipTick = renderTicks;
            return;
        }

        // Ticks moved forward; a jump back of one or two ticks is ignored, and a larger jump back
        // re-primes below.
        if (renderTicks > lastTick) {
            lastSkipTick = renderTicks;

            if (!skipSuppressed && frameSkip[5] != 0) {
                int frameSkipTimes = frameSkip[3];
                if (frameSkipTimes == 0) {
                    return;
                }
                if (frameSkipTimes < 0) {
                    frameSkipTimes = -frameSkipTimes;
                }

                // Counts how many period boundaries were crossed since the last tick. Example:
                // period 4, last 5, now 13 gives 12 / 4 - 4 / 4 = 2; a last tick of 0 counts from
                // -1.
                int missedUpdates = (renderTicks - 1) / frameSkipTimes
                        - ((lastTick > 0) ? (lastTick - 1) / frameSkipTimes : -1);

                if (missedUpdates <= 0) {
                    return;
                }

                // The counter in [6] runs up to [4] + 1. With [4] = 2 and [6] = 0, two boundaries
                // only raise the counter to 2.
                int threshold = frameSkip[4] + 1;
                int currentEvenCount = frameSkip[6];

                int remaining = threshold - currentEvenCount;
                if (remaining < 1) {
                    remaining = 1;
                }

                if (missedUpdates < remaining) {
                    frameSkip[6] = currentEvenCount + missedUpdates;
                } else {

                    // Reaching the target clears the active flag. Example, continuing with period
                    // 4: last 13, now 21 and [6] = 2 give 2 crossings, against 1 remaining, so [6]
                    // becomes 3 and [5] becomes 0.
                    frameSkip[6] = currentEvenCount + remaining;
                    frameSkip[5] = 0;

                    // If the target boundary, (13 + 3) / 4 * 4 + 0 = 16 in that example, lies
                    // before now - 1 = 20, the counter is zeroed and its colour index restarts at
                    // 0.
                    if ((((lastTick + frameSkipTimes - 1) / frameSkipTimes)
                            * frameSkipTimes + (remaining - 1) * frameSkipTimes)
                            < renderTicks - 1) {
                        frameSkip[6] = 0;
                    }
                }
            } else {
                // While suppressed or inactive the counter stays at zero, so a later activation
                // starts from colour [0].
                frameSkip[5] = 0;
                frameSkip[6] = 0;
            }
        } else if (lastTick - renderTicks > 2) {
            lastSkipTick = renderTicks;
        }

    }

    /**
     * Gives half-step resolution: two ticks per logic update, plus one once the next update is at
     * least half due. frameCount 10 with loadPercent 60 gives 21.
     */
    static int skipTick() {
        return (frameCount * 2) + (loadPercent >= 50 ? 1 : 0);
    }

    private static void recordFrameTime(int frameMs) {

        // Samples outside 80 to 240 ms are ignored; a 300 ms stall, for example, leaves the
        // average unchanged.
        if ((frameMs > LOGIC_INTERVAL_MS * 3) || (frameMs < LOGIC_INTERVAL_MS)) {
            return;
        }

        frameTimes[frameTimeIndex] = frameMs;
        frameTimeSum += frameMs;
        frameTimeIndex++;

        if (frameTimeIndex >= FRAME_HISTORY_SIZE) {
            frameTimeIndex = 0;
        }

        // The slot the index has moved to is subtracted from the sum before the average is taken
        // over all 1000 entries.
        frameTimeSum -= frameTimes[frameTimeIndex];
        fpsEstimate = frameTimeSum / FRAME_HISTORY_SIZE;

        // The cap keeps long runs of slow steps from raising the value past 160.
        if (fpsEstimate > 160) {
            fpsEstimate = 160;
        }

    }

    /**
     * giải phóng tài nguyên game.
     */
    public static void releaseResources() {
        // Pending loads go first, then messages and effects, then contexts and world state, then
        // network state.
        inputState.clearAll();
        messages.release();
        Effects.reset();

        Context2.releaseAll();
        GameState.reset();
        GameCore.reset();

        Downloader.reset();
        // clientType 3 keeps the downloader queues, matching initGame, which skips the update UI
        // for that type.
        if (clientType != 3) {
            Downloader.resetQueues();
        }
    }

    public static void drawShake(CanvasPainter g) {
        // Paints the whole screen with rows viewWidth ints apart, so shakeBuffer must hold at
        // least viewWidth * viewHeight values.
        g.drawPixels(shakeBuffer, 0, viewWidth, 0, 0, viewWidth, viewHeight, true);
    }

    @Override
    public void onStop() {
    }

    /**
     * Hàm nhận thông tin từ các gói tin
     */
    public void handlePacket(PacketBuffer pkg) {
        // Type 102 is the reply to the ping sent from updateGame: the first int is logged against
        // the server time, and the time since lastPingTime picks layer 0 to 3, so a gap of 1500 ms
        // gives layer 1.
        if (pkg.type == 102) {
            int par = pkg.readInt();
            int serverTime = pkg.readInt();
            Downloader.setServerTime(serverTime);

            long gap = GameUtil.now() - lastPingTime;
            if (gap < 1000L) {
                MapRenderer.layerIndex = 0;
            } else if (gap < 2000L) {
                MapRenderer.layerIndex = 1;
            } else if (gap < 4000L) {
                MapRenderer.layerIndex = 2;
            } else {
                MapRenderer.layerIndex = 3;
            }

            System.out.println("Time gap : " + (serverTime - par));
            return;
        }

        // Handlers read the packet through this field, as world.handleCurrentPacket takes no
        // argument; the finally block clears it even when a handler throws.
        currentPacket = pkg;
        try {
            // Types listed in worldPacketTypes go straight to the world and never reach the
            // contexts, so world must be non-null once such types are registered.
            if (worldPacketTypes.containsKey(new Integer(pkg.type))) {
                world.handleCurrentPacket();
            } else {
                Context2.handlePacket(pkg);
                // A packet no context marked as handled is rewound so the next reader starts at
                // its first byte.
                if (!(pkg.handled)) {
                    pkg.rewind();

                    if (world != null) {
                        world.handleCurrentPacket();
                    } else {
                        // With no world, only these three types have a fallback handler and any
                        // other type is dropped.
                        switch (pkg.type) {
                            case 2382:
                                GameUtil.handleFileEvent(pkg);
                                break;
                            case 134:
                                GameUtil.handleStartPosition(pkg);
                                break;
                            case 189:
                                messages.handlePacket(pkg);
                                break;
                        }
                    }
                }
            }
        } finally {
            currentPacket = null;
        }

    }

    protected void onSuspend() {
    }

    @Override
    protected void onKeyDown(int keyCode) {
        // The star key is not forwarded on press; updateGame counts how long it is held, and
        // onKeyUp decides whether it becomes a normal key.
        if (keyCode == 42) { // phím *
            if (!starHeld) {
                starHoldTicks = 0;
                starHeld = true;
            }
            return;
        }
        Downloader.keyPressed(keyCode);
    }

    @Override
    protected void onKeyUp(int keyCode) {
        if (keyCode == 42) { // phím *
            starHeld = false;
            // A hold longer than six steps has already triggered its action, so the release is
            // swallowed; a short tap is sent as a press and a release.
            if (starConsumed) {
                starConsumed = false;
            } else {
                Downloader.keyPressed(keyCode);
                Downloader.keyReleased(keyCode);
            }
        }

        // Runs for every key including star, so a short star tap sends press, release, release.
        Downloader.keyReleased(keyCode);
    }

    @Override
    public void setScene(CanvasPainter g) {

        // Logs a diagnostic line every 100 paints.
        if (++paintCount % 100 == 0) {
            System.out.println("[PAINT] n=" + paintCount + " view=" + viewWidth + "x" + viewHeight + " draws=" + ScriptVm.createdCount);
        }

        // Drawing helpers elsewhere take their graphics object from Downloader.graphics, so it is
        // set before anything paints.
        Downloader.graphics = g;
        g.setTextStyle(Downloader.defaultFont);

        try {

            g.setColor(0x606060);
            g.fillRect(0, 0, viewWidth, viewHeight);

            boolean worldShown = Context2.isWorldVisible(false);
            // A running fade advances once per paint and forces dirty so the next frame is painted
            // too.
            if (ScreenFade.current != null) {
                ScreenFade.update(System.currentTimeMillis());
                dirty = true;
            }
            sceneVisible = worldShown;
            // The world is drawn only when visible and initialized is false; with tile streaming,
            // tiles reload while it is drawn and unload while it is hidden.
            if (worldShown && !initialized) {

                if (tileStreaming && GameState.view != null) {
                    GameState.view.reloadTiles();
                }
                world.render(g, 0, 99);
            } else {
                if (tileStreaming && GameState.view != null) {
                    GameState.view.unloadTiles();
                }

            }
            g.pushClip(0, 0, viewWidth, viewHeight);

            if (particles != null) {
                particles.paint(g);
            }

            // Contexts paint layers 0 to 99 and the panel 100 to 999, so panel content sits above
            // context content.
            Context2.paintAll(g, 0, 99);

            SceneRenderer panel = GameState.panel;
            if (panel != null) {
                panel.paint(g, 100, 999);
            }

            g.pushClip(0, 0, viewWidth, viewHeight);

            if (frameSkip != null) {
                updateFrameSkip(skipTick());
                skipSuppressed = worldShown;
                // While the world is hidden and the counter is active, a border of frameSkip[2]
                // pixels is drawn in frameSkip[0] or [1] by counter parity; otherwise the counter
                // is cleared.
                if (!worldShown && (frameSkip[5] != 0)) {
                    g.setColor(frameSkip[frameSkip[6] % 2]);
                    int i = 0;
                    while (i < frameSkip[2]) {
                        g.strokeRect(i, i, viewWidth - (i << 1) - 1, viewHeight - (i << 1) - 1);
                        i++;
                    }
                } else {
                    frameSkip[5] = 0;
                    frameSkip[6] = 0;
                }
            }
            ScreenFade.paint(g, 1);
        } catch (Throwable t) { // all kind of error is handled here.
            // A paint error is kept in lastError and drawn by the debug overlay instead of ending
            // the paint thread.
            lastError = t.toString();
            t.printStackTrace();
        } finally {
            // The debug overlay shows the counters of this paint period and then zeroes the key
            // and draw counts, so each value covers one paint.
            if (showDebug) {
                g.pushClip(0, 0, viewWidth, viewHeight);
                if (lastError != null) {
                    GameUtil.drawOutlinedString(g, lastError, 10, viewHeight - Downloader.lineHeight * 10, 0xFFFFFF, 0, 20);
                }

                GameUtil.drawOutlinedString(g, " K: " + keyCounter, 10, viewHeight
                        - Downloader.lineHeight * 9, 16777215, 0, 20);
                keyCounter = 0;
                GameUtil.drawOutlinedString(g, " D: " + drawCounter, 10, viewHeight
                        - Downloader.lineHeight * 8, 16777215, 0, 20);
                drawCounter = 0;
                GameUtil.drawOutlinedString(g, " E: " + ImagePool.getEntryCount(), 10, viewHeight
                        - Downloader.lineHeight * 7, 16777215, 0, 20);
                GameUtil.drawOutlinedString(g, " V: " + ImagePool.getValidCount(), 10, viewHeight
                        - Downloader.lineHeight * 6, 16777215, 0, 20);
                GameUtil.drawOutlinedString(g, " N: " + GameState.objects.size(), 10, viewHeight
                        - Downloader.lineHeight * 5, 16777215, 0, 20);
                GameUtil.drawOutlinedString(g, " P: " + paintTimeMs, 10, viewHeight
                        - Downloader.lineHeight * 4, 16777215, 0, 20);
                GameUtil.drawOutlinedString(g, " C: " + cpuTimeMs, 10, viewHeight
                        - Downloader.lineHeight * 3, 16777215, 0, 20);
                // free memory
                GameUtil.drawOutlinedString(g, " M: " + (Runtime.getRuntime().freeMemory() / 1024L) + "K", 10,
                        viewHeight - Downloader.lineHeight * 2, 16777215, 0, 20);
            } else {
                // With debug off, errors are discarded each paint so an old one does not appear
                // when debug is switched on.
                lastError = null;
            }
        }
    }

    @Override
    public void run() {

        // initGame runs on this thread before the first step, so boot scripts load before any
        // logic or paint.
        initGame();
        GameUtil.now();

        long lastTick = Downloader.uptime();
        long last = lastTick;
        long logicInterval = LOGIC_INTERVAL_MS;
        long catchupAmount;
        long renderStartTime;
        long sleepTime;
        int logicUpdates;

        // An exit request ends the loop after the pass that sees it, and shutdown runs once the
        // loop exits.
        while (SanguoMIDlet.started) {
            long startTimeExternal = Downloader.uptime();
            if (traceMode == 1) tracing = true;

            SanguoMIDlet.started = !Downloader.exitRequested;
            int totalFrameTimes = (int) (cpuTimeMs + paintTimeMs);
            GameUtils.logInt(totalFrameTimes);
            try {
                renderStartTime = GameUtil.now();

                canPaint = true;
                if (resetPending && !shouldHoldReset()) {
                    resetClient();
                    // Timing restarts after a reset so the time spent resetting is not replayed as
                    // catch-up steps.
                    last = Downloader.uptime();
                    lastTick = last;
                } else {
                    long currentTime = Downloader.uptime();
                    catchupAmount = currentTime - last;

                    // chạy bù tối đa 5 bước logic nếu bị chậm
                    for (logicUpdates = 0; (catchupAmount >= logicInterval) && (logicUpdates < MAX_CATCH_UP); logicUpdates++) {
                        // Queued commands per step shrink as logic and paint take longer. Example:
                        // paint 20 ms and logic 30 ms give (80 - 50) / 10 = 3, and a budget under
                        // 1 still handles one.
                        int maxCommandSafe =
                                (int) ((logicInterval - paintTimeMs - cpuTimeMs)) / 10;
                        if (maxCommandSafe < 1) {
                            maxCommandSafe = 1;
                        }

                        // Commands are taken oldest first; a type other than 193, 194 or 195 is
                        // removed without any handling.
                        for (int i = 0; (i < maxCommandSafe) && (GameState.pendingCommands.size() > 0); i++) {
                            PacketBuffer p = (PacketBuffer) GameState.pendingCommands.elementAt(0);
                            GameState.pendingCommands.removeElementAt(0);
                            switch (p.type) {
                                case 193:
                                    GameUtil.handleUnitEvent(p);
                                    break;
                                case 194:
                                    GameUtil.handleUnitList(p);
                                    break;
                                case 195:
                                    GameUtil.handleUnitUpdate(p);
                                    break;
                            }
                        }
                        long now = Downloader.uptime();
                        long delta = now - lastTick;
                        lastTick = now;
                        recordTiming = false;
                        // The previous key state is saved, then the low bit of every two-bit pair
                        // is cleared, so those bits last exactly one logic step.
                        Downloader.lastKeyState = Downloader.keyState;
                        Downloader.keyState &= 0xaaaaaaaaaaaaaaaaL; // to provide info for mouse up/down.
                        // evenFrameCount rises when frameCount becomes odd, so it is half of
                        // frameCount rounded up.
                        if ((++frameCount & 1) == 1) {
                            evenFrameCount++;
                        }
                        updateGame(); // run logic of game.
                        if (recordTiming) {
                            recordFrameTime((int) delta);
                        }
                        // last advances by exactly one step, not to the current time, so leftover
                        // time carries into the next pass.
                        last += logicInterval;
                        catchupAmount -= logicInterval;
                    }
                    // Example: after a 600 ms stall, five steps use 400 ms and the other 200 ms is
                    // discarded by moving last to now.
                    if (logicUpdates >= MAX_CATCH_UP) {
                        catchupAmount = 0;
                        last = currentTime;
                    }
                    // Share of the next step already elapsed: 40 ms left over gives 50, which
                    // makes skipTick add its half tick.
                    loadPercent = (int) (Math.min(100L, (catchupAmount * 100L) / logicInterval));

                    cpuTimeMs = GameUtil.now() - renderStartTime;
                    long startPaint = GameUtil.now();
                    if (isVisible() && canPaint) {

                        // Bit 2 means logic ran this pass, bit 1 that the world is visible, and
                        // bit 4 that the last paint left the frame dirty; Validators decides from
                        // these whether to paint.
                        int paintFlags = 0;
                        paintFlags |= logicUpdates > 0 ? 0x2 : 0;
                        paintFlags |= sceneVisible && Context2.isWorldVisible(true) ? 0x1 : 0;
                        paintFlags |= wasDirty ? 0x4 : 0;
                        if (Validators.isValid(paintFlags)) {
                            dirty = false;
                            paintedItems = 0;
                            drawFrame();
                            waitForFrame();
                            // A change in the number of painted items keeps the next frame dirty
                            // even when nothing else changed.
                            if (paintedItems != lastPaintedItems) {
                                dirty = true;
                            }
                            lastPaintedItems = paintedItems;
                            wasDirty = dirty;
                        }
                    }
                    paintTimeMs = GameUtil.now() - startPaint;
                }
            } catch (Throwable t) {
                lastError = t.toString();
                t.printStackTrace();
            } finally {
                tracing = false;
            }

            int frameTime = sceneVisible ? FAST_FRAME_MS : 33;
            long elapsed = Downloader.uptime() - startTimeExternal;
            // A clock that went backwards would make the elapsed time negative, so the pass
            // restarts its timing from now.
            if (elapsed < 0) {
                startTimeExternal = Downloader.uptime();
                elapsed = 0;
            }
            if (elapsed < frameTime) {
                sleepTime = frameTime - elapsed;
            } else {
                sleepTime = 1;
            }

            // Sleeps at least once, even after a slow pass, and repeats until the whole frame time
            // has passed, because sleep may return early.
            do {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                }
                elapsed = Downloader.uptime() - startTimeExternal;
                sleepTime = frameTime - elapsed;

            } while (sleepTime > 0);
        }

        SanguoMIDlet.shutdown();
    }

    @Override
    protected void onPointerDrag(int x, int y) {
        // Only the latest drag survives until the next step; x is stored unmasked, so x must stay
        // below 32768 or it leaks into y.
        pointerX = x;
        pointerY = y;
        pressRawEvent = x | (y << 15);
    }

    @Override
    protected void onPointerPress(int xPos, int yPos) {
        pointerX = xPos;
        pointerY = yPos;
        System.out.println("[PTR] pressRaw " + xPos + "," + yPos);
        // The same packing is used: a y of 65536 or more would set the sign bit and the event
        // would read as empty.
        pressEvent = xPos | (yPos << 15);
    }

    @Override
    protected void onPointerRelease(int xPos, int yPos) {
        System.out.println("[PTR] releaseRaw " + xPos + "," + yPos);
        // Unlike press and drag, release leaves pointerX and pointerY unchanged.
        releaseEvent = xPos | (yPos << 15);
    }

    @Override
    public void onPointerDragged(int x, int y, int pointerId) {
        // Drags replace the slot, so per pointer only the latest drag in a step is sent; ids
        // outside 0 to 9 are ignored.
        if ((pointerId >= 0) && (pointerId < MAX_POINTERS)) {
            touchDragQueue[pointerId] = (y << 15) | (x & 0x7fff);
        }
    }

    @Override
    public void onPointerDown(int x, int y, int pointerId) {
        if ((pointerId >= 0) && (pointerId < MAX_POINTERS)) {
            int packedXY = (y << 15) | (x & 0x7fff);
            // A second down for a pointer whose slot is still full waits in the ring; when 15 are
            // already pending, the new event is dropped.
            if (touchDown[pointerId] == Integer.MIN_VALUE) {
                touchDown[pointerId] = packedXY;
            } else {
                int next = (downTail + 1) % QUEUE_SIZE;
                if (next != downHead) {
                    pendingDownXY[downTail] = packedXY;
                    pendingDownId[downTail] = pointerId;
                    downTail = next;
                }
            }
        }
    }

    @Override
    public void onPointerUp(int x, int y, int pointerId) {
        if ((pointerId >= 0) && (pointerId < MAX_POINTERS)) {
            int packedXY = (y << 15) | (x & 0x7fff);
            // Ups queue the same way as downs, so a quick tap's up is not lost while an earlier up
            // is undispatched.
            if (touchUpQueue[pointerId] == Integer.MIN_VALUE) {
                touchUpQueue[pointerId] = packedXY;
            } else {
                int next = (upTail + 1) % QUEUE_SIZE;
                if (next != upHead) {
                    pendingUpXY[upTail] = packedXY;
                    pendingUpId[upTail] = pointerId;
                    upTail = next;
                }
            }
        }
    }

    public void updateGame() {
        try {
            // Logs a world-state diagnostic every 100 logic steps.
            updateCounter++;
            if (updateCounter % 100 == 0) {
                System.out.println("[WSTATE] world=" + (world != null) + " inst=" + (GameState.instance != null)
                        + " player=" + (GameState.player != null) + " map=" + (GameState.currentMap != null)
                        + " pkg=" + (GameState.loader != null) + " view=" + (GameState.view != null)
                        + " loading=" + (GameState.repaintPending) + " init=" + (initialized) + " forceUpd=" + (forceUpdate));
            }

            long currentTime = GameUtil.now();
            if (Downloader.connection != null && currentTime > lastPingTime + PING_INTERVAL_MS) {
                PacketBuffer pkg = new PacketBuffer(101);
                pkg.writeInt(Downloader.getPlayerId());
                Downloader.send(pkg);
                lastPingTime = currentTime;
            }

            int newWidth = getDisplayWidth();
            int newHeight = getDisplayHeight();
            // A display size change clears cached data, resets the viewport and tells the world
            // script and the two boot contexts, each call made while holding that script's lock.
            if (viewWidth != newWidth || viewHeight != newHeight) {
                viewWidth = newWidth;
                viewHeight = newHeight;
                GameUtil.clearAll();

                if (GameState.view != null) {
                    GameState.view.resetViewport();
                }

                if (GameState.instance != null && GameState.instance.network != null) {
                    synchronized (GameState.instance.network) {
                        GameState.instance.network.callByName("ScreenSizeChanged", new int[]{viewWidth, viewHeight});
                    }
                }

                Context2 context = Context2.find("game_init");
                if (context != null) {
                    synchronized (context.getVm()) {
                        int[] size = new int[]{viewWidth, viewHeight};
                        context.getVm().callByName("ScreenSizeChanged", size);
                    }
                }
                context = Context2.find("ui_update");
                if (context != null) {
                    synchronized (context.getVm()) {
                        int[] size = new int[]{viewWidth, viewHeight};
                        context.getVm().callByName("ScreenSizeChanged", size);
                    }
                }
            }

            // Messages update before the packets flush, and contexts after it, so contexts see
            // this step's packets.
            messages.update();
            flushPackets();
            Context2.updateAll();

            Timers.update();
            // The world ticks only when both forceUpdate and initialized are false.
            if (!forceUpdate && !initialized) {
                world.tick();
                GameState.updateObjects();
                Effects.update();
            }
            if (updatables != null) {
                for (int i = 0; i < updatables.length; i++) {
                    updatables[i].update();
                }
            }
            if (shaking) {
                updateShake();
            }
            if (animating) {
                updateAnim();
            }
            if (particles != null) {
                particles.update();
            }

            if (starHeld) {
                starHoldTicks++;
                // The action fires on the seventh step of a hold, about 560 ms at 80 ms per step,
                // and fires once per hold because of starConsumed.
                if (starHoldTicks > 6 && !starConsumed) { // giữ phím * đủ lâu
                    starConsumed = true;
                    if (GameState.panel != null && GameState.panel.mode == 3 && GameState.player != null) {
                        GameState.player.refreshTarget();
                    }

                }

            }

            int evt;
            int sx;
            int sy;
            int[] args;

            evt = pressEvent;
            // A non-negative value means an event is waiting; the empty marker Integer.MIN_VALUE
            // shifts to -1.
            if ((evt >> 31) == 0) {
                sx = evt & 0x7FFF;
                // Example: x 100, y 200 packs to 6553700; the low 15 bits give 100, and masking to
                // 30 bits then shifting gives 200.
                sy = (evt & 0x3FFFFFFF) >> 15;

                System.out.println("[PTR] dispatchP " + sx + "," + sy + " vm=" + (GameState.instance != null && GameState.instance.network != null));

                // pickObjectAt must return at least seven ints, which fill args 4 to 10.
                int[] activeCells = SceneRenderer.pickObjectAt(sx, sy);

                if (GameState.instance != null && GameState.instance.network != null) {
                    // Argument layout: screen x and y, scroll x and y, the seven picked values,
                    // then the pointer id, which is 0 for single-pointer events.
                    args = new int[12];
                    args[0] = sx;
                    args[1] = sy;
                    args[2] = GameState.scrollX;
                    args[3] = GameState.scrollY;
                    args[4] = activeCells[0];
                    args[5] = activeCells[1];
                    args[6] = activeCells[2];
                    args[7] = activeCells[3];
                    args[8] = activeCells[4];
                    args[9] = activeCells[5];
                    args[10] = activeCells[6];
                    args[11] = 0;

                    GameState.instance.sendCommand(14042, args);
                }
                lastPressX = sx;
                lastPressY = sy;
                // The slot is emptied only after dispatch, so one press is sent once per step.
                pressEvent = Integer.MIN_VALUE;
            }

            evt = pressRawEvent;
            if ((evt >> 31) == 0) {
                sx = evt & 0x7FFF;
                sy = (evt & 0x3FFFFFFF) >> 15;
                int[] activeCells = SceneRenderer.pickObjectAt(sx, sy);
                if (GameState.instance != null && GameState.instance.network != null) {
                    GameState.instance.sendCommand(14044, new int[]{sx, sy, GameState.scrollX, GameState.scrollY, activeCells[0], activeCells[1], activeCells[2], activeCells[3], activeCells[4], activeCells[5], activeCells[6], 0});
                }
                pressRawEvent = Integer.MIN_VALUE;
            }

            evt = releaseEvent;
            if ((evt >> 31) == 0) {
                sx = evt & 0x7FFF;
                sy = (evt & 0x3FFFFFFF) >> 15;
                System.out.println("[PTR] dispatchR " + sx + "," + sy + " vm=" + (GameState.instance != null && GameState.instance.network != null));

                int[] activeCells = SceneRenderer.pickObjectAt(sx, sy);

                if (GameState.instance != null && GameState.instance.network != null) {
                    GameState.instance.sendCommand(14043, new int[]{sx, sy, GameState.scrollX, GameState.scrollY, activeCells[0], activeCells[1], activeCells[2], activeCells[3], activeCells[4], activeCells[5], activeCells[6], 0});
                }

                releaseEvent = Integer.MIN_VALUE;
            }

            // MULTI-TOUCH: xử lý ô của từng ngón
            for (int pid = 0; pid < MAX_POINTERS; pid++) {

                // Each pointer is handled down, then drag, then up, so a tap that arrives within
                // one step is sent in that order.
                evt = touchDown[pid];
                if (evt != Integer.MIN_VALUE) {
                    touchDown[pid] = Integer.MIN_VALUE;
                    sx = evt & 0x7FFF;
                    sy = (evt & 0x3FFFFFFF) >> 15;

                    int[] activeCells = SceneRenderer.pickObjectAt(sx, sy);
                    pointerX = sx;
                    pointerY = sy;
                    Downloader.currentPointerId = pid;
                    if (GameState.instance != null && GameState.instance.network != null) {
                        args = new int[12];
                        args[0] = sx;
                        args[1] = sy;
                        args[2] = GameState.scrollX;
                        args[3] = GameState.scrollY;
                        args[4] = activeCells[0];
                        args[5] = activeCells[1];
                        args[6] = activeCells[2];
                        args[7] = activeCells[3];
                        args[8] = activeCells[4];
                        args[9] = activeCells[5];
                        args[10] = activeCells[6];
                        args[11] = pid;

                        GameState.instance.sendCommand(14042, args);
                    }
                }
                evt = touchDragQueue[pid];
                if (evt != Integer.MIN_VALUE) {
                    touchDragQueue[pid] = Integer.MIN_VALUE;
                    sx = evt & 0x7FFF;
                    sy = (evt & 0x3FFFFFFF) >> 15;

                    int[] activeCells = SceneRenderer.pickObjectAt(sx, sy);
                    pointerX = sx;
                    pointerY = sy;
                    Downloader.currentPointerId = pid;
                    if (GameState.instance != null && GameState.instance.network != null) {
                        GameState.instance.sendCommand(14044, new int[]{sx, sy, GameState.scrollX, GameState.scrollY, activeCells[0], activeCells[1], activeCells[2], activeCells[3], activeCells[4], activeCells[5], activeCells[6], pid});
                    }
                }
                evt = touchUpQueue[pid];
                if (evt != Integer.MIN_VALUE) {
                    int upXY = evt & 0x3FFFFFFF;
                    touchUpQueue[pid] = Integer.MIN_VALUE;
                    // Releasing the captured pointer clears Downloader's capture, drag and press
                    // state before the up command is sent.
                    if (pid == Downloader.capturedPointerId) {
                        Downloader.capturedPointerId = -1;
                        Downloader.dragging = false;
                        Downloader.pressed = false;
                    }
                    sx = evt & 0x7FFF;
                    sy = upXY >> 15;
                    int[] activeCells = SceneRenderer.pickObjectAt(sx, sy);

                    if (GameState.instance != null && GameState.instance.network != null) {
                        args = new int[12];
                        args[0] = sx;
                        args[1] = sy;
                        args[2] = GameState.scrollX;
                        args[3] = GameState.scrollY;
                        args[4] = activeCells[0];
                        args[5] = activeCells[1];
                        args[6] = activeCells[2];
                        args[7] = activeCells[3];
                        args[8] = activeCells[4];
                        args[9] = activeCells[5];
                        args[10] = activeCells[6];
                        args[11] = pid;

                        GameState.instance.sendCommand(14043, args);
                    }
                }

            }

            // MULTI-TOUCH: chuyển hàng đợi vào ô khi ô đã trống
            while (downHead != downTail) {
                if (touchDown[pendingDownId[downHead]] == Integer.MIN_VALUE) {
                    touchDown[pendingDownId[downHead]] = pendingDownXY[downHead];
                    downHead = (downHead + 1) % QUEUE_SIZE;

                } else {
                    break;
                }
            }
            while (upHead != upTail) {
                if (touchUpQueue[pendingUpId[upHead]] == Integer.MIN_VALUE) {
                    touchUpQueue[pendingUpId[upHead]] = pendingUpXY[upHead];
                    upHead = (upHead + 1) % QUEUE_SIZE;

                } else {
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void flushPackets() {
        int length = 0;
        PacketBuffer[] packets = null;
        // The inbox is copied and emptied under its lock, so the network side can keep adding
        // packets while this batch is handled outside the lock.
        synchronized (Downloader.inbox) {
            length = Downloader.inbox.size();
            packets = new PacketBuffer[length];
            Downloader.inbox.copyInto(packets);
            Downloader.inbox.removeAllElements();
        }
        for (int i = 0; i < length; i++) {
            PacketBuffer packet = packets[i];
            // Each entry is nulled as it is taken, and an exception in one packet is printed
            // without stopping the packets after it.
            packets[i] = null;
            try {
                handlePacket(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
