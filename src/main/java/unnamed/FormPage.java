/*
 * Builds and shows a form screen from a list of item panels plus the action items in the inherited
 * children list, and forwards button presses to the inherited commandListener. show() builds the
 * view once. It first tries a dialog-style layout through UiHelper; if that throws or
 * disableNewLayout is set, it clears the partial state, detaches item views and builds the older
 * ScrollView layout with a three-column button table instead. The rendered flag records which
 * layout is live and decides how addItem, insertItem and removeItem wrap and locate item views.
 * release() drops the views and host, so the next show() builds everything again.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.minhchaugame.game.R;

import java.util.ArrayList;
import java.util.List;

public
class FormPage extends ScreenBase
{
    /** Hành động chính đầu tiên, dùng cho submitDefault(). */
    private ActionItem defaultItem;
	private final int defaultIndex;
	String title;
    private TextView titleView;

	/**
	 * Item panels in display order. addItem and insertItem store null entries as given, and
	 * insertItem and removeItem skip nulls when counting view positions.
	 */
	List items;
	/**
	 * Becomes true only while the new layout is being built; the legacy path resets it or leaves
	 * it false.
	 */
	public boolean rendered;
    /**
     * Root view returned by getView; while it is non-null, show() only refocuses instead of
     * rebuilding.
     */
    ViewGroup container;
    private LinearLayout itemsLayout;
	private WebHost host;
	private TableLayout commandTable;
	
	/** true = luôn vẽ theo kiểu cũ. */
	public static volatile boolean disableNewLayout = false;
	/**
	 * Stays zero until renderNewLayout sets it; buildItemView recomputes the scale when it is not
	 * positive.
	 */
	private float scale;
	/** Hành động không chính đầu tiên. */
	ActionItem fallbackItem;

	@Override
	public View getView() {
		return container;
	}

    /**
     * Returns false until the new layout has been built, because defaultItem is only chosen there.
     */
    public boolean submitDefault()
    {
        return rendered && dispatchAction(defaultItem);
    }

	/** Kiểu cũ: ScrollView với bảng nút lệnh bên dưới. */
	private void renderLegacyLayout(WebHost host) {
		UiHost runner = host.getUiRunner();
		this.container = (ScrollView) runner.inflate(R.layout.scrollview);
		itemsLayout = (LinearLayout) runner.inflate(R.layout.linearlayout);

		// Focusable in touch mode is needed for requestFocus to succeed while the device is in
		// touch mode.
		this.container.setFocusable(true);
		this.container.setFocusableInTouchMode(true);
		container.requestFocus();

		this.host = host;
		titleView.setText(title);
		WebHost.defaultUiRunner.setDefualTypeface(titleView);

		container.addView(itemsLayout);
		// When the first item is a text field labelled with the title, the title view is left out
		// so the same text is not shown twice.
		boolean titleIsItem0 = title != null && items.size() > 0
				&& items.get(0) instanceof TextFieldItem
				&& title.equals(((TextFieldItem) items.get(0)).getLabel());
		// Detach first; after release() the title may still sit in the previous layout.
		if (titleView.getParent() instanceof ViewGroup) {
			((ViewGroup) titleView.getParent()).removeView(titleView);
		}
		if (!titleIsItem0) {
			itemsLayout.addView(titleView);
		}
		// Side padding is half the scaled font size; for example, a scaled size of 24 gives 12 px
		// on each side.
		int itempadding = FontMetrics.getInstance().getScaledSize() / 2;
		itemsLayout.setPadding(itempadding, 0, itempadding, 0);

		for (int i = 0; i < items.size(); i++) {
			ViewPanel xitem = (ViewPanel) items.get(i);
			xitem.show(host, itemsLayout);
			View v = xitem.getView();
			EditText ed = findEditText(v);
			if (ed != null) {
				// Keeps the keyboard from switching to the full-screen extract editor, which would
				// cover the form.
				ed.setImeOptions(ed.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			}
			itemsLayout.addView(v);
		}
		buildCommandArea();
		if (items.size() > 0 && items.get(0) instanceof TextFieldItem) {
			TextFieldItem field = (TextFieldItem) items.get(0);
			// Posted to the host's handler, so it runs after this method returns and the views
			// have been added.
			host.getHandler().post(new ShowKeyboardTask(this, field, host));
		}
	}

	private void renderNewLayout(WebHost host) {
		this.host = host;
		Activity activity = host.getActivity();
		scale = UiHelper.getScale(activity);
		boolean titleIsItem0 = title != null && items.size() > 0
				&& items.get(0) instanceof TextFieldItem
				&& title.equals(((TextFieldItem) items.get(0)).getLabel());
		// The array holds the frame, the scroll host and the layout that items go into, in the
		// order the casts below expect.
		Object[] dialog = UiHelper.createDialogPanel(activity, scale, titleIsItem0 ? null : title);
		LinearLayout frame = (LinearLayout) dialog[0];
		LayoutHost scroll = (LayoutHost) dialog[1];
		itemsLayout = (LinearLayout) dialog[2];
		// Set before items and buttons are built; if any later step throws, show() resets it and
		// falls back to the legacy layout.
		rendered = true;
		container = frame;
		frame.setFocusable(true);
		frame.setFocusableInTouchMode(true);
		for (int i = 0; i < items.size(); i++) {
			ViewPanel xitem = (ViewPanel) items.get(i);
			xitem.show(host, itemsLayout);
			itemsLayout.addView(buildItemView(xitem));
		}
		List sendBtns = new ArrayList();
		List otherBtns = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			ActionItem ac = (ActionItem) children.elementAt(i);
			String label = ac.getLabel();
			// Each action is sorted by ActionMatcher.isPrimary. The first primary action met while
			// defaultItem is still null becomes the default, and the first non-primary one becomes
			// fallbackItem.
			boolean primary = ActionMatcher.isPrimary(ac.getKind(), label);
			View btn = UiHelper.createActionButton(activity, scale,
					ActionMatcher.toDisplayText(label), !primary,
					new SendClickListener(this, ac));
			if (primary) {
				sendBtns.add(btn);
			} else {
				otherBtns.add(btn);
			}
			if (primary && defaultItem == null) {
				defaultItem = ac;
			}
			if (!primary && fallbackItem == null) {
				fallbackItem = ac;
			}
		}
		// Must run after fallbackItem is known, because setupInputs gives the last field an action
		// key only when a fallback exists.
		setupInputs();
		if (sendBtns.size() + otherBtns.size() > 0) {
			UiHelper.addSection(frame, scale,
					UiHelper.buildButtonGroup(activity, scale, sendBtns, otherBtns));
		}
		UiHelper.keepClearOfKeyboard(frame, scroll, scale);
		if (items.size() > 0 && items.get(0) instanceof TextFieldItem) {
			TextFieldItem field = (TextFieldItem) items.get(0);
			host.getHandler().post(new ShowDialogKeyboardTask(this, field, host));
		} else {
			frame.requestFocus();
		}
	}

	/** Đặt nút IME cho các ô nhập: sang ô kế tiếp, hoặc hoàn tất ở ô cuối. */
	private void setupInputs() {
		// Collects the EditText inside each text-field item, in item order, skipping items that
		// hold none.
		List boxes = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			if (!(items.get(i) instanceof TextFieldItem)) {
				continue;
			}
			EditText ed = findEditText(((ViewPanel) items.get(i)).getView());
			if (ed != null) {
				boxes.add(ed);
			}
		}
		for (int i = 0; i < boxes.size(); i++) {
			EditText first = (EditText) boxes.get(i);
			EditText next = i + 1 < boxes.size() ? (EditText) boxes.get(i + 1) : null;
			// The last field gets no IME action when there is no fallback action. For example,
			// with three fields and no fallback, only the first two get Next.
			if (next == null && fallbackItem == null) {
				continue;
			}
			int type = first.getInputType();
			// A multi-line field would turn Enter into a newline, so the flag is cleared. Clearing
			// it can install a single-line transformation and change the height, so the earlier
			// transformation and minimum height are put back.
			if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
					&& (type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
				TransformationMethod keepTransform = first.getTransformationMethod();
				int minLines = first.getMinHeight();
				first.setInputType(type & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				if (keepTransform != null && !(keepTransform instanceof SingleLineTransformationMethod)) {
					first.setTransformationMethod(keepTransform);
				}
				if (minLines > 0) {
					first.setMinHeight(minLines);
				}
			}
			// Replaces only the action bits and keeps the other IME flags: Next when another field
			// follows, Done on the last field.
			first.setImeOptions((first.getImeOptions() & ~EditorInfo.IME_MASK_ACTION)
					| (next != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE)
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			first.setOnEditorActionListener(new EditorActionHandler(this, next));
		}
	}

	/**
	 * Returns false only when there is no action or no listener; every other press counts as
	 * handled.
	 */
	final boolean dispatchAction(ActionItem action) {
		if (action == null || commandListener == null) {
			return false;
		}
		// When the title and the action label match these fixed strings and the first item's text
		// is empty, the press is reported as handled but is not forwarded. ItemClickListener
		// repeats the same check for legacy buttons.
		if ("发送聊天".equals(title) && "发送".equals(action.getLabel())) {
			TextFieldItem field = (TextFieldItem) items.get(0);
			if (field.getString() == null || field.getString().length() == 0) {
				return true;
			}
		}
		commandListener.onChanged(action, this);
		return true;
	}

	private static TextView createHeader(Context ctx, float scale, String text) {
		TextView label = new TextView(ctx);
		label.setText(text);
		label.setTextColor(UiHelper.LIGHT_TEXT);
		UiHelper.setScaledTextSize(label, scale, 20.0f);
		label.setPadding(0, 0, 0, UiHelper.scaledPixels(scale, 6.0f));
		return label;
	}

	/** Bọc item theo kiểu mới; nhóm chọn loại 1 thành dải nút chọn. */
	private View buildItemView(ViewPanel xitem) {
		Activity host = this.host.getActivity();
		float scale = this.scale;
		// The negated test catches NaN as well as zero, and recomputes the scale from the activity
		// in either case.
		if (!(scale > 0.0f)) {
			scale = UiHelper.getScale(host);
		}
		View v = xitem.getView();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, UiHelper.scaledPixels(scale, 14.0f));
		// An exclusive choice is replaced by a new column: an optional header, then a wrapping
		// strip of tappable labels, one per option. The choice's own view is not added, so
		// removeItem finds this column by position.
		if (xitem instanceof ChoiceWidget
				&& ((ChoiceWidget) xitem).choiceType == CheckList.EXCLUSIVE) {
			ChoiceWidget tabs = (ChoiceWidget) xitem;
			LinearLayout col = new LinearLayout(host);
			col.setOrientation(LinearLayout.VERTICAL);
			col.setLayoutParams(lp);
			if (tabs.getLabel() != null && tabs.getLabel().length() > 0) {
				col.addView(createHeader(host, scale, tabs.getLabel()));
			}
			FlowLayout strip = new FlowLayout(host, UiHelper.scaledPixels(scale, 8.0f));
			List options = new ArrayList();
			for (int i = 0; i < tabs.size(); i++) {
				String opt = tabs.getItemText(i);
				if (opt == null) {
					opt = "";
				}
				// Strips one leading '[' and one trailing ']' and then trims, so '[ Option ]'
				// becomes 'Option'.
				opt = opt.replaceAll("^\\[|\\]$", "").trim();
				View tv = UiHelper.createLabel(host, scale, opt);
				tv.setOnClickListener(new TabClickListener(this, tabs, i, options, scale));
				options.add(tv);
				strip.addView(tv);
			}
			// Highlights the option at firstCheckedIndex; if that matches no index, no option is
			// highlighted.
			int sel = tabs.firstCheckedIndex();
			for (int i = 0; i < options.size(); i++) {
				UiHelper.styleTextButton((TextView) options.get(i), scale, i == sel);
			}
			col.addView(strip, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return col;
		}
		// Detaches the view from any earlier parent, since a view can have only one parent.
		if (v != null && v.getParent() instanceof ViewGroup) {
			((ViewGroup) v.getParent()).removeView(v);
		}
		if (v != null) {
			styleView(v, scale);
			v.setLayoutParams(lp);
		}
		// When the item has no view, an empty View is returned so the caller has something to add.
		return v != null ? v : new View(host);
	}

	/**
	 * Depth-first search that returns the first EditText in v or its descendants, or null if there
	 * is none.
	 */
	private static EditText findEditText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText t = findEditText(g.getChildAt(i));
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static void styleView(View v, float scale) {
		// EditText is tested before TextView because it is a subclass and would otherwise take the
		// plain-text branch.
		if (v instanceof EditText) {
			EditText et = (EditText) v;
			et.setBackground(UiHelper.focusSelector(scale));
			et.setTextColor(0xFF000000);
			et.setHintTextColor(0xFF7A7A7A);
			UiHelper.setScaledTextSize(et, scale, 22.0f);
			int px = UiHelper.scaledPixels(scale, 12.0f);
			et.setPadding(px, 0, px, 0);
			et.setMinHeight(UiHelper.scaledPixels(scale, 46.0f));
			et.setImeOptions(et.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		} else if (v instanceof TextView) {
			((TextView) v).setTextColor(UiHelper.LIGHT_TEXT);
			UiHelper.setScaledTextSize((TextView) v, scale, 20.0f);
		} else if (v instanceof ViewGroup) {
			((ViewGroup) v).setBackground(null);
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				styleView(((ViewGroup) v).getChildAt(i), scale);
			}
		}
	}

	/**
	 * host is still null here, so addItem only stores each panel; nothing is attached until
	 * show().
	 */
	public FormPage(String title, ViewPanel[] xitems) {
		this(title);
		for (int i = 0; i < xitems.length; i++) {
			addItem(xitems[i]);
		}
	}

	/**
	 * Relies on WebHost.defaultActivity and defaultUiRunner being set before any form is created.
	 */
	public FormPage(String title) {
		this.defaultIndex = -2;
		this.items = new ArrayList();
		this.title = title;
		this.titleView = new TextView(WebHost.defaultActivity);
		this.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		WebHost.defaultUiRunner.setDefualTypeface(this.titleView);
		this.titleView.setPadding(0, 0, 0, 5);
	}

	/**
	 * Before show() the item is only stored. Once the form is shown, it is also attached at the
	 * end of the layout, wrapped by buildItemView when the new layout is active. Returns the new
	 * item's index.
	 */
	public int addItem(ViewPanel xitem) {
		if (xitem != null && this.host != null) {
			ViewGroup dest = this.itemsLayout != null ? this.itemsLayout : this.container;
			xitem.show(this.host, dest);
			dest.addView(this.rendered ? buildItemView(xitem) : xitem.getView());
		}
		this.items.add(xitem);
		return this.items.size() - 1;
	}

	public int addTextItem(String text) {
		return this.addItem(new LabelValueItem(null, text));
	}

	/**
	 * Releases each item's views and clears host and container. rendered, defaultItem and
	 * fallbackItem keep their values.
	 */
	@Override
	public void release() {
		for (int i = 0; i < this.items.size(); ++i) {
			final ViewPanel xitem = (ViewPanel) this.items.get(i);
			xitem.releaseViews();
		}
		this.host = null;
		this.container = null;
	}

	/**
	 * A new row starts at every third action, giving three buttons per row. rows has ceil(count/3)
	 * slots; 7 actions give 3.
	 */
	private void buildCommandArea() {
		commandTable = (TableLayout) host.getUiRunner().inflate(R.layout.commandarea);

		int padding = FontMetrics.getInstance().getScaledSize();
		commandTable.setPadding(0, padding, 0, 0);

		commandTable.setStretchAllColumns(true);
		itemsLayout.addView(commandTable);
		
		int count = children.size();

		TableRow row = null;
        TableRow[] rows = new TableRow[((count % 3 > 0) ? 1 : 0) + count / 3];
        for (int i = 0; i < count; ++i) {
            ActionItem item = (ActionItem)children.elementAt(i);
            Button btn = new Button(host.getActivity());
            String str = item.getLabel();
            // A label of 'Back' is shown with this localized text instead.
            if ("Back".equals(str)) {
                str = "Trở về";
            }
            btn.setText(str);
            WebHost.defaultUiRunner.setDefualTypeface(btn);
            btn.setOnClickListener(new ItemClickListener(this, item));
            if (i % 3 == 0) {
                row = new TableRow(host.getActivity());
                rows[0] = row;
                commandTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // When the title and label match these fixed strings, two empty text views push the
            // button further along its row.
            if ("发送聊天".equals(title) && "返回".equals(item.getLabel())) {
                row.addView(new TextView(this.host.getActivity()));
                row.addView(new TextView(this.host.getActivity()));
                row.addView(btn);
                continue;
            }
            row.addView(btn);
        }
	}

	public void insertItem(int pos, ViewPanel xitem) {
        int size = this.items.size();
        // pos may equal size, which appends; any value outside 0..size throws.
        if (pos < 0 || pos > size) {
            throw new IndexOutOfBoundsException("item number is outside range of Form");
        }
        if (xitem != null && this.host != null) {
            ViewGroup dest = this.itemsLayout != null ? this.itemsLayout : this.container;
            xitem.show(this.host, dest);
            // Each attached item has one view after the title, if shown; null items have none.
            int at = dest.indexOfChild(this.titleView) + 1;
            // If the title is not in dest, indexOfChild gives -1 and counting starts at 0. For
            // example, with the title at child 0, items [a, null, b] and pos 3, at becomes 1 + 2 =
            // 3.
            for (int i = 0; i < pos; i++) {
                if (this.items.get(i) != null) {
                    at++;
                }
            }
            dest.addView(this.rendered ? buildItemView(xitem) : xitem.getView(), at);
        }
        List newList = new ArrayList();
        newList.addAll(this.items.subList(0, pos));
        newList.add(xitem);
        newList.addAll(this.items.subList(pos, size));
        this.items = newList;
	}

	public void removeItem(int pos) {
        int size = this.items.size();
        if (pos < 0 || pos >= size) {
            throw new IndexOutOfBoundsException("item number is outside range of Form");
        }
        final ViewPanel item = (ViewPanel)this.items.get(pos);
        this.items.remove(pos);
        if (item != null && this.host != null && item.getView() != null) {
            if (this.container != null) {
                View v = item.getView();
                // A rendered type-1 choice shows the strip buildItemView made in its place.
                if (this.rendered && item instanceof ChoiceWidget && ((ChoiceWidget) item).choiceType == CheckList.EXCLUSIVE) {
                    // The column index is the count of non-null items before pos. For example,
                    // removing pos 2 from [a, null, c] counts one item, so child 1 of itemsLayout
                    // is removed.
                    int at = 0;
                    for (int i = 0; i < pos; i++) {
                        if (this.items.get(i) != null) {
                            at++;
                        }
                    }
                    v = this.itemsLayout.getChildAt(at);
                }
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup)v.getParent()).removeView(v);
                }
            }
        }
	}

	@Override
	public void show(final WebHost host) {
		// A screen that is already built is only refocused, not rebuilt.
		if (container != null) {
			container.requestFocus();
			return;
		}
		try {
			if (disableNewLayout) {
				throw new IllegalStateException("mcg_thu_form_cu");
			}
			renderNewLayout(host);
		} catch (Throwable ex) {
			Log.d("Form", "dung kieu 6x loi, ve kieu cu: " + ex);
			// Clears the partial new-layout state and detaches any item views the failed attempt
			// attached, so the legacy layout can add them again.
			rendered = false;
			container = null;
			itemsLayout = null;
			for (int i = 0; i < items.size(); i++) {
				View v = ((ViewPanel) items.get(i)).getView();
				if (v != null && v.getParent() instanceof ViewGroup) {
					((ViewGroup) v.getParent()).removeView(v);
				}
			}
			renderLegacyLayout(host);
		}
	}

	public ViewPanel getItem(int i) {
		return (ViewPanel)this.items.get(i);
	}

	public void setTitle(String title) {
		this.title = title;
		this.titleView.setText(title);
	}

	public String getTitle() {
		return this.title;
	}

}
