/*
 * Widget2 subclass that adds a selected flag. Its position, size, padding and touch overrides pass
 * straight to the superclass, and releasing the handle also clears the selection.
 */
package unnamed;

public class ButtonWidget extends Widget2 {
    boolean selected;

    public ButtonWidget(final Context2 context, final int type, final int[] state, final String name) {
        super(context, type, state, name);
    }

    private void resetSelection() {
    }

    private void clearSelected() {
        this.selected = false;
    }

    @Override
    public void translate(final int dx, final int dy) {
        super.translate(dx, dy);
    }

    @Override
    public void setPadding(final int top, final int bottom, final int left, final int right) {
        super.setPadding(top, bottom, left, right);
    }

    @Override
    public void setPosition(final int x, final int y) {
        super.setPosition(x, y);
    }

    @Override
    public void setTouchable(final boolean touchable) {
        super.setTouchable(touchable);
    }

    @Override
    public void setDimensions(final int width, final int height) {
        super.setDimensions(width, height);
    }

    @Override
    public void releaseHandle() {
        super.releaseHandle();
        // Clearing after the superclass release means a released button is never left marked
        // selected.
        this.clearSelected();
    }

    public void onPress() {
    }

    public void onRelease() {
    }

    @Override
    public Widget2 copy(Context2 context) {
        // The copy gets a snapshot of the current state and the same name, but always type 0,
        // whatever type this instance was built with.
        return new ButtonWidget(context, 0, snapshotState(), name);
    }

    public void setLabel(String value) {
    }
}
