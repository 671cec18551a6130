package unnamed;

/**
 * Forwards run to readFrames on whichever thread executes it; it holds no other state.
 */
class ScreenUpdater implements Runnable
{
	final WsBridgeClient screen;

	ScreenUpdater(final WsBridgeClient screen)
	{
		this.screen = screen;
	}

	@Override
	public void run() {
		this.screen.readFrames();
	}
}
