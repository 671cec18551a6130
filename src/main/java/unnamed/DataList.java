/*
 * List contract: elements enumerates the items and close ends use of the list, and both may throw
 * DataException; hasColumn tests a field number.
 */
package unnamed;

import java.util.Enumeration;

/**
 * A list of items (DataRow) with a name and the fields it supports.
 */
public interface DataList {
    Enumeration elements() throws DataException;

    void close() throws DataException;

    String getName();

    boolean hasColumn(int field);
}
