/*
 * Holds at most one fade at a time in the static current field: scripts assign it, update advances
 * its alpha each frame, and paint draws it only when asked for the layer it targets.
 */
package unnamed;

/**
 * A full-screen colour fade drawn over one layer: 0 over the world, 1 over everything.
 * Scripts start one by setting current; it ends itself when a fade to alpha 0 completes.
 */
public class ScreenFade {
    public static ScreenFade current;

    public int color;
    public int fromAlpha;
    public int toAlpha;
    public int duration;
    public int layer;
    /**
     * Zero means not yet started; the first update stamps it with that frame's time.
     */
    long start;
    int alpha;

    public ScreenFade(int color, int fromAlpha, int toAlpha, int duration, int layer) {
        this.color = color;
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
        this.duration = duration;
        this.layer = layer;
        this.alpha = fromAlpha;
    }

    public static void reset() {
        current = null;
    }

    public static void update(long now) {
        ScreenFade fade = current;
        if (fade == null) {
            return;
        }
        if (fade.start == 0L) {
            fade.start = now;
        }
        // Elapsed time is clamped to duration. Example: 0 to 255 over 1000 ms, 500 ms in, gives 0
        // + 255 * 500 / 1000 = 127.
        long t = Math.min(now - fade.start, fade.duration);
        fade.alpha = fade.duration <= 0 ? fade.toAlpha
                : fade.fromAlpha + (int) ((fade.toAlpha - fade.fromAlpha) * t / fade.duration);
        // A fade to a non-zero alpha stays in place, holding its final colour until replaced or
        // reset.
        if (t >= fade.duration && fade.toAlpha == 0) {
            current = null;
        }
    }

    public static void paint(CanvasPainter g, int layer) {
        ScreenFade fade = current;
        if (fade != null && fade.layer == layer && fade.alpha > 0) {
            // Bits 16 to 23, 8 to 15 and 0 to 7 of color give red, green and blue; its top byte is
            // ignored and alpha comes from the fade.
            g.setColorArgb(fade.alpha, (fade.color >> 16) & 255, (fade.color >> 8) & 255, fade.color & 255);
            g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        }
    }
}
