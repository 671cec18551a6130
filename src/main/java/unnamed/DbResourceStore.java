/*
 * Keeps a ResourceStore's entries in memory rather than on storage. Each group name gets its own
 * Hashtable that maps integer item ids to byte arrays, and the database bytes sit in one field.
 * The superclass drives the protected hooks, and putEntry returns the id that later getEntry and
 * removeEntry calls must pass back.
 */
package unnamed;

import java.util.Hashtable;

public class DbResourceStore extends ResourceStore {
    private static final String DB_PATH = "file:///app_res.db";  
    private GameUtil keyGenerator = new GameUtil();
    private byte[] dbData;
    private Hashtable cacheByGroup = new Hashtable();

    public DbResourceStore(byte max, int type, String serviceInterface, boolean debug) {

        super(max, type, serviceInterface, debug);
        int idx = 0;
        // Registers one table for each of the first max names in groupNames, so the superclass
        // constructor must have filled at least max of them; using a group outside these makes the
        // hooks below throw a NullPointerException on the missing table.
        while (idx < max) {
            this.cacheByGroup.put(this.groupNames[idx], new Hashtable());
            ++idx;
        }
    }

    @Override
    protected void removeEntry(String group, int item) {
        ((Hashtable)this.cacheByGroup.get(group)).remove(new Integer(item));
    }

    @Override
    protected void clearGroup(String group) {
        ((Hashtable)this.cacheByGroup.get(group)).clear();
    }

    @Override
    protected void onOpen() {
    }

    @Override
    protected byte[] getEntry(String group, int item) {
        return (byte[])((Hashtable)this.cacheByGroup.get(group)).get(new Integer(item));
    }

    @Override
    protected byte[] getDb(String name) {
        // One buffer serves every name, so setDb for any name replaces what getDb returns for all
        // of them.
        return this.dbData;
    }

    @Override
    protected int putEntry(String group, byte[] data) {
        int item = this.keyGenerator.nextId();
        ((Hashtable)this.cacheByGroup.get(group)).put(new Integer(item), data);
        return item;
    }

    @Override
    protected void setDb(String name, byte[] data) {
        this.dbData = data;
    }

    @Override
    protected void onClose() {
    }
}
