/*
 * Walks an Android cursor one row at a time, having the owning QueryProvider turn the current row
 * into a DataRow before the cursor moves on.
 */
package unnamed;

import android.database.Cursor;

import java.util.Enumeration;

class CursorEnumeration implements Enumeration {

    final QueryProvider owner;
    private Cursor cursor;

    public CursorEnumeration(QueryProvider owner, Cursor cursor) {
        this.owner = owner;
        this.cursor = cursor;
        // For an empty cursor this leaves it after the last row, so hasMoreElements is false at
        // once.
        this.cursor.moveToFirst();
    }

    @Override
    public boolean hasMoreElements() {
        return !this.cursor.isAfterLast();
    }

    @Override
    public Object nextElement() {
        DataRow row = this.owner.createRow(this.cursor);
        this.cursor.moveToNext();
        return row;
    }
}
