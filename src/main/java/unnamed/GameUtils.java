/*
 * Static helpers that mostly do nothing or return a fixed result; only printLine and applyTo have
 * an effect.
 */
package unnamed;

/**
 * Mostly no-op helpers.
 */    
public final class GameUtils
{
	/** Prevents instantiation. */
	private GameUtils() { }
	
    public static void logInt (int v) { }
    
    public static Image createSprite(Image src, int sx, int sy, int w, int h, int trans, int newW, int newH)
	{
		// Always returns null, whatever the arguments.
		return null;
	}
	
	public static boolean isEnabled() 
	{ 
		return true;
	}
	
	public static int pick (int level, int value) 
	{
		// Ignores level and returns value unchanged.
		return value;
	}
	
	public static void printLine (String text)
	{
		System.out.println(text);
	}

    public static void noop (int a, int b, int c, int d, int e, int f)
    {
    }
    
    public static void applyTo (CanvasPainter g, int n, int d)
    {	
    	// A null painter is skipped instead of failing.
    	if (g != null)
    	{
			g.setScaleRatio(n, d);
		}
	}
}
