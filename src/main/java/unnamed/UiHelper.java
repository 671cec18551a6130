/*
 * Static factories for one dark-and-gold look. Every size argument is in dp and is turned into
 * pixels with the scale from getScale, and every background is a rounded GradientDrawable made by
 * box. A dialog is assembled in order: createDialogPanel, then content added to its body, then
 * button rows from buildButtonGroup added with addSection, then optionally keepClearOfKeyboard
 * with the returned frame and scroll. Option chips need styleTextButton after createLabel, since
 * createLabel sets no background or colour.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Builds the views shared by forms, alerts and the donation overlay: a dark panel with gold text,
 * its buttons and option chips. Sizes are given in dp and scaled with getScale.
 */
public final class UiHelper {
	/**
	 * Colours are ARGB. The panel's alpha of 0xF2 leaves it slightly translucent, while the others
	 * are opaque.
	 */
	static final int PANEL_COLOR = 0xF2241610;
	static final int GOLD = 0xFFD9C48F;
	static final int LIGHT_TEXT = 0xFFF2E2B4;
	static final int BUTTON_COLOR = 0xFF4A3320;
	static final int ACCENT_COLOR = 0xFF9C5A1C;

	private UiHelper() {
	}

	/** Pixels per dp on this screen. */
	public static float getScale(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int scaledPixels(float scale, float value) {
		// Rounds to the nearest pixel: scale 1.5 and 22 dp give 33, and scale 0.75 and 10 dp give
		// round(7.5) = 8.
		return Math.round(value * scale);
	}

	public static void setScaledTextSize(TextView view, float scale, float size) {
		// Pixel units are used because the size is already scaled. sp would apply the density a
		// second time, along with the user's font scale.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
	}

	private static GradientDrawable box(float scale, int fill, float radius, int stroke, int strokeColor) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(fill);
		d.setCornerRadius(radius * scale);
		if (stroke > 0) {
			// The stroke is at least one pixel, so a 1 dp border stays visible on low density
			// screens: at scale 0.4 it rounds to 0 and is raised to 1.
			d.setStroke(Math.max(1, scaledPixels(scale, stroke)), strokeColor);
		}
		return d;
	}

	/**
	 * Returns {frame, scroll, body}: a vertical panel with the title (when not null), a scroll
	 * area at most 60% of the screen high, and the body inside it. Buttons go under the scroll
	 * area through addSection.
	 */
	public static Object[] createDialogPanel(Context context, float scale, String title) {
		LinearLayout frame = new LinearLayout(context);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setBackground(box(scale, PANEL_COLOR, 10.0f, 2, GOLD));
		int pad = scaledPixels(scale, 20.0f);
		frame.setPadding(pad, pad, pad, pad);
		if (title != null) {
			TextView head = new TextView(context);
			head.setText(title);
			head.setTextColor(LIGHT_TEXT);
			head.setTypeface(Typeface.DEFAULT_BOLD);
			head.setGravity(Gravity.CENTER_HORIZONTAL);
			setScaledTextSize(head, scale, 24.0f);
			head.setPadding(0, 0, 0, scaledPixels(scale, 12.0f));
			frame.addView(head, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// The scroll area is capped at 60% of the screen height, but never below 90 dp. A 1920 px
		// screen gives 1152, while a 120 px screen at scale 1 gives 72, which is raised to 90.
		int maxHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.6f);
		LayoutHost scroll = new LayoutHost(context, Math.max(maxHeight, scaledPixels(scale, 90.0f)));
		scroll.setFillViewport(false);
		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(body, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Callers cast the entries by position, so the order frame, scroll, body must be kept.
		return new Object[] { frame, scroll, body };
	}

	/** A command button; accent marks the action commands, plain ones close or go back. */
	public static View createActionButton(Context context, float scale, String label, boolean accent,
			View.OnClickListener click) {
		TextView button = new TextView(context);
		button.setText(label);
		button.setTextColor(0xFFFFFFFF);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		setScaledTextSize(button, scale, 17.0f);
		button.setGravity(Gravity.CENTER);
		button.setBackground(box(scale, accent ? ACCENT_COLOR : BUTTON_COLOR, 6.0f, 1, GOLD));
		int px = scaledPixels(scale, 22.0f);
		button.setPadding(px, 0, px, 0);
		// Even a short label gets a button of at least 128 by 44 dp.
		button.setMinWidth(scaledPixels(scale, 128.0f));
		button.setMinHeight(scaledPixels(scale, 44.0f));
		button.setFocusable(true);
		button.setClickable(true);
		button.setOnClickListener(click);
		return button;
	}

	/** One row: the first group on the left, the second on the right. */
	public static View buildButtonGroup(Context context, float scale, List first, List second) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int gap = scaledPixels(scale, 10.0f);
		// Elements of the raw lists are cast to View, so any other element throws
		// ClassCastException.
		for (int i = 0; i < first.size(); i++) {
			addButton(row, (View) first.get(i), gap);
		}
		View spacer = new View(context);
		// With zero width and weight 1, the spacer takes all the leftover width and pushes the
		// second group to the right edge. With both lists empty, the row holds only the spacer.
		row.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1.0f));
		for (int i = 0; i < second.size(); i++) {
			addButton(row, (View) second.get(i), gap);
		}
		return row;
	}

	private static void addButton(LinearLayout row, View button, int gap) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// There is no margin before the first child. The spacer counts as a child, so the first
		// button of the second group also gets the gap.
		if (row.getChildCount() > 0) {
			lp.leftMargin = gap;
		}
		row.addView(button, lp);
	}

	public static void addSection(LinearLayout frame, float scale, View section) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = scaledPixels(scale, 14.0f);
		frame.addView(section, lp);
	}

	/** An option chip of an exclusive choice; styleTextButton marks the chosen one. */
	public static TextView createLabel(Context context, float scale, String text) {
		TextView chip = new TextView(context);
		chip.setText(text);
		chip.setGravity(Gravity.CENTER);
		setScaledTextSize(chip, scale, 18.0f);
		int h = scaledPixels(scale, 14.0f);
		int v = scaledPixels(scale, 8.0f);
		chip.setPadding(h, v, h, v);
		chip.setMinWidth(scaledPixels(scale, 64.0f));
		chip.setFocusable(true);
		chip.setClickable(true);
		return chip;
	}

	public static void styleTextButton(TextView chip, float scale, boolean checked) {
		// Checked chips are filled gold with dark bold text; unchecked ones are transparent with a
		// gold outline and light text.
		chip.setBackground(box(scale, checked ? GOLD : 0x00000000, 16.0f, 1, GOLD));
		chip.setTextColor(checked ? 0xFF2D120B : LIGHT_TEXT);
		chip.setTypeface(checked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		// Keeps the view's selected state in step, so isSelected reports the choice.
		chip.setSelected(checked);
	}

	/** Background of a text box: white, with a gold border while it has the focus. */
	public static Drawable focusSelector(float scale) {
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so the focused entry must come
		// before the catch-all. If the order were reversed, the unfocused box would always win.
		states.addState(new int[] { android.R.attr.state_focused },
				box(scale, 0xFFFFFFFF, 6.0f, 2, GOLD));
		// An empty state set matches every state.
		states.addState(new int[0], box(scale, 0xFFFFFFFF, 6.0f, 1, 0xFF8A8A8A));
		return states;
	}

	/**
	 * Keeps the panel clear of the soft keyboard while it is in a window: moves it up, and
	 * shortens the scroll area when moving is not enough.
	 */
	public static void keepClearOfKeyboard(LinearLayout frame, LayoutHost scroll, float scale) {
		// The listener receives the scroll area's current maxHeight, which is the cap chosen in
		// createDialogPanel, as its reference height.
		frame.addOnAttachStateChangeListener(new GlobalLayoutAttachListener(
				new KeyboardLayoutListener(frame, scale, scroll, scroll.maxHeight)));
	}
}
