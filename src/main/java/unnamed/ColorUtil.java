/*
 * Static helpers that work channel by channel on 24-bit colours; bits above bit 23 are dropped
 * from the result.
 */
package unnamed;

/**
 * Color arithmetic for GameUtil's styled frames, on 0xRRGGBB values.
 */
public final class ColorUtil {
	private ColorUtil() {
	}

	/**
	 * Adds amount to each channel (negative darkens), clamped to 0-255.
	 */
	public static int tint(int rgb, int amount) {
		// Each channel is shifted down, masked to 8 bits, adjusted, clamped and put back. For
		// example, tint(0x10F0FF, 0x20) gives 0x30FFFF.
		return clamp((rgb >> 16 & 0xFF) + amount) << 16 | clamp((rgb >> 8 & 0xFF) + amount) << 8 | clamp((rgb & 0xFF) + amount);
	}

	/**
	 * The per-channel average of the two colors.
	 */
	public static int blend(int rgb, int other) {
		// Each channel sum is halved with truncation, so blend(0x000001, 0x000002) gives 0x000001.
		return ((rgb >> 16 & 0xFF) + (other >> 16 & 0xFF)) / 2 << 16 | ((rgb >> 8 & 0xFF) + (other >> 8 & 0xFF)) / 2 << 8
				| ((rgb & 0xFF) + (other & 0xFF)) / 2;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}
}
