package unnamed;

/**
 * Linked node.
 */
public class Node2 {
  /**
   * All fields are public, and nothing here keeps prev and next consistent.
   */
  public Node2 prev;
  public Node2 next;
  public int x;
  public int y;
  public String label;
  public int weight;
  public GlyphQuad leftItem;
  public GlyphQuad rightItem;

  /** Creates a blank node. */
  protected Node2() {
  }
}
