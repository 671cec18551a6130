/*
 * Subclasses supply createRow. elements wraps each query's cursor in a CursorEnumeration, which
 * calls createRow once per row. close closes every cursor that elements has opened and then
 * forgets them, so one close covers all the enumerations handed out. The static helpers copy a
 * collection of strings into an array, optionally placing them after a prefix.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Runs a projection query on a content URI and keeps the opened cursors until closed.
 */
public abstract class QueryProvider implements DataList {

	private String tableName;

	protected ContentResolver resolver;

	private Uri uri;
	private String[] projection;
	private Collection cursors;

	protected QueryProvider(String tableName, ContentResolver resolver, Uri uri, String[] projection) 
	{
		this.tableName = tableName;
		this.resolver = resolver;
		this.uri = uri;
		this.projection = projection;
		this.cursors = new ArrayList();
	}

	public static final String[] toArray (Collection values) 
	{ 
		// With an empty prefix the result is just the collection's strings, in iteration order.
		return toArrayWith(values, new String[0]); 
	}

	public static final String[] toArrayWith (Collection values, String[] prefix) 
	{
		// Example: a prefix of 2 and 3 values give length 5, with the prefix in slots 0 and 1 and
		// the values in slots 2 to 4.
		String[] result = new String[values.size() + prefix.length];
		System.arraycopy(prefix, 0, result, 0, prefix.length);
		
		int index = prefix.length;
		Iterator iterator = values.iterator();

		while(true) {
			if(!iterator.hasNext()) {
				return result;
			}
		
			// Each element is cast, so an element that is not a String throws ClassCastException.
			String value = (String)iterator.next();
			result[index] = value;
			++index;
		}
	}

	/**
	 * Queries the URI with the projection.
	 */
	@Override
	public Enumeration elements() throws DataException {
		Cursor cursor = this.resolver.query(this.uri, this.projection, null, null, null);
		if(cursor == null) {
		
			// A null cursor becomes a DataException whose message holds the URI and the projection
			// columns.
			StringBuilder columns = new StringBuilder();
		
			for(int i = 0; i < this.projection.length; ++i) {	
				columns.append(this.projection[i]);
			
				// The separator goes only between names, so a projection of a and b reads "a, b".
				if(i < this.projection.length - 1) {
					columns.append(", ");
				}
			}
		
			throw new DataException("invalid query " + this.uri.toString() + " " + columns);
		} 
		else 
		{
			// The cursor is recorded before it is returned, so close can release it even if the
			// enumeration is never finished.
			this.cursors.add(cursor);
			return new CursorEnumeration(this, cursor);
		}
	}

	@Override
	public void close() throws DataException {
	
		Iterator iterator = this.cursors.iterator();
	
		while(iterator.hasNext()) {
		
			Cursor cursor = (Cursor)iterator.next();
			cursor.close();
		}
	
		// Clearing the list lets close be called again without closing the same cursors a second
		// time.
		this.cursors.clear();
	}

	@Override
	public String getName() {
		return this.tableName;
	}

	protected abstract DataRow createRow(Cursor cursor);
}
