/*
 * Read-only access to an item's values, each addressed by field number and value index;
 * countValues says how many values a field holds.
 */
package unnamed;

/**
 * One item of a list (a contact): values by field number and value index.
 */
public interface DataRow {
    long getLongValue(int field, int index);

    int countValues(int field);

    String[] getStringArrayValue(int field, int index);

    String getStringValue(int field, int index);

    int getAttributes(int field, int index);
}
