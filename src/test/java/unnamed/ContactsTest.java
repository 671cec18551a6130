/*
 * Fills a stub people provider through the ContentResolver and reads it back through the list
 * ChannelFactory creates, checking the fields each DataRow carries. The stub answers only once
 * registered in the first test; the second test registers nothing, so its query has no provider.
 * Rows come back in insertion order.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contact list (J2ME PIM) the ChannelFactory opens, over the ContentResolver's people. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /** The device's people, as the contacts provider answers a projection. */
    public static class People extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids are assigned by position, as strings: the first insert gets "1", the second "2",
            // which the list reports as field 17.
            values.put("_id", String.valueOf(rows.size() + 1));
            rows.add(values);
            return Uri.withAppendedPath(uri, values.getAsString("_id"));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns, with null where a row lacks one;
            // selection, arguments and order are ignored, so rows stay in insertion order.
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues v : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) row[i] = v.get(projection[i]);
                c.addRow(row);
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before public void host() {
        // insert() below reaches the provider through this activity's ContentResolver, so it is
        // set before any test body runs.
        WebHost.defaultActivity = Robolectric.buildActivity(Activity.class).get();
        new WebHost() {
            @Override protected void onDestroyApp(boolean fresh) { }
            @Override protected void onPauseApp() { }
            @Override protected void onStartApp() { }
        };
    }

    static void insert(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("number", number);
        WebHost.defaultActivity.getContentResolver().insert(Contacts.People.CONTENT_URI, v);
    }

    @Test public void listsPeopleWithTheirNamesAndNumbers() throws Exception {
        // Registering under Contacts.AUTHORITY lets Contacts.People.CONTENT_URI reach the stub.
        Robolectric.setupContentProvider(People.class, Contacts.AUTHORITY);
        insert("Lan", "0901234567");
        insert("Minh", "0907654321");

        DataList list = ChannelFactory.getInstance().create(ChannelFactory.KIND_PRIMARY, 1);
        assertEquals("Contacts", list.getName());
        // Field 6 holds the name, 15 the number and 17 the row id; 103 is not offered.
        assertTrue(list.hasColumn(6) && list.hasColumn(15) && !list.hasColumn(103));
        List<String> got = new ArrayList<>();
        for (Enumeration e = list.elements(); e.hasMoreElements(); ) {
            DataRow person = (DataRow) e.nextElement();
            assertEquals(1, person.countValues(6));
            got.add(person.getStringValue(6, 0) + " " + person.getStringValue(15, 0) + " #" + person.getStringValue(17, 0));
        }
        assertEquals(List.of("Lan 0901234567 #1", "Minh 0907654321 #2"), got);
        list.close();
    }

    @Test public void aQueryWithNoProviderIsADataException() {
        try {
            // With no provider registered the people query has no answer, and the list reports a
            // DataException naming the URI.
            ChannelFactory.getInstance().create(ChannelFactory.KIND_PRIMARY, 1).elements();
            fail();
        } catch (DataException expected) {
            assertTrue(expected.getMessage().startsWith("invalid query content://contacts/people"));
        }
    }
}
