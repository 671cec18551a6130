package unnamed;

import java.util.Hashtable;

/**
 * Keeps entries in memory in one table per group, plus a single db byte array.
 */
public class DbResourceStore extends ResourceStore {
    private static final String DB_PATH = "file:///app_res.db";  
    private GameUtil keyGenerator = new GameUtil();
    private byte[] dbData;
    private Hashtable cacheByGroup = new Hashtable();

    public DbResourceStore(byte max, int type, String serviceInterface, boolean debug) {

        super(max, type, serviceInterface, debug);
        int idx = 0;
        // Only the first max group names get a table. Any other group name fails when used in
        // these methods.
        while (idx < max) {
            this.cacheByGroup.put(this.groupNames[idx], new Hashtable());
            ++idx;
        }
    }

    @Override
    protected void removeEntry(String max, int item) {
        ((Hashtable)this.cacheByGroup.get(max)).remove(new Integer(item));
    }

    @Override
    protected void clearGroup(String max) {
        ((Hashtable)this.cacheByGroup.get(max)).clear();
    }

    @Override
    protected void onOpen() {
    }

    @Override
    protected byte[] getEntry(String group, int item) {
        return (byte[])((Hashtable)this.cacheByGroup.get(group)).get(new Integer(item));
    }

    @Override
    protected byte[] getDb(String item) {
        // The name is ignored; every name shares the same array.
        return this.dbData;
    }

    @Override
    protected int putEntry(String max, byte[] group) {
        // Ids come from this store's own generator, not from the group.
        int item = this.keyGenerator.nextId();
        ((Hashtable)this.cacheByGroup.get(max)).put(new Integer(item), group);
        return item;
    }

    @Override
    protected void setDb(String max, byte[] item) {
        // Overwrites the previous array whatever the name.
        this.dbData = item;
    }

    @Override
    protected void onClose() {
    }
}
