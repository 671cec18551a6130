/*
 * handlePacket stores each line twice: in a history of the last 30 and in a pending queue. update
 * moves pending lines into the panel's chat node once that node is known, and refresh(true)
 * rebuilds the queue from the history. Every method that touches the lists is synchronized on this
 * object.
 */
package unnamed;

import java.util.Vector;

/**
 * Server messages (189: UTF text, int colour) shown as chat lines on the HUD. The panel script
 * names its chat box by storing the box's node id in the panel under "vmDataChatNode"; until
 * then lines wait. 190 shows the kept lines again.
 */
public class MessageCenter {
    public static final String CHAT_NODE_KEY = "vmDataChatNode";
    static final int HISTORY = 30;

    private final Vector history = new Vector();
    private final Vector pending = new Vector();

    public void init() {
        release();
    }

    public synchronized void release() {
        history.removeAllElements();
        pending.removeAllElements();
    }

    public synchronized void handlePacket(PacketBuffer p) {
        // The text is read before the colour; this order must match the packet.
        Object[] line = new Object[]{p.readString(), new Integer(p.readInt())};
        p.handled = true;
        history.addElement(line);
        if (history.size() > HISTORY) {
            // The 31st line drops the oldest one, so 30 are kept.
            history.removeElementAt(0);
        }
        pending.addElement(line);
    }

    /** Queues the kept lines again: all of them, or only those not shown yet. */
    public synchronized void refresh(boolean all) {
        if (all) {
            pending.removeAllElements();
            // Lines still pending are replaced, not doubled. A pending line that has already left
            // the history is lost.
            for (int i = 0; i < history.size(); i++) {
                pending.addElement(history.elementAt(i));
            }
        }
    }

    public synchronized void update() {
        SceneRenderer panel = GameState.panel;
        // The stored id must be an Integer, because it is cast to one below.
        Object node = panel != null ? panel.get(CHAT_NODE_KEY) : null;
        if (node == null) {
            return;
        }
        while (pending.size() > 0) {
            Object[] line = (Object[]) pending.elementAt(0);
            pending.removeElementAt(0);
            panel.appendTextToMain(((Integer) node).intValue(), (String) line[0], ((Integer) line[1]).intValue(), 1);
        }
    }
}
