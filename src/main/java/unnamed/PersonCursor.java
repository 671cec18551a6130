/*
 * Gives typed access to one contact row of a cursor, using the column names and types that every
 * ContactsDataSource row shares.
 */
package unnamed;

import android.database.Cursor;

/**
 * One contact of a ContactsDataSource, read from the cursor's current row.
 */
class PersonCursor extends TypedCursorRow {
    final ContactsDataSource list;

    PersonCursor(ContactsDataSource list, Cursor cursor) {
        super(cursor, ContactsDataSource.columnNames, ContactsDataSource.columnTypes);
        this.list = list;
    }
}
