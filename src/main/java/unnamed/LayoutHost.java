package unnamed;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The scrolling body of a dialog panel, never taller than currentOffset pixels. The keyboard
 * listener lowers currentOffset while the soft keyboard covers the dialog and restores it after.
 */
class LayoutHost extends ScrollView {
	public int currentOffset;

	LayoutHost(Context context, int maxHeight) {
		super(context);
		this.currentOffset = maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		if (currentOffset > 0 && (mode == MeasureSpec.UNSPECIFIED || size > currentOffset)) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentOffset, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
