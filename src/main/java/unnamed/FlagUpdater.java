package unnamed;

class FlagUpdater {
   final BaseComponent component;

   private FlagUpdater(BaseComponent component) {
      this.component = component;
   }

   public void refresh() {
      this.component.canvasBounds = Image.create(this.component.getWidth(), this.component.getHeight());
   }

   public void setFlag(BaseComponent lock, int bit) {
      int mask = 1 << bit;
      synchronized(lock) {
         BaseComponent.access$900(this.component, mask);
         BaseComponent.access$1200(this.component, mask);
      }
   }

   public void clearFlag(BaseComponent lock, int bit) {
      int mask = 1 << bit;
      synchronized(lock) {
         BaseComponent.access$1100(this.component, mask ^ -1);
      }
   }

   public void setMode(BaseComponent lock, int mode) {
      synchronized(lock) {
         this.component.activeFlags = mode;
      }
   }

   public boolean isPaused(BaseComponent target) {
      return target.visible;
   }
}
