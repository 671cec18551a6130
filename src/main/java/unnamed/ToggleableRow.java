/*
 * Cells are read by column index, and getSize reports how many there are.
 */
package unnamed;

/**
 * Exposes int cells by column and an enabled flag that can be set.
 */
public interface ToggleableRow extends BaseLookup {
   int getCellValue(int column);

   boolean isEnabled();

   int getSize();
   void setEnabled(boolean enabled);
}
