package unnamed;

class ScreenShowTask implements Runnable {
	ScreenShowTask(final FocusManager manager, final AlertPopup dialog) {
		super();
		this.manager = manager;
		this.dialog = dialog;
	}
	final FocusManager manager;
	final AlertPopup dialog;
	/**
	 * The popup builds its dialog in show(host) before the dialog itself is shown.
	 */
	@Override
	public void run() {
		dialog.show(manager.host);
		dialog.getDialog().show();
	}
}
