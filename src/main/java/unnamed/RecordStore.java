package unnamed;

/**
 * Both read methods may throw NamedItem, ProtocolException or GameWorldFailure, and callers must
 * handle all three.
 */
public interface RecordStore
{
	public abstract void open();

	public abstract int getRecordCount() throws NamedItem;

	public abstract void flush();

	public abstract int getCapacity();

	public abstract boolean isEmpty();

	public abstract int getNextRecordId() throws NamedItem;

	public abstract void setDirty(boolean dirty);

	public abstract void compact();

	public abstract byte[] readRecord() throws NamedItem, ProtocolException,
			GameWorldFailure;

	public abstract boolean isOpen();

	public abstract byte[] readAllRecords() throws NamedItem, ProtocolException,
			GameWorldFailure;

	public abstract boolean isValid();
}
