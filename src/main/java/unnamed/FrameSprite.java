/*
 * Plays one multi-frame animation for a named sprite, drawing it with per-image offset tables and
 * replacement tile images. play() picks a sequence and resets the frame, and update() advances the
 * frame once per call and fires a one-shot end callback through the listener. draw() then renders
 * the current frame. A child made by createChild() shares its parent's offsets and images and
 * always draws the parent's sequence and frame, so only the root advances. setAnimation() must run
 * before play, update, draw or setFrameData, because those read the animation field without a null
 * check.
 */
package unnamed;

import java.util.Vector;

public class FrameSprite {
  /**
   * Shared by all instances; each constructor draws a fresh serial from it, so serials tell
   * sprites apart even when their names repeat.
   */
  private static GameUtil timer = new GameUtil();
  private TileSet[] images;
  private int[][] offsets;
  private int[] bounds;
  private FrameSprite parent;
  private String name;
  private int layer;
  private Animation animation;
  private boolean callbackFired;
  private int priority;
  private boolean paused;
  private int callbackId;
  private int animIndex;
  private int frame;
  private int playMode;
  private int speed;
  private boolean visible;
  private AnimationEndListener listener;
  private int serial;

  public FrameSprite(final String name) {
    this.bounds = new int[4];
    this.name = name;
    this.parent = null;
    this.layer = 192;
    this.speed = 1;
    this.serial = FrameSprite.timer.nextId();
  }

  public void setSpeed(final int speed) {
    this.speed = speed;
  }

  public void setVisible(final boolean visible) {
    this.visible = visible;
  }

  /**
   * Always appends, even when the loader returns null, so image slots keep the order of the calls;
   * the array is rebuilt one longer on each call, e.g. two images become three.
   */
  public void addImage(final String imageName) {
    final TileSet tileSet = GameCanvas.loader.loadImage(imageName, true);
    final StringBuilder sb = new StringBuilder();
    sb.append("[RPLIMG] name=");
    sb.append(imageName);
    sb.append(" found=");
    sb.append(tileSet != null);
    sb.append(" anim=");
    sb.append((this.animation == null) ? "null" : this.animation.fileName);
    System.out.println(sb.toString());
    final Vector vector = new Vector();
    if (this.images != null) {
      for (int i = 0; i < this.images.length; ++i) {
        vector.addElement(this.images[i]);
      }
    }
    vector.addElement(tileSet);
    vector.copyInto(this.images = new TileSet[vector.size()]);
  }

  /**
   * Reports the callback id together with this sprite's serial so the listener can tell which
   * sprite finished.
   */
  public void tick(final int id, final AnimationEndListener listener) {
    listener.onAnimationEnd(id, this.serial);
  }

  public void update() {
    // Children never advance; draw ignores their frame and reads the parent's instead.
    if (this.parent == null && this.visible) {
      ++this.frame;
      if (this.frame >= this.animation.getFrameCount(this.animIndex)) {
        // Mode 0 wraps to the first frame, and modes 1 and 2 step back and stay on the last frame;
        // any other mode leaves the frame past the end. E.g. with 4 frames, frame 4 becomes 0 in
        // mode 0 and 3 in modes 1 and 2.
        switch (this.playMode) {
          case 0: {
            this.frame = 0;
            break;
          }
          case 1:
          case 2: {
            --this.frame;
            break;
          }
        }
        // The callback fires at most once per play(), because callbackFired stays true until
        // play() resets it; ids of zero or less never fire.
        if (this.callbackId > 0 && !this.callbackFired) {
          this.tick(this.callbackId, this.listener);
        }
        this.callbackFired = true;
      }
    }
  }

  public void draw(final CanvasPainter canvasPainter, final int x, final int y) {
    if (this.visible) {
      if (this.parent == null) {
        this.animation.drawPartCustom(canvasPainter, this.animIndex, this.frame, x, y, this.offsets, this.images);
      }
      else {
        this.animation.drawPartCustom(canvasPainter, this.parent.animIndex, this.parent.frame, x, y, this.offsets, this.images);
      }
    }
  }

  public void drawAlpha(final CanvasPainter canvasPainter, final int x, final int y, final int alpha) {
    if (this.visible) {
      // Draws without a sequence index or frame, using only the offsets and images.
      this.animation.drawFrameCustom(canvasPainter, x, y, alpha, this.offsets, this.images);
    }
  }

  @Override
  public boolean equals(final Object o) {
    // Equality depends only on the name, so two sprites with different serials but the same name
    // are equal.
    if (o instanceof FrameSprite) {
      if (((FrameSprite)o).name.equals(this.name)) {
        return true;
      }
      return false;
    }
    else {
      return super.equals(o);
    }
  }

  public int getLayer() {
    return this.layer;
  }

  public int[] getFrames(final int index) {
    // A negative index means the current sequence; the result is written into the reused bounds
    // array.
    if (index < 0) {
      return this.animation.getBounds(this.bounds, this.animIndex);
    }
    return this.animation.getBounds(this.bounds, index);
  }

  public int getFrameCount() {
    return this.animation.getAnimCount();
  }

  public String getName() {
    return this.name;
  }

  public FrameSprite copy() {
    final FrameSprite frameSprite = new FrameSprite(this.name);
    frameSprite.frame = this.frame;
    // Rounds the sequence down to a multiple of four, e.g. 6 becomes 4. The copy shares rather
    // than clones the offsets and images arrays, and it starts invisible with the default play
    // mode, layer and callback state.
    frameSprite.animIndex = this.animIndex / 4 * 4;
    frameSprite.animation = this.animation;
    frameSprite.offsets = this.offsets;
    frameSprite.images = this.images;
    return frameSprite;
  }

  public int[] getFrameSizes() {
    return this.animation.getFrameBounds(this.animIndex);
  }

  public int getSerial() {
    return this.serial;
  }

  public int getPriority() {
    return this.priority;
  }

  public int getSpeed() {
    return this.speed;
  }

  public int getPlayMode() {
    return this.playMode;
  }

  public FrameSprite createChild() {
    final FrameSprite copy = this.copy();
    copy.parent = this;
    return copy;
  }

  public void setAnimation(final Animation animation) {
    // Replaces the offset tables with one null slot per image of the new animation, dropping any
    // values set earlier through setFrameData.
    this.offsets = new int[(this.animation = animation).getImageCount()][];
  }

  public boolean isAtEnd() {
    return this.animation.getAnimCount() >= GameCanvas.animCountLimit;
  }

  public boolean isPaused() {
    return this.paused;
  }

  public boolean isVisible() {
    return this.visible;
  }

  public boolean canAdvance() {
    // True only while a non-looping, visible play still waits for its end callback.
    return this.playMode != 0 && this.callbackId > 0 && !this.callbackFired && this.visible;
  }

  public void setLayer(final int layer) {
    this.layer = layer;
  }

  public void play(int animIndex, final int playMode, final int callbackId, final AnimationEndListener listener) {
    // With the same sequence and a negative callbackId, the current frame and fired flag are kept,
    // so repeating the call does not restart the animation; mode, id and listener are replaced
    // either way.
    if (animIndex != this.animIndex || callbackId >= 0) {
      // Out-of-range indexes wrap only to the ends: with 5 sequences, -1 becomes 4, and 5 or 9
      // becomes 0.
      if (animIndex < 0) {
        animIndex = this.animation.getAnimCount() - 1;
      }
      else if (animIndex >= this.animation.getAnimCount()) {
        animIndex = 0;
      }
      this.animIndex = animIndex;
      this.frame = 0;
      this.callbackFired = false;
    }
    this.playMode = playMode;
    this.callbackId = callbackId;
    this.listener = listener;
  }

  public void setFrameData(final int imageId, final int index, final int offsetX, final int offsetY) {
    // A bad image id only logs and returns, so the caller gets no error.
    if (imageId < 0 || this.offsets == null || imageId >= this.offsets.length) {
      final StringBuilder sb = new StringBuilder();
      sb.append("[OFFBAD] imageId=");
      sb.append(imageId);
      sb.append(" index=");
      sb.append(index);
      sb.append(" anim=");
      sb.append((this.animation == null) ? "null" : this.animation.fileName);
      System.out.println(sb.toString());
      return;
    }
    if (index >= 0 && index >= this.animation.getImageSize(imageId)) {
      final StringBuilder sb2 = new StringBuilder();
      sb2.append("[OFFBAD2] imageId=");
      sb2.append(imageId);
      sb2.append(" index=");
      sb2.append(index);
      sb2.append(" frameCount=");
      sb2.append(this.animation.getImageSize(imageId));
      sb2.append(" anim=");
      sb2.append(this.animation.fileName);
      System.out.println(sb2.toString());
      return;
    }
    // A negative index drops the whole offset table for that image.
    if (index < 0) {
      this.offsets[imageId] = null;
    }
    else {
      // Tables are allocated lazily at the image's size with every entry set to -65536, which
      // entries never assigned keep.
      if (this.offsets[imageId] == null) {
        this.offsets[imageId] = new int[this.animation.getImageSize(imageId)];
        for (int length = this.offsets[imageId].length, i = 0; i < length; ++i) {
          this.offsets[imageId][i] = -65536;
        }
      }
      // Packs X into the high 16 bits and Y into the low 16, e.g. X 3 and Y -2 give 0x0003FFFE; an
      // X wider than 16 bits loses its top bits.
      this.offsets[imageId][index] = offsetX << 16 | (offsetY & 0xFFFF);
    }
  }

  public void setPriority(final int priority) {
    this.priority = priority;
  }

  public void setPaused(final boolean paused) {
    this.paused = paused;
  }
}
