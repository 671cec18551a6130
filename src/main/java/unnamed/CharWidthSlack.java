/*
 * Returns summed charWidth minus stringWidth for the text, positive when the single widths add up
 * to more; for example, 5 + 5 + 6 against a stringWidth of 15 gives 1.
 */
package unnamed;

public final class CharWidthSlack {
    private CharWidthSlack() {
    }

    public static int measure(final FontMetrics metrics, final String text) {
        int sum = 0;

        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            sum += metrics.charWidth(ch);
        }

        return sum - metrics.stringWidth(text);
    }
}
