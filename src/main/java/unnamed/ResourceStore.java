/*
 * Routes each write by name either to a numbered entry of a group or to a per-name db array, with
 * the storage itself supplied by the subclass through the abstract hooks. The subclass's storage
 * is opened lazily by the first write and closed only by commit(true) while open, so a batch of
 * stores followed by one commit shares a single open.
 */
package unnamed;

/**
 * Base of the stores the async loader writes to (request types 110 and 111): named groups of
 * numbered entries plus one db array per name, kept by the subclass through the hooks below. The
 * store opens on its first write and closes on a commit that asks for it.
 */
public abstract class ResourceStore {
    /**
     * One name per group; max 3 with serviceInterface "s" gives "s0", "s1" and "s2". A name
     * matching none of these goes to setDb.
     */
    protected String[] groupNames;
    protected final boolean debug;
    private boolean opened;

    /**
     * Makes max groups, named serviceInterface plus their index; the store keeps no use for type.
     */
    protected ResourceStore(byte max, int type, String serviceInterface, boolean debug) {
        this.debug = debug;
        this.groupNames = new String[max];
        for (int i = 0; i < max; i++) {
            this.groupNames[i] = serviceInterface + i;
        }
    }

    /**
     * Writes data under name. A group name adds the data as a new entry of that group, or with null
     * data removes the entry numbered flag; any other name replaces that name's db array.
     */
    public void store(String name, byte[] data, int flag) {
        // Because opening waits for a write, commit(true) with no write since the last close does
        // nothing.
        if (!this.opened) {
            this.onOpen();
            this.opened = true;
        }
        // Linear scan with exact string comparison; flag matters only when removing an entry.
        for (int i = 0; i < this.groupNames.length; i++) {
            if (this.groupNames[i].equals(name)) {
                if (data == null) {
                    this.removeEntry(name, flag);
                } else {
                    int id = this.putEntry(name, data);
                    if (this.debug) {
                        System.out.println("[store] " + name + " #" + id + " " + data.length + " bytes");
                    }
                }
                return;
            }
        }
        // Also reached with null data; what a null array means is left to setDb.
        this.setDb(name, data);
    }

    /**
     * Ends a batch of writes; with close, the store is closed until the next write.
     */
    public void commit(boolean close) {
        if (close && this.opened) {
            this.onClose();
            this.opened = false;
        }
    }

    protected abstract void removeEntry(String group, int item);

    protected abstract void clearGroup(String group);

    protected abstract void onOpen();

    protected abstract byte[] getEntry(String group, int item);

    protected abstract byte[] getDb(String name);

    protected abstract int putEntry(String group, byte[] data);

    protected abstract void setDb(String name, byte[] data);

    protected abstract void onClose();
}
