/*
 * Handles the keyboard action of a form field. Next or Enter moves focus to the following field.
 * When there is no following field, Done or Enter makes the owning FormPage dispatch its
 * fallbackItem. Enter acts only when the key is released.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

class EditorActionHandler implements TextView.OnEditorActionListener {

    final FormPage owner;
    final EditText nextField;

    EditorActionHandler(FormPage owner, EditText nextField) {
        this.owner = owner;
        this.nextField = nextField;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        boolean isEnter = false;

        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            isEnter = true;
        }

        // The Enter key-down is consumed so the field does not handle Enter itself while the
        // action waits for ACTION_UP.
        if (isEnter && event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }

        if (this.nextField != null && (actionId == EditorInfo.IME_ACTION_NEXT || isEnter)) {
            this.nextField.requestFocus();
            return true;
        }

        if (this.nextField == null && (actionId == EditorInfo.IME_ACTION_DONE || isEnter)) {
            // The result reported to the view is whatever dispatchAction returns.
            handled = this.owner.dispatchAction(this.owner.fallbackItem);
        }

        return handled;
    }
}
