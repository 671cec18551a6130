/*
 * Wraps one direct byte buffer in native byte order, with int and float views over the same
 * memory. Callers write ints through putInts and read floats through getFloatBuffer. Each view
 * keeps its own position, so putInts advances both. BufferPool reads valid and poolIndex to decide
 * whether to recycle the buffer.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class NativeBuffer {
   protected int capacity;
   protected ByteBuffer byteBuffer;
   protected IntBuffer intBuffer;
   protected FloatBuffer floatBuffer;
   protected boolean valid;
   protected int poolIndex;

   public NativeBuffer(int capacity, int poolIndex) {
      this.capacity = capacity;
      this.poolIndex = poolIndex;
      // Capacity counts 4-byte elements, so capacity 48 allocates 192 bytes.
      this.byteBuffer = ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder());
      this.intBuffer = this.byteBuffer.asIntBuffer();
      this.floatBuffer = this.byteBuffer.asFloatBuffer();
      this.valid = true;
   }

   public FloatBuffer getFloatBuffer() {
      return this.floatBuffer;
   }

   public int getCapacity() {
      return this.capacity;
   }

   public boolean isValid() {
      return this.valid;
   }

   // Writes through the int view and keeps the float view's position in step.
   public void putInts(int[] values, int offset, int length) {
      // Advancing the float view by the same count keeps it in step with the int view, so floats
      // read back line up with the ints written.
      this.intBuffer.put(values, offset, length);
      ((Buffer) floatBuffer).position(floatBuffer.position() + length);
   }

   /**
    * Resets only the positions of the two views. The backing byte buffer and the limits are left
    * unchanged.
    */
   public void rewind() {
      ((Buffer) this.intBuffer).position(0);
      ((Buffer) this.floatBuffer).position(0);
   }

   public void setValid(boolean v) {
      this.valid = v;
   }
}
