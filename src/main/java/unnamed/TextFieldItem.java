/*
 * Form text input backed by Android views. show() builds a label and an EditText set up from the
 * constraint flags and the length limit, and the accessors go through the EditText while it exists
 * and through the stored fields otherwise. The low 16 bits of constraints choose an input mode,
 * and higher bits are flags such as PASSWORD. Label changes made while shown are posted to the
 * host's handler and applied by run().
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Form item pairing a label with an EditText. `text` holds the value while no view exists; show()
 * creates the views and releaseViews() saves the typed text and drops them.
 */
public class TextFieldItem extends ViewPanel implements Runnable, Focusable {
  /**
   * Values 0 to 5 are modes compared against the low 16 bits; 65536 and above are single-bit flags
   * OR-ed onto a mode, so PASSWORD|NUMERIC is 65538.
   */
  public static final int ANY = 0;
  public static final int DECIMAL = 5;
  public static final int EMAILADDR = 1;
  public static final int INITIAL_CAPS_SENTENCE = 1048576;
  public static final int INITIAL_CAPS_WORD = 2097152;
  public static final int NON_PREDICTIVE = 524288;
  public static final int NUMERIC = 2;
  public static final int PASSWORD = 65536;
  public static final int PHONENUMBER = 3;
  public static final int SENSITIVE = 262144;
  public static final int URL = 4;
  public static final int UNEDITABLE = 131072;

  private int constraints;
  private EditText inputView;
  private String label;
  private TextView labelView;
  private int maxLength;
  private View rootView;
  private String text;
  private WebHost host;

  public TextFieldItem(
      final String label,
      final String text,
      final int maxLength,
      final int constraints) {
    this.label = label;
    this.text = text;
    this.maxLength = maxLength;
    this.constraints = constraints;
  }

  // Numeric mode without the password flag set.
  static boolean isNumeric(final int constraints) {
    // Example: NUMERIC|NON_PREDICTIVE (524290) masks to 2 and passes, while NUMERIC|PASSWORD
    // (65538) fails the flag test.
    return (0xFFFF & constraints) == NUMERIC && (PASSWORD & constraints) == 0;
  }

  public static EditText createEditText(final int constraints, final Context context) {
    final ArrowKeyMovementMethod backing = new ArrowKeyMovementMethod();
    // Any constraints with the PASSWORD flag, alone or combined such as PASSWORD|NUMERIC, get
    // masking; the others get the single-line transformation.
    final TransformationMethod method =
        (constraints & PASSWORD) != 0
            ? new PasswordTransformationMethod()
            : new SingleLineTransformationMethod();
    final EditText editText = new EditText(context);
    editText.setMovementMethod(backing);
    editText.setTransformationMethod(method);

    // isNumeric excludes PASSWORD, so at most one of the two setInputType calls runs; any other
    // constraints keep the EditText's default input type.
    if ((constraints & PASSWORD) != 0) {
      editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    }

    if (isNumeric(constraints)) {
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    return editText;
  }

  public int getConstraints() {
    return this.constraints;
  }

  public int getMaxLength() {
    return this.maxLength;
  }

  public String getString() {
      EditText editText = this.inputView;
      // Before show() or after releaseViews() this returns the stored text, not live input.
      return editText != null ? editText.getText().toString() : this.text;
  }

  public void setConstraints(final int constraints) {
    this.constraints = constraints;
  }

  public void setMaxLength(final int maxLength) {
    this.maxLength = maxLength;
  }

  public void setString(final String text) {
    // The stored text is updated even while the view exists; releaseViews later replaces it with
    // whatever the EditText then holds.
    this.text = text;

    if (this.inputView != null) {
      this.inputView.setText(text);
    }

    // The logged value is masked whenever the constraints include the PASSWORD flag.
    Log.d("", "TextField.setString(" + ((this.constraints & PASSWORD) != 0 ? "***" : text) + ")");
  }

  @Override
  public void requestFocus() {
    inputView.requestFocus();
  }

  @Override
  public void releaseViews() {
    // Saves the typed text before dropping the view references, so the next show() can restore it;
    // show() must have run first so that inputView is set.
    this.text = this.inputView.getText().toString();
    this.rootView = null;
    this.inputView = null;
    this.labelView = null;
  }

  @Override
  public void run() {
    // Runs on the host handler's thread when setLabel posts it, applying the latest label.
    this.labelView.setText(this.label);
  }

  @Override
  public String getLabel() {
    return this.label;
  }

  @Override
  public View getView() {
    return this.rootView;
  }

  @Override
  public void show(final WebHost host, final ViewGroup parent) {
    // Kept so that setLabel can post label updates later.
    this.host = host;
    final Activity context = host.getActivity();
    final View inflated = host.getUiRunner().inflate(com.minhchaugame.game.R.layout.midpform);
    final LinearLayout layout = (LinearLayout) inflated;
    this.labelView = new TextView(context);
    WebHost.defaultUiRunner.setDefualTypeface(this.labelView);
    this.inputView = TextFieldItem.createEditText(this.constraints, context);
    WebHost.defaultUiRunner.setDefualTypeface(this.inputView);
    this.inputView.setFocusable(true);

    // Numeric mode puts NumericFilter before the length limit; every mode caps input at maxLength
    // characters.
    if (isNumeric(this.constraints)) {
      final InputFilter[] filters = new InputFilter[2];
      filters[0] = new NumericFilter();
      filters[1] = new InputFilter.LengthFilter(this.maxLength);
      this.inputView.setFilters(filters);
    } else {
      final InputFilter[] filters = new InputFilter[1];
      filters[0] = new InputFilter.LengthFilter(this.maxLength);
      this.inputView.setFilters(filters);
    }

    this.labelView.setText(this.label);
    // Restores the stored text into the new EditText, so content survives a releaseViews and show
    // cycle.
    this.inputView.setText(this.text);
    layout.addView(this.labelView);
    layout.addView(this.inputView);
    this.rootView = inflated;
    // Adds 10 pixels of bottom padding below the field.
    layout.setPadding(0, 0, 0, 10);
  }

  @Override
  public void setLabel(final String label) {
    this.label = label;

    if (this.labelView != null) {
      // Posted only while a view exists; otherwise the next show() applies label itself.
      this.host.getHandler().post(this);
    }
  }

  public int getSelectionStart() {
    // Reads the live cursor position, so the view must be shown.
    return this.inputView.getSelectionStart();
  }
}
