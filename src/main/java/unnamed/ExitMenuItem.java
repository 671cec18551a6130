package unnamed;

public class ExitMenuItem extends Unit
{
	public boolean closeOnTap;
	public boolean playerNear;
		
    public ExitMenuItem (int state, int code, int value)
    {
		super(state, code, value);
		
		this.closeOnTap = false;
    }
    
    /**
     * The value comes from GameState.currentMap.tileIdsA, so code must be a valid index there.
     */
    public static ExitMenuItem create (String name, int c, int d, int code)
    {
		ExitMenuItem item = 
		new ExitMenuItem(99, code, GameState.currentMap.tileIdsA[code]);
			
		item.setNameWithTags(name);
		item.scriptVm = Context2.get("game_exit").create();
		item.sendCommand(10005, new int[] { c, d });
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
	public void draw (CanvasPainter g, int a, int b)
	{
		// Effects are drawn in two passes, before and after the state, so they can sit both behind
		// and in front of it.
		drawEffects(g, a, b, true);
		
		state.draw(g, a, b);
	
		drawEffects(g, a, b, false);
	}
	
	@Override
	public boolean canBeSelected()
	{
		// Exit items can never be selected.
		return false;
	}
}
