/*
 * Click handler for one AlertPopup dialog button that reports the ActionItem it was built with to
 * the popup's commandListener, with the popup as the second argument.
 */
package unnamed;

import android.content.DialogInterface;

class NegativeButtonListener implements DialogInterface.OnClickListener {

    final AlertPopup owner;
    final ActionItem item;

    NegativeButtonListener(AlertPopup parent, ActionItem action) {
        this.owner = parent;
        this.item = action;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        // Passes the fixed item and popup to commandListener, whichever button was pressed.
        owner.commandListener.onChanged(item, owner);
    }

}
