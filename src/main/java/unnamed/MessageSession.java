/*
 * Delivers messages between sessions of one process through a static table from port to receiving
 * session. A receiving session registers its port when constructed and unregisters on close. send
 * looks up the port, builds a fresh copy carrying the sender's address, queues it in the
 * receiver's blocking inbox, and then calls the receiver's listener. receive takes from that
 * inbox, and close puts a marker in it to end a receive that is waiting.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The message connection the Connector opens for sms:// addresses, kept inside the app: a session
 * opened on "sms://:port" receives what any session sends to "sms://number:port". No phone network
 * is reached, so a message to a port that no session listens on fails.
 */
class MessageSession implements MessageConnection {
    /**
     * Maps a port string to its open receiving session, at most one per port. Registration
     * synchronizes on the table.
     */
    private static final Hashtable receivers = new Hashtable();
    /**
     * The marker close puts in an inbox. It is compared by identity and never delivered.
     */
    private static final Message CLOSED = new BinaryEntry(null);

    private final String address;
    private final String port;
    private final boolean server;
    private final LinkedBlockingQueue inbox = new LinkedBlockingQueue();
    private MessageListener listener;
    private volatile boolean closed;

    MessageSession(String url) throws IOException {
        String rest = url.substring("sms://".length());
        int colon = rest.indexOf(':');
        this.port = colon < 0 ? "" : rest.substring(colon + 1);
        this.server = colon == 0;
        this.address = url;
        if (this.server) {
            synchronized (receivers) {
                // A receiving session needs a port. A second session on a taken port fails instead
                // of replacing the first.
                if (this.port.length() == 0 || receivers.containsKey(this.port)) {
                    throw new IOException("cong tin nhan dang dung: " + url);
                }
                receivers.put(this.port, this);
            }
        }
    }

    @Override
    public void setListener(MessageListener callback) throws IOException {
        this.checkOpen();
        this.listener = callback;
    }

    @Override
    public Message newMessage(String type, String address) {
        Message entry;
        if (BINARY_TYPE.equals(type)) {
            entry = new BinaryEntry(address);
        } else if (TEXT_TYPE.equals(type)) {
            entry = new TextEntry(address);
        } else {
            // Any other type, null included, is rejected.
            throw new IllegalArgumentException(type);
        }
        return entry;
    }

    /**
     * A new message addressed to this session's number, or unaddressed on a receiving session.
     */
    @Override
    public Message newMessage(String type) {
        return this.newMessage(type, this.server ? null : this.address);
    }

    /**
     * Delivers a copy of the message, stamped with the time and with this session as its sender.
     */
    @Override
    public void send(Message entry) throws IOException {
        this.checkOpen();
        String to = entry.getAddress();
        if (to == null || !to.startsWith("sms://")) {
            throw new IllegalArgumentException("dia chi: " + to);
        }
        int colon = to.indexOf(':', "sms://".length());
        MessageSession receiver = colon < 0 ? null : (MessageSession) receivers.get(to.substring(colon + 1));
        if (receiver == null) {
            throw new IOException("khong co noi nhan: " + to);
        }
        // The receiver gets a new entry, so later changes to the caller's message do not reach it.
        // Binary data is cloned, while text is shared because strings are immutable.
        Entry copy = (Entry) this.newMessage(entry instanceof BinaryMessage ? BINARY_TYPE : TEXT_TYPE, this.address);
        if (entry instanceof BinaryMessage) {
            byte[] data = ((BinaryMessage) entry).getData();
            ((BinaryMessage) copy).setData(data == null ? null : (byte[]) data.clone());
        } else {
            ((TextMessage) copy).setText(((TextMessage) entry).getText());
        }
        copy.timestamp = new Date();
        receiver.inbox.add(copy);
        // The listener runs on the sending thread after the copy is queued, so a receive from
        // inside it finds the message.
        MessageListener l = receiver.listener;
        if (l != null) {
            l.onMessage(receiver);
        }
    }

    /**
     * Waits for the next message; only a receiving session has any. Closing the session ends the
     * wait with an IOException.
     */
    @Override
    public Message receive() throws IOException {
        this.checkOpen();
        if (!this.server) {
            throw new IOException("phien gui khong nhan tin");
        }
        try {
            // Blocks with no timeout until a message or the close marker arrives. Messages come
            // out in the order they were sent.
            Message entry = (Message) this.inbox.take();
            if (entry == CLOSED) {
                throw new IOException("phien da dong");
            }
            return entry;
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    /**
     * The number of SMS segments the message needs: 140 bytes or 160 plain (70 other) characters
     * in one, 133 bytes or 153 (67) characters per segment beyond that, at most 3; 0 when it does
     * not fit.
     */
    @Override
    public int numberOfSegments(Message entry) {
        int length;
        int single;
        int each;
        if (entry instanceof BinaryMessage) {
            byte[] data = ((BinaryMessage) entry).getData();
            length = data == null ? 0 : data.length;
            single = 140;
            each = 133;
        } else {
            String text = ((TextMessage) entry).getText();
            length = text == null ? 0 : text.length();
            boolean plain = true;
            for (int i = 0; i < length; i++) {
                // A single character at or above 128 switches the whole text to the 70/67 limits.
                plain &= text.charAt(i) < 128;
            }
            single = plain ? 160 : 70;
            each = plain ? 153 : 67;
        }
        // 200 plain characters exceed 160, giving (200 + 152) / 153 = 2. 71 non-ASCII characters
        // give (71 + 66) / 67 = 2. 400 bytes give 532 / 133 = 4, which is over 3, so the result is
        // 0.
        int segments = length <= single ? 1 : (length + each - 1) / each;
        return segments > 3 ? 0 : segments;
    }

    @Override
    public void close() throws IOException {
        // Closing twice does nothing.
        if (this.closed) {
            return;
        }
        this.closed = true;
        if (this.server) {
            // After unregistering, sends to this port fail at once. The marker wakes a receive
            // already blocked in take, and any later receive fails the open check.
            receivers.remove(this.port);
            this.inbox.add(CLOSED);
        }
    }

    private void checkOpen() throws IOException {
        if (this.closed) {
            throw new IOException("phien da dong");
        }
    }

    abstract static class Entry implements Message {
        private String address;
        /**
         * Null until send stamps the delivered copy. A message built by newMessage has none.
         */
        Date timestamp;

        Entry(String address) {
            this.address = address;
        }

        @Override
        public String getAddress() {
            return this.address;
        }

        @Override
        public void setAddress(String address) {
            this.address = address;
        }

        @Override
        public Date getTimestamp() {
            return this.timestamp;
        }
    }

    static final class BinaryEntry extends Entry implements BinaryMessage {
        private byte[] data;

        BinaryEntry(String address) {
            super(address);
        }

        @Override
        public byte[] getData() {
            return this.data;
        }

        @Override
        public void setData(byte[] data) {
            this.data = data;
        }
    }

    static final class TextEntry extends Entry implements TextMessage {
        private String text;

        TextEntry(String address) {
            super(address);
        }

        @Override
        public String getText() {
            return this.text;
        }

        @Override
        public void setText(String text) {
            this.text = text;
        }
    }
}
