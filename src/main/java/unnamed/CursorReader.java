/*
 * Adapts the current row of an Android cursor to DataRow. An integer field is mapped to a column
 * name through the supplied map, and the value is then read from the cursor by that column's
 * index. Every field reports exactly one value and no attributes, so the index arguments are
 * ignored and array reads wrap the single string.
 */
package unnamed;

import android.database.Cursor;

import java.util.Map;

public class CursorReader implements DataRow {

    private Cursor cursor;
    private Map columnNames;

    public CursorReader(Cursor cursor, Map columnNames) {
        this.cursor = cursor;
        this.columnNames = columnNames;
    }

    @Override
    public long getLongValue(int field, int index) {
        // The index argument is ignored because countValues returns 1 for every field.
        String name = this.getColumnName(field);
        return this.getLong(name);
    }

    @Override
    public int countValues(int field) {
        return 1;
    }

    @Override
    public String[] getStringArrayValue(int field, int index) {
        String name = this.getColumnName(field);
        return this.getStringArray(name);
    }

    @Override
    public String getStringValue(int field, int index) {
        String name = this.getColumnName(field);
        return this.getString(name);
    }

    @Override
    public int getAttributes(int field, int index) {
        return 0;
    }

    protected int getColumnIndex(int field) {
        String name = this.getColumnName(field);
        if (name == null) {
            // Only this method stops on an unmapped field; the value getters pass the looked-up
            // name straight to the cursor.
            throw new NullPointerException("no column name for field " + field);
        } else {
            return this.cursor.getColumnIndex(name);
        }
    }

    protected String getColumnName(int field) {
        // The map is raw, so the int field is boxed to an Integer key, and the map must be keyed
        // by Integer for lookups to hit.
        return (String)this.columnNames.get(field);
    }

    public long getLong(String column) {
        Cursor cursor = this.cursor;
        // The column index is looked up again on every read rather than cached.
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    public String getString(String column) {
        Cursor cursor = this.cursor;
        return cursor.getString(cursor.getColumnIndex(column));
    }

    public String[] getStringArray(String column) {
        // Returns a one-element array, which matches countValues returning 1.
        return new String[]{this.getString(column)};
    }
}
