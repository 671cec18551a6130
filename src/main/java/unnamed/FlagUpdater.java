/*
 * Keeps a BaseComponent's flag words and offscreen image in step. setFlag sets a bit in both
 * activeFlags and pendingFlags, clearFlag drops it only from activeFlags, and setMode replaces
 * activeFlags whole.
 */
package unnamed;

class FlagUpdater {
   final BaseComponent component;

   private FlagUpdater(BaseComponent component) {
      this.component = component;
   }

   public void refresh() {
      this.component.offscreenImage = Image.create(this.component.getDisplayWidth(), this.component.getDisplayHeight());
   }

   /**
    * Every caller must pass the same lock object, because each update is guarded only by the
    * monitor it is given.
    */
   public void setFlag(BaseComponent lock, int bit) {
      int mask = 1 << bit;
      synchronized(lock) {
         this.component.activeFlags |= mask;
         this.component.pendingFlags |= mask;
      }
   }

   public void clearFlag(BaseComponent lock, int bit) {
      int mask = 1 << bit;
      synchronized(lock) {
         // mask ^ -1 is the complement of mask, so only the one bit is cleared; bit 3 gives mask 8
         // and keeps every other bit.
         this.component.activeFlags &= mask ^ -1;
      }
   }

   public void setMode(BaseComponent lock, int mode) {
      synchronized(lock) {
         this.component.activeFlags = mode;
      }
   }

   public boolean isVisible(BaseComponent target) {
      return target.visible;
   }
}
