/*
 * Captures a canvas's clip, translation, text style and colour at construction, then acts as a
 * drawing target in its place. State-changing calls update the local copy and append a
 * RecordedCall, while drawing calls only append and leave the copy untouched. replay later feeds
 * the list, in order, to another canvas under a temporary offset, and it can be repeated because
 * the list is never cleared.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Records drawing calls as RecordedCall entries instead of painting, while tracking clip,
 * translation, font and colour locally so the getters answer as a live canvas would. replay() runs
 * the list against a real canvas.
 */
public class RecordingCanvas extends CanvasPainter {
   /**
    * Kind codes written to RecordedCall.kind; each recorder below picks one and spreads its
    * arguments over the x, y, w, h and p1 to p4 slots, so what a slot means depends on the kind.
    */
   protected static final int CMD_SET_TEXT_STYLE = 1;
   protected static final int CMD_TRANSLATE = 2;
   protected static final int CMD_SET_COLOR = 3;
   protected static final int CMD_INTERSECT_CLIP = 4;
   protected static final int CMD_SET_BOUNDS = 5;
   protected static final int CMD_FILL_RECT = 6;
   protected static final int CMD_FILL_ROUND_RECT = 7;
   protected static final int CMD_DRAW_IMAGE = 8;
   protected static final int CMD_DRAW_LINE = 9;
   protected static final int CMD_STROKE_RECT = 10;
   protected static final int CMD_STROKE_ROUND_RECT = 11;
   protected static final int CMD_DRAW_STRING = 12;
   protected static final int CMD_STROKE_ARC = 13;
   protected static final int CMD_FILL_ARC = 14;
   protected static final int CMD_DRAW_PIXELS = 15;
   protected static final int CMD_FILL_TRIANGLE = 16;
   protected static final int CMD_DRAW_REGION = 17;
   protected static final int CMD_DRAW_IMAGE_SCALED = 18;

   /**
    * Mirror of the current clip rectangle, seeded from the source canvas and kept current by
    * pushClip and clipRect so the getters need no real canvas.
    */
   protected int clipLeft;
   protected int clipTop;
   protected int clipWidth;
   protected int clipHeight;
   /**
    * Total translation so far; translate adds to it, while the recorded command holds only the
    * delta.
    */
   protected int translateX;
   protected int translateY;
   protected FontMetrics font;
   protected int color;
   protected List commands;

   public RecordingCanvas(CanvasPainter g) {
      this.clipLeft = g.getClipLeft();
      this.clipTop = g.getClipTop();
      this.clipWidth = g.getClipWidth();
      this.clipHeight = g.getClipHeight();
      this.translateX = g.getTranslateX();
      this.translateY = g.getTranslateY();
      this.font = g.getTextStyle();
      this.color = g.getColorRgb();
      this.commands = new ArrayList();
   }

   public int getClipWidth() {
      return this.clipWidth;
   }

   public int getClipLeft() {
      return this.clipLeft;
   }

   public int getClipTop() {
      return this.clipTop;
   }

   public int getClipHeight() {
      return this.clipHeight;
   }

   public int getColorRgb() {
      return this.color;
   }

   /**
    * Integer mean of the three channels: red 48, green 96 and blue 144 give 96, and any remainder
    * is dropped.
    */
   public int getGrayLevel() {
      return (this.getRed() + this.getGreen() + this.getBlue()) / 3;
   }

   public int getGreen() {
      return this.color >>> 8 & 255;
   }

   public int getBlue() {
      return this.color & 255;
   }

   public int getRed() {
      return this.color >>> 16 & 255;
   }

   public int getTranslateX() {
      return this.translateX;
   }

   public int getTranslateY() {
      return this.translateY;
   }

   public void pushClip(int x, int y, int w, int h) {
      // Replaces the clip outright instead of intersecting it, and is recorded under
      // CMD_SET_BOUNDS rather than CMD_INTERSECT_CLIP.
      this.clipLeft = x;
      this.clipTop = y;
      this.clipWidth = w;
      this.clipHeight = h;
      RecordedCall command = new RecordedCall();
      command.kind = CMD_SET_BOUNDS;
      command.x = x;
      command.y = y;
      command.w = w;
      command.h = h;
      this.commands.add(command);
   }

   public void setColor(int argb) {
      // The shift is arithmetic, but only a zero top byte gets every top bit set; any other top
      // byte is kept. Example: 0x00336699 is stored as 0xFF336699.
      this.color = argb >> 24 == 0 ? argb | -16777216 : argb;
      RecordedCall command = new RecordedCall();
      command.kind = CMD_SET_COLOR;
      command.x = this.color;
      this.commands.add(command);
   }

   public void setColorRgb(int red, int green, int blue) {
      // Components are not masked, so each must be 0 to 255 to stay in its own byte; the top byte
      // always ends up all ones.
      this.color = red << 16 | -16777216 | green << 8 | blue;
      RecordedCall command = new RecordedCall();
      command.kind = CMD_SET_COLOR;
      command.x = this.color;
      this.commands.add(command);
   }

   public void setColorArgb(int a, int red, int green, int blue) {
      // Alpha is taken as given, so a zero alpha stays zero here, unlike in setColor.
      this.color = a << 24 | red << 16 | green << 8 | blue;
      RecordedCall command = new RecordedCall();
      command.kind = CMD_SET_COLOR;
      command.x = this.color;
      this.commands.add(command);
   }

   public void setTextStyle(FontMetrics metrics) {
      this.font = metrics;
      RecordedCall command = new RecordedCall();
      command.kind = CMD_SET_TEXT_STYLE;
      command.payload = metrics;
      this.commands.add(command);
   }

   public void setGray(int gray) {
      // Copies gray into the three low bytes, so 128 gives red, green and blue of 128; setColor
      // then fills the zero top byte.
      this.setColor(gray | (gray << 16 | (gray << 8)));
   }

   public void translate(int x, int y) {
      this.translateX += x;
      this.translateY += y;
      RecordedCall command = new RecordedCall();
      command.kind = CMD_TRANSLATE;
      command.x = x;
      command.y = y;
      this.commands.add(command);
   }

   public void replay(CanvasPainter g, int x, int y) {
      // The commands run in recording order between a translate and its exact inverse, so this
      // method's own offset is removed afterwards.
      int count = this.commands.size();
      g.translate(x, y);

      for (int i = 0; i < count; i++) {
         ((RecordedCall) this.commands.get(i)).execute(g);
      }

      g.translate(-x, -y);
   }

   public void clipRect(int x, int y, int w, int h) {
      // Intersects the mirror clip with the requested rectangle. Example: clip (0, 0, 100, 100)
      // and request (50, 60, 80, 80) give left 50, top 60, right min(100, 130) = 100 and bottom
      // min(100, 140) = 100, so the result is (50, 60, 50, 40). If the two miss each other on an
      // axis, that axis collapses to position 0 and size 0.
      int left = this.clipLeft;
      int left2 = left > x ? left : x;
      int top = this.clipTop;
      int top2 = top > y ? top : y;
      int right = left + this.clipWidth;
      int right2 = x + w;
      if (right >= right2) {
         right = right2;
      }

      int bottom = top + this.clipHeight;
      int bottom2 = y + h;
      if (bottom >= bottom2) {
         bottom = bottom2;
      }

      this.clipLeft = right < left2 ? 0 : left2;
      this.clipTop = bottom < top2 ? 0 : top2;
      this.clipWidth = right < left2 ? 0 : right - left2;
      this.clipHeight = bottom < top2 ? 0 : bottom - top2;
      // The requested rectangle is recorded, not the computed intersection, so the command does
      // not depend on this mirror.
      RecordedCall command = new RecordedCall();
      command.kind = CMD_INTERSECT_CLIP;
      command.x = x;
      command.y = y;
      command.w = w;
      command.h = h;
      this.commands.add(command);
   }

   public void strokeArc(int x, int y, int w, int h, int a, int b) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_STROKE_ARC;
      command.x = x;
      command.y = y;
      command.w = w;
      command.h = h;
      command.p1 = a;
      command.p2 = b;
      this.commands.add(command);
   }

   /**
    * Drawing calls leave the mirrored state alone; the anchor rides in the w slot, and the image
    * is held by reference.
    */
   public void drawImage(Image image, int x, int y, int anchor) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_DRAW_IMAGE;
      command.payload = image;
      command.x = x;
      command.y = y;
      command.w = anchor;
      this.commands.add(command);
   }

   /**
    * Same slots as drawImage, with the scale factor in its own float field.
    */
   public void drawImageScaled(Image image, int x, int y, int anchor, float scale) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_DRAW_IMAGE_SCALED;
      command.payload = image;
      command.x = x;
      command.y = y;
      command.w = anchor;
      command.scale = scale;
      this.commands.add(command);
   }

   public void drawLine(int x1, int y1, int x2, int y2) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_DRAW_LINE;
      command.x = x1;
      command.y = y1;
      command.w = x2;
      command.h = y2;
      this.commands.add(command);
   }

   public void drawPixels(int[] pixels, int x, int y, int w, int h, int a, int b, boolean flag) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_DRAW_PIXELS;
      // Copies the pixels so that later changes to the caller's array do not alter what replay
      // draws; a null array throws here.
      command.payload = new int[pixels.length];
      System.arraycopy(pixels, 0, command.payload, 0, pixels.length);
      command.x = x;
      command.y = y;
      command.w = w;
      command.h = h;
      command.p1 = a;
      command.p2 = b;
      command.flag = flag;
      this.commands.add(command);
   }

   public void strokeRect(int x, int y, int w, int h) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_STROKE_RECT;
      command.x = x;
      command.y = y;
      command.w = w;
      command.h = h;
      this.commands.add(command);
   }

   public void drawRegion(Image image, int src_x, int src_y, int src_wid, int src_hei,
                          int transform, int x, int y, int anchor) {
      // The source rectangle goes in x, y, w and h; transform, destination x, destination y and
      // anchor go in p1 to p4.
      RecordedCall command = new RecordedCall();
      command.kind = CMD_DRAW_REGION;
      command.payload = image;
      command.x = src_x;
      command.y = src_y;
      command.w = src_wid;
      command.h = src_hei;
      command.p1 = transform;
      command.p2 = x;
      command.p3 = y;
      command.p4 = anchor;
      this.commands.add(command);
   }

   public void strokeRoundRect(int x, int y, int w, int h, int a, int b) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_STROKE_ROUND_RECT;
      command.x = x;
      command.y = y;
      command.w = w;
      command.h = h;
      command.p1 = a;
      command.p2 = b;
      this.commands.add(command);
   }

   public void drawString(String text, int x, int y, int anchor) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_DRAW_STRING;
      command.payload = text;
      command.x = x;
      command.y = y;
      command.w = anchor;
      this.commands.add(command);
   }

   public void fillArc(int x, int y, int w, int h, int a, int b) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_FILL_ARC;
      command.x = x;
      command.y = y;
      command.w = w;
      command.h = h;
      command.p1 = a;
      command.p2 = b;
      this.commands.add(command);
   }

   public void fillRect(int x, int y, int w, int h) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_FILL_RECT;
      command.x = x;
      command.y = y;
      command.w = w;
      command.h = h;
      this.commands.add(command);
   }

   public void fillRoundRect(int x, int y, int w, int h, int a, int b) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_FILL_ROUND_RECT;
      command.x = x;
      command.y = y;
      command.w = w;
      command.h = h;
      command.p1 = a;
      command.p2 = b;
      this.commands.add(command);
   }

   public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      RecordedCall command = new RecordedCall();
      command.kind = CMD_FILL_TRIANGLE;
      // Two points fill x, y, w and h, and the third goes in p1 and p2.
      command.x = x1;
      command.y = y1;
      command.w = x2;
      command.h = y2;
      command.p1 = x3;
      command.p2 = y3;
      this.commands.add(command);
   }
}
