/*
 * Backs a list widget with an Android RadioGroup, shown under a title TextView in an inflated
 * LinearLayout. Each item is one RadioButton child, and every index in the API is that child's
 * position in the group, so inserting or removing shifts later positions. Only one item can be
 * checked, so the boolean selection arrays map onto that single position. WebHost.defaultActivity
 * and defaultUiRunner must be set before construction.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.minhchaugame.game.R;

public class RadioList extends AbstractWidget {

	private TextView title;
	private RadioGroup group;
	private LinearLayout view;
	private int focusIndex;

	private WebHost host;

	public RadioList(String title, int choiceType) {
		this(title);
	}

	public RadioList(String title) {
		super(title);
		group = new RadioGroup(WebHost.defaultActivity);
		this.title = new TextView(WebHost.defaultActivity);
		this.title.setText(title);
		WebHost.defaultUiRunner.setDefualTypeface(this.title);

		// The title is added before the group, so it appears above the buttons.
		view = (LinearLayout) WebHost.defaultUiRunner.inflate(R.layout.linearlayout);
		view.addView(this.title);
		view.addView(group);
	}

	/**
	 * imageElements may be null; otherwise it needs at least as many entries as stringElements.
	 */
	public RadioList(String title, String[] stringElements, Image[] imageElements) {
		this(title);
		for (int i = 0; i < stringElements.length; ++i) {
			if (imageElements == null) {
				this.appendItem(stringElements[i], null);
			} else {
				this.appendItem(stringElements[i], imageElements[i]);
			}
		}
	}

	private RadioButton getRadio(int i) {
		// getChildAt gives null for a position out of range, so callers fail with a
		// NullPointerException there.
		return (RadioButton) group.getChildAt(i);
	}

	@Override
	public Image getItemData(int index) {
		return null;
	}

	@Override
	public void clear() {
		// focusIndex is left as it was.
		group.removeAllViews();
	}

	@Override
	public void setItemText(int index, String text, Image image) {
		getRadio(index).setText(text);
	}

	@Override
	public boolean isItemChecked(int index) {
		return getRadio(index).isChecked();
	}

	@Override
	public void setFocusIndex(int index) {
		// Only stored for getFocusIndex; it does not move the checked button.
		focusIndex = index;
	}

	@Override
	public String getItemText(int index) {

		return getRadio(index).getText().toString();
	}

	@Override
	public void restoreSelection(boolean[] selection) {
		int selectedIndex = 0;
		// For {false, true, true} selectedIndex ends as 1.
		for (int i = 0; i < selection.length; ++i) {
			if (selection[i]) {
				selectedIndex = i;
				break;
			}
		}
		// The first true entry wins, and if all are false item 0 is used; check() takes the view id
		// of the button at that position.
		if (selectedIndex < group.getChildCount()) {
			group.check(getRadio(selectedIndex).getId());
		}
	}

	@Override
	public int copySelection(boolean[] selection) {
		// The checked position is used as the index into selection, and the one checked item is counted.
		// With nothing checked it is -1 and this throws.
		selection[firstCheckedIndex()] = true;
		return 1;
	}

	/**
	 * The position of the checked button, -1 when none is; ids are not positions.
	 */
	@Override
	public int firstCheckedIndex() {
		// The checked button's id is turned back into its view, then into the view's position.
		return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
	}

	@Override
	public void setItemChecked(int index, boolean value) {
		// false is ignored, so an item becomes unchecked only when another one is checked.
		if (value) {
			group.check(getRadio(index).getId());
		}
	}

	@Override
	public void insertItem(int index, String text, Image image) {
		// index may equal the item count, which appends.
		if (index < 0 || index > group.getChildCount()) {
			throw new IndexOutOfBoundsException();
		}
		// Fails with a NullPointerException for null text before any view is created.
		text.getClass();
		RadioButton item = new RadioButton(WebHost.defaultActivity);
		// Each button gets an id of its own, whatever was removed or inserted before.
		item.setId(View.generateViewId());
		item.setText(text);

		group.addView(item, index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		WebHost.defaultUiRunner.setDefualTypeface(item);
		// The first item added is checked, so a new list has a checked item for copySelection to
		// record.
		if (group.getChildCount() == 1) {
			setItemChecked(0, true);
		}
	}

	@Override
	public int appendItem(String text, Image image) {
		insertItem(group.getChildCount(), text, image);
		// Returns the new button's position; with three items it is inserted at 3 and 3 is
		// returned.
		return group.getChildCount() - 1;
	}

	@Override
	public void removeItem(int index) {
		// Buttons after index move down one position.
		group.removeViewAt(index);
	}

	@Override
	public FontMetrics getItemInfo(int index) {
		return null;
	}

	@Override
	public void setItemInfo(int index, FontMetrics attrs) {

	}

	@Override
	public int getFocusIndex() {
		return focusIndex;
	}

	@Override
	public void releaseViews() {
		// Do nothing
	}

	@Override
	public int size() {
		return group.getChildCount();
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void show(WebHost host, ViewGroup parent) {
		// Keeps the host given for this showing.
		this.host = host;
		host.getActivity();
		LinearLayout linearLayout = (LinearLayout) host.getUiRunner().inflate(R.layout.midpform);
	}
}
