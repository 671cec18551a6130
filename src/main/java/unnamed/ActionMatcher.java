/*
 * Classifies a command first by its kind code and then by its trimmed, lower-cased label checked
 * against a fixed list. It also maps a label to the text shown on its button.
 */
package unnamed;

import java.util.Locale;

/**
 * Tells back/close commands from the others. A form or alert puts them in its first button group,
 * and the Back key runs the first of them.
 */
final class ActionMatcher {
	/** Command kinds BACK and CANCEL. */
	private static final int KIND_BACK = 2, KIND_CANCEL = 3;

	/** Labels that close a screen, in the languages the game's commands use. */
	private static final String[] CLOSE_LABELS = {
			"back", "cancel", "close", "返回", "取消", "关闭",
			"về", "trở về", "quay lại", "đóng", "hủy", "huỷ"
	};

	private ActionMatcher() {
	}

	/**
	 * The kind is checked first, so kinds 2 and 3 match whatever the label. Otherwise the label is
	 * trimmed and lower-cased with Locale.ROOT, so " Back " matches "back"; a null label matches
	 * nothing.
	 */
	static boolean isPrimary(int kind, String label) {
		if (kind == KIND_BACK || kind == KIND_CANCEL) {
			return true;
		}
		if (label == null) {
			return false;
		}
		String key = label.trim().toLowerCase(Locale.ROOT);
		for (int i = 0; i < CLOSE_LABELS.length; i++) {
			if (CLOSE_LABELS[i].equals(key)) {
				return true;
			}
		}
		return false;
	}

	/** The text shown on a command's button; "Back" reads "Trở về", as on the legacy command table. */
	static String toDisplayText(String label) {
		if (label == null) {
			return "";
		}
		// Only the exact string "Back" is replaced; "back" or " Back" pass through unchanged.
		return "Back".equals(label) ? "Trở về" : label;
	}
}
