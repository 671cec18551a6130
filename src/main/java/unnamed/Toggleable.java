/*
 * Declares an object with an integer mode, a reset, and an enabled flag that can be set and read.
 */
package unnamed;

public interface  Toggleable {

	public abstract void setMode(int mode);
	
	public abstract void reset();
	
	public abstract void setEnabled(boolean enabled);
	
	public abstract boolean isEnabled();
}
