/*
 * A single callback given the chosen command item and the widget it was chosen on.
 */
package unnamed;

/**
 * Receives the command chosen on a screen (the J2ME CommandListener); set with
 * Widget.setCommandListener.
 */
public interface Listener {
	void onChanged(ActionItem item, Widget widget);
}
