/*
 * onMeasure and onLayout walk the children with the same wrapping rule, so the measured size
 * matches where the children are placed. GONE children take no space and start no row.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit,
 * keeping a gap between children and between rows (the option chips of a choice on a form).
 */
class FlowLayout extends ViewGroup {
	private final int gap;

	FlowLayout(Context context, int gap) {
		super(context);
		this.gap = gap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		// An unspecified width never wraps, so all children go in one row.
		int maxWidth = mode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// Requiring x > 0 puts a child wider than the row on a row of its own, with no empty
			// row before it.
			if (x > 0 && x + w > maxWidth) {
				height += rowHeight + gap;
				x = 0;
				rowHeight = 0;
			}
			x += w;
			// widest is taken before the trailing gap is added, so the gap after a row's last
			// child is not counted: two 50-wide children with gap 8 measure 108.
			widest = Math.max(widest, x);
			x += gap;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		height += rowHeight;
		// resolveSize keeps the wanted size under an AT_MOST limit and takes the given size for
		// EXACTLY.
		setMeasuredDimension(
				resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Wrapping here uses the width actually assigned, which can differ from the width given at
		// measure time.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				y += rowHeight + gap;
				x = 0;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + h);
			x += w + gap;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
