/*
 * Keeps a global layout listener registered only while a view is attached: attaching adds it to
 * the view's ViewTreeObserver and detaching removes it.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

class GlobalLayoutAttachListener implements View.OnAttachStateChangeListener {
	/**
	 * The same instance is kept so that the detach call removes exactly the listener the attach
	 * call added.
	 */
	final ViewTreeObserver.OnGlobalLayoutListener glListener;

	GlobalLayoutAttachListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
		glListener = onGlobalLayoutListener;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		v.getViewTreeObserver().addOnGlobalLayoutListener(glListener);
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		v.getViewTreeObserver().removeOnGlobalLayoutListener(glListener);
	}
}
