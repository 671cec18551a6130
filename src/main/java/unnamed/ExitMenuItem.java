/*
 * A map exit unit. create builds a type 99 unit whose index is the current map's tile id at code,
 * names it, attaches the game_exit script and sends it two commands. It ticks its state and draws
 * it between two drawEffects passes, and it can never be selected.
 */
package unnamed;

public class ExitMenuItem extends Unit
{
	public boolean closeOnTap;
	public boolean playerNear;
		
    public ExitMenuItem (int type, int id, int index)
    {
		super(type, id, index);
		
		this.closeOnTap = false;
    }
    
    /**
     * The value comes from GameState.currentMap.tileIdsA, so code must be a valid index there.
     */
    public static ExitMenuItem create (String name, int x, int y, int code)
    {
		ExitMenuItem item = 
		new ExitMenuItem(99, code, GameState.currentMap.tileIdsA[code]);
			
		item.setNameWithTags(name);
		item.scriptVm = Context2.get("game_exit").create();
		// The position x,y goes out as command 10005 first, and command 10010 follows with no
		// arguments.
		item.sendCommand(10005, new int[] { x, y });
		item.sendCommand(10010, null);
	
		return item;
    }
    
	@Override
	public void tick()
	{
		super.tick();
		
		state.tick();
	}
	
	@Override
	public void draw (CanvasPainter g, int x, int y)
	{
		// The true pass runs before the state is drawn and the false pass after it, so the two
		// effect passes bracket the state's drawing.
		drawEffects(g, x, y, true);
		
		state.draw(g, x, y);
	
		drawEffects(g, x, y, false);
	}
	
	@Override
	public boolean canBeSelected()
	{
		return false;
	}
}
