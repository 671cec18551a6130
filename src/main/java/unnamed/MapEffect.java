/*
 * A decoration placed at x, y in map coordinates and drawn relative to the camera. With an
 * animation, index picks the animation, and the frame follows the global GameCanvas.frameCount, so
 * effects sharing an animation stay in step. Otherwise index picks a tile, drawn into width by
 * height.
 */
package unnamed;

class MapEffect {

	Animation animation;
	TileSet tiles;
	int index;
	int x;
	int y;
	int width;
	int height;

	public MapEffect(Animation anim, TileSet tiles, int index, int x, int y, int width, int height) {
		this.animation = anim;
		this.tiles = tiles;
		this.index = index;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Animation wins over tiles; an index past the count draws nothing.
	 */
	public void draw(CanvasPainter painter, int camX, int camY) {
		if (this.animation == null) {
			if (this.tiles != null) {
				if (this.index < this.tiles.getSourceHeight()) {
					this.tiles.drawAnchored(painter, this.index, x - camX, y - camY, width, height);
				}
			}
		} else if (this.index < this.animation.getAnimCount()) {
			int turn = this.animation.getFrameCount(this.index);
			// Counter 25 with duration 10 gives cycle 5; a zero duration throws.
			int cycle = GameCanvas.frameCount % turn;
			this.animation.drawFrame(painter, this.index, cycle, x - camX, y - camY);
		}
	}
}
