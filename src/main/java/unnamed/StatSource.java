/*
 * Declares int stat lookup by index, plus count, maximum and minimum accessors.
 */
package unnamed;

public interface StatSource extends BaseLookup {
   int getStat(int index);

   int getMaxStat();

   int getMinStat();

   int getCount();
}
