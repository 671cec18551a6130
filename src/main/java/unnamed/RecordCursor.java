/*
 * Hands out the ids in order from an array fetched once, and reads a record's bytes only when
 * nextRecord asks. After destroy drops the array, hasNext is false and the next calls throw
 * RecordNotFoundException.
 */
package unnamed;

/**
 * Walks the record ids a RecordFile had when the walk began.
 */
public class RecordCursor {
    private final RecordFile file;
    private int[] ids;
    private int next;

    RecordCursor(RecordFile file, int[] ids) {
        this.file = file;
        this.ids = ids;
    }

    public boolean hasNext() {
        return this.ids != null && this.next < this.ids.length;
    }

    public int nextRecordId() throws RecordStoreException {
        if (!this.hasNext()) {
            throw new RecordNotFoundException("no next record");
        }
        return this.ids[this.next++];
    }

    public byte[] nextRecord() throws RecordStoreException {
        // The position advances even if the read fails, so the next call moves past a record that
        // has since been deleted.
        return this.file.readRecordBytes(this.nextRecordId());
    }

    public void destroy() {
        this.ids = null;
    }
}
