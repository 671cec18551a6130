package unnamed;

/**
 * The kind of an alert (the J2ME AlertType); AlertPopup only keeps it.
 */
public class AlertType {
}
