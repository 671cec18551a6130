/*
 * Swaps the shown widget. It detaches the previous widget, then attaches and shows the next one on
 * the focus manager's host, and hands it to the activity only when it has a view.
 */
package unnamed;

import android.view.View;

import com.tordetix.android.PipActivity;

class ScreenSwitchTask implements Runnable {
	ScreenSwitchTask(final FocusManager focusManager, final Widget previous, final Widget next) {
		super();
		this.focusManager = focusManager;
		this.previous = previous;
		this.next = next;
	}

	final FocusManager focusManager;
	final Widget previous;
	final Widget next;
	@Override
	public void run() {
		if (previous != null) {
			previous.setHost(null);
		}

		View view = null;
		if (next != null) {
			next.setHost(focusManager);
			next.show(focusManager.host);
			view = next.getView();
		}
		// With no next widget, or one without a view, the activity keeps its current display.
		if (view != null) {
			((PipActivity) WebHost.defaultActivity).setCurrentDisplay(next);
		}
	}
}
