package unnamed;

class VarWidget extends BaseWidget {
	final TileMap tileMap;

	public int rowIndex;
	public int selectedIndex = -1;
	public String[] labels;

	public VarWidget(TileMap owner, String[] labels, int leftMargin, int topMargin) {
		super(owner);
		this.tileMap = owner;
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
		kind = 4;
		this.labels = labels;
		// The backdrop lives on TileMap and is loaded only while it is still null.
		if (TileMap.backdrop == null) {
			TileMap.backdrop = (AnimationData) MathUtil.getGlobalObject("VarUIRes");
		}
	}
}
