/*
 * A list row that shows a label and a value in two TextViews inflated by show. setLabel and
 * setValue store the new text and, once the views exist, post this Runnable to the host handler;
 * run then copies both texts into the views on that handler's thread. releaseViews drops the view
 * references, so later updates only store text until show runs again.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minhchaugame.game.R;

public class LabelValueItem extends ViewPanel implements Runnable {

	private String text;

	private View rootView;

	private TextView labelView;

	private TextView valueView;

	private int extra;

	private WebHost host;

	public LabelValueItem(String label, String text) {
		this(label, text, 0);
	}

	public LabelValueItem(String label, String text, int extra) {
		// The constructor's setLabel runs before any view exists, so it only stores the label and
		// posts nothing.
		setLabel(label);
		this.text = text;
		this.extra = extra;
	}

	@Override
	public void releaseViews() {
		rootView = null;
		valueView = null;
		labelView = null;
	}

	@Override
	public void run() {
		// A posted run can execute after releaseViews has cleared the views, so each view is checked
		// first.
		if (valueView != null) {
			valueView.setText(text);
		}
		if (labelView != null) {
			labelView.setText(getLabel());
		}
	}

	@Override
	public View getView() {
		return rootView;
	}

	@Override
	public void show(WebHost host, ViewGroup parent) {
		// host is set only here, and the update methods use it only when a view is non-null, which
		// requires show to have run.
		this.host = host;
		UiHost ui = host.getUiRunner();
		rootView = ui.inflate(R.layout.midpstringitem);

		valueView = (TextView) rootView
				.findViewById(R.id.midpstringitem_value);
		labelView = (TextView) rootView
				.findViewById(R.id.midpstringitem_label);

		valueView.setText(text);
		labelView.setText(getLabel());

		WebHost.defaultUiRunner.setDefualTypeface(valueView);
		WebHost.defaultUiRunner.setDefualTypeface(labelView);
	}

	@Override
	public void setLabel(String label) {
		super.setLabel(label);
		if (labelView != null) {
			// Posting rather than setting the text directly keeps view changes on the handler's
			// thread.
			host.getHandler().post(this);
		}
	}

	public String getValue() {
		return text;
	}

	public void setValue(String value) {
		this.text = value;
		
		if (valueView != null) {
			host.getHandler().post(this);
		}
	}
}
