/*
 * Shows a game unit's icon inside a widget slot while the slot is selected. attachNode builds an
 * IconItem from a Unit, registers it in GameState.effects under its count, and resizes the slot to
 * the icon's bounds. render then positions and draws it. loadByKey finds the Unit by grid position
 * first.
 */
package unnamed;

public class ActorSlot extends Widget2 implements Renderable {
    public boolean selected;
    IconItem loadedNode;

    public ActorSlot(final Context2 context, final int id, final int[] state, final String name) {
        super(context, id, state, name);
    }

    @Override
    public void render() {
        if (selected && loadedNode != null) {
            // X adds half of state[5] and y adds all of state[6]: a 40-wide slot shifts x by 20.
            loadedNode.setOffset(this.state[31] + this.state[7] + this.state[5] / 2, this.state[32] + this.state[8] + this.state[6]);
            loadedNode.draw(Downloader.graphics, 0, 0);
        }
    }

    @Override
    public void setTouchable(boolean touchable) {
        selected = touchable;
        // Selection and node visibility change together, so a hidden node is never rendered.
        if (loadedNode != null) loadedNode.state.setVisible(touchable);
    }

    public IconItem getLoadedNode() {
        return loadedNode;
    }

    public void loadByKey(final int numH, final int numV, final int timeMs) {
        // A missing unit leaves the current node and slot size unchanged.
        attachNode((Unit) GameState.objectsByPos.get(GameUtil.makeLongKey(numH, numV)), timeMs);
    }
    public void attachNode(Unit obj, final int timeMs) {
        if (obj != null) {
            // Bo hieu ung cu truoc khi gan nut moi
            if (loadedNode != null) GameState.effects.remove(new Integer(loadedNode.getCount()));
            loadedNode = IconItem.create(obj, timeMs);           
        
            
            if (loadedNode != null) {
                GameState.effects.put(new Integer(loadedNode.getCount()), loadedNode);
                final int[] rect = loadedNode.state.getBounds();     
                this.state[5] = rect[2];
                this.state[6] = rect[3];
                // Co cua o lay theo co cua nut
            }
        }
    }

    @Override
    public Widget2 copy(Context2 context2) {
        final ActorSlot dup = new ActorSlot(context2, 0, this.snapshotState(), this.name);
        this.copyTo(dup);
        // The copy shares the same node instance, so visibility changes through either slot affect
        // both.
        dup.loadedNode = this.loadedNode;
        dup.selected = this.selected;
        return dup;
    }
}
