package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;

public final class SpriteCache {


    private static final Rect srcRect = new Rect();
    private static final RectF dstRect = new RectF();
    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private static final HashMap idToBitmap = new HashMap();


    private static int nextId = 0;
    private static final HashMap keyToId = new HashMap();

    private SpriteCache() {
    }



    public static synchronized void drawRotated(final int emuGraphics, final int spriteId, final int srcX, final int srcY, final int width, final int height, final double dstX, final double dstY, final int size, final int angleDegrees) {
        final CanvasPainter painter = CanvasPainter.sharedInstance;
        final Bitmap bitmap = (Bitmap)idToBitmap.get(new Integer(spriteId));
        if (painter != null && painter.canvas != null && bitmap != null && size > 0) {
            final double radians = angleDegrees * Math.PI / 180.0;
            final float cosTheta = Math.round(Math.cos(radians) * 10000.0) / 10000.0F;
            final float sinTheta = Math.round(Math.sin(radians) * 10000.0) / 10000.0F;
            final float half = size / 2.0F;
            final Canvas canvas = painter.canvas;
            final int saveCount = canvas.save();

            try {
                final Matrix m = new Matrix();
                m.setValues(new float[]{cosTheta, -sinTheta, (float)dstX, sinTheta, cosTheta, (float)dstY, 0.0F, 0.0F, 1.0F});
                canvas.concat(m);
                srcRect.set(srcX, srcY, srcX + width, srcY + height);
                dstRect.set(-half, -half, half, half);
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            } finally {
                canvas.restoreToCount(saveCount);
            }
        }

    }

    public static synchronized int cacheBitmap(final String fileName, final int variant, final int[] pixels, final int width, final int height) {
        // Khoa = ten + '\0' + bien the
        final String key = fileName + '\u0000' + variant;
        final Integer existing = (Integer)keyToId.get(key);

        if (existing != null) return existing;
        if (pixels != null && width > 0 && height > 0) {
            final Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
            final Integer id = new Integer(++nextId);
            keyToId.put(key, id);
            idToBitmap.put(id, bitmap);
            return id;
        } else return -1;

    }
}
