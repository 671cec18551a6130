/*
 * Integer constants for eleven attribute resource IDs, running consecutively from 0x7F010000 to
 * 0x7F01000A.
 */
package unnamed;

/**
 * Attribute resource IDs.
 */
public final class ResourceIds {

	/**
	 * Each following constant is exactly one above the previous.
	 */
	public static final int ATTR_1 = 0x7F010000;
	public static final int ATTR_2 = 0x7F010001;
	public static final int ATTR_3 = 0x7F010002;
	public static final int ATTR_4 = 0x7F010003;
	public static final int ATTR_5 = 0x7F010004;
	public static final int ATTR_6 = 0x7F010005;
	public static final int ATTR_7 = 0x7F010006;
	public static final int ATTR_8 = 0x7F010007;
	public static final int ATTR_9 = 0x7F010008;
	public static final int ATTR_10 = 0x7F010009;
	public static final int ATTR_11 = 0x7F01000A;

}
