/*
 * Declares record store operations: opening, flushing, compacting, state queries and reading one
 * record or every record as byte arrays. It holds no code; behaviour comes from implementations.
 */
package unnamed;

/**
 * Both read methods may throw RecordNotFoundException, RecordStoreNotOpenException or RecordStoreException,
 * and callers must handle all three.
 */
public interface RecordStore
{
	public abstract void open();

	/**
	 * Unlike the other state queries, this and getNextRecordId may throw RecordNotFoundException.
	 */
	public abstract int getRecordCount() throws RecordNotFoundException;

	public abstract void flush();

	public abstract int getCapacity();

	public abstract boolean isEmpty();

	public abstract int getNextRecordId() throws RecordNotFoundException;

	public abstract void setDirty(boolean dirty);

	public abstract void compact();

	public abstract byte[] readRecord() throws RecordNotFoundException, RecordStoreNotOpenException,
			RecordStoreException;

	public abstract boolean isOpen();

	public abstract byte[] readAllRecords() throws RecordNotFoundException, RecordStoreNotOpenException,
			RecordStoreException;

	public abstract boolean isValid();
}
