/*
 * Holds a single integer layout identifier constant.
 */
package unnamed;

public final class LayoutIds
{
  public static final int layoutIdMain = 2130968576;
}
