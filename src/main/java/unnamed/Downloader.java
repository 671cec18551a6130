/*
 * Static state shared across the engine. init stores the engine and canvas, reads font metrics and
 * the server setting, and calls connect, which opens a PacketLink on a background thread. Incoming
 * packets are appended to inbox under its lock, and outgoing ones are queued only while a link
 * exists. Keys are kept as two bits per index in one long, giving both a held state and a
 * pressed-this-step state.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The engine's static hub: clocks, key and pointer state, the frame's painter and default font,
 * and the game link with its inbox. SanguoMIDlet starts it with init and ends it with stop.
 * The server address is the MCG-MAY-CHU setting; without it the game runs with no link.
 */
public final class Downloader {
    public static final String SERVER_SETTING = "MCG-MAY-CHU";

    public static boolean running;
    public static boolean exitRequested;
    public static FocusManager engine;
    public static GameCanvas game;

    // Frame drawing: GameCanvas.paint sets the painter of the frame being drawn.
    public static CanvasPainter graphics;
    public static FontMetrics defaultFont;
    /**
     * Taken once in init from the default font.
     */
    public static int lineHeight;
    public static int baselineOffset;

    // Keys: two bits per key index, bit 2k set on press until the next logic step, bit 2k+1 held.
    public static long keyState;
    public static long lastKeyState;
    /**
     * -1 means no pointer is down or captured, the state resetInput restores.
     */
    public static int currentPointerId = -1;
    public static int capturedPointerId = -1;
    public static boolean dragging;
    public static boolean pressed;
    public static boolean joystickActive;
    public static double joystickX;
    public static double joystickY;

    // Game link: received packets wait in inbox until GameCanvas.flushPackets.
    public static PacketLink connection;
    public static final Vector inbox = new Vector();
    /**
     * Read once in init; every later connect attempt uses this value.
     */
    private static String serverUrl;
    /**
     * Added to uptime to give server ticks, and stays 0 until setServerTime is called.
     */
    private static long serverOffset;
    /**
     * Taken when the class is initialised, so uptime counts from then rather than from init.
     */
    private static final long START = System.currentTimeMillis();

    private Downloader() {
    }

    public static void init(FocusManager engine, GameCanvas game) {
        Downloader.engine = engine;
        Downloader.game = game;
        running = true;
        exitRequested = false;
        defaultFont = FontMetrics.getInstance();
        lineHeight = defaultFont.getHeight();
        WebHost host = WebHost.wHost;
        // No WebHost or no setting leaves serverUrl null, and connect then does nothing.
        serverUrl = host != null ? host.getSetting(SERVER_SETTING) : null;
        connect();
    }

    /** Opens the game link on its own thread when a server is set and no link is up. */
    static void connect() {
        final String url = serverUrl;
        // An existing link blocks a second one, and an empty setting counts as no server.
        if (url == null || url.length() == 0 || connection != null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    PacketLink link = new PacketLink(url);
                    link.start();
                    // connection is set only after start succeeds, so send drops packets until
                    // then.
                    connection = link;
                } catch (IOException e) {
                    // A failed open is only logged; connection stays null until a later connect
                    // call, such as the one in reset.
                    System.out.println("[LINK] " + url + ": " + e);
                }
            }
        }).start();
    }

    public static void stop() {
        running = false;
        // Closing the link also clears connection, so send drops packets from then on.
        resetNetwork();
    }

    /** Drops input and undelivered packets; a lost link is opened again. */
    public static void reset() {
        resetInput();
        // The inbox is always changed under its own lock, matching handlePacket.
        synchronized (inbox) {
            inbox.removeAllElements();
        }
        connect();
    }

    /** Releases every key, pointer and the virtual joystick. */
    public static void resetInput() {
        keyState = 0L;
        lastKeyState = 0L;
        currentPointerId = -1;
        capturedPointerId = -1;
        dragging = false;
        pressed = false;
        joystickActive = false;
    }

    /** Drops the packets still waiting to be sent. */
    public static void resetQueues() {
        // Clears PacketLink's shared send queue without closing the link.
        PacketLink.queue.removeAllElements();
    }

    public static void beginReset() {
        synchronized (inbox) {
            inbox.removeAllElements();
        }
    }

    public static void resetNetwork() {
        PacketLink link = connection;
        // The field is cleared before close, so a concurrent send sees no link at all rather than
        // one that is closing.
        connection = null;
        if (link != null) {
            link.close();
        }
    }

    /** After a lost link the client resets, which opens the link again. */
    public static void endReset() {
        GameCanvas.requestReset(GameCanvas.clientType);
    }

    public static void handlePacket(PacketBuffer p) {
        synchronized (inbox) {
            inbox.addElement(p);
        }
    }

    /** Packets sent with no link are dropped. */
    public static void send(PacketBuffer p) {
        if (connection != null) {
            // The packet goes onto PacketLink's static queue, not to this particular link object.
            PacketLink.enqueue(p);
        }
    }

    public static int getPlayerId() {
        AutoTargetUnit player = GameState.player;
        return player != null ? player.playerId : 0;
    }

    public static long uptime() {
        return System.currentTimeMillis() - START;
    }

    public static int currentTime() {
        // Truncates to int, so the value wraps after about 24.8 days of uptime.
        return (int) uptime();
    }

    /** The clock on the server's time base, once a ping reply has set it. */
    public static long currentTicks() {
        return uptime() + serverOffset;
    }

    public static void setServerTime(int serverTime) {
        // For example, serverTime 100000 at uptime 40000 gives an offset of 60000, so currentTicks
        // then reads 100000 and advances with the local clock.
        serverOffset = serverTime - uptime();
    }

    /**
     * Key index of a J2ME key code: 0 up, 1 down, 2 left, 3 right (the player walks index k in
     * direction 3, 0, 2, 1: -y, +y, -x, +x), 4 fire, 10-19 digits, 20 '*', 21 '#'.
     */
    static int keyIndex(int keyCode) {
        switch (keyCode) {
            case -1: return 0;
            case -2: return 1;
            case -3: return 2;
            case -4: return 3;
            case -5: return 4;
            case -6: return 5;
            case -7: return 6;
            case 42: return 20;
            case 35: return 21;
            default:
                // Digit codes 48..57 map to 10..19, so '5' (53) gives 15. Codes -6 and -7 give 5
                // and 6, and any other code gives -1, which keyPressed and keyReleased ignore.
                return keyCode >= 48 && keyCode <= 57 ? keyCode - 38 : -1;
        }
    }

    public static void keyPressed(int keyCode) {
        int k = keyIndex(keyCode);
        if (k >= 0) {
            // Sets both bits, the edge bit 2k and the held bit 2k+1. For fire, k = 4, so 3L << 8
            // sets bits 8 and 9; index 21 uses bits 42 and 43, still inside the long.
            keyState |= 3L << (k << 1);
        }
    }

    public static void keyReleased(int keyCode) {
        int k = keyIndex(keyCode);
        if (k >= 0) {
            // Only the held bit is cleared, so a key pressed and released within one step still
            // leaves its edge bit for that step.
            keyState &= ~(2L << (k << 1));
        }
    }

    /**
     * With edge, whether the key went down before this step (the loop keeps the step's edges in
     * lastKeyState before it clears them); otherwise whether it is held.
     */
    public static boolean isKeyDown(int key, boolean edge) {
        // An edge test reads bit 2k of lastKeyState and a held test reads bit 2k+1 of keyState;
        // for example, an edge test for key 2 checks 1L << 4.
        return ((edge ? lastKeyState : keyState) & ((edge ? 1L : 2L) << (key << 1))) != 0L;
    }
}
