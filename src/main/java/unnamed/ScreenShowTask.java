package unnamed;

class ScreenShowTask implements Runnable {
	ScreenShowTask(final FocusManager menu, final AlertPopup dialog) {
		super();
		this.menu = menu;
		this.dialog = dialog;
	}
	final FocusManager menu;
	final AlertPopup dialog;
	/**
	 * The popup builds its dialog in show(host) before the dialog itself is shown.
	 */
	@Override
	public void run() {
		dialog.show(menu.host);
		dialog.getDialog().show();
	}
}
