/*
 * Wraps a direct native-order byte buffer sized for a fixed count of shorts and exposes it as a
 * ShortBuffer view. Callers write through putShorts, rewind before reuse, and track a ready flag
 * and pool index alongside.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class ShortVertexBuffer {

    protected int capacity;
    protected int poolIndex;
    protected ByteBuffer byteBuffer;
    protected ShortBuffer shortBuffer;
    protected boolean ready;

    public ShortVertexBuffer(int capacity, int poolIndex) {
    	this.capacity = capacity;
    	this.poolIndex = poolIndex;
    	// Two bytes per short, so capacity 100 allocates 200 bytes; the shorts view shares this
    	// memory.
    	byteBuffer = ByteBuffer.allocateDirect(capacity * 2).order(ByteOrder.nativeOrder());
        shortBuffer = byteBuffer.asShortBuffer();
    	ready = true;
    }

    public ShortBuffer getShortBuffer() {
        return shortBuffer;
    }

    public int getCapacity() {
    	return capacity;
    }

    public boolean isReady() {
    	return ready;
    }

    /**
     * vertexCount is passed as a count of shorts.
     */
    public void putShorts(short[] v, int offset, int vertexCount){
        // Each put advances the view's position; writing past the remaining capacity throws
        // BufferOverflowException.
        shortBuffer.put(v, offset, vertexCount);
    }

    public void rewind() {
    	((Buffer) shortBuffer).position(0);
    }

    public void setReady(boolean ready) {
    	this.ready = ready;
    }

}
