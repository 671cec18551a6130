/*
 * Exposes the platform's People contacts as a QueryProvider named "Contacts". Its column maps tie
 * integer field ids to column names and types, the constructor queries those names plus
 * primary_email and primary_phone, and every cursor row is wrapped in a PersonCursor.
 */
package unnamed;

import android.database.Cursor;
import android.provider.Contacts;

import java.util.HashMap;
import java.util.Map;

public class ContactsDataSource extends QueryProvider implements ContactList {
  /**
   * Keyed by integer field id, and hasColumn checks these keys, so only ids 17, 6 and 15 count as
   * present.
   */
  static final Map columnNames = new HashMap();
  static final Map columnTypes = new HashMap();

  static {
    columnNames.put(new Integer(17), "_id");
    columnTypes.put("_id", java.lang.String.class);
    columnNames.put(new Integer(6), "name");
    columnTypes.put("name", java.lang.String.class);
    columnNames.put(new Integer(15), "number");
    columnTypes.put("number", java.lang.String.class);
  }

  public ContactsDataSource() {
    super(
        "Contacts",
        WebHost.wHost.getActivity().getContentResolver(),
        Contacts.People.CONTENT_URI,
        QueryProvider.toArrayWith(
            ContactsDataSource.columnNames.values(), new String[] {"primary_email", "primary_phone"}));
  }

  @Override
  public boolean hasColumn(final int column) {
    return columnNames.containsKey(new Integer(column));
  }

  @Override
  protected DataRow createRow(final Cursor cursor) {
    return new PersonCursor(this, cursor);
  }
}
