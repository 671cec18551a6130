/*
 * Extends BaseLookup with a count, a lookup from position to index, and current and total values.
 */
package unnamed;

public interface  Sequence extends BaseLookup {

	public abstract int getCount();
	
	public abstract int getIndexAt(int position);
	
	public abstract int getCurrent();
	
	public abstract int getTotal();
}
