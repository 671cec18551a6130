package unnamed;

import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The helper class to read the database cursor and provides typed getXXX() methods
 */
public class TypedCursorRow extends CursorReader {
    private Map<String, Object> typedValues;

    /**
     * columnTypes maps each column name to a Class. All values are read once here, and the getters
     * return that snapshot by column name, ignoring base.
     */
    public TypedCursorRow(Cursor cursor, Map columnNames, Map columnTypes) {
        super(cursor, columnNames);
        typedValues = new HashMap<String, Object>(columnTypes.size());
        populate(columnTypes);
    }

    @Override
    public long getLongValue(int columnIdx, int base) {
        // Only Date columns are stored as a Long. Any other or unlisted column throws here instead
        // of returning a default.
        return (Long) typedValues.get(getColumnName(columnIdx));
    }

    // Return the string array
    @Override
    public String[] getStringArrayValue(int columnIdx, int base) {
        return (String[]) typedValues.get(getColumnName(columnIdx));
    }

    // To return the string from the cursor
    @Override
    public String getStringValue(int columnIdx, int base) {
        return (String) typedValues.get(getColumnName(columnIdx));
    }

    //  To populate  the values from the cursor
    protected void populate(Map types) {
        for (String name : (Set<String>) types.keySet()) {
            Object value = null;
            // Types other than String, String[] and Date are stored as null. A Date is kept as its
            // long value.
            Class cls = (Class) types.get(name);
            if (cls == String.class) {
                value = super.getString(name);
            } else if (cls == String[].class) {
                value = super.getStringArray(name);
            } else if (cls == Date.class) {
                value = super.getLong(name);
            }
            typedValues.put(name, value);
        }
    }
}
