/*
 * An icon unit tied to a parent unit. create copies the parent's active child sprite into the
 * icon's own state, selects frame iconId on the copy and pauses it, and the icon keeps that frame
 * until setIconFrame picks another. tick advances the state only while playing is set. draw and
 * drawIcon can narrow the clip to clipRect and set the previous clip back afterwards. Selection is
 * delegated to the parent, and removeFromPool drops the icon's count key from GameState.effects.
 */
package unnamed;

public class IconItem extends Unit
{
	private static final GameUtil util = new GameUtil();
	
	private Unit parent;
	private FrameSprite icon;
	private boolean playing;
	private int[] clipRect;
	
	public IconItem (int type, int id)
	{
		super(type, id, -2);
	}
	
	public static IconItem create (Unit owner, int iconId)
	{
		// Returns null unless the owner has a state with an active child, so callers must check
		// the result.
		if (owner != null && owner.state != null && owner.state.findActiveChild() != null)
		{
			// Every icon takes its id from the one static GameUtil shared by the class.
			IconItem item = new IconItem(100, util.nextId());
			item.scriptVm = Context2.get("game_icon").create();
			item.setNameWithTags(owner.getName());
			item.parent   = owner;
			item.playing  = true;
			item.icon	  = owner.state.findActiveChild();
			
			item.state.addChild(item.icon.copy());
			// The copied sprite is started at frame iconId and then paused straight away, which
			// leaves it parked on that frame.
			item.state.playChildAnim(item.icon.getName(), iconId, 0, -1, null, true);
			item.state.pauseChild(item.icon.getName());
			item.state.setPosition(0, 0);
			
			return item;
		}

		return null;
	}
	
	public void setIconFrame (int frameIndex)
	{
		state.playChildAnim(icon.getName(), frameIndex, 0, -1, null, true);
	}
	
	public void setHidden2 (boolean playing)
	{
		// Sets the flag that gates tick; false stops tick from advancing the state.
		this.playing = playing;
	}
	
	public void setOffset (int x, int y)
	{
		state.setPosition(x, y);
	}
	
	public void setFocusable (boolean visible)
	{
		state.setVisible(visible);
	}
	
	@Override
	public void tick()
	{
		// The animation advances only while playing is true, which create sets.
		if (playing)
		{
			state.tick();
		}
	}
	
	@Override
	public void draw (CanvasPainter g, int offsetX, int offsetY)
	{
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		
		// The current clip is saved first so that it can be set back after drawing.
		if (clipRect != null)
		{
			x = g.getClipLeft();
			y = g.getClipTop();
			w = g.getClipWidth();
			h = g.getClipHeight();
			int[] bounds = state.getBounds();
			// Here clipRect is relative to the state's bounds. Example: bounds at (40,20) and
			// clipRect (2,3,16,16) give the clip (42,23,16,16).
			g.pushClip(bounds[0] + clipRect[0], bounds[1] + clipRect[1], clipRect[2], clipRect[3]);
		}
		
		state.draw(g, offsetX, offsetY);
		
		if (clipRect != null)
		{
			// Sets back the clip that was saved before drawing.
			g.pushClip(x, y, w, h);
		}
	}
	
	public void drawIcon (CanvasPainter g, int x, int y)
	{
		int clipX = 0;
		int clipY = 0;
		int clipWidth = 0;
		int clipHeight = 0;
		
		if (clipRect != null)
		{
			clipX = g.getClipLeft();
			clipY = g.getClipTop();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
			// Unlike draw, this uses clipRect as absolute coordinates, without adding the state's
			// bounds.
			g.pushClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		}
		
		// This draws icon, which is the parent's own sprite; the state holds a copy of it.
		icon.drawAlpha(g, 0, x, y);
		
		if (clipRect != null)
		{
			g.pushClip(clipX, clipY, clipWidth, clipHeight);
		}	
	}
	
	@Override
	public boolean canBeSelected()
	{
		// parent is set only by create, so an icon built with the constructor alone has no parent.
		return parent.canBeSelected();
	}
	
	public void removeFromPool()
	{
		// The key is an Integer equal to getCount, the same value that getId returns.
		GameState.effects.remove(new Integer(getCount()));
	}
	
	public Unit getParentItem()
	{
		return parent;
	}
	
	public int getId()
	{
		return getCount();
	}
	
	public void setClipRect (int x, int y, int width, int height)
	{
		clipRect = new int[] { x, y, width, height };
	}
}
