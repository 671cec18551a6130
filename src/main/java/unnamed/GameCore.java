/*
 * Keeps one GameCore per id in a static table; a core is created on its first connect and reused
 * after that. connect stores three values and marks the core open. The send methods build a
 * PacketBuffer tagged with the id and mark an open core as waiting. getText substitutes the stored
 * values into text. updateAll closes every core once Downloader has no connection, and reset
 * forgets them all.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The scripts' channels to the server, all carried over the engine's game link. A core's id is
 * the message type it sends under; status 0 closed, 1 open, 2 waiting for an answer. Scripts
 * open cores with connect, read their status, and set it back when the answer came.
 */
public class GameCore {
    static final Hashtable cores = new Hashtable();

    public byte status;
    final int id;
    int[] values;

    GameCore(int id) {
        this.id = id;
    }

    /** Scripts read a core's status themselves, so a core keeps no VM. */
    public static void setVm(ScriptVm vm) {
    }

    /** Opens core id with its three values and asks the hub for its link. */
    public static void connect(int id, int a, int b, int c) {
        GameCore core = get(id, false);
        if (core == null) {
            core = new GameCore(id);
            cores.put(new Integer(id), core);
        }
        // A repeated connect replaces the values and reopens a closed core.
        core.values = new int[]{a, b, c};
        core.status = 1;
        Downloader.connect();
    }

    /** With open, only a core that is not closed. */
    public static GameCore get(int id, boolean open) {
        GameCore core = (GameCore) cores.get(new Integer(id));
        // An unknown id gives null either way. With open true, a closed core (status 0) also gives
        // null, while a waiting one (status 2) is returned.
        return core == null || open && core.status == 0 ? null : core;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(byte value) {
        status = value;
    }

    public void setValues(int[] data) {
        values = data;
    }

    /** The text with {0}, {1}... replaced by the values of core id. */
    public static String getText(int id, String text) {
        GameCore core = get(id, false);
        if (core == null || core.values == null) {
            return text;
        }
        for (int i = 0; i < core.values.length; i++) {
            // With values {5,7,9}, 'Gold {0} of {2}' becomes 'Gold 5 of 9'. Placeholders past the
            // values, such as {3}, stay as written.
            text = text.replace("{" + i + "}", String.valueOf(core.values[i]));
        }
        return text;
    }

    private static void send(int id, PacketBuffer p) {
        GameCore core = get(id, true);
        if (core != null) {
            // Only an open or waiting core is marked waiting. The packet is sent even when the
            // core is unknown or closed.
            core.status = 2;
        }
        Downloader.send(p);
    }

    public static void sendPos(int id, int x, int y) {
        sendTwoInts(id, x, y);
    }

    public static void sendInt(int id, int cmd, int value) {
        sendTwoInts(id, cmd, value);
    }

    private static void sendTwoInts(int id, int first, int second) {
        PacketBuffer p = new PacketBuffer(id);
        try {
            // The two ints follow the id in order: sendPos writes x then y, and sendInt writes cmd
            // then value. A write failure is only printed, and the packet is still sent.
            p.writeInt(first);
            p.writeInt(second);
        } catch (IOException e) {
            e.printStackTrace();
        }
        send(id, p);
    }

    public static void sendData(int id, byte[] data) throws IOException {
        PacketBuffer p = new PacketBuffer(id);
        p.writeBytes(data);
        send(id, p);
    }

    public static void sendBytes(int id, int cmd, int cmd2, int start, byte[] data) throws IOException {
        PacketBuffer p = new PacketBuffer(id);
        p.writeInt(cmd);
        p.writeInt(cmd2);
        // Only the bytes from start onward are sent: start 2 on a 5-byte array sends the last 3.
        byte[] part = new byte[data.length - start];
        System.arraycopy(data, start, part, 0, part.length);
        p.writeBytes(part);
        send(id, p);
    }

    /** Sends the unit's position under core templateId. */
    public static void sendPosition(int templateId, int unitId) {
        Unit unit = GameState.getById(unitId);
        // An unknown unit sends nothing.
        if (unit != null) {
            int[] position = unit.getPosition();
            sendPos(templateId, position[0], position[1]);
        }
    }

    /** Cores close when the game link is gone. */
    public static void updateAll() {
        if (Downloader.connection == null) {
            closeAll();
        }
    }

    public static void closeAll() {
        // Closing keeps the cores and their values, and connect reopens them.
        for (Enumeration e = cores.elements(); e.hasMoreElements(); ) {
            ((GameCore) e.nextElement()).status = 0;
        }
    }

    public static void reset() {
        cores.clear();
    }
}
