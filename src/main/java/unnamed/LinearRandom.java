/*
 * Linear congruential generator: next advances a 48-bit seed and returns its top bits, and the
 * public methods build ints, bounded ints and longs from it.
 */
package unnamed;

public class LinearRandom {
   private long seed;

   public LinearRandom() {
      this(GameUtil.now());
   }

   protected synchronized int next(int bits) {
      long nextSeed = this.seed * 25214903917L + 11L & 281474976710655L;
      this.seed = nextSeed;
      return (int) (nextSeed >>> 48 - bits);
   }

   public int nextInt() {
      return this.next(32);
   }

   public int nextInt(int bound) {
      if (bound <= 0) {
         throw new IllegalArgumentException("n must be positive");
      } else if ((-bound & bound) == bound) {
         return (int) ((long) bound * (long) this.next(31) >> 31);
      } else {
         while (true) {
            int bits = this.next(31);
            int val = bits % bound;
            // A negative sum means bits fell in the final, incomplete run of bound values, which
            // would bias the result, so another draw is taken.
            if (bits - val + (bound - 1) >= 0) {
               return val;
            }
         }
      }
   }

   public long nextLong() {
      return ((long) this.next(32) << 32) + (long) this.next(32);
   }

   public synchronized void setSeed(long seed) {
      this.seed = (seed ^ 25214903917L) & 281474976710655L;
   }

   public LinearRandom(long seed) {
      this.setSeed(seed);
   }
}
