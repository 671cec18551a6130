package unnamed;

import android.app.Dialog;
import android.view.View;

/**
 * The click listener of a dialog button that finishes the dialog with its item.
 */
class DialogButtonListener implements View.OnClickListener {
    final Dialog dialog;
    final ActionItem item;
    final AlertPopup host;

    DialogButtonListener(final AlertPopup host, final Dialog dialog, final ActionItem item) {
        this.host = host;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Every button ends the dialog through the owning popup, passing the item bound to this
        // button. The listener does not dismiss the dialog itself.
        host.finishWithResult(dialog, item);
    }
}
