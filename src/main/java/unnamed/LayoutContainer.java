/*
 * Arranges an ordered list of child widgets inside this widget's padded area and keeps their
 * scroll, visibility and teardown state in step. relayout() first runs the layout chosen by
 * layoutParams[0] and recurses into nested containers. That layout is a row, a vertical stack that
 * locks children past the height limit, two grid variants or a five-slot border layout.
 * distribute() then aligns the children by layoutParams[3]. scrollBy() shifts every child,
 * recomputes firstVisible/lastVisible and locks whatever left the view, and hit tests, rendering
 * and collection passes then skip locked children. Hit tests read the absolute positions in
 * state[7] and state[8], which updateBounds() refreshes after every move, and removal runs each
 * widget's state[22] callback on host.runtime before unregistering it from host.
 */
package unnamed;

import java.util.Vector;

public class LayoutContainer extends Widget2 {

    /**
     * True once the last layout found more content than fits (the vertical stack past state[15],
     * or more grid children than cells). While it is true, hit tests offer the scroll bar,
     * collectPass clears it, collectPassAll may report it, and distribute() takes 54 off the
     * widths it sets.
     */
    public boolean wrapped;
    /**
     * Kept outside children: it is copied, positioned and released separately, and hit tests only
     * look at it while wrapped is true.
     */
    CounterElement scrollBar;
    public Vector children = new Vector();
    /**
     * Index of the first child in view, -1 while unknown; scrollBy() resets both indices before
     * recomputing them, and moveChildTo() nudges the scroll to refill them when they are -1.
     */
    public int firstVisible = -1;
    /**
     * Index of the last child in view, -1 while unknown; scrollToNext() and moveChildTo() read it.
     */
    public int lastVisible = -1;
    public int[] layoutParams = new int[6]; // 0=layout mode, 1..2=gaps, 3=distribution or gap, 4..5=grid dimensions
    /**
     * Shared by every instance; in this class it only guards the setDimensions call of the
     * vertical stack layout.
     */
    static Object layoutLock = new Object();
    /**
     * When true, collectPassAll() reports this container as one entry with mode 1 instead of
     * visiting its children.
     */
    public boolean pinned;
    /**
     * Changes three tests. The stack layout's overflow test uses the child's state[16] plus the
     * current top instead of the child's bottom. scrollBy() treats partial overlap with the view
     * as visible instead of full containment. moveChildTo() also scrolls children that straddle
     * the top or bottom edge.
     */
    public boolean reversed;
    /**
     * Value of layoutParams[0] that applyLayoutMode() sends to layoutBorder().
     */
    public static final int LAYOUT_BORDER = 17;
    public static final int ALIGN_NONE = 0;
    public static final int DISTRIBUTE_SPREAD = 256;
    public static final int DISTRIBUTE_END = 512;
    public static final int DISTRIBUTE_CENTER = 1024;
    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public static final int MODE_THIRD = 3;
    public static final int MODE_FOURTH = 4;
    public static final int STAGE_NONE = 0;
    public static final int STAGE_ONE = 1;
    public static final int STAGE_TWO = 2;
    public static final int STAGE_THREE = 3;
    public static final int STAGE_FOUR = 4;
    public static final int STAGE_FIVE = 5;
    public static final int SLOT_BOTTOM = 4;
    public static final int SLOT_EXTRA = 5;
    public static final int SLOT_LEFT = 1;
    public static final int SLOT_CENTER = 2;
    public static final int SLOT_RIGHT = 3;
    public static final int SLOT_TOP = 4;
    public static final int LAYOUT_NONE = 0;
    public static final int LAYOUT_ROW = 1;
    public static final int LAYOUT_COLUMN = 2;
    public static final int LAYOUT_GRID_ROWS = 4;
    public static final int LAYOUT_GRID_COLUMNS = 8;
    public static final int LAYOUT_TABLE = 16;

    public LayoutContainer(Context2 context, int type, int[] state, String name) {
        super(context, type, state, name);
        // Containers start with autoRedraw on, so the row and stack layouts size them to their
        // content. A parent's grid, placeAbsolute() or spread distribution stretches them to fill
        // their cell instead of centring them.
        autoRedraw = true;
    }


    /**
     * Deep copy into target: base fields first, then layout settings, scroll bar and visible
     * range, then a copy of each child in the same order. addChild sets each copy's parent and
     * depth and marks dest dirty.
     */
    void copyTo(Context2 target, LayoutContainer dest) {
        super.copyTo(dest);
        // Copied element by element, so dest keeps its own array instead of sharing this one.
        System.arraycopy(layoutParams, 0, dest.layoutParams, 0, layoutParams.length);
        dest.wrapped = wrapped;
        if (scrollBar != null) {
            dest.scrollBar = (CounterElement) scrollBar.copy(target);
        }
        dest.firstVisible = firstVisible;
        dest.lastVisible = lastVisible;
        dest.pinned = pinned;
        dest.reversed = reversed;
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            Widget2 childCopy = child.copy(target);
            dest.addChild(childCopy);
        }
    }

    @Override
    public Widget2 copy(Context2 target) {
        // Built with type 0, a state snapshot and no name; copyTo then fills in everything else.
        LayoutContainer copy = new LayoutContainer(target, 0, snapshotState(), null);
        copyTo(target, copy);
        return copy;
    }

    /**
     * Searches children first to last, so earlier children win. The coordinates are compared with
     * state[7]/state[8], which hold absolute positions only after updateBounds() has run.
     */
    public Widget2 findChildAtDeep(int x, int y) {
        Widget2 found = null;
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            // A touchable container is searched when the point is inside it or when it has zero
            // width or height, so a zero-size container still passes hits to its children. If
            // nothing inside is hit and the container is wrapped, its scroll bar is tried.
            if (child instanceof LayoutContainer && child.touchable) {
                if (GameUtil.pointInRect(child.state[7], child.state[8], child.state[5], child.state[6], x, y)
                        || child.state[5] == 0 || child.state[6] == 0) {
                    LayoutContainer lc = (LayoutContainer) child;
                    found = lc.findChildAtDeep(x, y);
                    if (found == null && lc.wrapped) {
                        Widget2 sb = lc.scrollBar;
                        if (sb != null) {
                            if (GameUtil.pointInRect(sb.state[7], sb.state[8], sb.state[5], sb.state[6], x, y)) {
                                return lc.scrollBar;
                            }
                        }
                    }
                }
            }
            if (found != null) return found;
            // A locked child is not tested directly, though a locked touchable container may
            // already have been searched above.
            if (child.isLocked()) continue;
            if (GameUtil.pointInRect(child.state[7], child.state[8], child.state[5], child.state[6], x, y)) {
                // A container hit directly is searched again; it is returned itself only when it
                // is wrapped and nothing inside matched.
                if (child instanceof LayoutContainer) {
                    LayoutContainer lc = (LayoutContainer) child;
                    found = lc.findChildAtDeep(x, y);
                    if (found == null && lc.wrapped) {
                        return child;
                    }
                } else {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Same bookkeeping as addChild but at a given position. state[17] becomes one more than this
     * container's, so a child of a depth-2 container gets 3.
     */
    public void insertChild(Widget2 child, int atIndex) {
        children.insertElementAt(child, atIndex);
        child.parent = this;
        child.state[17] = state[17] + 1;
        markDirty();
    }

    /**
     * Walks the whole container tree and scrolls each child container to the focused widget, if
     * that widget is one of its direct children, or else to its first child.
     */
    public void syncSelection() {
        // Falls back to this widget as root when findRoot() gives null and this is itself a
        // ContainerWidget; nothing happens without a focused widget.
        ContainerWidget ctx = findRoot();
        if (ctx == null && (this instanceof ContainerWidget)) {
            ctx = (ContainerWidget) this;
        }
        if (ctx.focusedWidget == null) return;
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            if (!(child instanceof LayoutContainer)) continue;
            LayoutContainer sub = (LayoutContainer) child;
            if (sub.children.contains(ctx.focusedWidget)) {
                sub.scrollIntoView(ctx.focusedWidget);
            } else if (sub.children.size() > 0) {
                sub.scrollIntoView((Widget2) sub.children.elementAt(0));
            }
            sub.syncSelection();
        }
    }

    /**
     * Dispatches on layoutParams[0]: 0 only recurses into visible child containers, 1 is the row,
     * 2 the vertical stack, 4 the grid with fixed counts, 8 the grid with fixed cell size, and 17
     * the border layout. Any other value leaves the children as they are.
     */
    private void applyLayoutMode() {
        switch (layoutParams[0]) {
            case 0:
                int count = children.size();
                for (int i = 0; i < count; i++) {
                    Widget2 child = (Widget2) children.elementAt(i);
                    if (child.hidden) continue;
                    if (!(child instanceof LayoutContainer)) continue;
                    ((LayoutContainer) child).applyLayoutMode();
                }
                break;
            case 1:
                layoutHorizontal();
                break;
            case 2:
                layoutHorizontalWrap();
                break;
            case 4:
                layoutRowGrid();
                break;
            case 8:
                layoutColumnGrid();
                break;
            case 17:
                layoutBorder();
                break;
        }
    }

    /**
     * Places visible children left to right from the top-left padding, each at its measured size,
     * advancing by width plus layoutParams[1]. A child container is laid out first so its measured
     * size is current.
     */
    private void layoutHorizontal() {
        int totalChildren = children.size();
        int cursorX = state[9];
        int cursorY = state[10];
        int maxHeight = 0;
        for (int i = 0; i < totalChildren; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            if (child.hidden) continue;
            if (child instanceof LayoutContainer) {
                ((LayoutContainer) child).applyLayoutMode();
            }
            int w = measureWidth(child, 0);
            int h = measureHeight(child, w, 0);
            child.setSize(cursorX, cursorY, w, h);
            cursorX += w + layoutParams[1];
            maxHeight = Math.max(maxHeight, h);
        }
        // With autoRedraw the container takes its content size. For left padding 4, widths 30 and
        // 20 and gap 5, cursorX ends at 64; taking back the last gap gives 59, and the width is 59
        // plus the right padding. The height is the top padding plus the tallest child plus the
        // bottom padding.
        if (autoRedraw) {
            int maxWidth = cursorX - layoutParams[1];
            setDimensions(maxWidth + state[11], cursorY + maxHeight + state[12]);
            setAnchorOffset(maxWidth - state[9], maxHeight - state[10]);
        }
    }

    /**
     * Stacks visible children top to bottom at the left padding, advancing by height plus
     * layoutParams[2]. Once a child would pass the height limit state[15], it and every later
     * child are locked, and the container becomes wrapped with a scroll range.
     */
    private void layoutHorizontalWrap() {
        int total = children.size();
        int baseX = state[9];
        int curY = state[10];
        firstVisible = -1;
        lastVisible = -1;
        // Y position of the first child that no longer fits; 0 while everything fits
        int maxPositiveChildHeight = 0;
        boolean doOverflowWrap = false;
        int maxRowWidth = 0;
        for (int i = 0; i < total; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            // Every child is unlocked first, so children locked by an earlier overflow become free
            // again when the content shrinks.
            child.setLocked(false);
            if (child.hidden) continue;
            if (child instanceof LayoutContainer) {
                ((LayoutContainer) child).applyLayoutMode();
            }
            int w = measureWidth(child, 0);
            int h = measureHeight(child, w, 0);
            child.setSize(baseX, curY, w, h);
            if (maxPositiveChildHeight == 0) {
                // Normal mode tests the child's bottom plus the bottom padding against the limit;
                // reversed mode tests the child's state[16] plus the current top.
                if (!reversed) {
                    if (curY + h + state[12] > state[15]) {
                        doOverflowWrap = true;
                    }
                } else {
                    if (child.state[16] + curY > state[15]) {
                        doOverflowWrap = true;
                    }
                }
            }
            // doOverflowWrap is never reset inside the loop, so every child after the first
            // overflowing one stays locked.
            if (doOverflowWrap) {
                child.setLocked(true);
            }
            if (doOverflowWrap && maxPositiveChildHeight == 0) {
                // The visible range runs from 0 to the child just before the first overflowing
                // one.
                if (firstVisible == -1) firstVisible = 0;
                if (lastVisible == -1) lastVisible = i - 1;
                maxPositiveChildHeight = curY;
            }
            curY += h + layoutParams[2];
            maxRowWidth = Math.max(maxRowWidth, w);
        }
        // With no overflow, every child counts as visible.
        if (firstVisible == -1) firstVisible = 0;
        if (lastVisible == -1) lastVisible = total - 1;
        int maxFullHeight = curY - layoutParams[2] + state[12];
        // contentHeight keeps the full stacked height, even when the container itself is cut to
        // the limit below.
        this.contentHeight = maxFullHeight;
        if (maxPositiveChildHeight > 0) {
            wrapped = true;
            // overflowHeight holds the height that does not fit and serves as the scroll range. Example:
            // content ends at 300 and overflow began at 180, so the range is 120.
            overflowHeight = curY - maxPositiveChildHeight;
            if (scrollBar != null) {
                scrollBar.scrollRange = overflowHeight;
            }
            // The container's own height stops where the overflow began.
            curY = maxPositiveChildHeight;
        } else {
            wrapped = false;
        }
        if (autoRedraw) {
            int finalHeight = curY - layoutParams[2];
            int finalWidth = baseX + maxRowWidth + state[11];
            // Width is clamped below by state[14] and above by state[13]; the lower bound is
            // tested first, so it wins when the two conflict.
            finalWidth = finalWidth < state[14] ? state[14] : (finalWidth > state[13] ? state[13] : finalWidth);
            // Height is capped so that, with the bottom padding, it stays within state[15]. A
            // limit of 100, padding 5 and content 120 give 95, for a total of 100.
            finalHeight = finalHeight + state[12] > state[15] ? state[15] - state[12] : finalHeight;
            synchronized (layoutLock) {
                setDimensions(finalWidth, finalHeight + state[12]);
            }
            setAnchorOffset(maxRowWidth - state[9], finalHeight - state[10]);
        }
    }

    /**
     * Grid with a fixed row count in layoutParams[4] and column count in layoutParams[5]; a count
     * of zero or less places nothing. Cells share the padded area: width 200, gap 10 and 3 columns
     * give (200 + 10) / 3 - 10 = 60, so three cells and two gaps fill exactly 200.
     */
    private void layoutRowGrid() {
        int rowLimit = layoutParams[4];
        if (rowLimit <= 0) return;
        int colLimit = layoutParams[5];
        if (colLimit <= 0) return;
        int baseX = state[9];
        int baseY = state[10];
        int availableW = state[5] - baseX - state[11];
        int availableH = state[6] - baseY - state[12];
        int cellW = (availableW + layoutParams[1]) / colLimit - layoutParams[1];
        int cellH = (availableH + layoutParams[2]) / rowLimit - layoutParams[2];
        placeGrid(baseX, baseY, availableW, availableH, cellW, cellH, rowLimit, colLimit);
    }

    /**
     * Grid with a fixed cell width in layoutParams[4] and height in layoutParams[5]; the counts
     * are how many cells with gaps fit. Width 200, gap 10 and cell 60 give 210 / 70 = 3 columns.
     * At least one column must fit and cell plus gap must not be 0, or a division by zero throws
     * here or in placeGrid.
     */
    private void layoutColumnGrid() {
        int baseX = state[9];
        int baseY = state[10];
        int availableW = state[5] - baseX - state[11];
        int availableH = state[6] - baseY - state[12];
        int cellW = layoutParams[4];
        int cellH = layoutParams[5];
        int colCount = (availableW + layoutParams[1]) / (layoutParams[1] + cellW);
        int rowCount = (availableH + layoutParams[2]) / (layoutParams[2] + cellH);
        placeGrid(baseX, baseY, availableW, availableH, cellW, cellH, rowCount, colCount);
    }

    /**
     * Places children row-major into cols columns, centred as a block. Every child gets a cell,
     * hidden ones included, and children past rows * cols sit below the visible rows and are
     * locked.
     */
    private void placeGrid(int x, int y, int availableW, int availableH, int cellW, int cellH, int rows, int cols) {
        // Half the space left after cols cells, each with a trailing gap. With the half gap added
        // per cell below, width 200, cell 60, gap 10 and 3 columns give gridW -5 and cells at +0,
        // +70 and +140.
        int gridW = (availableW - cols * (cellW + layoutParams[1])) / 2;
        int gridH = (availableH - rows * (cellH + layoutParams[2])) / 2;
        int totalChildren = children.size();
        // The row count is rounded up: 7 children in 3 columns need 3 rows.
        int totalRows = totalChildren / cols;
        if (totalChildren % cols > 0) totalRows++;
        for (int row = 0; row < totalRows; row++) {
            for (int col = 0; col < cols; col++) {
                int index = row * cols + col;
                if (index > totalChildren - 1) break;
                int cellX = x + gridW + (cellW + layoutParams[1]) * col;
                int cellXPadded = cellX + layoutParams[1] / 2;
                int cellYPadded = y + gridH + (cellH + layoutParams[2]) * row;
                int cellYFinal = cellYPadded + layoutParams[2] / 2;
                Widget2 child = (Widget2) children.elementAt(index);
                // Children with autoRedraw fill the cell; other children keep their size and are
                // centred in it.
                if (child.autoRedraw) {
                    child.setSize(cellXPadded, cellYFinal, cellW, cellH);
                    continue;
                }
                int childW = child.state[5];
                int childH = child.state[6];
                int alignOffX = (cellW - childW) / 2;
                int alignOffY = (cellH - childH) / 2;
                child.setSize(cellXPadded + alignOffX, cellYFinal + alignOffY, childW, childH);
            }
        }
        int totalSlots = cols * rows;
        int childCount = children.size();
        // Children beyond the cells make the grid scroll by whole rows. With 3 columns, 2 visible
        // rows and 8 children there are 3 rows, so the range is one row height plus one gap.
        if (totalSlots < childCount) {
            wrapped = true;
            int scrollRange = (totalRows - rows) * (cellH + layoutParams[2]);
            overflowHeight = scrollRange;
            if (scrollBar != null) {
                scrollBar.scrollRange = scrollRange;
            }
            firstVisible = 0;
            lastVisible = totalSlots - 1;
            for (int i = totalSlots; i < childCount; i++) {
                ((Widget2) children.elementAt(i)).setLocked(true);
            }
        } else {
            wrapped = false;
            if (scrollBar != null) {
                scrollBar.scrollRange = 0;
            }
            firstVisible = 0;
            lastVisible = childCount - 1;
            for (int i = 0; i < childCount; i++) {
                ((Widget2) children.elementAt(i)).setLocked(false);
            }
        }
    }

    /**
     * Width comes from the script function in state[24] when it is set, called with state[33] and
     * state[13] under host.runtime's lock; otherwise it is the preferred width state[14] plus left
     * and right padding. A positive fallback caps the result: 80 with fallback 50 gives 50, and
     * fallback 0 means no cap.
     */
    private int measureWidth(Widget2 child, int fallback) {
        if (child.state[24] != 0) {
            synchronized (host.runtime) {
                int w = host.runtime.callFunction(child.state[24], new int[] {child.state[33], child.state[13]});
                if (w > fallback && fallback > 0) {
                    w = fallback;
                }
                return w;
            }
        }
        int w = child.state[14] + child.state[9] + child.state[11];
        if (w > fallback && fallback > 0) {
            w = fallback;
        }
        return w;
    }

    /**
     * Border layout: children whose priority is 0 to 4 take the top, bottom, left, right and
     * remaining centre of the padded area, in that order, and each slot shrinks the rectangle left
     * for the later ones. The gaps are layoutParams[1] after the top, [2] with the bottom, [3]
     * after the left and [4] with the right.
     */
    public void layoutBorder() {
        int xa = state[9];
        int ya = state[10];
        int wa = state[5] - xa - state[11];
        int ha = state[6] - ya - state[12];
        Widget2 northChild = findChildByTag(0);
        Widget2 southChild = findChildByTag(1);
        Widget2 westChild = findChildByTag(2);
        Widget2 eastChild = findChildByTag(3);
        Widget2 centerChild = findChildByTag(4);
        if (northChild != null) {
            // The top child's width is set to the full width before its own layout, so that layout
            // works to the right width. It then takes its measured height, capped at the space
            // left.
            northChild.state[5] = wa;
            if (northChild instanceof LayoutContainer) {
                if (!northChild.hidden) {
                    ((LayoutContainer) northChild).applyLayoutMode();
                }
            }
            northChild.setSize(xa, ya, wa, measureHeight(northChild, wa, ha));
            int northHeight = northChild.state[6];
            // The top height plus its gap moves the remaining area down and shrinks it.
            ya += northHeight + layoutParams[1];
            ha -= northHeight + layoutParams[1];
        }
        if (southChild != null) {
            southChild.state[5] = wa;
            if (southChild instanceof LayoutContainer) {
                if (!southChild.hidden) {
                    ((LayoutContainer) southChild).applyLayoutMode();
                }
            }
            int th = measureHeight(southChild, wa, ha);
            // The bottom child sits flush on the bottom padding; only the remaining height
            // shrinks, since the top of the area stays where it is.
            southChild.setSize(xa, state[6] - th - state[12], wa, th);
            ha -= southChild.state[6] + layoutParams[2];
        }
        if (westChild != null) {
            if (westChild instanceof LayoutContainer) {
                if (!westChild.hidden) {
                    ((LayoutContainer) westChild).applyLayoutMode();
                }
            }
            int westWidth = measureWidth(westChild, wa);
            // The left child fills the remaining height, or takes its natural, uncapped height
            // when no height is left.
            westChild.setSize(xa, ya, westWidth, ha == 0 ? measureHeight(westChild, westWidth, ha) : ha);
            int westSpan = westChild.state[5] + layoutParams[3];
            xa += westSpan;
            wa -= westSpan;
        }
        if (eastChild != null) {
            if (eastChild instanceof LayoutContainer) {
                if (!eastChild.hidden) {
                    ((LayoutContainer) eastChild).applyLayoutMode();
                }
            }
            int eastWidth = measureWidth(eastChild, wa);
            int th = ha == 0 ? measureHeight(eastChild, eastWidth, ha) : ha;
            // The right child sits flush on the right padding, so xa does not move and only the
            // remaining width shrinks.
            eastChild.setSize(state[5] - eastWidth - state[11], ya, eastWidth, th);
            wa -= eastChild.state[5] + layoutParams[4];
        }
        if (centerChild != null) {
            // The centre child is sized before its own layout so that layout sees the centre
            // space, and again afterwards so it ends at the remaining rectangle.
            centerChild.setSize(xa, ya, wa, ha);
            if (centerChild instanceof LayoutContainer) {
                if (!centerChild.hidden) {
                    ((LayoutContainer) centerChild).applyLayoutMode();
                }
            }
            centerChild.setSize(xa, ya, wa, ha);
        }
        // no width left over: record the preferred width
        if (wa == 0) {
            // The preferred width is the widest of the top child, the bottom child and the row of
            // left, centre and right plus both side gaps. It goes to state[14], which a parent's
            // measureWidth() reads when no width function is set.
            int maxWidth = northChild != null ? northChild.state[5] : 0;
            if (southChild != null) {
                int southWidth = southChild.state[5];
                if (maxWidth < southWidth) {
                    maxWidth = southWidth;
                }
            }
            int rowWidth = layoutParams[3] + layoutParams[4];
            if (westChild != null) {
                rowWidth += westChild.state[5];
            }
            if (eastChild != null) {
                rowWidth += eastChild.state[5];
            }
            if (centerChild != null) {
                rowWidth += centerChild.state[5];
            }
            if (maxWidth < rowWidth) {
                maxWidth = rowWidth;
            }
            state[14] = maxWidth;
        }
        // no height left over: record the preferred height
        if (ha == 0) {
            // The preferred height is the tallest of left, right and centre, plus both vertical
            // gaps and the top and bottom heights. It is stored in state[16] for a parent's
            // measureHeight().
            int maxHeight = westChild != null ? westChild.state[6] : 0;
            if (eastChild != null) {
                int eastHeight = eastChild.state[6];
                if (maxHeight < eastHeight) {
                    maxHeight = eastHeight;
                }
            }
            if (centerChild != null) {
                int centerHeight = centerChild.state[6];
                if (maxHeight < centerHeight) {
                    maxHeight = centerHeight;
                }
            }
            maxHeight += layoutParams[1] + layoutParams[2];
            if (northChild != null) {
                maxHeight += northChild.state[6];
            }
            if (southChild != null) {
                maxHeight += southChild.state[6];
            }
            state[16] = maxHeight;
        }
    }

    /**
     * Works like measureWidth, but the function in state[25] also gets the offered width plus
     * state[15]. Without a function, the result is the preferred height state[16] plus top and
     * bottom padding.
     */
    private int measureHeight(Widget2 child, int width, int fallback) {
        int h;
        if (child.state[25] != 0) {
            synchronized (host.runtime) {
                h = host.runtime.callFunction(child.state[25], new int[] {child.state[33], width, child.state[15]});
            }
            if (h > fallback && fallback > 0) {
                h = fallback;
            }
            return h;
        }
        h = child.state[16] + child.state[10] + child.state[12];
        if (h > fallback && fallback > 0) {
            h = fallback;
        }
        return h;
    }

    /**
     * Returns the first child whose priority equals tag, or null; with duplicate tags only the
     * first is used.
     */
    private Widget2 findChildByTag(int tag) {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            if (child.priority != tag) continue;
            return child;
        }
        return null;
    }

    /**
     * Places each child that has extraBounds into a grid of layoutParams[4] rows and
     * layoutParams[5] columns. Entries [0] and [1] give the start cell, [2] and [3] the column and
     * row span, and [4] to [7] the top, bottom, left and right insets. Children without
     * extraBounds are skipped. Both counts must be non-zero and the width must be at least one
     * pixel per column, or the divisions throw.
     */
    public void placeAbsolute() {
        int baseX = state[9];
        int baseY = state[10];
        int availableW = state[5] - baseX - state[11];
        int availableH = state[6] - baseY - state[12];
        int colCount = layoutParams[5];
        int rowCount = layoutParams[4];
        int cellW = availableW / colCount;
        int cellH = availableH / rowCount;
        int packedW = cellW * colCount;
        // The width lost to integer division, plus one, goes to cells that reach the right edge.
        // Width 103 in 4 columns gives cells of 25 and a packed width of 100, so a cell in column
        // 3 gets 4 extra.
        int extraRemainder = availableW % cellW + 1;
        int totalChildren = children.size();
        for (int i = 0; i < totalChildren; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            int[] rect = child.extraBounds;
            if (rect == null) continue;
            int spanCols = rect[2];
            int spanRows = rect[3];
            int offsetL = rect[6];
            int offsetT = rect[4];
            int offsetR = rect[7];
            int offsetB = rect[5];
            int cellXIndex = rect[0];
            int cellYIndex = rect[1];
            int cellX = cellXIndex * cellW + baseX + offsetL;
            int cellY = cellYIndex * cellH + baseY + offsetT;
            int cellWidthFinal = spanCols * cellW - offsetL - offsetR;
            int cellHeightFinal = spanRows * cellH - offsetT - offsetB;
            // cells touching the right edge take up the leftover width
            boolean rightFill = (spanCols + cellXIndex) * cellW == packedW;
            int extraFill = rightFill ? extraRemainder : 0;
            cellWidthFinal += extraFill;
            // Children with autoRedraw fill the spanned area; others keep their size and are
            // centred in it.
            if (child.autoRedraw) {
                child.setSize(cellX, cellY, cellWidthFinal, cellHeightFinal);
                continue;
            }
            int childW = child.state[5];
            int childH = child.state[6];
            int alignOffX = (cellWidthFinal - childW) / 2;
            int alignOffY = (cellHeightFinal - childH) / 2;
            child.setSize(cellX + alignOffX, cellY + alignOffY, childW, childH);
        }
    }

    /**
     * Selects mode 8 (layoutColumnGrid) and spread distribution 256 for distribute().
     */
    public void setGridLayout(int hGap, int vGap, int cols, int rows) {
        layoutParams[0] = 8;
        layoutParams[1] = hGap;
        layoutParams[2] = vGap;
        layoutParams[4] = cols;
        layoutParams[5] = rows;
        layoutParams[3] = 256;
    }

    @Override
    public void translate(int dx, int dy) {
        // Hit tests read absolute positions, so every descendant's state[7]/state[8] is refreshed
        // after the move.
        super.translate(dx, dy);
        updateBounds();
    }

    @Override
    public void setSize(int x, int y, int width, int height) {
        // Refreshes descendant absolute positions, then re-anchors the scroll bar at full height
        // against the new size. Scroll bar layoutMode 1 centres it and 2 puts it at the right
        // edge: width 200 and bar width 12 give x 94 or 188. Other modes leave it alone.
        super.setSize(x, y, width, height);
        updateBounds();
        if (scrollBar != null) {
            switch (scrollBar.layoutMode) {
                case 1:
                    scrollBar.setSize((state[5] - scrollBar.state[14]) / 2, 0, scrollBar.state[14], state[6]);
                    break;
                case 2:
                    scrollBar.setSize(state[5] - scrollBar.state[14], 0, scrollBar.state[14], state[6]);
                    break;
            }
        }
    }

    @Override
    public void setPosition(int x, int y) {
        // Same re-anchoring as in setSize, but the scroll bar is only moved, not resized.
        super.setPosition(x, y);
        updateBounds();
        if (scrollBar != null) {
            switch (scrollBar.layoutMode) {
                case 1:
                    scrollBar.setPosition((state[5] - scrollBar.state[14]) / 2, 0);
                    break;
                case 2:
                    scrollBar.setPosition(state[5] - scrollBar.state[14], 0);
                    break;
            }
        }
    }

    public void setTableLayout(int rows, int padding) {
        layoutParams[0] = 16;
        layoutParams[4] = rows;
        layoutParams[5] = padding;
    }

    public void setColumnGrid(int cols, int rows) {
        // Selects layoutRowGrid() and puts rows in slot 4 and columns in slot 5, the slots it
        // reads.
        layoutParams[0] = 4;
        layoutParams[4] = rows;
        layoutParams[5] = cols;
    }

    /**
     * Appends the child, makes this its parent, sets its depth state[17] to one more than this
     * container's and marks this dirty.
     */
    public void addChild(Widget2 child) {
        children.addElement(child);
        child.parent = this;
        child.state[17] = state[17] + 1;
        markDirty();
    }

    public void onLayoutStart() {
    }

    public void setHorizontalFlow(int hGap, int vGap) {
        // Selects the row layout; slot 1 is the gap after each child, and slot 3 is what
        // distribute() reads to choose alignment.
        layoutParams[0] = 1;
        layoutParams[1] = hGap;
        layoutParams[3] = vGap;
    }

    public void addChildWithTag(Widget2 child, int tag) {
        // The tag goes into priority, which findChildByTag() matches for the border slots 0 to 4.
        addChild(child);
        child.priority = tag;
    }

    /**
     * Read by collectPassAll().
     */
    public void setPinned(boolean flag) {
        pinned = flag;
    }

    /**
     * Writes all six slots in order: mode picks the layout in applyLayoutMode(), and fieldA is the
     * distribute() selector.
     */
    public void setLayoutParams(int mode, int hGap, int vGap, int fieldA, int fieldB, int fieldC) {
        layoutParams[0] = mode;
        layoutParams[1] = hGap;
        layoutParams[2] = vGap;
        layoutParams[3] = fieldA;
        layoutParams[4] = fieldB;
        layoutParams[5] = fieldC;
    }

    /**
     * Only acts when there is a scroll bar with a positive range. It resets the recorded offset to
     * 0 without moving any children, then scrolls relative to the first child.
     */
    public void scrollIntoView(Widget2 target) {
        if (scrollBar == null) return;
        if (scrollBar.scrollRange <= 0) return;
        scrollBar.scrollOffset = 0;
        Widget2 firstChild = (Widget2) children.elementAt(0);
        moveChildTo(firstChild, target);
    }

    /**
     * Scrolls only when target is locked, or, in reversed mode, when it straddles the top or
     * bottom edge of the view; a fully visible target is left alone. The offset moves target to a
     * visible edge and is then clamped by scrollBy().
     */
    public void moveChildTo(Widget2 ref, Widget2 target) {
        if (ref == target) {
            return;
        }
        boolean outsideBounds = false;
        if (reversed) {
            // Straddling means starting above 0 and ending below it, or starting inside the view
            // and ending past its height.
            int targetY = target.state[4];
            if (targetY < 0 && targetY + target.state[6] > 0) {
                outsideBounds = true;
            } else {
                int viewportHeight = state[6];
                if (targetY < viewportHeight && targetY + target.state[6] > viewportHeight) {
                    outsideBounds = true;
                }
            }
        }
        if (target.isLocked() || outsideBounds) {
            // An unknown visible range is rebuilt by scrolling 2 down and straight back, since
            // scrollBy() recomputes both indices.
            if (firstVisible == -1 || lastVisible == -1) {
                scrollBy(0, 2);
                scrollBy(0, -2);
            }
            Widget2 currTopChild = (Widget2) children.elementAt(firstVisible);
            Widget2 currBottomChild = (Widget2) children.elementAt(lastVisible);
            int offset;
            // For the first child the offset equals the current scroll offset, so scrollBy()
            // brings the offset back to 0, the top.
            if (children.elementAt(0) == target) {
                offset = scrollBar != null ? scrollBar.scrollOffset : 0;
            } else if (target == children.elementAt(children.size() - 1)) {
                // This simplifies to the last visible child's bottom minus target's bottom, so
                // target's bottom lands where that child's bottom was.
                offset = currBottomChild.state[4] + currBottomChild.state[6] - currTopChild.state[4];
                offset -= target.state[4] + target.state[6];
                offset += ((Widget2) children.elementAt(firstVisible)).state[4];
            } else if (target.state[4] < ref.state[4]) {
                if (ref.isLocked()) {
                    offset = target.state[4] < ref.state[4] ? -target.state[4] + currTopChild.state[4] + currTopChild.state[6] : -ref.state[4] + currBottomChild.state[4];
                } else if (outsideBounds) {
                    offset = -target.state[4];
                } else {
                    // A target above a visible reference moves to the current top child's y: a top
                    // child at 0 and a target at -40 give an offset of 40.
                    offset = -target.state[4] + currTopChild.state[4];
                }
            } else if (ref.isLocked()) {
                offset = target.state[4] > ref.state[4] ? -ref.state[4] + currTopChild.state[4] : -ref.state[4] + currBottomChild.state[4] + currBottomChild.state[6];
            } else if (outsideBounds) {
                // A target straddling the bottom edge is moved so its bottom meets the view height
                // state[6].
                offset = -target.state[4] - target.state[6] + state[6];
            } else {
                // Otherwise target's bottom lands where the bottom of the current last visible
                // child is.
                offset = -target.state[4] - target.state[6] + currBottomChild.state[4] + currBottomChild.state[6];
            }
            scrollBy(0, offset);
        }
    }

    /**
     * Links the scroll bar to this container as its parent without adding it to children, so
     * layout, copy and release handle it separately.
     */
    public void setScrollBar(CounterElement scroll) {
        scrollBar = scroll;
        scrollBar.parent = this;
    }

    /**
     * Walks the direct children in order and fills parallel vectors: values gets the widgets,
     * params the matching numbers and, in mode 4 only, modes a tag per entry. Mode 1 runs
     * collectPass, 2 collectLevel and 4 collectPassAll; any other mode collects nothing.
     */
    public void collectByStage(int mode, Vector values, Vector params, Vector modes) {
        int count = children.size();
        if (count <= 0) return;
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            switch (mode) {
                case 1:
                    collectPass(child, values, params);
                    break;
                case 2:
                    collectLevel(child, values, params);
                    break;
                case 4:
                    collectPassAll(child, values, params, modes);
                    break;
            }
        }
    }

    /**
     * Selects the vertical stack layout (mode 2), with the gap in slot 2 and the alignment
     * selector for distribute() in slot 3.
     */
    public void setVerticalLayout(int vGap, int alignment) {
        layoutParams[0] = 2;
        layoutParams[2] = vGap;
        layoutParams[3] = alignment;
    }

    /**
     * Collects widgets with a positive state[18] before their descendants. A non-touchable or
     * locked widget is skipped together with its whole subtree. Enabled Toggleable widgets are
     * reset on the way.
     */
    private void collectPass(Widget2 widget, Vector values, Vector params) {
        if (!widget.touchable) return;
        if (widget.isLocked()) {
            return;
        }
        if (widget instanceof Toggleable) {
            Toggleable t = (Toggleable) widget;
            if (t.isEnabled()) {
                t.reset();
            }
        }
        if (widget.state[18] > 0) {
            values.addElement(widget);
            params.addElement(new Integer(widget.state[18]));
        }
        if (widget instanceof LayoutContainer) {
            LayoutContainer container = (LayoutContainer) widget;
            container.collectPasses(values, params);
            // After its children have been visited, a wrapped container's scroll bar is cleared.
            if (container.wrapped && container.scrollBar != null) {
                container.scrollBar.clear();
            }
        }
    }

    /**
     * Unlike collectPass, this walk ignores touchable and locked and collects, in pre-order, every
     * widget with a positive state[21].
     */
    private void collectLevel(Widget2 widget, Vector values, Vector params) {
        if (widget.state[21] > 0) {
            values.addElement(widget);
            params.addElement(new Integer(widget.state[21]));
        }
        if (widget instanceof LayoutContainer) {
            LayoutContainer container = (LayoutContainer) widget;
            container.collectLevels(values, params);
        }
    }

    private void collectLevels(Vector values, Vector params) {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            collectLevel(child, values, params);
        }
    }

    /**
     * Aligns children inside the area set by the last layout, according to layoutParams[3]: 0 only
     * recurses, 256 spreads, 512 centres horizontally and 1024 centres vertically. Each visible
     * child container is then distributed in turn, and the scroll bar is re-anchored as in
     * setSize().
     */
    public void distribute() {
        int count = children.size();
        // Width taken off children while wrapped; it is applied in the stack branch and the 512
        // case.
        int compensation = wrapped ? 54 : 0;
        switch (layoutParams[3]) {
            case 0: {
                for (int i = 0; i < count; i++) {
                    Widget2 child = (Widget2) children.elementAt(i);
                    if (child.hidden) continue;
                    if (!(child instanceof LayoutContainer)) continue;
                    ((LayoutContainer) child).distribute();
                }
                break;
            }
            case 256: {
                int uniformChildWidth = 0;
                if (layoutParams[0] == 1 && count > 0) {
                    int usedH = state[9] + state[11];
                    int availableW = state[5] - usedH;
                    int totalGap = layoutParams[1] * (count - 1);
                    // Hidden children count in the slot total. With no children nothing is spread.
                    // Example: availableW 200, gap 10, 3 children gives (200 - 20) / 3 = 60,
                    // so slots start at +0, +70 and +140.
                    uniformChildWidth = (availableW - totalGap) / count;
                }
                for (int i = 0; i < count; i++) {
                    Widget2 child = (Widget2) children.elementAt(i);
                    if (child.hidden) continue;
                    // In the vertical stack, every child is stretched to the padded width, and
                    // setDimensions then takes the compensation off.
                    if (layoutParams[0] == 2) {
                        child.setSize(child.state[3], child.state[4], state[5] - state[9] - state[11], child.state[6]);
                        child.setDimensions(state[5] - state[9] - state[11] - compensation, child.state[6]);
                    } else if (layoutParams[0] == 1) {
                        int parentX = state[9];
                        int hGap = layoutParams[1];
                        int targetWidth = child.state[5];
                        // Centres the child in slot i. With slot width 60, gap 10 and a child 40
                        // wide, the second child goes to parentX + 70 + 10. Children with
                        // autoRedraw take the whole slot instead.
                        int targetX = parentX + (i * (hGap + uniformChildWidth)) + (uniformChildWidth - targetWidth) / 2;
                        if (child.autoRedraw) {
                            targetX = parentX + i * (hGap + uniformChildWidth);
                            targetWidth = uniformChildWidth;
                        }
                        child.setSize(targetX, child.state[4], targetWidth, child.state[6]);
                    }
                    if (!(child instanceof LayoutContainer)) continue;
                    ((LayoutContainer) child).distribute();
                }
                break;
            }
            case 512: {
                for (int i = 0; i < count; i++) {
                    Widget2 child = (Widget2) children.elementAt(i);
                    if (child.hidden) continue;
                    // Adds half the free width to the current x: x 4, padded width 200 and child
                    // width 120 give 44. Because the offset is added to the existing x, the child
                    // is expected to start at the left padding.
                    int targetX = child.state[3] + (state[5] - state[9] - state[11] - child.state[5]) / 2;
                    int targetY = child.state[4];
                    child.setPosition(targetX, targetY);
                    child.setDimensions(child.state[5] - compensation, child.state[6]);
                    if (!(child instanceof LayoutContainer)) continue;
                    ((LayoutContainer) child).distribute();
                }
                break;
            }
            case 1024: {
                for (int i = 0; i < count; i++) {
                    Widget2 child = (Widget2) children.elementAt(i);
                    if (child.hidden) continue;
                    int targetX = child.state[3];
                    // Same centring on the vertical axis, measured from the current y, with no
                    // width change.
                    int targetY = child.state[4] + (state[6] - state[10] - state[12] - child.state[6]) / 2;
                    child.setPosition(targetX, targetY);
                    if (!(child instanceof LayoutContainer)) continue;
                    ((LayoutContainer) child).distribute();
                }
            }
        }
        if (scrollBar != null) {
            switch (scrollBar.layoutMode) {
                case 1: {
                    int targetH = state[5] - scrollBar.state[14];
                    scrollBar.setSize(targetH / 2, 0, scrollBar.state[14], state[6]);
                    break;
                }
                case 2: {
                    scrollBar.setSize(state[5] - scrollBar.state[14], 0, scrollBar.state[14], state[6]);
                }
            }
        }
    }

    /**
     * Order matters: distribute() aligns within the sizes and positions that applyLayoutMode() has
     * just set.
     */
    public void relayout() {
        applyLayoutMode();
        distribute();
    }

    /**
     * Renders this container if it is Renderable, then every unlocked descendant in pre-order; a
     * locked child container's subtree is skipped entirely.
     */
    public void refreshAll() {
        if (this instanceof Renderable) {
            Renderable r = (Renderable) this;
            r.render();
        }
        updateAll();
    }

    private void updateAll() {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            if (child.isLocked()) continue;
            if (child instanceof Renderable) {
                ((Renderable) child).render();
            }
            if (child instanceof LayoutContainer) {
                ((LayoutContainer) child).updateAll();
            }
        }
    }

    /**
     * Needs a known top index above 0. Scrolls by the distance from the previous child to the
     * current top one, so the previous child takes its place: previous at -30 and top at 0 give
     * +30, which scrollBy() may clamp.
     */
    public void scrollToPrevious() {
        int currTopIdx = firstVisible;
        if (currTopIdx <= -1) return;
        if (currTopIdx <= 0) return;
        Widget2 prevTopChild = (Widget2) children.elementAt(currTopIdx - 1);
        Widget2 currTopChild = (Widget2) children.elementAt(firstVisible);
        int scrollDelta = currTopChild.state[4] - prevTopChild.state[4];
        scrollBy(0, scrollDelta);
    }

    /**
     * Needs a known bottom index with a child after it. The delta is negative: the last visible
     * child at 80 and the next at 110 give -30, which moves the next child up to where the last
     * one was.
     */
    public void scrollToNext() {
        int currBottomIdx = lastVisible;
        if (currBottomIdx <= -1) return;
        if (currBottomIdx + 1 >= children.size()) return;
        Widget2 currBottomChild = (Widget2) children.elementAt(lastVisible);
        Widget2 nextChild = (Widget2) children.elementAt(lastVisible + 1);
        int scrollDelta = currBottomChild.state[4] - nextChild.state[4];
        scrollBy(0, scrollDelta);
    }

    private void collectPasses(Vector values, Vector params) {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            collectPass(child, values, params);
        }
    }

    /**
     * Removes the widget and tears it down. A container goes through release() for its whole
     * subtree. A leaf runs its state[22] callback with state[33] under host.runtime's lock and
     * clears root focus if it held it. The widget then has its handle released and is unregistered
     * from host.
     */
    public void removeChild(Widget2 widget) {
        children.removeElement(widget);
        if (widget instanceof LayoutContainer) {
            ((LayoutContainer) widget).release();
        } else {
            if (widget.state[22] > 0) {
                synchronized (host.runtime) {
                    host.runtime.callFunction(widget.state[22], new int[] {widget.state[33]});
                }
            }
            ContainerWidget root = widget.findRoot();
            if (root != null && root.focusedWidget == widget) {
                root.focusedWidget = null;
            }
        }
        markDirty();
        widget.releaseHandle();
        host.unregister(widget);
    }

    private void collectStages(Vector values, Vector params, Vector modes) {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            collectPassAll(child, values, params, modes);
        }
    }

    /**
     * Moves every child by (dx, dy), with dy clamped through the scroll bar, then rebuilds
     * firstVisible, lastVisible and each child's lock. The view rectangle starts at (0, 0), so
     * child positions are relative to this container.
     */
    public void scrollBy(int dx, int dy) {
        firstVisible = -1;
        lastVisible = -1;
        // clamp the scroll offset to [0, scrollRange] and adjust the applied delta
        if (scrollBar != null) {
            // Positive dy moves children down and lowers the offset. Offset 10, range 50 and dy
            // -60 would give 70, so dy becomes -40 and the offset 50. Offset 10 with dy 30 would
            // give -20, so the offset becomes 0 and dy 10.
            int offset = scrollBar.scrollOffset;
            if (offset - dy > scrollBar.scrollRange) {
                dy = offset - scrollBar.scrollRange;
                scrollBar.scrollOffset = scrollBar.scrollRange;
            } else {
                scrollBar.scrollOffset = offset - dy;
                if (scrollBar.scrollOffset < 0) {
                    scrollBar.scrollOffset = 0;
                    dy = offset;
                }
            }
        }
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            child.setPosition(child.state[3] + dx, child.state[4] + dy);
            // Reversed mode counts partial overlap with the view as in view; otherwise the child
            // must lie fully inside it.
            boolean inView = reversed ?
                GameUtil.rectOverlaps(0, 0, state[5], state[6], child.state[3], child.state[4], child.state[5], child.state[6]) :
                GameUtil.rectContains(0, 0, state[5], state[6], child.state[3], child.state[4], child.state[5], child.state[6]);
            if (inView) {
                child.setLocked(false);
                // firstVisible is the first child in view. lastVisible is the child before the
                // first one to leave the view after it, or the last child when the visible run
                // reaches the end. Later children that come back into view are unlocked but don't
                // change the indices, and both indices stay -1 when no child is in view.
                if (firstVisible == -1) {
                    firstVisible = i;
                }
                if (i == count - 1 && lastVisible == -1) {
                    lastVisible = i;
                }
                continue;
            }
            child.setLocked(true);
            if (lastVisible != -1 || firstVisible == -1) continue;
            lastVisible = i - 1;
        }
        // Refreshes absolute positions after the move so hit tests see the new places.
        updateBounds();
    }

    /**
     * Adds entries for a touchable, unlocked widget in a fixed order: state[34] with mode 0,
     * Renderable with mode 3, state[20] with mode 0, then the container part, and finally
     * state[35] with mode 2 after all descendants. Each entry adds one element to every vector, so
     * the three vectors stay the same length.
     */
    private void collectPassAll(Widget2 widget, Vector values, Vector params, Vector modes) {
        if (!widget.touchable) return;
        if (widget.isLocked()) {
            return;
        }
        if (widget.state[34] > 0) {
            values.addElement(widget);
            params.addElement(new Integer(widget.state[34]));
            modes.addElement(new Integer(0));
        }
        if (widget instanceof Renderable) {
            values.addElement(widget);
            params.addElement(new Integer(0));
            modes.addElement(new Integer(3));
        }
        if (widget.state[20] > 0) {
            values.addElement(widget);
            params.addElement(new Integer(widget.state[20]));
            modes.addElement(new Integer(0));
        }
        if (widget instanceof LayoutContainer) {
            LayoutContainer container = (LayoutContainer) widget;
            // A pinned container is reported once, with mode 1, and its children are not visited.
            if (container.pinned) {
                values.addElement(widget);
                params.addElement(new Integer(0));
                modes.addElement(new Integer(1));
            } else {
                container.collectStages(values, params, modes);
            }
            // A wrapped container's scroll bar is added with mode 0 when its state[20] is
            // positive.
            if (container.wrapped && container.scrollBar != null && container.scrollBar.state[20] > 0) {
                values.addElement(container.scrollBar);
                params.addElement(new Integer(container.scrollBar.state[20]));
                modes.addElement(new Integer(0));
            }
        }
        if (widget.state[35] > 0) {
            values.addElement(widget);
            params.addElement(new Integer(widget.state[35]));
            modes.addElement(new Integer(2));
        }
    }

    public void onLayoutEnd() {
    }

    /**
     * Recomputes state[7]/state[8] with totalX/totalY for every descendant. A nested container's
     * scroll bar is refreshed here by its parent, since this loop only covers children.
     */
    public void updateBounds() {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            child.state[7] = child.totalX();
            child.state[8] = child.totalY();
            if (child instanceof LayoutContainer) {
                LayoutContainer sub = (LayoutContainer) child;
                sub.updateBounds();
                if (sub.scrollBar != null) {
                    sub.scrollBar.state[7] = sub.scrollBar.totalX();
                    sub.scrollBar.state[8] = sub.scrollBar.totalY();
                }
            }
        }
    }

    /**
     * Moves the child to index 0 through insertChild(), so its parent and depth are set again and
     * this is marked dirty. findChildAt() scans from the end, so it tries the front child last.
     */
    public void moveChildToFront(int index) {
        Widget2 child = (Widget2) children.elementAt(index);
        children.removeElementAt(index);
        insertChild(child, 0);
    }

    /**
     * Adds count copies of template, each made in host, and numbers them 0 to count-1 in
     * state[30]; a count of zero or less adds nothing.
     */
    public void addRepeated(Widget2 template, int count) {
        for (int i = 0; i < count; i++) {
            Widget2 copy = (Widget2) template.copy(host);
            addChild(copy);
            copy.state[30] = i;
        }
    }

    /**
     * Moves the child to the end through addChild(); findChildAt() tries the last child first.
     */
    public void moveChildToBack(int index) {
        Widget2 child = (Widget2) children.elementAt(index);
        children.removeElementAt(index);
        addChild(child);
    }

    /**
     * Selects the border layout (17) with the gaps after the top, with the bottom, after the left
     * and with the right.
     */
    public void setBorderSpacing(int northGap, int southGap, int westGap, int eastGap) {
        layoutParams[0] = 17;
        layoutParams[1] = northGap;
        layoutParams[2] = southGap;
        layoutParams[3] = westGap;
        layoutParams[4] = eastGap;
    }

    /**
     * Searches from the last child to the first, so later children win. A child is returned
     * directly only if it is touchable and unlocked, contains the point and has state[27] or
     * state[28] equal to 1.
     */
    public Widget2 findChildAt(int x, int y) {
        Widget2 found = null;
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget2 child = (Widget2) children.elementAt(i);
            // Touchable containers are searched when the point is inside them or their size is
            // zero. If none of their children match and they are wrapped, their scroll bar is
            // taken under the same state[27]/state[28] rule.
            if (child instanceof LayoutContainer && child.touchable) {
                if (GameUtil.pointInRect(child.state[7], child.state[8], child.state[5], child.state[6], x, y)
                        || child.state[5] == 0 || child.state[6] == 0) {
                    LayoutContainer lc = (LayoutContainer) child;
                    found = lc.findChildAt(x, y);
                    if (found == null && lc.wrapped && lc.scrollBar != null) {
                        if ((lc.scrollBar.state[27] == 1 || lc.scrollBar.state[28] == 1)
                                && GameUtil.pointInRect(lc.scrollBar.state[7], lc.scrollBar.state[8], lc.scrollBar.state[5], lc.scrollBar.state[6], x, y)) {
                            found = lc.scrollBar;
                            break;
                        }
                    }
                }
            }
            if (found != null) break;
            if ((child.state[27] == 1 || child.state[28] == 1) && !child.isLocked()
                    && GameUtil.pointInRect(child.state[7], child.state[8], child.state[5], child.state[6], x, y)
                    && child.touchable) {
                // only a hit if every ancestor is touchable too
                Widget2 ancestor = child;
                // Walks up past this container to the top of the tree. The first non-touchable
                // ancestor rejects the hit, and the search goes on with earlier children.
                do {
                    ancestor = ancestor.parent;
                    if (ancestor == null) {
                        return child;
                    }
                } while (ancestor.touchable);
            }
        }
        return found;
    }

    /**
     * Tears down the subtree first, then the scroll bar, then this container. Each one runs its
     * state[22] callback with its state[33] under host.runtime's lock, drops root focus if it
     * holds it, releases its handle and unregisters from host. The root is looked up before
     * anything is removed.
     */
    public void release() {
        ContainerWidget root = findRoot();
        removeAllChildren(root);
        if (scrollBar != null) {
            if (scrollBar.state[22] > 0) {
                synchronized (host.runtime) {
                    host.runtime.callFunction(scrollBar.state[22], new int[] {scrollBar.state[33]});
                }
            }
            if (root != null && root.focusedWidget == scrollBar) {
                root.focusedWidget = null;
            }
            scrollBar.releaseHandle();
            host.unregister(scrollBar);
        }
        if (state[22] > 0) {
            synchronized (host.runtime) {
                host.runtime.callFunction(state[22], new int[] {state[33]});
            }
        }
        if (root != null && root.focusedWidget == this) {
            root.focusedWidget = null;
        }
        releaseHandle();
        host.unregister(this);
    }

    /**
     * Works depth first: each nested container empties itself and tears down its scroll bar before
     * that container's own callback runs. A child ActorSlot also returns its loadedNode to the
     * pool. The vector is emptied only after every child has been handled.
     */
    private void removeAllChildren(ContainerWidget root) {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            if (child instanceof LayoutContainer) {
                LayoutContainer sub = (LayoutContainer) child;
                sub.removeAllChildren(root);
                if (sub.scrollBar != null) {
                    if (sub.scrollBar.state[22] > 0) {
                        synchronized (host.runtime) {
                            host.runtime.callFunction(sub.scrollBar.state[22], new int[] {sub.scrollBar.state[33]});
                        }
                    }
                    if (root != null && root.focusedWidget == sub.scrollBar) {
                        root.focusedWidget = null;
                    }
                    sub.scrollBar.releaseHandle();
                    host.unregister(sub.scrollBar);
                }
            }
            if (child.state[22] > 0) {
                synchronized (host.runtime) {
                    host.runtime.callFunction(child.state[22], new int[] {child.state[33]});
                }
            }
            if (child instanceof ActorSlot) {
                ActorSlot as = (ActorSlot) child;
                if (as.loadedNode != null) {
                    as.loadedNode.removeFromPool();
                }
            }
            if (root != null && root.focusedWidget == child) {
                root.focusedWidget = null;
            }
            child.releaseHandle();
            host.unregister(child);
        }
        children.removeAllElements();
    }

    /**
     * Tears down every child as release() does, but keeps this container and its scroll bar
     * registered; the scroll bar is refreshed and the container marked dirty.
     */
    public void clearAndReset() {
        ContainerWidget root = findRoot();
        removeAllChildren(root);
        if (scrollBar != null) {
            scrollBar.refresh();
        }
        markDirty();
    }

    /**
     * Returns the child's state array itself, so writes to it change the child.
     */
    public Object getChildValue(int index) {
        Widget2 w = (Widget2) children.elementAt(index);
        return w.state;
    }

    /**
     * Each element is that child's own state array, not a copy, in child order.
     */
    public Object[] getChildValues() {
        int count = children.size();
        Object[] result = new Object[count];
        for (int i = 0; i < count; i++) {
            Widget2 w = (Widget2) children.elementAt(i);
            result[i] = w.state;
        }
        return result;
    }

    /**
     * Compares by identity rather than equals(); returns -1 when the widget is absent.
     */
    public int indexOfChild(Widget2 target) {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            if (target != children.elementAt(i)) continue;
            return i;
        }
        return -1;
    }

    public Object getChildAt(int index) {
        return children.elementAt(index);
    }

    public CounterElement getScrollBar() {
        return scrollBar;
    }

    /**
     * A snapshot of the current order: later adds and removes don't change it, though the widgets
     * themselves are shared.
     */
    public Object[] getChildrenArray() {
        Object[] arr = new Object[children.size()];
        children.copyInto(arr);
        return arr;
    }
}
