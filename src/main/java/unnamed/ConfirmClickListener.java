package unnamed;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final AlertPopup owner;
    final ActionItem item;

    ConfirmClickListener(AlertPopup parent, ActionItem action) {
        this.owner = parent;
        this.item = action;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        // Passes the fixed item and popup to commandListener, whichever button was pressed.
        owner.commandListener.onChanged(item, owner);
    }

}
