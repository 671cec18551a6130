/*
 * A widget that draws up to four layers in one box taken from its state array: a layered
 * background from colors, a tile from icon centred in the box, a number drawn with glyph tiles
 * from the box's right and bottom edges, and a frame. Tile sets are looked up by name through
 * GameUtil.getGlobalObject in loadIcon and setBadgeIcon. setIconIndex writes the chosen frame's
 * size into state and, while state[5] is still 0, adopts it as the widget's size. copy duplicates
 * every field into a new instance.
 */
package unnamed;

public class BadgedIcon extends Widget2 implements Renderable {
    int[] colors;
    TileSet icon;
    public int iconIndex, iconTransform, iconAnchor;
    TileSet itemTiles;
    public int itemIndex, itemSpacing, itemDx, itemDy;
    public int count;
    int frameColor;
    boolean framed;

    public BadgedIcon(Context2 context, int id, int[] state, String name) {
        super(context, id, state, name);
    }

    @Override
    public void render() {
        // Every layer uses the same box: left at state[31]+state[7], top at state[32]+state[8],
        // size state[5] by state[6]. Layers are drawn in the order background, icon, count, frame.
        if (colors != null) {
            GameUtil.drawLayeredRect(Downloader.graphics, state[31] + state[7], state[32] + state[8], state[5],
                state[6], colors);
        }
        if (icon != null && iconIndex >= 0) {
            // The icon is placed at the box's middle; with state[31]=10, state[7]=4 and
            // state[5]=20, its x is 10+4+10=24.
            icon.drawAnchored(Downloader.graphics, iconIndex, state[31] + state[7] + state[5] / 2,
                    state[32] + state[8] + state[6] / 2, iconTransform, iconAnchor);
        }
        // A count of zero or less, or a negative itemIndex, hides the number, so setBadgeValue(0)
        // removes the badge without clearing its tiles.
        if (itemTiles != null && itemIndex >= 0 && count > 0) {
            GameUtil.drawGlyphString(Downloader.graphics, itemTiles, itemIndex, new Integer(count).toString(),
                    state[31] + state[7] + state[5] - itemDx, state[32] + state[8] + state[6] - itemDy,
                    itemSpacing, 40);
        }
        if (framed) {
            GameUtil.drawFrame(Downloader.graphics, frameColor, state[31] + state[7], state[32] + state[8],
                    state[5], state[6]);
        }
    }

    public void setColors(int[] array) {
        colors = array;
    }

    public void loadIcon(int[] colors, String name, int index, int transform, int anchor) {
        this.colors = colors;
        // colors is replaced even when name is null; the icon fields change only when a name is
        // given.
        if (name != null) {
            icon = (TileSet) GameUtil.getGlobalObject(name);
            setIconIndex(index);
            iconTransform = transform;
            iconAnchor = anchor;
        }
    }

    public void setIconIndex(int i) {
        iconIndex = i;
        // A negative index is stored but writes no sizes, and render then skips the icon.
        if (i >= 0) {
            // TileSet's getFrameHeight gives a frame's width and getFrameWidth its height.
            state[14] = icon.getFrameHeight(i);
            state[16] = icon.getFrameWidth(iconIndex);
            // chua co kich thuoc thi lay theo frame cua icon
            if (state[5] == 0) {
                state[5] = state[14];
                state[6] = state[16];
            }
        }
    }

    public void setFlag(boolean flag, int color) {
        framed = flag;
        frameColor = color;
    }

    @Override
    public Widget2 copy(Context2 context) {
        // The copy gets id 0 and the state from snapshotState; copyTo runs before the fields below
        // are filled in.
        Widget2 instance = new BadgedIcon(context, 0, snapshotState(), name);
        copyTo(instance);
        int[] array = colors;
        // colors gets its own array in the copy, so each widget can change it separately. The tile
        // sets are shared.
        if (array != null) {
            ((BadgedIcon) instance).colors = new int[array.length];
            System.arraycopy(colors, 0, ((BadgedIcon) instance).colors, 0, ((BadgedIcon) instance).colors.length);
        }
        ((BadgedIcon) instance).icon = icon;
        ((BadgedIcon) instance).iconIndex = iconIndex;
        ((BadgedIcon) instance).iconTransform = iconTransform;
        ((BadgedIcon) instance).iconAnchor = iconAnchor;
        ((BadgedIcon) instance).itemTiles = itemTiles;
        ((BadgedIcon) instance).itemIndex = itemIndex;
        ((BadgedIcon) instance).itemSpacing = itemSpacing;
        ((BadgedIcon) instance).itemDx = itemDx;
        ((BadgedIcon) instance).itemDy = itemDy;
        ((BadgedIcon) instance).count = count;
        ((BadgedIcon) instance).frameColor = frameColor;
        ((BadgedIcon) instance).framed = framed;
        return instance;
    }

    public void setBadgeValue(int value) {
        count = value;
    }

    public void setBadgeIcon(String name, int baseTile, int spacing, int dx, int dy) {
        // baseTile becomes itemIndex, which render passes as the first tile for the number's
        // glyphs; dx and dy are how far in from the right and bottom edges it starts.
        itemTiles = (TileSet) GameUtil.getGlobalObject(name);
        itemIndex = baseTile;
        itemSpacing = spacing;
        itemDx = dx;
        itemDy = dy;
    }
}
