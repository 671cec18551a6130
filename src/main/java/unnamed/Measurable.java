/*
 * Extends StatSource with measure, which maps an int to an int, and a height getter.
 */
package unnamed;

public interface Measurable extends StatSource {
	int measure(int value);

	int getHeight();
}
