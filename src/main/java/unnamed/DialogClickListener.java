package unnamed;

import android.app.Dialog;
import android.view.View;

class DialogClickListener implements View.OnClickListener {

	final AlertPopup owner;
	final Dialog dialog;

	DialogClickListener(AlertPopup owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	/**
	 * Any click finishes the owner with this dialog and no item.
	 */
	@Override
	public void onClick(View v) {
		this.owner.finishWithResult(this.dialog, null);
	}
}
