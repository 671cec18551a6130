/*
 * Runnable that focuses a form's text field, then asks the input method service to show the soft
 * keyboard for whichever view inside the owner's container now holds focus. Nothing is shown when
 * the container is null or has no focused view. Any Throwable is caught and logged under the Form
 * tag, so no failure leaves run.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardTask implements Runnable {
  final FormPage owner;
  final TextFieldItem textField;
  final WebHost host;

  ShowKeyboardTask(final FormPage owner, final TextFieldItem textField, final WebHost host) {
    this.owner = owner;
    this.textField = textField;
    this.host = host;
  }

  @Override
  public void run() {
    try {
      this.textField.requestFocus();

      final View focused;
      if (this.owner.container == null) {
        focused = null;
      } else {
        focused = this.owner.container.findFocus();
      }

      if (focused != null) {
        final InputMethodManager inputManager =
            (InputMethodManager) this.host.getActivity().getSystemService("input_method");

        if (inputManager != null) {
          inputManager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
      }
    } catch (Throwable e) {
      final StringBuilder message = new StringBuilder();
      message.append("bat ban phim that bai: ");
      message.append(e);
      Log.d("Form", message.toString());
    }
  }
}
