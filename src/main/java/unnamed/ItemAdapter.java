package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * ArrayAdapter whose items are themselves the row views, used by {@link CheckBoxList}.
 */
class ItemAdapter extends ArrayAdapter {
   final CheckBoxList owner;

   /**
    * @param owner owning list
    * @param context context
    * @param resource layout resource for each row
    */
   ItemAdapter(final CheckBoxList owner, Context context, int resource) {
      super(context, resource);
      this.owner = owner;
   }

   /** Returns the item at the given position as its view. */
   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      // convertView is ignored. Each item must itself be a View, or the cast throws
      // ClassCastException.
      return (View)this.getItem(position);
   }

}
