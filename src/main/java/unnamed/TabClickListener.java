/*
 * On a tab click, checks this tab's index in the ChoiceWidget. It then restyles every text view at
 * the given scale, so that only the view at the widget's first checked index is styled as checked.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import java.util.List;

class TabClickListener implements View.OnClickListener {

    final FormPage owner;
    final ChoiceWidget tab;
    final int index;
    final List views;
    final float scale;

    TabClickListener(FormPage owner, ChoiceWidget tab, int index, List views, float scale) {
        this.owner = owner;
        this.tab = tab;
        this.index = index;
        this.views = views;
        this.scale = scale;
    }

    @Override
    public void onClick(View view) {
        this.tab.setItemChecked(this.index, true);
        // The checked index is read back from the widget instead of using index, so the styling
        // follows whatever the widget actually keeps checked.
        int checkedIndex = this.tab.firstCheckedIndex();

        for(int i = 0; i < this.views.size(); ++i) {
            boolean checked = i == checkedIndex;
            UiHelper.styleTextButton((TextView)this.views.get(i), this.scale, checked);
        }

    }
}
