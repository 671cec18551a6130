package unnamed;

public class CounterElement extends Widget2
  implements Toggleable
{
  public static final int KIND_ZERO = 0;
  public static final int KIND_ONE = 1;
  public static final int KIND_TWO = 2;
  int countM;
  int countN;
  int countP;
  int countQ;
  boolean enabled;
  /** As a container's scroll bar: the scrollable extent and the current offset, in pixels. */
  public int scrollRange;
  public int scrollOffset;
  /** Where the container places the bar: 1 centred, 2 at the right edge, else where it is. */
  public int layoutMode;

  public CounterElement(Context2 ctxt, int type, int[] state, String name)
  {
    super(ctxt, type, state, name);
  }

  /**
   * The mode is ignored by this element.
   */
  @Override
  public void setMode(int mode)
  {
  }

  @Override
  public void reset() {
    // countN counts calls to reset until resetCounters zeroes it.
    this.countN += 1;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  @Override
  public boolean isEnabled() {
    return this.enabled;
  }

  public int getCountP()
  {
    return this.countP;
  }

  public int getCountM()
  {
    return this.countM;
  }

  public int getCountN() {
    return this.countN;
  }

  /**
   * countQ and enabled are left unchanged.
   */
  public void resetCounters() {
    this.countN = 0;
    this.countM = 0;
    this.countP = 0;
  }

  @Override
  public Widget2 copy(Context2 ctxt) {
    CounterElement newElem = new CounterElement(ctxt, 0, snapshotState(), this.name);
    copyTo(newElem);
    newElem.countM = this.countM;
    newElem.countN = this.countN;
    newElem.countP = this.countP;
    newElem.enabled = this.enabled;
    newElem.countQ = this.countQ;
    newElem.scrollRange = this.scrollRange;
    newElem.scrollOffset = this.scrollOffset;
    newElem.layoutMode = this.layoutMode;
    return newElem;
  }

  /** Back to the top. */
  public void clear() {
    this.scrollOffset = 0;
  }

  /** The container's content changed: nothing to scroll until it is laid out again. */
  public void refresh() {
    this.scrollRange = 0;
    this.scrollOffset = 0;
    markDirty();
  }

  public void setQ(int q) {
    this.countQ = q;
  }

  public void setP(int p) {
    this.countP = p;
  }

  public void setM(int m) {
    this.countM = m; }
}
