package unnamed;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class acts as the OpenGL texture to draw in the surface view
 */
public class GlTexture {
    protected Bitmap bitmap;

    protected int textureId;

    protected int width;

    protected int height;

    protected boolean uploaded;

    /**
     * Leaves bitmap null and the size at 0 for subclasses to fill in.
     */
    protected GlTexture() {
    }

    /**
     * To upload the GL texture, or bind it if already uploaded
     *
     * @param gl
     */
    public void upload(GL10 gl) {
        // The first call creates the texture and uploads the bitmap. Later calls only bind it. The
        // bitmap must be non-null here, because it is recycled and cleared after upload.
        if (!uploaded) {
            createTexture(gl, GL10.GL_REPEAT);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
            bitmap = null;
        } else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        }
    }

    /** Makes and binds the texture, linear filtered, clamped across and wrapT down. */
    protected void createTexture(GL10 gl, int wrapT) {
        int textures[] = new int[1];
        gl.glGenTextures(1, textures, 0);
        textureId = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrapT);
        uploaded = true;
        // FontCache.textCount counts live textures: it goes up once per upload and down once
        // per release.
        FontCache.textCount++;
    }

    /**
     * To delete the GL texture
     *
     * @param gl
     */
    public void release(GL10 gl) {

        // Does nothing before an upload or without a GL context, so the counter drops only for
        // textures that were actually created.
        if (uploaded && gl != null) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            int textures[] = new int[1];
            textures[0] = textureId;
            gl.glDeleteTextures(1, textures, 0);
            uploaded = false;
            FontCache.textCount--;
        }
    }

    // The texture height
    public int getHeight() {
        return height;
    }

    // The texture width
    public int getWidth() {
        return width;
    }

    public GlTexture(Bitmap bitmap) {

        this.bitmap = bitmap;
        // The size is captured now because the bitmap is recycled after upload, and the getters
        // must keep working afterwards.
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.uploaded = false;
    }
}
