/*
 * Splits one byte buffer among the loader's entries. Each entry pairs a Chunk with a range whose
 * elements 1 and 2 give the offset and length. The slice is copied, passed to that chunk's
 * MirrorCache listener and kept in order. The list lands in result[0], the one-slot array the
 * caller reads afterwards.
 */
package unnamed;

import java.io.IOException;

class SegmentReader implements BytesWriter {
   final PackLoader loader;
   final byte[][][] result;

   SegmentReader(PackLoader loader, byte[][][] result) {
      this.loader = loader;
      this.result = result;
   }

   @Override
   public void write(byte[] data, String source) throws IOException {
      byte[][] segments = new byte[this.loader.entries.size()][];

      for(int i = 0; i < this.loader.entries.size(); ++i) {
         Object[] entry = (Object[])this.loader.entries.get(i);
         Chunk packEntry = (Chunk)entry[0];
         long[] range = (long[])entry[1];
         // A negative offset or a range past the end throws IOException at once; listeners for
         // earlier entries have already received their data.
         if (range[1] < 0L || range[1] + range[2] > (long)data.length) {
            throw new IOException("goi ngan: " + this.loader.packName + " / " + packEntry.name + " tu " + source);
         }

         byte[] segment = new byte[(int)range[2]];
         System.arraycopy(data, (int)range[1], segment, 0, segment.length);
         MirrorCache.createListener(packEntry).write(segment, source);
         segments[i] = segment;
      }

      this.result[0] = segments;
   }
}
