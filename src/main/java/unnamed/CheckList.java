package unnamed;

public abstract interface CheckList
{
	/**
	 * Choice types start at 1, while selection modes use 0 for none.
	 */
	public static final int EXCLUSIVE = 1;
	public static final int MULTIPLE = 2;
	public static final int IMPLICIT = 3;
	public static final int POPUP = 4;
	public static final int SELECT_SINGLE = 1;
	public static final int SELECT_MULTIPLE = 2;
	public static final int SELECT_NONE = 0;

	public abstract void clear();

	public abstract int size();

	public abstract String getItemText(int index);

	public abstract Image getItemData(int index);

	public abstract boolean isItemChecked(int index);

	/**
	 * The array must hold at least size() entries; the return value is the number of checked
	 * items.
	 */
	public abstract int copySelection(boolean[] selection);

	public abstract void setItemText(int index, String label, Image image);

	public abstract void insertItem(int index, String label, Image image);

	public abstract void setFocusIndex(int index);

	public abstract void removeItem(int index);

	public abstract int appendItem(String label, Image image);

	public abstract void setItemChecked(int index, boolean selected);

	public abstract int getFocusIndex();

	public abstract int firstCheckedIndex();

	public abstract void setItemInfo(int index, FontMetrics data);

	public abstract FontMetrics getItemInfo(int index);

	/**
	 * The array must hold at least size() entries; in RadioList, if none is set, item 0 is
	 * checked.
	 */
	public abstract void restoreSelection(boolean[] selection);
}
