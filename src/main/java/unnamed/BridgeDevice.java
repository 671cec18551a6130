package unnamed;

/**
 * All reads that can fail declare GameWorldException; getStatus, the writes, readBytes and setMode
 * declare none.
 */
public interface BridgeDevice extends BaseLookup {
    /**
     * The frame is 144 by 176, which is 25344 cells in all.
     */
    int FRAME_WIDTH = 144;
    int FRAME_HEIGHT = 176;

    int[] readValues(int address) throws GameWorldException;

    int getStatus(int address);

    boolean isConnected();

    String readString(int address, int offset, int length) throws GameWorldException;

    int[] readBlock(int address) throws GameWorldException;

    void writeRegister(int address, int offset, int value);

    void writeValue(int address, int offset, int value);

    int readBytes(byte[] buffer, int offset, int length);

    int[] readList(boolean refresh) throws GameWorldException;

    String readText(int address, int length) throws GameWorldException;

    void setMode(int mode, int value);
}
