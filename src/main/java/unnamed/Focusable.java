/*
 * The single callback lets the keyboard task give focus back first.
 */
package unnamed;

/**
 * An item that can take the input focus again (ShowKeyboardTask calls it before showing the keyboard).
 */
public interface Focusable {
	void requestFocus();
}
