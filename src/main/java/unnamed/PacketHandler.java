/*
 * Declares one handle method for raw packet bytes, plus ten byte type codes for implementers to
 * compare against: nine negative and one positive.
 */
package unnamed;

public interface PacketHandler extends BaseLookup
{
	public static final byte typeA = -2;
	public static final byte typeB = -3; 
	public static final byte typeC = -4;
	public static final byte typeD = -5;
	public static final byte typeE = -6;
	public static final byte typeF = -7;
	public static final byte typeG = -8;
	public static final byte typeH = -9;
	public static final byte typeI = 60;
	public static final byte typeJ = -1;
	
	public void handle (byte[] data);
	
}
