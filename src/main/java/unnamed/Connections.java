/*
 * Picks the connection class by URL prefix and returns it as a ClosableResource. Only the socket
 * case parses the address here; the other cases pass the whole URL to their constructors.
 */
package unnamed;

import java.io.IOException;

/**
 * Opens a connection by URL: socket://host:port gives a SocketConnection, http:// and https://
 * an HttpConnectionImpl, ws:// and wss:// a WsBridgeClient, sms:// a message session (MessageConnection).
 * Any other address throws LinkException.
 */
public class Connections {
    public static ClosableResource open(String url) throws IOException {
        // Passes mode 3 and timeouts false as defaults to the full overload.
        return open(url, 3, false);
    }

    /**
     * mode and timeouts are accepted for the caller's sake; every connection here is read-write
     * and times out on its own.
     */
    public static ClosableResource open(String url, int mode, boolean timeouts) throws IOException {
        if (url.startsWith("socket://")) {
            String address = url.substring(9);
            // Splitting at the last colon means an address "h:80" gives host "h" and port 80. No
            // colon (-1), or a colon at index 0 with no host before it, fails.
            int colon = address.lastIndexOf(':');
            if (colon <= 0) {
                throw new LinkException("no host or port: " + url);
            }
            try {
                return new SocketConnection(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (NumberFormatException e) {
                throw new LinkException("bad port: " + url);
            }
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return new HttpConnectionImpl(url);
        }
        if (url.startsWith("ws://") || url.startsWith("wss://")) {
            return new WsBridgeClient(url);
        }
        if (url.startsWith("sms://")) {
            return new MessageSession(url);
        }
        throw new LinkException("unsupported address: " + url);
    }
}
