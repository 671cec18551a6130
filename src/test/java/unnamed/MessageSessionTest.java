package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** A binary message through the message sessions the Connector opens for sms://. */
public class MessageSessionTest {
    @Test public void aBinaryMessageIsBuiltAddressedSentAndReadBack() throws Exception {
        MessageConnection inbox = (MessageConnection) Connections.open("sms://:5432");
        MessageConnection phone = (MessageConnection) Connections.open("sms://+84900000001:5432");
        AtomicReference<MessageConnection> ready = new AtomicReference<>();
        // The listener is handed the receiving connection; storing it shows the callback ran
        // during send.
        inbox.setListener(ready::set);

        BinaryMessage msg = (BinaryMessage) phone.newMessage(MessageConnection.BINARY_TYPE);
        assertEquals("sms://+84900000001:5432", msg.getAddress());
        msg.setData(new byte[] {1, 2, 3});
        assertEquals(1, phone.numberOfSegments(msg));
        phone.send(msg);
        // Changing the sender's array after send must not change what arrives, so the received
        // bytes are still 1, 2, 3.
        msg.getData()[0] = 9;

        assertSame(inbox, ready.get());
        BinaryMessage got = (BinaryMessage) inbox.receive();
        assertArrayEquals(new byte[] {1, 2, 3}, got.getData());
        assertEquals("sms://+84900000001:5432", got.getAddress());
        assertNotNull(got.getTimestamp());

        TextMessage text = (TextMessage) phone.newMessage(MessageConnection.TEXT_TYPE, "sms://+84900000002:5432");
        text.setText("xin chào");
        phone.send(text);
        assertEquals("xin chào", ((TextMessage) inbox.receive()).getText());
        phone.close();
        inbox.close();
    }

    @Test public void segmentsNoReceiverAndClosedSessions() throws Exception {
        MessageConnection inbox = (MessageConnection) Connections.open("sms://:5433");
        try {
            Connections.open("sms://:5433");
            fail("a port has one receiver");
        } catch (IOException expected) {
        }
        MessageConnection phone = (MessageConnection) Connections.open("sms://+1:5433");
        BinaryMessage big = (BinaryMessage) phone.newMessage(MessageConnection.BINARY_TYPE);
        big.setData(new byte[141]);
        // 141 bytes is one over the 140 octets of a single binary SMS, so it needs two segments;
        // at 400 bytes the count is 0.
        assertEquals(2, phone.numberOfSegments(big));
        big.setData(new byte[400]);
        assertEquals(0, phone.numberOfSegments(big));
        TextMessage text = (TextMessage) phone.newMessage(MessageConnection.TEXT_TYPE);
        text.setText("đ".repeat(71));
        // "đ" needs UCS-2, where a single segment holds 70 characters, so 71 spill into a second.
        assertEquals(2, phone.numberOfSegments(text));

        big.setAddress("sms://+1:9999");
        try {
            phone.send(big);
            fail("nobody listens on 9999");
        } catch (IOException expected) {
        }
        try {
            phone.receive();
            fail("a sending session receives nothing");
        } catch (IOException expected) {
        }
        // Closes the inbox while the test thread is blocked in receive, which must then throw
        // IOException instead of waiting forever.
        Thread closer = new Thread(() -> {
            try { Thread.sleep(100); inbox.close(); } catch (Exception ignored) { }
        });
        closer.start();
        try {
            inbox.receive();
            fail("closing ends the wait");
        } catch (IOException expected) {
        }
        closer.join();
        phone.close();
    }
}
