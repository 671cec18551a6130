/*
 * Pairs a Node array, which starts empty, with an int counter.
 */
package unnamed;

class ChunkSlot {
   int usedCount;
   Node[] chunks;

   ChunkSlot() {
      this.chunks = new Node[0];
   }
}
