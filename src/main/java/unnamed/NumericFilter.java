/*
 * Android calls filter on each edit, with source from start to end as the new text and dest from
 * dstart to dend as the span it replaces; the filter keeps dest a valid integer by rejecting or
 * trimming that new text.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for a NUMERIC text field: an integer, that is digits with an optional leading '-'.
 * Characters that would break that form are dropped from the typed or pasted text.
 */
class NumericFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Nothing may go in front of a leading '-' that stays.
		if (dend < dest.length() && dest.charAt(dend) == '-') {
			// A pure deletion (start equals end) gets null and goes through; anything else gets
			// "", so typing 3 in front of "-5" is dropped.
			return start < end ? "" : null;
		}
		StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			// A '-' is kept only where it becomes the first character of the text.
			if ((c >= '0' && c <= '9') || (c == '-' && dstart == 0 && kept.length() == 0)) {
				kept.append(c);
			}
		}
		// null accepts the edit unchanged; otherwise only the kept characters go in, so pasting
		// "1a2" inserts "12".
		return kept.length() == end - start ? null : kept.toString();
	}
}
