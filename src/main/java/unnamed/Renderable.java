/*
 * Declares a single render method with no arguments and no result.
 */
package unnamed;

public interface  Renderable {

	public abstract void render();
}
