package unnamed;

/**
 * Only id and kind are set by the constructor. The index starts at -1 and visible starts false.
 */
class Node {
   Node next;
   public int priority;
   public byte opacity;
   public byte layer;
   public short left;
   public short top;
   public short right;
   public short bottom;
   public int width;
   public int height;
   public Object data;
   public Object extra;
   public Object payload;
   public Object attachment;
   public int startTime;
   public int endTime;
   int index = -1;
   public boolean visible = false;
   int id;
   int kind;
   public byte flags;

   public Node(int id, int kind) {
      this.id = id;
      this.kind = kind;
   }
}
