package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.List;

class DialogKeyDismisser implements DialogInterface.OnKeyListener {

   final AlertPopup owner;
   final Dialog dialog;
   final List items;
   final List fallbackItems;

   DialogKeyDismisser (AlertPopup owner, Dialog dialog, List items, List fallbackItems) {
      this.owner = owner;
      this.dialog = dialog;
      this.items = items;
      this.fallbackItems = fallbackItems;
   }

   // Consumes the back key; on release, finishes the dialog with the first available item.
   @Override
   public boolean onKey (DialogInterface d, int key, KeyEvent event) {
      // Any key other than back returns false, so the dialog's default handling still runs for it.
      if (key != KeyEvent.KEYCODE_BACK)
         return false;
      // The down event is consumed too, so the dialog finishes once per press, on release.
      if (event.getAction() == KeyEvent.ACTION_UP) {
         ActionItem item = null;
         if (!items.isEmpty())
            item = (ActionItem)items.get(0);
         else if (!fallbackItems.isEmpty())
            item = (ActionItem)fallbackItems.get(0);
         // Called even when both lists are empty, with a null item.
         owner.finishWithResult(dialog, item);
      }
      return true;
   }

}
