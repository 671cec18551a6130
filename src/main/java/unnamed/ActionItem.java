/*
 * Immutable command value: the constructor sets three final fields once and the getters read them
 * back. Kind and priority are plain ints, and their meaning is left to the code that reads them.
 */
package unnamed;

/**
 * A command shown as a button on a form or alert (the J2ME Command): its label, its kind and its
 * priority. AlertPopup keeps its commands sorted by priority; ActionMatcher reads the kind and the
 * label to tell back/close commands from the others.
 */
public class ActionItem {
	private final String label;
	private final int kind;
	private final int priority;

	public ActionItem(String label, int kind, int priority) {
		this.label = label;
		this.kind = kind;
		this.priority = priority;
	}

	public String getLabel() {
		return this.label;
	}

	public int getKind() {
		return this.kind;
	}

	public int getPriority() {
		return this.priority;
	}
}
