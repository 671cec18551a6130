/*
 * Opens a link through the WebHost and logs either the result or the exception's class name. When
 * openTestForm is set, it then waits 600 ms and shows a one-button form in place of the current
 * widget. The form's listener, DismissTestForm, gets the widget that was current when the form was
 * built and puts it back on screen.
 */
package com.tordetix.android;

import unnamed.ActionItem;
import unnamed.FocusManager;
import unnamed.FormPage;
import unnamed.WebHost;
import unnamed.Widget;

class TestFormOpener implements Runnable {
	final PipActivity activity;
	final WebHost platform;
	final String url;
	final boolean openTestForm;

	TestFormOpener(final PipActivity activity, final WebHost platform, final String url, final boolean openTestForm) {
		this.activity = activity;
		this.platform = platform;
		this.url = url;
		this.openTestForm = openTestForm;
	}

	@Override
	public void run() {
		try {
			boolean result = platform.openLink(url);
			System.out.println("[thu] platformRequest xong r=" + result);
		} catch (Throwable err) {
			System.out.println("[thu] platformRequest loi: " + err.getClass().getName());
		}
		if (!openTestForm) return;
		// An interrupt during the pause is swallowed, and the form still opens afterwards.
		try { Thread.sleep(600); } catch (InterruptedException ie) { }
		FocusManager focusManager = FocusManager.forHost(platform);
		Widget current = focusManager.getCurrent();
		FormPage form = new FormPage("Form th\u1eed tr\u00ean h\u1ed9p QR");
		form.addTextItem("B\u1ea5m V\u1ec1 \u0111\u1ec3 \u0111\u00f3ng form th\u1eed.");
		form.addChild(new ActionItem("V\u1ec1", 1, 1));
		form.setCommandListener(new DismissTestForm(this, focusManager, current));
		focusManager.setCurrent(form);
		System.out.println("[thu] form thu da mo");
	}
}
