/*
 * Holds an ordered list of Actor items and paints the visible ones through a movable, clipped
 * window. paint shifts the canvas so content point (offsetX, offsetY) lands at the given x, y,
 * clips to the window set by setClip, and then restores the old translation and clip. The mutators
 * and paint lock on the instance.
 */
package unnamed;

import java.util.Vector;

public class DrawableContainer {
   private Vector items = new Vector();
   private int offsetY = 0;
   private int offsetX = 0;
   private int clipHeight = Integer.MAX_VALUE;
   private int clipWidth = Integer.MAX_VALUE;

   public void add(Actor item) {
      synchronized (this) {
         if (item == null) {
            throw new NullPointerException();
         }

         this.items.add(item);
      }
   }

   public Actor get(int index) {
      return (Actor) this.items.get(index);
   }

   public int size() {
      return this.items.size();
   }

   public void insert(Actor item, int index) {
      synchronized (this) {
         if (item == null) {
            throw new NullPointerException();
         }

         this.items.insertElementAt(item, index);
      }
   }

   public void paint(CanvasPainter g, int x, int y) {
      synchronized (this) {
         if (g == null) {
            throw new NullPointerException();
         }

         int oldClipLeft = g.getClipLeft();
         int oldClipTop = g.getClipTop();
         int oldClipWidth = g.getClipWidth();
         int oldClipHeight = g.getClipHeight();
         // Example: x=100, y=50 with offset (10, 20) translates by (90, 30), so content point (10,
         // 20) lands at (100, 50).
         g.translate(x - this.offsetX, y - this.offsetY);
         g.clipRect(this.offsetX, this.offsetY, this.clipWidth, this.clipHeight);

         // Walks from the last index down, so index 0 is drawn last and appears on top of the
         // others.
         for (int i = this.size(); --i >= 0; ) {
            Actor item = this.get(i);
            if (item.isVisible()) {
               item.draw(g);
            }
         }

         g.translate(-x + this.offsetX, -y + this.offsetY);
         g.pushClip(oldClipLeft, oldClipTop, oldClipWidth, oldClipHeight);
      }
   }

   public void remove(Actor item) {
      synchronized (this) {
         if (item == null) {
            throw new NullPointerException();
         }

         this.items.remove(item);
      }
   }

   public void setClip(int x, int y, int width, int height) {
      synchronized (this) {
         if (width >= 0 && height >= 0) {
            this.offsetX = x;
            this.offsetY = y;
            this.clipWidth = width;
            this.clipHeight = height;
         } else {
            // A zero width or height is accepted and leaves an empty window; only negative sizes
            // throw.
            throw new IllegalArgumentException();
         }
      }
   }
}
