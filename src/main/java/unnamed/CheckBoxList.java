/*
 * Shows a titled list of Android check boxes: each item is a CheckBox held in an ArrayAdapter that
 * backs a ListView, placed under a title TextView inside an inflated LinearLayout, which getView
 * returns. itemCount is kept in step with the adapter by insertItem, removeItem and clear, and
 * most index-based methods act on the CheckBox at that adapter position. Images passed to the item
 * methods are never stored, so getItemData and getItemInfo return null. focusIndex is only stored
 * and read back.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minhchaugame.game.R;

public class CheckBoxList extends AbstractWidget
{
	/**
	 * Number of items added through insertItem minus those removed; clear resets it to 0.
	 */
	private int itemCount;
	private ListView listView;
	private int anchorIndex;
	private ArrayAdapter adapter;
	private int focusIndex;
	private TextView titleView;
	private LinearLayout container;
	private WebHost host;

	@Override
	public String getItemText(int index)
	{
		return ((CheckBox) this.adapter.getItem(index)).getText().toString();
	}

	@Override
	public boolean isItemChecked(int index)
	{
		// Checked means the box is ticked, by the user or by setItemChecked.
		return ((CheckBox) this.adapter.getItem(index)).isChecked();
	}

	@Override
	public void restoreSelection(boolean[] selection)
	{
		// A null array fails here before any item changes; an array shorter than itemCount also
		// fails, because throw null raises a NullPointerException.
		selection.getClass();
		if (selection.length < this.itemCount) {
			throw null;
		}
		if (this.itemCount == 0)
			return;

		// Each item takes its entry's state, so an all-false array leaves every item unchecked.
		for (int i = 0; i < this.itemCount; i++) {
			setItemChecked(i, selection[i]);
		}
	}

	@Override
	public int copySelection(boolean[] selection)
	{
		// A null array fails at once. The loop runs over the whole array, so slots past itemCount
		// are set to false. Example: three items with 0 and 2 ticked and an array of length 5 give
		// true,false,true,false,false and return 2.
		selection.getClass();

		if (selection.length < this.itemCount)
			throw new IllegalArgumentException();

		int count = 0;
		for (int i = 0; i < selection.length; i++) {
			boolean checked = i < this.itemCount ? ((CheckBox) this.adapter.getItem(i)).isChecked() : false;
			selection[i] = checked;
			if (checked)
				count++;
		}
		return count;
	}

	@Override
	public int firstCheckedIndex()
	{
		// Returns the lowest ticked index, or -1 when nothing is ticked or the list is empty.
		for (int i = 0; i < this.itemCount; i++) {
			if (((CheckBox) this.adapter.getItem(i)).isChecked())
				return i;
		}
		return -1;
	}

	@Override
	public void setItemChecked(int index, boolean selected)
	{
		((CheckBox) this.adapter.getItem(index)).setChecked(selected);
	}

	@Override
	public void insertItem(int index, String label, Image image)
	{
		// index may equal itemCount, which appends. The null check on label comes after the range
		// check and before any box is made; image is ignored.
		if ((index < 0) || (index > this.itemCount)) {
			throw new IndexOutOfBoundsException();
		}
		label.getClass();

		CheckBox checkBox = new CheckBox(WebHost.defaultActivity);
		checkBox.setText(label);
		this.adapter.insert(checkBox, index);
		this.itemCount += 1;
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public int getFocusIndex()
	{
		return this.focusIndex;
	}

	@Override
	public int size()
	{
		return this.adapter.getCount();
	}

	@Override
	public int appendItem(String label, Image image)
	{
		insertItem(this.itemCount, label, image);
		// insertItem has already raised itemCount by one, so itemCount - 1 is the index of the new
		// item.
		return this.itemCount - 1;
	}

	@Override
	public void removeItem(int index)
	{
		this.adapter.remove(this.adapter.getItem(index));
		this.itemCount -= 1;
		// notifyDataSetChanged after each change makes the ListView redraw the new item set.
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void clear()
	{
		this.itemCount = 0;
		this.anchorIndex = -1;
		this.adapter.clear();
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public View getView()
	{
		return this.container;
	}

	public CheckBoxList(String question, String[] choices, Image[] images)
	{
		this(question);

		// When images is non-null it must hold at least as many entries as choices.
		for (int i = 0; i < choices.length; i++) {
			if (images == null)
				appendItem(choices[i], null);
			else
				appendItem(choices[i], images[i]);
		}
	}

	@Override
	public void releaseViews()
	{
	}

	/**
	 * No per-item metrics are kept, so this returns null and setItemInfo does nothing.
	 */
	@Override
	public FontMetrics getItemInfo(int index)
	{
		return null;
	}

	@Override
	public void setItemInfo(int index, FontMetrics item)
	{
	}

	@Override
	public void setFocusIndex(int index)
	{
		// Only stored; nothing here moves focus in the ListView.
		this.focusIndex = index;
	}

	@Override
	public void setItemText(int index, String label, Image image)
	{
		((CheckBox) this.adapter.getItem(index)).setText(label);
	}

	@Override
	public Image getItemData(int index)
	{
		return null;
	}

	public CheckBoxList(String question)
	{
		super(question);
		this.itemCount = 0;
		this.anchorIndex = -1;
		this.listView = new ListView(WebHost.defaultActivity);
		this.adapter = new ItemAdapter(this, WebHost.defaultActivity, R.layout.textviewcontent);
		this.listView.setAdapter(this.adapter);
		this.titleView = new TextView(WebHost.defaultActivity);
		WebHost.defaultUiRunner.setDefualTypeface(this.titleView);
		this.container = ((LinearLayout) WebHost.defaultUiRunner
				.inflate(R.layout.linearlayout));
		this.titleView.setText(question);
		this.container.addView(this.titleView);
		this.container.addView(this.listView);
	}

	@Override
	public void show(WebHost ctx, ViewGroup parent)
	{
		this.host = ctx;
		ctx.getActivity();
		UiHost uiRunner = ctx.getUiRunner();
		int i = uiRunner.getResourceId("layout.midpform");
		LinearLayout layout = (LinearLayout) uiRunner.inflate(i);
	}
}
