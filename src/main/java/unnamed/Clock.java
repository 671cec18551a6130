package unnamed;

/**
 * A time source that can be read and set; NEVER equals Long.MAX_VALUE.
 */
public abstract interface Clock extends BaseLookup
{
  public static final long NEVER = 9223372036854775807L;

  public abstract long getTime();

  public abstract void setTime(long paramLong);
}
