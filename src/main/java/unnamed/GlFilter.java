/*
 * Declares one method that takes an OpenGL ES GL object and returns a GL to use in its place.
 */
package unnamed;

import javax.microedition.khronos.opengles.GL;

public interface  GlFilter {

	public abstract GL apply(GL gl);
}
