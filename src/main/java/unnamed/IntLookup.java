/*
 * Declares key-to-index lookups for int and long keys, plus per-index value and offset accessors,
 * on top of BaseLookup.
 */
package unnamed;

public interface IntLookup extends BaseLookup {

    int findIndex(int key);

    int toIndex(long key);

    long getValue(int index);

    int getOffset(int index);

}
