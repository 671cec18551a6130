/*
 * Runs as a global layout listener. On each callback it reads root's visible frame and its
 * untranslated position, then writes only root's translationY and stage.maxHeight. A stage layout
 * is requested only when maxHeight really changes.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Moves root up when the soft keyboard covers it. If moving alone cannot make it fit, it lowers
 * stage.maxHeight and later restores it toward normalHeight.
 */
class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final View root;
	final float scale;
	final LayoutHost stage;
	final int normalHeight;

	KeyboardLayoutListener(View root, float scale, LayoutHost stage, int normalHeight) {
		this.root = root;
		this.scale = scale;
		this.stage = stage;
		this.normalHeight = normalHeight;
	}

	@Override
	public void onGlobalLayout() {
		try {
			Rect visible = new Rect();
			root.getWindowVisibleDisplayFrame(visible);
			int[] loc = new int[2];
			root.getLocationInWindow(loc);
			// Subtracting the current translation gives root's untranslated top, so every pass
			// measures from the same base and earlier shifts do not add up.
			float natTop = loc[1] - root.getTranslationY();
			int vh = root.getHeight();

			int margin = UiHelper.scaledPixels(scale, 8.0f);
			View top = root.getRootView();
			// A visible bottom of at least 85% of the root view's height counts as uncovered; with
			// a 2000 px root view that means 1700 px or more, and then both values are reset
			// unless they already rest.
			if (top == null || visible.bottom >= top.getHeight() * 0.85f) {
				if (!(root.getTranslationY() == 0.0f && stage.maxHeight == normalHeight)) {
					root.setTranslationY(0.0f);
					stage.maxHeight = normalHeight;
					stage.requestLayout();
				}
				return;
			}
			// wantUpA shifts root's bottom to a margin above the visible bottom, and wantUpB is
			// the largest upward shift that keeps its top a margin below the visible top. With
			// visible 0..1000, margin 10, natTop 100 and height 1200, wantUpA = 990 - 1300 = -310,
			// wantUpB = -90, so dy = -90.
			float wantUpA = (visible.bottom - margin) - (vh + natTop);
			float wantUpB = Math.min(0.0f, -((natTop - visible.top) - margin));
			float dy = Math.max(Math.min(0.0f, wantUpA), wantUpB);
			if (Math.abs(root.getTranslationY() - dy) > 1.0f) {
				root.setTranslationY(dy);
			}
			// wantUpA below wantUpB means no shift fits; in the example the 220 px gap is taken
			// off stage's current height, but never below the scaled 90 floor.
			if (wantUpA < wantUpB) {
				int targetH = Math.max(UiHelper.scaledPixels(scale, 90.0f),
						stage.getHeight() - ((int) (wantUpB - wantUpA)));
				// The 2 px tolerance keeps requestLayout, which leads to another layout callback
				// here, from firing on rounding-sized changes.
				if (Math.abs(targetH - stage.maxHeight) > 2) {
					stage.maxHeight = targetH;
					stage.requestLayout();
				}
			} else if (stage.maxHeight < normalHeight) {
				// avail is the room left beyond the needed shift; maxHeight grows by it, capped at
				// normalHeight, once it exceeds the scaled 4 px.
				float avail = wantUpA - wantUpB;
				if (avail > UiHelper.scaledPixels(scale, 4.0f)) {
					int restored = Math.min(normalHeight, stage.maxHeight + ((int) avail));
					if (Math.abs(restored - stage.maxHeight) > 2) {
						stage.maxHeight = restored;
						stage.requestLayout();
					}
				}
			}
		} catch (Throwable th) {
			// Any failure is caught and only its class name is logged, so no error leaves this
			// layout callback.
			System.out.println("[form6x] ne ban phim loi: " + th.getClass().getName());
		}
	}
}
