/*
 * Output half of a connection: implementers open either a raw OutputStream or a DataOutputStream,
 * and they inherit close from ClosableResource.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The output side of a connection, as StreamSource is its input side.
 */
public interface ConnectionInfo extends ClosableResource {
    OutputStream openOutputStream() throws IOException;

    DataOutputStream openDataOutput() throws IOException;
}
