/*
 * Passes the sizes 5, 6, 5, 0 to SizeConfigChooser, then 16 when depth is set or 0 otherwise, then
 * 0.
 */
package unnamed;

class DepthConfigChooser extends SizeConfigChooser {
	public DepthConfigChooser(final SoftwareSurfaceView view, boolean depth) {
		super(view, 5, 6, 5, 0, depth ? 16 : 0, 0);
	}
}
