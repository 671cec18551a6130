package unnamed;

/**
 * All reads that can fail declare MediaException; getStatus, the writes, readBytes and setMode
 * declare none.
 */
public interface BridgeDevice extends BaseLookup {
    /**
     * The frame is 144 by 176, which is 25344 cells in all.
     */
    int FRAME_WIDTH = 144;
    int FRAME_HEIGHT = 176;

    int[] readValues(int address) throws MediaException;

    int getStatus(int address);

    boolean isConnected();

    String readString(int address, int offset, int length) throws MediaException;

    int[] readBlock(int address) throws MediaException;

    void writeRegister(int address, int offset, int value);

    void writeValue(int address, int offset, int value);

    int readBytes(byte[] buffer, int offset, int length);

    int[] readList(boolean refresh) throws MediaException;

    String readText(int address, int length) throws MediaException;

    void setMode(int mode, int value);
}
