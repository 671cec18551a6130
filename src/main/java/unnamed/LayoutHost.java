/*
 * A ScrollView that caps its own measured height. A tall body then scrolls inside the dialog
 * instead of growing past maxHeight.
 */
package unnamed;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The scrolling body of a dialog panel, never taller than maxHeight pixels. The keyboard
 * listener lowers maxHeight while the soft keyboard covers the dialog and restores it after.
 */
class LayoutHost extends ScrollView {
	public int maxHeight;

	LayoutHost(Context context, int maxHeight) {
		super(context);
		this.maxHeight = maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		// With maxHeight 400, a parent offering exactly 600 becomes at most 400, while a parent
		// offering at most 300 is kept. A maxHeight of zero or less turns the cap off.
		if (maxHeight > 0 && (mode == MeasureSpec.UNSPECIFIED || size > maxHeight)) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
