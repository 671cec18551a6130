package unnamed;

/**
 * A screen built from native Android views (the J2ME Screen): FormPage and AlertPopup.
 */
public abstract class ScreenBase extends Widget {
	/**
	 * The views of a screen redraw themselves when their items change, so there is nothing to do.
	 */
	@Override
	public void update() {
	}

	/**
	 * Drops the views built by show, so the next show builds them again.
	 */
	public abstract void release();
}
