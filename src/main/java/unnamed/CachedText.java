/*
 * Public-field node for a doubly linked list, carrying a label with x, y, lastUsed and two
 * GlyphQuad references; the protected constructor leaves them null or 0.
 */
package unnamed;

/**
 * Linked node.
 */
public class CachedText {
  /**
   * All fields are public, and nothing here keeps prev and next consistent.
   */
  public CachedText prev;
  public CachedText next;
  public int x;
  public int y;
  public String label;
  public int lastUsed;
  public GlyphQuad plainQuad;
  public GlyphQuad outlineQuad;

  /** Creates a blank node. */
  protected CachedText() {
  }
}
