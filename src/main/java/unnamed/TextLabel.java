/*
 * A widget that draws optional rectangle and tile backgrounds and one line of text with a colour,
 * an outline and an anchor. Text wider than the inner area scrolls like a marquee. setTextValue
 * and setTextAttributes measure the text into state[14]/state[16] and textWidth/textHeight.
 * setSize and setTextValue then compare textWidth with state[5] minus the paddings state[9] and
 * state[11] to set overflowing. Each reset call steps the scroll, and render offsets the text by
 * scroll and clips it to the inner box.
 */
package unnamed;

public class TextLabel extends Widget2
  implements Renderable, Toggleable
{
  public int[] iconFrames;
  TileSet iconSet;
  public int iconIndex;
  String text;
  private String collapsedText;
  private String lastText;
  private boolean hasMarkup;
  public boolean outlined;
  public int color;
  public int outlineColor;
  public int anchor;
  int textWidth;
  public int textHeight;
  /**
   * Pixels moved per reset call; setMode overwrites it.
   */
  int scrollStep = 3;
  /**
   * Horizontal text offset in pixels added to the drawing x; negative values move the text left.
   */
  int scroll;
  /**
   * True while the non-wrapping marquee travels back to the right.
   */
  boolean scrollReversing;
  /**
   * When true, text that contains markup is measured and drawn through the rich-text path.
   */
  boolean richText = true;
  boolean scrollWraps = true;
  /**
   * While set, overflowing is forced true even for text that fits, so scrolling can run.
   */
  private boolean focusLocked;
  boolean scrollEnabled;
  boolean overflowing;
  /**
   * When true, setTextValue shortens over-wide text with "...".
   */
  boolean fitWidth;

  public TextLabel(Context2 ctxt, int type, int[] state, String name) {
    super(ctxt, type, state, name);
  }

  // Recomputes whether the text contains markup ('<', '{' or '|') when the text has changed.
  private boolean updateTextCache() {
    String currentText = this.text;
    // The check compares references, not contents, so a new String with the same characters only
    // repeats the scan.
    if (currentText != this.lastText) {
      this.lastText = currentText;
      this.hasMarkup = (currentText != null) && ((currentText.indexOf(60) >= 0) || (this.text.indexOf('{') >= 0) || (this.text.indexOf('|') >= 0));

      // Clearing the collapsed copy makes getCachedText rebuild it from the new text.
      this.collapsedText = null;
    }
    return this.hasMarkup;
  }

  private String getCachedText() {
    updateTextCache();
    // Built lazily, once for each distinct text.
    if (this.collapsedText == null) {
      this.collapsedText = collapseLineBreaks(this.text);
    }
    return this.collapsedText;
  }

  // Replaces runs of '|' and line breaks with a single space.
  static String collapseLineBreaks(String text) {
    if (text == null)
      return null;
    int len = text.length();
    StringBuffer buffer = new StringBuffer(len);
    for (int i = 0; i < len; i++) {
      char ch = text.charAt(i);
      if ((ch == '|') || (ch == '\n') || (ch == '\r')) {
        int j;
        for (j = i + 1; (j < len) && ((text.charAt(j) == '|') || (text.charAt(j) == '\n') || (text.charAt(j) == '\r')); j++) {
          // Moves i to the last separator of the run, so the outer loop resumes at the character
          // after it.
          i = j;
        }

        // An empty buffer counts as a space, so leading separators vanish: "|ab" gives "ab".
        char prev = buffer.length() > 0 ? buffer.charAt(buffer.length() - 1) : ' ';

        // The end of the text counts as a space, so trailing separators vanish: "ab\n" gives "ab".
        char next = j < len ? text.charAt(j) : ' ';

        // No space is added beside an existing one: "a |b" gives "a b", and for "a |\n b" setting
        // i = j also skips the space after the run, again giving "a b".
        if ((prev == ' ') || (next == ' ')) {
          if ((prev == ' ') && (buffer.length() > 0) && (next == ' ') && (j < len))
            i = j;
        }
        else {
          // A whole run yields one space: "a|\r\nb" gives "a b".
          buffer.append(' ');
        }
      }
      else {
        buffer.append(ch);
      }
    }
    return buffer.toString();
  }

  // Advances the marquee scroll, bouncing back or wrapping around at the edges.
  private void stepScroll() {
    int[] s = this.state;
    if (this.scrollReversing) {
      // In reverse, the text moves right by scrollStep until scroll exceeds 5, then leftward
      // travel resumes.
      if (this.scroll > 5) {
        this.scrollReversing = false;
      }
      else
        this.scroll += this.scrollStep;
    }
    else {
      // Bounce mode, when scrollWraps is false: leftward travel stops once the text's end is more
      // than 5 inside the inner right edge.
      if ((!this.scrollWraps) && (this.scroll < s[5] - this.textWidth - s[9] - s[11] - 5)) {
        // With an inner width of 100 and textWidth 160, reversal starts once scroll is below 100 -
        // 160 - 5 = -65.
        this.scrollReversing = true;
        return;
      }
      this.scroll -= this.scrollStep;
      // When wrapping, once the text has fully left the left edge it restarts at the inner right
      // edge: with inner width 100 and text 150, scroll drops below -150 and then jumps to 100.
      if ((this.scroll + this.textWidth < 0) && (this.scrollWraps)) {
        this.scroll = (s[5] - s[9] - s[11]);
      }
    }
  }

  /**
   * Plain text is measured by the font; text with markup takes its width from drawRichTextWithFont
   * called without a Graphics on the collapsed text. This method ignores richText.
   */
  private int measureTextWidth() {
    if (!updateTextCache()) {
      return this.skin.stringWidth(this.text);
    }
    return GameUtil.drawRichTextWithFont(null, getCachedText(), 0, 0, 0, 0, true, 0, this.skin);
  }

  private void applyTextMetrics()
  {
    // Outlined text is sized with GameUtil's line height and measurement; plain text uses the
    // font's scaled size and string width.
    if (this.outlined) {
      this.state[16] = GameUtil.lineHeight(this.skin);
      this.state[14] = GameUtil.measureText(this.text, this.skin);
    }
    else {
      this.state[16] = this.skin.getScaledSize();
      this.state[14] = this.skin.stringWidth(this.text);
    }
    this.textHeight = this.state[16];
    this.textWidth = this.state[14];
  }

  private void refreshOverflow() {
    // For example, state[5]=120 with paddings of 10 and 10 leaves 100, so a 130-wide text
    // overflows.
    if (this.state[5] - this.state[9] - this.state[11] < this.textWidth)
      this.overflowing = true;
    else
      this.overflowing = false;
    // Any size or text change restarts the marquee from the unscrolled position.
    this.scroll = 0;
    this.scrollReversing = false;
    this.overflowing = (this.focusLocked ? true : this.overflowing);
  }

  @Override
  public void setSize(int x, int y, int w, int h) {
    super.setSize(x, y, w, h);
    // The width may have changed, so overflow is re-evaluated, which also resets the scroll.
    refreshOverflow();
  }

  @Override
  public void setSkin(FontMetrics font) {
    super.setSkin(font);
    // A new font changes the text size, so metrics are remeasured; overflow is not recomputed
    // here.
    applyTextMetrics();
  }

  @Override
  public void setMode(int mode) {
    // The mode value becomes the per-step scroll distance.
    this.scrollStep = mode;
  }

  @Override
  public void reset() {
    // Each call is one step, taken only while scrolling is enabled and the text overflows.
    if ((!this.scrollEnabled) || (!this.overflowing)) {
      return;
    }
    stepScroll();
  }

  @Override
  public void render() {
    // The current clip is saved so it can be pushed back after the text is drawn inside the inner
    // box.
    int savedClipX = Downloader.graphics.getClipLeft();
    int savedClipY = Downloader.graphics.getClipTop();
    int savedClipW = Downloader.graphics.getClipWidth();
    int savedClipH = Downloader.graphics.getClipHeight();

    computeBounds(this.bounds);

    int[] layers = this.iconFrames;
    if (layers != null) {
      // Backgrounds are placed at state[7], state[8] alone; the text below also adds state[31],
      // state[32].
      GameUtil.drawLayeredRect(Downloader.graphics, this.state[7], this.state[8], this.state[5], this.state[6], layers);
    }
    if (this.iconSet != null) {
      GameUtil.drawCorners(Downloader.graphics, this.state[7], this.state[8], this.state[5], this.state[6], this.iconSet, this.iconIndex);
    }

    if (this.text != null) {
      int[] state = this.state;
      int tx = state[31];
      int ty = state[32];
      // The inner box is the size less the paddings state[9]/state[11] horizontally and
      // state[10]/state[12] vertically, with state[9] and state[10] as the left and top offsets.
      int innerW = state[5] - state[9] - state[11];
      int innerH = state[6] - state[10] - state[12];

      int alignMode = this.anchor;
      // Anchor 3 centres the text both ways, then draws with anchor 17; with innerH 30 and font
      // size 12 the text sits 9 below the inner top.
      if (alignMode == 3) {
        tx += this.scroll + state[7] + state[9] + innerW / 2;
        ty += state[8] + state[10] + (innerH - this.skin.getScaledSize()) / 2;
        alignMode = 17;
      }
      else if (alignMode == 6) {
        tx += this.scroll + state[7] + state[9];
        ty += state[8] + state[10];
      }
      else if (alignMode == 17) {
        tx += this.scroll + state[7] + state[9] + innerW / 2;
        ty += state[8] + state[10];
      }
      else {
        tx += this.scroll + state[7] + state[9];
        ty += state[8] + state[10];
      }

      int[] bnds = this.bounds;
      // bounds is passed as the last argument and then used as the clip rectangle while scrolling.
      GameUtil.clipRect(bnds[0], bnds[1], bnds[2], bnds[3], state[31] + state[7] + state[9], state[32] + state[8] + state[10], innerW, innerH, bnds);

      if (this.scrollEnabled && this.overflowing) {
        // The clip is narrowed only while the text can scroll; static text is drawn under the
        // existing clip.
        Downloader.graphics.pushClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
      }

      Downloader.graphics.setTextStyle(this.skin);
      // When richText is false, markup characters are drawn as plain text.
      if ((this.richText) && (updateTextCache())) {
        GameUtil.drawRichTextWithFont(Downloader.graphics, getCachedText(), tx, ty, this.color, this.outlineColor, this.outlined, alignMode, this.skin);
      }
      else if (this.outlined) {
        GameUtil.drawOutlinedString(Downloader.graphics, this.text, tx, ty, this.color, this.outlineColor, alignMode);
      }
      else {
        Downloader.graphics.setColor(this.color);
        Downloader.graphics.drawString(this.text, tx, ty, alignMode);
      }

      if (this.scrollEnabled && this.overflowing) {
        // Pushes the saved clip values back once scrolling text has been drawn.
        Downloader.graphics.pushClip(savedClipX, savedClipY, savedClipW, savedClipH);
      }

      // Restores the default font so later drawing is not affected by this label's font.
      Downloader.graphics.setTextStyle(Downloader.defaultFont);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.scrollEnabled = enabled;
    // Turning scrolling off snaps the text back to its unscrolled position.
    if (!enabled) resetScroll();
  }

  @Override
  public boolean isEnabled() {
    // Reports true only while scrolling is actually active, so a label whose text fits reads as
    // disabled.
    return this.scrollEnabled && this.overflowing;
  }

  @Override
  public Widget2 copy(Context2 ctxt) {
    TextLabel newLabel = new TextLabel(ctxt, 0, snapshotState(), this.name);
    copyTo(newLabel);
    newLabel.text = this.text;
    newLabel.outlined = this.outlined;
    newLabel.color = this.color;
    newLabel.outlineColor = this.outlineColor;
    newLabel.anchor = this.anchor;
    newLabel.iconSet = this.iconSet;
    newLabel.iconIndex = this.iconIndex;
    newLabel.scrollEnabled = this.scrollEnabled;
    newLabel.overflowing = this.overflowing;
    newLabel.textWidth = this.textWidth;
    newLabel.scrollStep = this.scrollStep;
    newLabel.richText = this.richText;
    newLabel.fitWidth = this.fitWidth;
    newLabel.scroll = this.scroll;
    newLabel.scrollReversing = this.scrollReversing;
    newLabel.scrollWraps = this.scrollWraps;
    newLabel.focusLocked = this.focusLocked;
    newLabel.textHeight = this.textHeight;
    // iconFrames is cloned, while iconSet and text are shared; the copy's markup and
    // collapsed-text caches are rebuilt on first use.
    if (this.iconFrames != null) {
      newLabel.iconFrames = new int[this.iconFrames.length];
      System.arraycopy(this.iconFrames, 0, newLabel.iconFrames, 0, newLabel.iconFrames.length);
    }
    return newLabel;
  }

  public int getScroll()
  {
    return this.scroll;
  }

  public String getText() {
    return this.text;
  }

  public boolean isScrollWrapping() {
    return this.scrollWraps;
  }

  public void resetScroll() {
    this.scroll = 0; }

  public void setIcon(int[] iconFrames, String iconSetKey, int iconIndex) {
    this.iconFrames = iconFrames;
    if (iconSetKey != null) {
      // The tile set and index change only when a key is given; a null key keeps the previous
      // ones.
      this.iconSet = ((TileSet)GameUtil.getGlobalObject(iconSetKey));
      this.iconIndex = iconIndex;
    }
  }

  public void setTextAttributes(String label, boolean shadow, int primary, int secondary, int alignment) {
    this.text = label;
    this.outlined = shadow;
    this.color = primary;
    this.outlineColor = secondary;
    this.anchor = alignment;
    // Measures the new text but does not re-evaluate overflow; setTextValue does both.
    applyTextMetrics(); }

  public void setFocusLocked(boolean locked) {
    this.focusLocked = locked;
    // Unlocking leaves overflowing true until the next refreshOverflow.
    if (locked)
      this.overflowing = true;
  }

  public void layoutText(boolean fit, int maxWidth) {
    this.fitWidth = fit;
    int[] size = this.state;
    // Overwrites the widget width with maxWidth.
    size[5] = maxWidth;
    if (this.text != null) {
      // Remeasures only while textWidth is negative, using measureTextWidth when richText is on
      // and applyTextMetrics otherwise.
      if (this.textWidth < 0) {
        if (this.richText) {
          size[14] = measureTextWidth();
          this.textWidth = size[14];
        }
        else {
          applyTextMetrics();
        }
      }
      // The text is cut to the first piece splitText returns for the width less the ellipsis
      // width, and "..." is appended; a width of 100 and an ellipsis of 12 leave 88.
      if (this.textWidth > size[5]) {
        int ellipsisWidth = this.skin.stringWidth("...");
        // The collapsed text is split when richText is on and markup is present; otherwise the raw
        // text is split.
        this.text = (GameUtil.splitText(this.richText ? updateTextCache() ? getCachedText() : this.text : this.text, size[5] - ellipsisWidth, this.skin)[0] + "...");
      }
    }
  }

  public void setRichText(boolean richText) {
    this.richText = richText;
    if (this.text != null) {
      // Remeasures the current text; measureTextWidth chooses the rich path only when markup is
      // present.
      this.state[14] = measureTextWidth();
      this.textWidth = this.state[14];
    }
  }

  public void setScrollPercent(int percent) {
    int[] size = this.state;
    int range = size[5] - size[9] - size[11];
    // With an inner width of 100, 25 percent gives 25; integer division truncates, so 100*33/100
    // gives 33.
    this.scroll = (range * percent / 100);
  }

  public void setScroll(int scrollX) {
    this.scroll = scrollX; }

  public void setScrollWrapping(boolean wraps) {
    this.scrollWraps = wraps; }

  public void setTextValue(String label) {
    this.text = label;
    // setRichText with the current flag simply remeasures the new text.
    if (this.richText)
      setRichText(this.richText);
    else {
      applyTextMetrics();
    }
    // Shortening applies only when fitWidth has been set, by layoutText.
    if ((this.fitWidth) && (this.textWidth > this.state[5])) {
      int ellipsisWidth = this.skin.stringWidth("...");
      this.text = (GameUtil.splitText(this.richText ? updateTextCache() ? getCachedText() : this.text : this.text, this.state[5] - ellipsisWidth, this.skin)[0] + "...");
    }

    // textWidth still holds the width measured before any truncation, so overflow is judged on the
    // full text.
    refreshOverflow();
  }
}
