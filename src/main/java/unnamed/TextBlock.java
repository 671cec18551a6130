/*
 * Plain data holder whose public fields are read and written directly; the area is x, y, width and
 * height.
 */
package unnamed;

/**
 * A touch region SceneRenderer keeps for a text message: its tag, area and flags, whether it
 * takes touches (enabled) and whether its area scrolls with the message clip (useClip).
 */
public class TextBlock {
	public int tag;
	public int x;
	public int y;
	public int width;
	public int height;
	public int flags;
	public boolean enabled;
	public boolean useClip;
}
