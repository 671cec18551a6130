/*
 * Holds four integer identifier constants, each one greater than the one before.
 */
package unnamed;

public final class AttrIds
{
  public static final int attrIdFirst = 2130903040;
  public static final int attrIdSecond = 2130903041;
  public static final int attrIdThird = 2130903042;
  public static final int attrIdFourth = 2130903043;
}
