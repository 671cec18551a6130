package unnamed;

import android.view.View;

import com.tordetix.android.PipActivity;

class ScreenSwitchTask implements Runnable {
	ScreenSwitchTask(final FocusManager menu, final Widget previous, final Widget next) {
		super();
		this.menu = menu;
		this.previous = previous;
		this.next = next;
	}

	final FocusManager menu;
	final Widget previous;
	final Widget next;
	@Override
	public void run() {
		if (previous != null) {
			previous.setHost(null);
		}

		View view = null;
		if (next != null) {
			next.setHost(menu);
			next.show(menu.host);
			view = next.getView();
		}
		if (view != null) {
			((PipActivity) WebHost.defaultActivity).setCurrentDisplay(next);
		}
	}
}
