/*
 * Gives the text item focus first, so that the form container's findFocus can report it. It then
 * hands the focused view to the InputMethodManager. If the form has no container, or nothing
 * inside it holds focus, no keyboard request is made. Any failure, including an Error, is logged
 * under the tag "Form" and swallowed, so run never throws to whoever runs the task.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Posted task that refreshes the text item, then asks the input method to show the keyboard for
 * whatever view holds focus in the form.
 */
class ShowDialogKeyboardTask implements Runnable {

    final FormPage form;
    final TextFieldItem item;
    final WebHost host;

    ShowDialogKeyboardTask(FormPage form, TextFieldItem item, WebHost host) {
        this.form = form;
        this.item = item;
        this.host = host;
    }

    @Override
    public void run() {
        try {
            this.item.requestFocus();
            View focused;
            if (this.form.container == null) {
                focused = null;
            } else {
                focused = this.form.container.findFocus();
            }

            if (focused != null) {
                // "input_method" is the platform's input method service name. Flag 1 is
                // InputMethodManager.SHOW_IMPLICIT.
                InputMethodManager inputManager = (InputMethodManager)this.host.getActivity().getSystemService("input_method");
                // getSystemService may give null, and then the keyboard request is dropped without
                // a message.
                if (inputManager != null) {
                    inputManager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        } catch (Throwable e) {
            Log.d("Form", "bat ban phim that bai: " + e);
        }

    }
}
