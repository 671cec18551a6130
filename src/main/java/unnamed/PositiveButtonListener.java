/*
 * Click handler for an AlertPopup dialog button: any click sends the ActionItem fixed at
 * construction to the popup's commandListener.
 */
package unnamed;

import android.content.DialogInterface;

class PositiveButtonListener implements DialogInterface.OnClickListener {

    final AlertPopup owner;
    final ActionItem item;

    PositiveButtonListener(AlertPopup parent, ActionItem action) {
        this.owner = parent;
        this.item = action;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        owner.commandListener.onChanged(item, owner);
    }

}
