/*
 * Click handler for legacy-layout command buttons. It forwards the action to the form's command
 * listener, except when the same fixed title and label strings match and the first field is empty;
 * then the press is dropped.
 */
package unnamed;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
	final FormPage form;
	final ActionItem item;

	ItemClickListener(final FormPage form, final ActionItem item) {
		this.form = form;
		this.item = item;
	}

	@Override
	public void onClick(final View view) {
		if ("发送聊天".equals(form.title) && "发送".equals(item.getLabel())) {
			final TextFieldItem field = (TextFieldItem) form.items.get(0);
			if (field.getString() == null || field.getString().length() == 0) {
				return;
			}
		}
		form.commandListener.onChanged(item, form);
	}
}
