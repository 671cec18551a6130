/*
 * A text widget that wraps its text to the inner width, shows a window of lines starting at
 * firstLine, and scrolls either one line or a page at a time. updateLayout recomputes the lines,
 * visible count, page total and maxScroll whenever size, skin or text (through updateText)
 * changes. render draws optional background colours and corner tiles, then the lines from
 * firstLine to getVisibleEnd. Each scroll method sets scrollBar.scrollOffset to firstLine times
 * the font size.
 */
package unnamed;

public class PagedTextList extends LayoutContainer implements Renderable {
	String text;

	public int textColor;

	public boolean outlined;

	public int visibleLines;

	public int lineCount;

	public int maxScroll;

	public int firstLine;

	public int scrollStep;

	public int pageTotal;

	TileSet markup;

	public int lineSpacing;

	public int[] colors;

	public int markupOffset;

	public int savedValue;

	String[] lines = new String[0];

	/**
	 * Resets to the first line and re-wraps text to the inner width (state[5] minus state[9]
	 * and state[11]).
	 */
	private void updateLayout() {
		firstLine = 0;
		scrollStep = 0;
		lines = GameUtil.splitText(text, this.state[5] - state[9] - state[11], skin);
		lineCount = this.lines.length;
		// The spacing is added to the height because the last line needs no gap below it. With an
		// inner height of 100, spacing 4 and font size 20, (100 + 4) / 24 gives 4 lines; 10 lines
		// then make (10 + 3) / 4 = 3 pages and maxScroll 6.
		visibleLines = (state[6] - this.state[10] - state[12] + lineSpacing)
				/ (skin.getScaledSize() + lineSpacing);
		if (visibleLines > 0) {
			pageTotal = (lineCount + visibleLines - 1) / visibleLines;
			wrapped = true;
		} else {
			pageTotal = 1;
		}
		// Capping visibleLines at lineCount makes maxScroll 0 when all the text fits.
		if (visibleLines > lineCount) {
			visibleLines = lineCount;
		}
		maxScroll = lineCount - visibleLines;
		if (this.scrollBar != null) {
			this.scrollBar.resetCounters();
			// Measured in pixels without spacing, so the example's maxScroll of 6 gives a range of
			// 120.
			this.scrollBar.scrollRange = this.maxScroll * skin.getScaledSize();
		}
	}

	public PagedTextList(Context2 context, int id, int[] state, String name) {
		super(context, id, state, name);
		// savedValue keeps the initial scaled font size stored in state[16].
		this.state[16] = this.skin.getScaledSize();
		savedValue = this.state[16];
	}

	@Override
	public void scrollToPrevious() {
		// Clamped at 0, just as scrollToNext is clamped at maxScroll.
		--firstLine;
		if (firstLine < 0) {
			firstLine = 0;
		}
		if (scrollBar != null) {
			scrollBar.scrollOffset = firstLine * skin.getScaledSize();
		}
	}

	@Override
	public void scrollToNext() {
		++firstLine;
		if (firstLine > maxScroll) {
			firstLine = maxScroll;
		}
		if (scrollBar != null) {
			scrollBar.scrollOffset = firstLine * skin.getScaledSize();
		}
	}

	@Override
	public void onLayoutEnd() {
		firstLine += visibleLines;
		++scrollStep;
		if (firstLine >= lineCount) {
			firstLine = 0;
			scrollStep = 0;
		}
		if (scrollBar != null) {
			scrollBar.scrollOffset = firstLine * skin.getScaledSize();
		}
	}

	@Override
	public void setSize(int x, int y, int maxW, int maxH) {
		// super runs first so state holds the new size before re-wrapping; re-wrapping also resets
		// the scroll to the first line.
		super.setSize(x, y, maxW, maxH);
		updateLayout();
	}

	@Override
	public void setSkin(FontMetrics skin) {
		super.setSkin(skin);
		updateLayout();
	}

	@Override
	public void render() {
		if (this.colors != null) {
			GameUtil.drawLayeredRect(Downloader.graphics, this.state[31]
							+ this.state[7],
					this.state[32] + this.state[8],
					this.state[5], this.state[6],
					this.colors);
		}
		if (this.markup != null) {
			GameUtil.drawCorners(Downloader.graphics, this.state[31]
							+ this.state[7],
					this.state[32] + this.state[8],
					this.state[5], this.state[6],
					this.markup, this.markupOffset);
		}
		int end = this.getVisibleEnd();
		// Keeps i within lines, because getVisibleEnd can return more than lineCount.
		end = (end < this.lineCount) ? end : this.lineCount;
		Downloader.graphics.setColor(this.textColor);
		// Line i is drawn (font size + spacing) times (i - firstLine) below the top inset plus 1.
		// The font is reset to the default afterward so later drawing is unaffected.
		int y = this.state[32] + this.state[8]
				+ this.state[10] + 1;
		Downloader.graphics.setTextStyle(this.skin);
		for (int i = this.firstLine; i < end; i++) {
			GameUtil.drawRichTextWithFont(Downloader.graphics, this.lines[i],
					this.state[31] + this.state[7]
							+ this.state[9], y
							+ (i - this.firstLine)
							* (this.skin.getScaledSize() + this.lineSpacing),
					this.textColor, 0, this.outlined, 20, this.skin);
		}
		Downloader.graphics.setTextStyle(Downloader.defaultFont);
	}

	@Override
	public Widget2 copy(Context2 context) {
		// The lines and colors arrays are duplicated so the copy can be changed on its own.
		PagedTextList copy = new PagedTextList(context, 0, this.snapshotState(),
				this.name);
		this.copyTo(copy);
		copy.text = this.text;
		copy.textColor = this.textColor;
		copy.outlined = this.outlined;
		copy.visibleLines = this.visibleLines;
		copy.lineCount = this.lineCount;
		copy.maxScroll = this.maxScroll;
		copy.firstLine = this.firstLine;
		copy.scrollStep = this.scrollStep;
		copy.pageTotal = this.pageTotal;
		copy.lineSpacing = this.lineSpacing;
		copy.markup = this.markup;
		copy.markupOffset = this.markupOffset;
		copy.savedValue = savedValue;
		if (this.lines != null) {
			copy.lines = new String[this.lines.length];
			System.arraycopy(this.lines, 0, copy.lines, 0, copy.lines.length);
		}
		if (this.colors != null) {
			copy.colors = new int[this.colors.length];
			System.arraycopy(this.colors, 0, copy.colors, 0,
					copy.colors.length);
		}
		return copy;
	}

	public String getText() {
		return this.text;
	}

	public void setMarkup(int[] colors, String markupName, int offset) {
		// colors is always replaced, so null removes the background; the tiles and offset change
		// only when a name is given.
		this.colors = colors;
		if (markupName != null) {
			this.markup = (TileSet) GameUtil.getGlobalObject(markupName);
			this.markupOffset = offset;
		}

	}

	public void setText(String value, int color, boolean outlined) {
		// Text is stored without re-wrapping; call updateText or trigger a resize to refresh the
		// lines.
		this.text = value;
		this.textColor = color;
		this.outlined = outlined;
	}

	public void setLineSpacing(int spacing) {
		this.lineSpacing = spacing;
	}

	public void updateText(String value) {
		this.text = value;
		this.updateLayout();
	}

	/**
	 * Uses a taller row (font + 2 + spacing) than updateLayout does. When fewer than 2 rows fit,
	 * the end is firstLine plus that count. Otherwise, if lines remain and a parent exists, the
	 * text may run past the widget down to the parent's bottom edge. For example, with font 20,
	 * spacing 4, a first line ending at 120, a parent bottom at 300 and 8 lines remaining, 120 + 7
	 * * 24 = 288 fits, so all the lines are shown.
	 */
	int getVisibleEnd() {
		int end = this.firstLine
				+ this.visibleLines;
		int available = this.state[6]
				- this.state[10]
				- this.state[12] + this.lineSpacing;
		int rowHeight = this.skin.getScaledSize() + 2
				+ this.lineSpacing;
		int fitLines = available / rowHeight;
		if (fitLines < 2) {
			end = this.firstLine + fitLines;
		} else if (end < this.lineCount && this.parent != null) {
			int top = this.state[32]
					+ this.state[8]
					+ this.state[10] + 1
					+ this.skin.getScaledSize();
			int step = this.skin.getScaledSize() + this.lineSpacing;
			int bottom = this.parent.state[32]
					+ this.parent.state[8]
					+ this.parent.state[6];
			if (top + (this.lineCount - this.firstLine - 1) * step <= bottom) {
				end = this.lineCount;
			} else if (fitLines > this.visibleLines
					&& top + (fitLines - 1) * step <= bottom) {
				end = this.firstLine + fitLines;
			}
		}
		return end;
	}

	public int measureHeight(int width) {
		// Each row takes font size plus spacing, minus one trailing gap, plus the vertical insets.
		// For example, 3 rows with font 20, spacing 4 and insets of 5 and 5 give 72 - 4 + 10 = 78.
		String[] rows = GameUtil.splitText(this.text, width - this.state[9] - this.state[11], this.skin);
		return (this.skin.getScaledSize() + this.lineSpacing) * rows.length
				- this.lineSpacing + this.state[10]
				+ this.state[12];
	}

	public int measureWidth() {
		// Wraps at state[13] minus the horizontal padding, then adds that padding back to the
		// widest row.
		String[] rows = GameUtil.splitText(this.text,
				this.state[13] - this.state[9]
						- this.state[11], this.skin);
		return GameUtil.maxStringWidth(rows, true)
				+ this.state[9] + this.state[11];
	}
}
