/*
 * Adapts a java.net HttpURLConnection to the HttpConnection, stream and close interfaces the game
 * uses. The connection object is created in a constructor but connected only on demand: every
 * response accessor repeats the same check of connected, calls connect() once and records that, so
 * the first such call sends the request. setHeader works only while connected is false, and
 * opening either stream sets it true. close disconnects and drops the connection, and every later
 * call checks for that first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Wraps one HttpURLConnection. Calls that need the response connect on first use and set
 * connected. After close the connection is null, and most methods then throw IOException or return
 * null.
 */
public class HttpConnectionImpl implements HttpConnection, ConnectionInfo, StreamSource, ClosableResource {
    /**
     * Null after close. The null check at the start of each method depends on this.
     */
    protected HttpURLConnection connection;
    /**
     * True once the request may have gone out, through connect() or by opening a stream. It is
     * never reset.
     */
    protected boolean connected;

    public HttpConnectionImpl(String url) throws MalformedURLException, IOException {
        this(new URL(url));
        this.connected = false;
    }

    @Override
    public long getLastModified() throws IOException {
        if (connection == null) throw new IOException();
        // If connect() throws, for example on the 6000 ms timeout, connected stays false and the
        // next call tries again.
        if (connected == false) {
            connection.connect();
            connected = true;
        }
        // Gives 0 when the response has no Last-Modified header.
        return connection.getLastModified();
    }

    @Override
    public String getQuery() {
        if (connection == null) return null;
        return connection.getURL().getQuery();
    }

    @Override
    public void setRequestMethod(String method) throws IOException {
        if (connection == null) throw new IOException();
        // POST also enables output; the constructors already enable it for every connection.
        if (method.equals("POST")) {
            connection.setDoOutput(true);
        }
        if (connection instanceof HttpURLConnection) {
            // HttpURLConnection rejects a method change after connecting, or an unsupported
            // method, with ProtocolException, which passes out as the IOException.
            connection.setRequestMethod(method);
        }
    }

    @Override
    public String getFile() {
        if (connection == null) return null;
        return connection.getURL().getFile();
    }

    @Override
    public long getExpiration() throws IOException {
        if (this.connection == null) throw new IOException();
        if (connected == false) {
            connection.connect();
            connected = true;
        }
        // Gives 0 when the response has no Expires header.
        return connection.getExpiration();
    }

    @Override
    public String getHeaderField(int index) throws IOException {
        if (this.connection == null) throw new IOException();
        if (connected == false) {
            connection.connect();
            connected = true;
        }
        // On HttpURLConnection, index 0 is usually the status line. Indexes past the last header
        // give null, so callers can loop together with getHeaderFieldKey until null.
        return connection.getHeaderField(index);
    }

    @Override
    public String getType() {
        // A failed connection gives null here instead of an exception.
        try {
            // This call connects, so asking for the type sends the request.
            return this.getHeaderField("content-type");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int getPort() {
        if (this.connection == null) return -1;
        int port = this.connection.getURL().getPort();
        if (port == -1) {
            port = 80;
        }
        return port;
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        if (connection == null) throw new IOException();
        // Getting the stream opens the connection, so connected is set and setHeader throws from
        // now on.
        this.connected = true;
        // HttpURLConnection refuses an output stream once the response has been read. Write any
        // request body before calling a response accessor or openStream.
        return connection.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        // A second close is a no-op.
        if (this.connection == null) return;
        if (this.connection instanceof HttpURLConnection) {
            connection.disconnect();
        }
        this.connection = null;
    }

    @Override
    public String getURL() {
        if (this.connection == null) return null;
        return connection.getURL().toString();
    }

    @Override
    public String getHeaderField(String name) throws IOException {
        if (connection == null) throw new IOException();
        if (connected == false) {
            connection.connect();
            connected = true;
        }
        return connection.getHeaderField(name);
    }

    @Override
    public DataOutputStream openDataOutput() throws IOException {
        // This goes through openOutputStream, so it also marks the connection as connected.
        return new DataOutputStream(openOutputStream());
    }

    @Override
    public String getProtocol() {
        return connection.getURL().getProtocol();
    }

    @Override
    public InputStream openStream() throws IOException {
        if (connection == null) throw new IOException();
        this.connected = true;
        // For a status of 400 or above, getInputStream throws an IOException. Use getResponseCode
        // to tell the status.
        return connection.getInputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        if (connection == null) throw new IOException();
        if (connected == false) {
            connection.connect();
            connected = true;
        }
        if (connection instanceof HttpURLConnection) {
            // Gives -1 when the reply is not valid HTTP.
            return connection.getResponseCode();
        }
        return -1;
    }

    @Override
    public DataInputStream openDataStream() throws IOException {
        return new DataInputStream(openStream());
    }

    @Override
    public int getHeaderFieldInt(String name, int def) throws IOException {
        if (connection == null) throw new IOException();
        if (connected == false) {
            connection.connect();
            connected = true;
        }
        // Returns def when the header is absent or not a number.
        return connection.getHeaderFieldInt(name, def);
    }

    @Override
    public String getRef() {
        if (this.connection == null) return null;
        return connection.getURL().getRef();

    }

    @Override
    public String getResponseMessage() throws IOException {
        if (connection == null) throw new IOException();
        if (connected == false) {
            connection.connect();
            connected = true;
        }
        if (connection instanceof HttpURLConnection) {
            return connection.getResponseMessage();
        }
        return null;
    }


    @Override
    public long getDate() throws IOException {
        if (connection == null) throw new IOException();
        if (connected == false) {
            connection.connect();
            connected = true;
        }
        // Gives 0 when there is no Date header.
        return connection.getDate();
    }


    @Override
    public long getHeaderFieldDate(String name, long def) throws IOException {
        if (connection == null) throw new IOException();
        if (connected == false) {
            connection.connect();
            connected = true;
        }
        // The header is parsed as a date in ms since the epoch; def is returned when it is absent
        // or unparsable.
        return connection.getHeaderFieldDate(name, def);
    }

    @Override
    public String getEncoding() {
        try {
            // This connects too. The result is null when the header is absent.
            return this.getHeaderField("content-encoding");
        } catch (IOException e) {
        }
        return null;
    }

    @Override
    public String getHost() {
        return this.connection == null ? null : connection.getURL().getHost();
    }

    @Override
    public String getRequestMethod() {
        if (connection == null) return null;
        if (connection instanceof HttpURLConnection) {
            return connection.getRequestMethod();
        }
        return null;
    }

    @Override
    public String getHeaderFieldKey(int index) throws IOException {
        if (connection == null) throw new IOException();
        if (connected == false) {
            connection.connect();
            connected = true;
        }
        // Gives null past the last header. On HttpURLConnection the status line at index 0 usually
        // has a null key.
        return connection.getHeaderFieldKey(index);
    }

    @Override
    public void setHeader(String name, String value) throws IOException {
        // Request properties can only be set before connecting, hence the check on connected as
        // well as on close.
        if (connection == null || connected == true) throw new IOException();
        // Setting the same name again replaces the earlier value instead of adding a second one.
        connection.setRequestProperty(name, value);
    }

    @Override
    public String getRequestProperty(String name) {
        if (connection == null) return null;
        return connection.getRequestProperty(name);
    }

    @Override
    public long getLength() {
        try {
            // Reads content-length as an int. Gives -1 when the header is absent, not a number, or
            // the connection fails.
            return this.getHeaderFieldInt("content-length", -1);
        } catch (IOException e) {
        }
        return -1;
    }


    public HttpConnectionImpl(URL url) throws IOException {
        // This only creates the connection object; nothing is sent yet. A scheme whose connection
        // is not an HttpURLConnection fails this cast with ClassCastException.
        connection = (HttpURLConnection) url.openConnection();
        // Connect and read each time out after 6000 ms. Output is enabled for every connection,
        // not only POST.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setDoOutput(true);
    }

    /**
     * The given connection is used as it is, apart from enabling output; no timeouts are set here.
     */
    public HttpConnectionImpl(HttpURLConnection urlConnection) {
        connection = urlConnection;
        connection.setDoOutput(true);
    }
}
