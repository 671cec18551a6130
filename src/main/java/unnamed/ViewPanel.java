/*
 * Abstract base for panels that supply a View, release their views and show themselves in a
 * WebHost layout, storing a label and an int flag word. The MODE_ and FLAG_ constants are not read
 * here; each flag is a single bit from 1 to 0x2000, so several can be ORed into one value.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewPanel {


	protected ViewPanel() {
	}

	public abstract View getView();

	public abstract void releaseViews();

	public abstract void show(WebHost host, ViewGroup layout);

	public static final int MODE_NONE = 0;
	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;

	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_4 = 4;
	public static final int FLAG_8 = 8;
	public static final int FLAG_16 = 0x10;
	public static final int FLAG_32 = 0x20;
	public static final int FLAG_64 = 0x40;
	public static final int FLAG_128 = 0x80;
	public static final int FLAG_256 = 0x100;
	public static final int FLAG_512 = 0x200;
	public static final int FLAG_1024 = 0x400;
	public static final int FLAG_2048 = 0x800;
	public static final int FLAG_4096 = 0x1000;
	public static final int FLAG_8192 = 0x2000;
	/**
	 * Starts at 0; setFlags replaces the whole word instead of OR-ing into it.
	 */
	private int flags;
	private String label;

	public String getLabel() {
		return this.label;
	}

	protected ViewPanel(String label) {
		this.label = label;
	}

	public int getFlags() {
		return this.flags;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}

}
