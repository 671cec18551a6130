/*
 * Abstract base for something drawn at a position with a size and a visibility flag; subclasses
 * supply draw. The constructor sets size first, so a width or height under 1 fails construction
 * before position and visibility are set.
 */
package unnamed;

public abstract class Actor {
    private int width;
    private int height;
    private int x;
    private int y;
    private boolean visible; 
    
    public final int getHeight() { return height; }
    
    public final int getWidth() { return width; }
    
    public final int getX() { return x; }
    
    public final int getY() { return y; }
    
    public final boolean isVisible() { return visible; }
  
    // dich chuyen doi tuong mot doan
    public void translate(int dx, int dy) {
        // Both coordinates change under the object's own lock, the same lock setPosition takes, so
        // a relative move and an absolute set cannot interleave halfway.
        synchronized (this) { x += dx; y += dy; }
    }

    public void setPosition(int xTo, int yTo) {
        synchronized (this) { x = xTo; y = yTo; }
    }

    void setSize(int width, int height) {
        // Zero or negative sizes are rejected and leave the old size unchanged.
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException();
        }
        this.width = width;
        this.height = height;
    }
    
    public void setVisible(boolean active) { visible = active; }
    
    // ve
    public abstract void draw(CanvasPainter g);
    
    Actor(int x, int y, int width, int height, boolean visible) {
        this.setSize(width, height);
        this.setPosition(x, y);
        this.setVisible(visible);
    }
	
}
