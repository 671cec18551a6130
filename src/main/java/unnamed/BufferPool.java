/*
 * Hands out reusable native buffers and short vertex buffers, sized to one of eleven fixed
 * buckets, with a separate free list per bucket for each kind. A request maps to the smallest
 * bucket at least as large as the requested size. Larger requests get an unpooled object with pool
 * index -1, which release ignores. Releasing a valid object rewinds it and pushes it onto its
 * bucket's list, and acquire pops the most recently released one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class BufferPool {
   /**
    * Each size doubles the previous one, and the split points 48, 384 and 3072 in bucketIndex rely
    * on this order.
    */
   protected static int[] BUCKET_SIZES = new int[]{12, 24, 48, 96, 192, 384, 768, 1536, 3072, 6144, 12288};
   /**
    * Parallel to BUCKET_SIZES: slot i holds released objects whose capacity is BUCKET_SIZES[i].
    */
   protected static List[] freeBuffers = new List[BUCKET_SIZES.length];
   protected static List[] freeHandles = new List[BUCKET_SIZES.length];

   static {
      for(int i = 0; i < BUCKET_SIZES.length; ++i) {
         freeBuffers[i] = new ArrayList();
         freeHandles[i] = new ArrayList();
      }

   }

   public static NativeBuffer acquireBuffer(int size) {
      int index = bucketIndex(size);
      if (index == -1) {
         // An oversized request gets its exact size and index -1, so releaseBuffer drops the
         // buffer instead of pooling it.
         return new NativeBuffer(size, -1);
      } else {
         List pool = freeBuffers[index];
         // Pops from the end of the list, so nothing has to shift. A new buffer gets the bucket's
         // size, not the requested size, so a request for 30 yields capacity 48.
         return pool.size() > 0 ? (NativeBuffer)pool.remove(pool.size() - 1) : new NativeBuffer(BUCKET_SIZES[index], index);
      }
   }

   public static ShortVertexBuffer acquireHandle(int size) {
      int index = bucketIndex(size);
      if (index == -1) {
         return new ShortVertexBuffer(size, -1);
      } else {
         List pool = freeHandles[index];
         return pool.size() > 0 ? (ShortVertexBuffer)pool.remove(pool.size() - 1) : new ShortVertexBuffer(BUCKET_SIZES[index], index);
      }
   }

   // Returns the smallest bucket that fits the size, or -1 if it is too large for any bucket.
   protected static int bucketIndex(int size) {
      int from;
      int to;
      // These checks narrow the search to a few buckets. For example, size 100 is over 48 and at
      // most 384, so only indices 3 to 5 are scanned, and 192 (index 4) is the first size that
      // fits.
      if (size <= 384) {
         if (size <= 48) {
            from = 0;
            to = 3;
         } else {
            from = 3;
            to = 6;
         }
      } else if (size <= 3072) {
         from = 6;
         to = 9;
      } else {
         from = 9;
         to = 11;
      }

      for(int i = from; i < to; ++i) {
         if (BUCKET_SIZES[i] >= size) {
            return i;
         }
      }

      // Reached only for sizes over 12288, because each earlier range ends at a bucket equal to
      // its own upper bound.
      return -1;
   }

   public static void releaseBuffer(NativeBuffer buffer) {
      // A buffer marked invalid is never put back into a pool.
      if(!buffer.isValid()) return;
      int index = buffer.poolIndex;
      if (index != -1) {
         // Rewinding here lets the next caller start writing at position 0.
         buffer.rewind();
         List pool = freeBuffers[index];
         pool.add(buffer);
      }
   }

   public static void releaseHandle(ShortVertexBuffer handle) {
      if(!handle.isReady()) return;
      int index = handle.poolIndex;
      if (index != -1) {
         handle.rewind();
         List pool = freeHandles[index];
         pool.add(handle);
      }
   }
}
