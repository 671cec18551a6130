/*
 * Forwards a click on a form item to the page's commandListener as onChanged(item, page), except
 * when the title and label checked below match and the first text field is empty.
 */
package unnamed;

import android.view.View;

class SendClickListener implements View.OnClickListener {
   final FormPage page;
   final ActionItem item;

   SendClickListener(FormPage page, ActionItem item) {
      this.page = page;
      this.item = item;
   }

   @Override
   public void onClick(View view) {
      // Sending an empty chat message is ignored.
      if ("发送聊天".equals(this.page.title) && "发送".equals(this.item.getLabel())) {
         // Assumes the first page item is a TextFieldItem; any other type would throw
         // ClassCastException.
         TextFieldItem field = (TextFieldItem)this.page.items.get(0);
         if (field.getString() == null || field.getString().length() == 0) {
            return;
         }
      }

      // With no listener set, the click does nothing.
      if (this.page.commandListener != null) {
         this.page.commandListener.onChanged(this.item, this.page);
      }

   }
}
