/*
 * Declares resolve, which maps a type code and an argument to an object, and a NONE code of 0.
 */
package unnamed;

public interface ValueProvider extends BaseLookup {

	int NONE = 0;

	Object resolve(int typeCode, Object argument);
}
