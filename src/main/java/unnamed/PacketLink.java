/*
 * Frames game packets and exchanges them over a socket or WebSocket connection. The URL
 * constructor opens the streams and clears the shared send queue. start() then runs a thread that
 * spawns a receiver link and a sender link; each points back to this owner and loops while the
 * owner's connected flag holds. The receiver reads length-prefixed frames and hands each one to
 * Downloader, while the sender drains the packets that enqueue() added to the static queue. On an
 * error or forced failure, either loop runs the Downloader reset sequence if the owner is still
 * connected, then ends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PacketLink implements Runnable
{
	private boolean forcedFailure;
	/**
	 * One static queue serves every link; the URL constructor empties it, dropping any packets
	 * queued before a new connection.
	 */
	protected static Vector queue = new Vector();
    public static boolean sendPaused = false;
    public static final int TIMEOUT = 6000;
    /**
     * Set only on the owner link; each is a helper link built by the two-argument constructor.
     */
    protected PacketLink receiver, sender;
    protected DataInputStream inputStream;
    protected DataOutputStream outputStream;
    protected CombinedSource connection;
    protected boolean connected;
    private Thread thread;
    public long lastSendTime;
    public long lastReceiveTime;
    /**
     * The full header starts every sent frame; on receive only the headerPrefix part is checked,
     * and the byte after it selects the width of the length field.
     */
    protected final byte[] header = {0x55, 0x41};
    protected final byte[] headerPrefix = {0x55};
    private PacketLink owner;
    private byte role;

    public PacketLink(final String url) throws IOException
    {
        this.thread = null;
        this.lastSendTime = GameUtil.now();
        this.lastReceiveTime = GameUtil.now();

        // A hex value after '#' is sent to the server right after connecting
        long ip = 0L;
        final int i = url.indexOf("#");
        if (i != -1)
        {
            ip = Long.parseLong(url.substring(i + 1), 16);
        }
        String httpurl = url;
        if (i != -1)
        {
            httpurl = url.substring(0, i);
        }

        if (httpurl.startsWith("ws://") || httpurl.startsWith("wss://"))
        {
            this.connection = new WsBridgeClient(httpurl);
        }
        else
        {
            this.connection = (CombinedSource) Connections.open(httpurl, 3, true);
        }
        this.inputStream = this.connection.openDataStream();
        this.outputStream = this.connection.openDataOutput();
        this.connected = true;
        queue.removeAllElements();

        if (ip != 0L)
        {
            // The value goes out as 48 bits: e.g. hex 123456789ABC sends the int 0x12345678 and
            // then the short 0x9ABC, six bytes ahead of any packet.
            this.outputStream.writeInt((int)(ip >> 16));
            this.outputStream.writeShort((int)ip);
            this.outputStream.flush();
        }
    }

    public static long readUnsigned(final byte[] p, final int pos, final int bytes)
    {
        long b = 0L;

        for (int i = 0; i < bytes; ++i)
        {
            // Big-endian: the bytes 0x01 0x02 give 258. Four bytes can yield up to 0xFFFFFFFF,
            // which readPacket casts to int.
            b = (b << 8) + (p[pos + i] & 0xFF);
        }
        return b;
    }

    protected static int readFully(final InputStream io, final byte[] p) throws IOException
    {
        int i = 0;

        try
        {
            // read() may return fewer bytes than asked, so this loops until the buffer is full;
            // end of stream throws.
            while (i < p.length)
            {
                final int n = io.read(p, i, p.length - i);

                if (n < 0)
                {
                    throw new IOException("Wrong protocol");
                }
                i += n;
            }
        }
        catch (Throwable e)
        {
            // On any failure the unfilled tail is zeroed before rethrowing, so the caller's buffer
            // never keeps stale bytes past the data that was read.
            while (i < p.length)
            {
                p[i++] = 0;
            }
            throw e;
        }
        for (int j = i; j < p.length; ++j)
        {
            p[j] = 0;
        }
        return i;
    }

    public static void enqueue(final PacketBuffer p)
    {
        queue.addElement(p);
    }

    public void close()
    {
        // Cleared first, so when the loops next check it or their I/O fails they exit without a
        // reset; each close below is attempted even if an earlier one throws.
        this.connected = false;
        if (this.inputStream != null)
        {
            try
            {
                this.inputStream.close();
            }
            catch (IOException e) {}
        }
        if (this.outputStream != null)
        {
            try
            {
                this.outputStream.close();
            }
            catch (IOException e) {}
        }
        if (this.connection != null)
        {
            try
            {
                this.connection.close();
            }
            catch (IOException e) {}
        }
        this.inputStream = null;
        this.outputStream = null;
        this.connection = null;
    }

    public void setForcedFailure(final boolean b)
    {
        this.forcedFailure = b;
    }

    public void dispatch(final PacketBuffer p) throws IOException
    {
        Downloader.handlePacket(p);
    }

    public PacketBuffer readPacket() throws IOException
    {
        final byte[] headerBytes = new byte[this.header.length];
        final int count = readFully(this.inputStream, headerBytes);

        if (count != headerBytes.length)
        {
            return null;
        }
        // Only the prefix byte is checked here; the next header byte is the length-width selector
        // read below.
        for (int i = 0; i < this.headerPrefix.length; ++i)
        {
            if (this.header[i] != headerBytes[i])
            {
                throw new IOException("Wrong protocol");
            }
        }
        int payloadLength = 0;
        byte[] lengthBytes = null;

        // 0x41 selects a 4-byte length, 0x42 a 2-byte one and 0x43 a single byte; any other value
        // is a protocol error.
        switch (headerBytes[this.headerPrefix.length])
        {
            case 0x41:
                lengthBytes = new byte[4];
                break;

            case 0x42:
                lengthBytes = new byte[2];
                break;

            case 0x43:
                lengthBytes = new byte[1];
                break;

            default:
                throw new IOException("Wrong protocol");
        }
        if (readFully(this.inputStream, lengthBytes) != lengthBytes.length)
        {
            return null;
        }
        switch (headerBytes[this.headerPrefix.length])
        {
            case 0x41:
                payloadLength = (int)readUnsigned(lengthBytes, 0, 4);
                break;

            case 0x42:
                payloadLength = (int)(readUnsigned(lengthBytes, 0, 2) & 0xFFFFL);
                break;

            case 67:
                payloadLength = (int)(readUnsigned(lengthBytes, 0, 1) & 0xFFL);
                break;
        }
        // The length counts the whole frame: prefix, selector byte and length field. E.g. selector
        // 0x42 with length 10 leaves 10 - (1 + 2 + 1) = 6 payload bytes.
        final int dl = payloadLength - (this.headerPrefix.length + lengthBytes.length + 1);
        byte[] payload = null;

        // A frame no longer than its header yields a packet with a null payload.
        if (dl > 0)
        {
            payload = readPayload(this.inputStream, dl);
            if (payload.length != dl)
            {
                throw new IOException("Not enough input");
            }
        }
        return new PacketBuffer(payload);
    }

    private static byte[] readPayload(final InputStream io, final int length) throws IOException
    {
        // Reads in chunks of at most 8192 bytes, so a large declared length grows the buffer as
        // data arrives instead of being allocated up front.
        final int chunkSize = Math.min(length, 8192);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        final byte[] chunk = new byte[chunkSize];
        int remaining = length;

        while (remaining > 0)
        {
            final int n = io.read(chunk, 0, Math.min(remaining, chunk.length));

            if (n < 0)
            {
                throw new IOException("Wrong protocol");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public void receiveLoop()
    {
        int skipped = 0;

        while (this.owner.connected)
        {
            try
            {
                if (this.owner.forcedFailure)
                {
                    throw new Exception("断网测试");
                }
                // While throttled, two passes each sleep 10 ms before one read, so reads happen on
                // at most every third pass.
                if (GameCanvas.receiveThrottled)
                {
                    if (skipped < 2)
                    {
                        ++skipped;
                        try
                        {
                            Thread.sleep(10L);
                        }
                        catch (Exception e) { }
                        continue;  //跳过接收
                    }
                    skipped = 0;
                }
                // Blocks until a full frame arrives; a protocol error falls into the catch and
                // ends this thread.
                final PacketBuffer packet = this.owner.readPacket();  //接收目标消息

                if (packet == null)
                {
                    continue;
                }
                this.owner.lastReceiveTime = GameUtil.now();
                System.out.println("recv: " + packet.type);
                this.owner.dispatch(packet);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    // Resets only while still connected, so after close() the thread ends quietly;
                    // beginReset and endReset bracket the reset.
                    if (this.owner.connected)
                    {
                        Downloader.beginReset();
                        this.owner.resetState();
                        Downloader.endReset();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return; //结束接收线程
            }
        }
    }

    public void sendLoop()
    {
        while (this.owner.connected)
        {
            try
            {
                if (this.owner.forcedFailure)
                {
                    throw new Exception("断网测试");
                }
                // Drains the queue oldest first; afterwards the finally sleeps 50 ms before the
                // next pass.
                while (queue.size() != 0)
                {
                    final PacketBuffer packet = (PacketBuffer)queue.elementAt(0);
                    queue.removeElementAt(0);
                    this.owner.writePacket(packet);   //发送封包
                    System.out.println("send: " + (packet.type & 0xFFFF));
                    this.owner.lastSendTime = GameUtil.now();
                }
                // The continue still runs the finally, so every pass sleeps; only the exception
                // path reaches the return below.
                continue;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    if (this.owner.connected)
                    {
                        Downloader.beginReset();
                        this.owner.resetState();
                        Downloader.endReset();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            finally
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch (Exception e) { }
            }
            return;
        }
    }

    public void start()
    {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void clearInput()
    {
        this.inputStream = null;
    }

    public void resetState()
    {
        Downloader.resetNetwork();
    }

    protected void writePacket(final PacketBuffer packet) throws IOException
    {
        // finish() runs even while sending is paused, and a paused packet is dropped, not
        // re-queued.
        packet.finish();

        if (PacketLink.sendPaused)
        {
            return;
        }
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(b);

        // Builds the whole frame in memory so it goes out in one write: the header, then a 4-byte
        // length that counts the header and itself, e.g. 10 data bytes give length 16.
        d.write(this.header);
        d.writeInt(packet.data.length + this.header.length + 4);
        d.write(packet.data);
        d.flush();
        this.outputStream.write(b.toByteArray());
        this.outputStream.flush();
        d.close();
    }

    @Override
    public void run()
    {
        // The owner spawns the two helper links; a helper with role 0 receives and any other role
        // sends.
        if (this.owner == null)
        {
            this.receiver = new PacketLink(this, (byte)0);
            new Thread(this.receiver).start();
            this.sender = new PacketLink(this, (byte)1);
            new Thread(this.sender).start();
        }
        else if (this.role == 0)
        {
            this.receiveLoop();
        }
        else
        {
            this.sendLoop();
        }
    }

    /**
     * Helper links open no streams of their own; they work through the owner's streams, flags and
     * timestamps.
     */
    public PacketLink(final PacketLink owner, final byte role)
    {
        this.thread = null;
        this.lastSendTime = GameUtil.now();
        this.lastReceiveTime = GameUtil.now();
        this.owner = owner;
        this.role = role;
    }
}
