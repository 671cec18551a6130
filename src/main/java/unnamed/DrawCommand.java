/*
 * A plain record of one deferred draw: the queue fills the public fields, and draw replays it on
 * the painter it is handed. draw switches on type and casts content to the matching class, so
 * content must hold that class or the cast throws. Types outside 0-3 fall to the default branch
 * and draw nothing.
 */
package unnamed;

/**
 * A draw queued by MapRenderer and run by its flushCommands after the map and entities, at
 * view-relative x, y. type 0 is a text label (content String; width carries the text color and
 * height the outline color, as MapRenderer's label queue is filled); 1 a SpriteFrame; 2 a
 * FrameSprite; 3 a TileSet frame (the frame number in width) placed by anchor. VarWidget (type 4)
 * is queued the same way and draws nothing here.
 */
public class DrawCommand {
	protected final MapRenderer owner;
	public int type;
	public Object content;
	public int x;
	public int y;
	public int width;
	public int height;
	public int anchor;
	public boolean outlined;
	public int leftMargin;
	public int topMargin;

	public DrawCommand(MapRenderer owner) {
		this.owner = owner;
	}

	public void draw(CanvasPainter g) {
		switch (type) {
		case 0:
			// Outlined labels pass both colors to GameUtil. Plain ones first set the text color
			// from width, because drawTextOffset takes no color.
			if (outlined) {
				GameUtil.drawOutlinedString(g, (String) content, x, y, width, height, anchor);
			} else {
				g.setColor(width);
				GameUtil.drawTextOffset(g, (String) content, x, y, anchor);
			}
			break;
		case 1:
			// As SpriteManager draws a running frame effect: progress is width * 100 / right.
			SpriteFrame f = (SpriteFrame) content;
			f.draw(g, x, y, f.left, f.frame, f.top, f.width * 100 / f.right, f.width);
			break;
		case 2:
			((FrameSprite) content).draw(g, x, y);
			break;
		case 3:
			((TileSet) content).drawAnchored(g, width, x, y, 0, anchor);
			break;
		default:
			break;
		}
	}
}
