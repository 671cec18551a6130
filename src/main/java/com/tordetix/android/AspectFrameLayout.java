package com.tordetix.android;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

class AspectFrameLayout extends FrameLayout {

	AspectFrameLayout(Context context) {
		super(context);
		setBackgroundColor(0xFF000000);
	}

	/**
	 * Doi toa do cham tren khung sang toa do game 1520x720 cua SurfaceView (nguoc voi
	 * onLayout). Khi co nhieu phan tu con thi chuyen thang, khong doi toa do.
	 */
	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent event) {
		boolean hasSurface = getChildCount() > 0 && (getChildAt(0) instanceof SurfaceView);
		if (hasSurface && getChildCount() > 1) {
			// Co nhieu phan tu con -> chuyen thang, khong map toa do sang game.
			return super.dispatchTouchEvent(event);
		}
		if (hasSurface) {
			// Maps frame coordinates into the 1520x720 game space: shift by the surface offset,
			// then scale. For example, a 760x360 surface at (100,50) turns a touch at (480,230)
			// into (760,360).
			android.view.View surface = getChildAt(0);
			int w = surface.getWidth(), h = surface.getHeight();
			if (w > 0 && h > 0) {
				android.graphics.Matrix m = new android.graphics.Matrix();
				m.setTranslate(-surface.getLeft(), -surface.getTop());
				m.postScale((float) PipActivity.LOGIC_W / w, (float) PipActivity.LOGIC_H / h);
				event.transform(m);
				// Dispatch thang cho surface.
				return surface.dispatchTouchEvent(event);
			}
		}
		// The surface has no size yet, so scale by the frame size instead, with no offset.
		int mw = getWidth(), mh = getHeight();
		if (getChildCount() > 0 && (getChildAt(0) instanceof SurfaceView) && mw > 0 && mh > 0) {
			android.graphics.Matrix m = new android.graphics.Matrix();
			m.setScale((float) PipActivity.LOGIC_W / mw, (float) PipActivity.LOGIC_H / mh);
			event.transform(m);
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Dat SurfaceView giua khung, giu ti le 1520:720.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int cw = right - left, ch = bottom - top;
		boolean hasSurface = getChildCount() > 0 && (getChildAt(0) instanceof SurfaceView);
		// super lays out every child first. The surface is then re-measured and moved, which
		// overrides that placement.
		super.onLayout(changed, left, top, right, bottom);
		if (!hasSurface) return;
		if (cw <= 0 || ch <= 0) return;
		// Fit to the width first, and to the height if that is too tall. A 1920x1080 frame gives
		// h=909 and oy=85. The products use long so they cannot overflow int.
		int w = cw, h = (int) ((long) cw * PipActivity.LOGIC_H / PipActivity.LOGIC_W);
		if (h > ch) { h = ch; w = (int) ((long) ch * PipActivity.LOGIC_W / PipActivity.LOGIC_H); }
		int ox = (cw - w) / 2, oy = (ch - h) / 2;
		android.view.View surface = getChildAt(0);
		surface.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		surface.layout(ox, oy, ox + w, oy + h);
	}
}
