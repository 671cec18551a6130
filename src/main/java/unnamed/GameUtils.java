package unnamed;

/**
 * Mostly no-op helpers.
 */    
public final class GameUtils
{
	/** Prevents instantiation. */
	private GameUtils() { }
	
    /**
     * Does nothing. createSprite always returns null, isEnabled always returns true, and pick
     * always returns its second argument.
     */
    public static void logInt (int v) { }
    
    public static Image createSprite(Image a, int b, int c, int d, int e, int f, int g, int h)
	{
		return null;
	}
	
	public static boolean isEnabled() 
	{ 
		return true;
	}
	
	public static int pick (int a, int b) 
	{
		return b;
	}
	
	public static void printLine (String a)
	{
		System.out.println(a);
	}

    public static void noop (int a, int b, int c, int d, int e, int f)
    {
    }
    
    public static void applyTo (CanvasPainter g, int a, int b)
    {	
    	// A null painter is skipped rather than failing.
    	if (g != null)
    	{
			g.setScaleRatio(a, b);
		}
	}
}
