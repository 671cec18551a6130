package unnamed;

import android.view.View;

import com.tordetix.android.PipActivity;

class ScreenSwitchTask implements Runnable {
	ScreenSwitchTask(final MenuHelper menu, final ActionHandler previous, final ActionHandler next) {
		super();
		this.menu = menu;
		this.previous = previous;
		this.next = next;
	}

	final MenuHelper menu;
	final ActionHandler previous;
	final ActionHandler next;
	@Override
	public void run() {
		if (previous != null) {
			previous.setHost(null);
		}

		View view = null;
		if (next != null) {
			next.setHost(menu);
			next.attach(menu.host);
			view = next.getView();
		}
		if (view != null) {
			((PipActivity) Host.defaultActivity).setCurrentDisplay(next);
		}
	}
}
