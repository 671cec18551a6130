/*
 * A plain record with only public fields. Nothing checks that count, mode and the buffers agree,
 * so whoever fills it must keep them consistent.
 */
package unnamed;

/**
 * One GL draw call of a DrawLayer: positions as x,y shorts in handle, texture coordinates as float
 * pairs in buffer (null when untextured), count vertices drawn as mode (GL_TRIANGLES or
 * GL_LINE_STRIP) in the ARGB color. A shared quad references buffers owned elsewhere (a GlyphCache
 * entry or another layer), so releasing its layer leaves them alone.
 */
public class GlyphQuad {
	public NativeBuffer buffer;
	public ShortVertexBuffer handle;
	public GlTexture texture;
	public int color;
	public int count;
	public int mode;
	public boolean shared;
}
