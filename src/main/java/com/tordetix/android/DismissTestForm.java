/*
 * Listener for the test form's action button: it logs, then makes the FocusManager show again the
 * widget that was current before the form opened.
 */
package com.tordetix.android;

import unnamed.ActionItem;
import unnamed.Listener;
import unnamed.FocusManager;
import unnamed.Widget;

class DismissTestForm implements Listener {
	final TestFormOpener task;
	final FocusManager host;
	final Widget form;

	DismissTestForm(final TestFormOpener task, final FocusManager host, final Widget form) {
		this.task = task;
		this.host = host;
		this.form = form;
	}

	@Override
	public void onChanged(ActionItem item, Widget widget) {
		System.out.println("[thu] form thu: Ve");
		host.setCurrent(form);
	}
}
