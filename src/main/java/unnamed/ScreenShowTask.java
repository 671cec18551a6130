package unnamed;

class ScreenShowTask implements Runnable {
	ScreenShowTask(final MenuHelper menu, final DialogScreen dialog) {
		super();
		this.menu = menu;
		this.dialog = dialog;
	}
	final MenuHelper menu;
	final DialogScreen dialog;
	/**
	 * attach must come before show, so the dialog is bound to the host.
	 */
	@Override
	public void run() {
		dialog.attach(menu.host);
		dialog.getDialog().show();
	}
}
