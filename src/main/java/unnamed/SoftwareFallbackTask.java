/*
 * Swaps the display in a fixed order: rendering is paused, the view is detached, the screen is
 * shown again on the shared host, and only then does it become the activity's current display.
 */
package unnamed;

import com.tordetix.android.PipActivity;

/**
 * Run on the UI thread when the GL renderer turns out to be the PixelFlinger software one:
 * GameView has already left gameMode, so the screen swaps its GL view for the plain SurfaceView
 * of the Canvas path and is shown again with it.
 */
class SoftwareFallbackTask implements Runnable {
	private final GameView screen;

	SoftwareFallbackTask(GameView screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		screen.pauseRendering();
		screen.detachView();
		screen.show(WebHost.wHost);
		PipActivity.DEFAULT_ACTIVITY.setCurrentDisplay(screen);
	}
}
