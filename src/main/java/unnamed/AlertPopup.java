/*
 * Holds an alert's title, message, optional icon and action items, and turns them into an Android
 * dialog. The constructor prepares a standard AlertDialog.Builder, and addChild both keeps the
 * items sorted by priority and registers each one as a builder button. show first tries
 * buildDialog, a custom scaled panel whose buttons are grouped into primary and secondary rows; if
 * that throws anything, it falls back to the builder's dialog. getDialog returns whichever dialog
 * was made. Button listeners call finishWithResult, which dismisses the dialog and reports the
 * chosen item to commandListener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AlertPopup extends ScreenBase {
	public static final long DEFAULT_TIMEOUT = 3000L;

	public static final long NO_TIMEOUT = -1L;

	private AlertDialog builtDialog;

	private Dialog customDialog;

	private String title;

	private String message;

	private Image icon;

	private AlertType type;

	private AlertDialog.Builder builder;

	private long timeout = DEFAULT_TIMEOUT;

	private Thread creatorThread = Thread.currentThread();

	/**
	 * Any failure in dismiss is swallowed so the listener is still notified; nothing is reported
	 * when item or commandListener is null.
	 */
	final void finishWithResult(Dialog dialog, ActionItem item) {
		try {
			dialog.dismiss();
		} catch (Throwable ignored) {
		}

		if (item != null && commandListener != null) {
			commandListener.onChanged(item, this);
		}

	}

	/**
	 * Any Throwable thrown here is caught by show, which then uses the builder dialog instead.
	 */
	private Dialog buildDialog(Activity activity) {
		// parts[0] is the root layout that receives the button section, and parts[2] is the
		// container that the message body goes into.
		float scale = UiHelper.getScale(activity);
		Object[] parts = UiHelper.createDialogPanel(activity, scale,
				this.title);
		LinearLayout root = (LinearLayout) parts[0];
		ViewGroup container = (LinearLayout) parts[2];
		// A null or empty message adds no body, leaving only the title panel.
		if (this.message != null && this.message.length() > 0) {
			TextView body = new TextView(activity);
			body.setText(this.message);
			body.setTextColor(-859468);
			UiHelper.setScaledTextSize(body, scale, 22.0F);
			body.setPadding(0, 0, 0, UiHelper.scaledPixels(scale, 10.0F));
			container.addView(body);
		}

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final List<ActionItem> primary = new ArrayList<ActionItem>();
		final List<ActionItem> secondary = new ArrayList<ActionItem>();
		List<View> primaryButtons = new ArrayList<View>();
		List<View> secondaryButtons = new ArrayList<View>();

		int i;
		// The item lists and button lists are filled in the same order, so DialogKeyDismisser
		// receives the items of each group. A non-primary item is created with the flag passed as
		// true.
		for (i = 0; i < this.children.size(); ++i) {
			ActionItem item = (ActionItem) this.children.elementAt(i);
			boolean primaryItem = ActionMatcher.isPrimary(item.getKind(), item.getLabel());
			View button = UiHelper.createActionButton(activity, scale,
					ActionMatcher.toDisplayText(item.getLabel()), !primaryItem,
					new DialogButtonListener(this, dialog, item));
			if (primaryItem) {
				primaryButtons.add(button);
				primary.add(item);
			} else {
				secondaryButtons.add(button);
				secondary.add(item);
			}
		}

		// With no items at all, a single "OK" button is added to the secondary group so the dialog
		// can still be closed.
		if (primaryButtons.isEmpty() && secondaryButtons.isEmpty()) {
			secondaryButtons.add(UiHelper.createActionButton(activity, scale,
					"OK", true, new DialogClickListener(this, dialog)));
		}

		// i is reused here to hold the dialog width, 680 units converted by the current scale.
		i = UiHelper.scaledPixels(scale, 680.0F);
		UiHelper.addSection(root, scale, UiHelper.buildButtonGroup(activity, scale, primaryButtons, secondaryButtons));
		dialog.setContentView(root);
		Window w = dialog.getWindow();
		// A transparent window background leaves the panel's own drawing visible. Because the
		// dialog is not cancelable, key presses go only through DialogKeyDismisser.
		w.setBackgroundDrawable(new ColorDrawable(0));
		w.setLayout(i, ViewGroup.LayoutParams.WRAP_CONTENT);
		w.setDimAmount(0.45F);
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogKeyDismisser(this, dialog, primary,
				secondary));
		return dialog;
	}

	@Override
	public void addChild(ActionItem item) {
		boolean inserted = false;

		for (int i = 0; i < this.children.size(); ++i) {
			if (((ActionItem) this.children.elementAt(i)).getPriority() > item
					.getPriority()) {
				this.children.insertElementAt(item, i);
				inserted = true;
				break;
			}
		}

		if (!inserted) {
			this.children.addElement(item);
		}

		int kind = item.getKind();
		// Kinds 1, 2 and 3 become the builder's negative button and every other kind becomes the
		// positive one. The builder holds one of each, so the fallback dialog shows only the last
		// item set for each role.
		if (kind == 1 || kind == 2 || kind == 3) {
			this.builder.setNegativeButton(item.getLabel(),
					new NegativeButtonListener(this, item));
		} else {
			this.builder.setPositiveButton(item.getLabel(),
					new PositiveButtonListener(this, item));
		}

	}

	@Override
	public void release() {
		// Only the builder dialog reference is cleared, so getDialog can still return a custom
		// dialog built earlier.
		this.builtDialog = null;
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public void show(WebHost host) {
		// The dialog is only created here, not displayed; callers obtain it through getDialog.
		try {
			customDialog = buildDialog(host.getActivity());
		} catch (Throwable e) {
			Log.d("Alert", "dung kieu 6x loi, ve kieu cu: " + e);
			this.customDialog = null;
			this.builtDialog = this.builder.create();
		}

	}

	@Override
	public void removeChild(ActionItem item) {
		this.children.removeElement(item);
	}

	public Dialog getDialog() {
		return this.customDialog != null ? this.customDialog : this.builtDialog;
	}

	public void setDuration(int duration) {
		this.setTimeout(duration);
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public AlertPopup(String title) {
		this(title, null, null, null);
	}

	public AlertPopup(String title, String message, Image img, AlertType type) {
		this.title = title;
		this.message = message;
		this.icon = img;
		this.type = type;
		// The builder uses WebHost.defaultActivity rather than the host passed to show. Title,
		// message and icon are set only when non-null.
		this.builder = new AlertDialog.Builder(WebHost.defaultActivity);
		if (this.title != null) {
			this.builder.setTitle(this.title);
		}

		if (this.message != null) {
			this.builder.setMessage(this.message);
		}

		if (this.icon != null) {
			this.builder.setIcon(new BitmapDrawable(this.icon.getBitmap()));
		}

		this.builder.setCancelable(true);
	}
}
