package unnamed;

class VarWidget extends DrawCommand {
	final MapRenderer tileMap;

	public int rowIndex;
	public int selectedIndex = -1;
	public String[] labels;

	public VarWidget(MapRenderer owner, String[] labels, int leftMargin, int topMargin) {
		super(owner);
		this.tileMap = owner;
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
		type = 4;
		this.labels = labels;
		// The backdrop lives on MapRenderer and is loaded only while it is still null.
		if (MapRenderer.backdrop == null) {
			MapRenderer.backdrop = (TileSet) GameUtil.getGlobalObject("VarUIRes");
		}
	}
}
