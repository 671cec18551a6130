/*
 * The methods fall into three groups: request setup (method and headers), the parts of the URL,
 * and the response data. Only the methods that declare IOException may connect or fail on the
 * network; the URL accessors cannot.
 */
package unnamed;

import java.io.IOException;

/**
 * An HTTP request and its response. Calls that read the response connect first; request
 * properties can only be set before that.
 */
public interface HttpConnection extends CombinedSource {
    void setRequestMethod(String method) throws IOException;

    String getRequestMethod();

    void setHeader(String name, String value) throws IOException;

    String getRequestProperty(String name);

    String getURL();

    String getProtocol();

    String getHost();

    String getFile();

    String getRef();

    String getQuery();

    int getPort();

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    String getType();

    String getEncoding();

    /**
     * getLength declares no IOException, so a failure has to show up as a returned value.
     */
    long getLength();

    long getExpiration() throws IOException;

    long getDate() throws IOException;

    long getLastModified() throws IOException;

    String getHeaderField(String name) throws IOException;

    String getHeaderField(int index) throws IOException;

    String getHeaderFieldKey(int index) throws IOException;

    int getHeaderFieldInt(String name, int def) throws IOException;

    long getHeaderFieldDate(String name, long def) throws IOException;
}
