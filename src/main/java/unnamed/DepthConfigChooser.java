package unnamed;

class DepthConfigChooser extends SizeConfigChooser {
	final SoftwareSurfaceView view2;
	public DepthConfigChooser(final SoftwareSurfaceView view2, boolean depth) {
		// Requests 5/6/5 red/green/blue bits, no alpha, no stencil, and a 16-bit depth buffer only
		// when depth is true.
		super(view2, 5, 6, 5, 0, depth ? 16 : 0, 0);
		this.view2 = view2;
	}
}
