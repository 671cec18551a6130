/*
 * Receives an integer status, such as STATE_IDLE or STATE_ACTIVE, along with a string.
 */
package unnamed;

public abstract interface StatusListener
{
  public static final int STATE_IDLE = 0;
  public static final int STATE_ACTIVE = 1;

  public abstract void notifyStatus(int paramInt, String paramString);
}
