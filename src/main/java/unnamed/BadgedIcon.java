package unnamed;

/**
 * Widget drawing a background, an icon centred in its box, a count in glyphs near the bottom-right
 * corner, and an optional frame.
 */
public class BadgedIcon extends Widget2 implements Renderable {
    int[] items;
    TileSet icon;
    public int iconIndex, iconX, iconY;
    TileSet itemTiles;
    public int itemIndex, itemFlag, itemDx, itemDy;
    public int count;
    int selectedIndex;
    boolean hasSelection;

    public BadgedIcon(Context2 context, int id, int[] state, String name) {
        super(context, id, state, name);
    }

    @Override
    public void render() {
        // The draw order sets the stacking: background, then icon, then count, then frame on top.
        // The box starts at state[31]+state[7], state[32]+state[8] and is state[5] by state[6].
        if (items != null) {
            GameUtil.drawLayeredRect(Downloader.graphics, state[31] + state[7], state[32] + state[8], state[5],
                state[6], items);
        }
        if (icon != null && iconIndex >= 0) {
            icon.drawAnchored(Downloader.graphics, iconIndex, state[31] + state[7] + state[5] / 2,
                    state[32] + state[8] + state[6] / 2, iconX, iconY);
        }
        // A count of zero or below is not drawn.
        if (itemTiles != null && itemIndex >= 0 && count > 0) {
            GameUtil.drawGlyphString(Downloader.graphics, itemTiles, itemIndex, new Integer(count).toString(),
                    state[31] + state[7] + state[5] - itemDx, state[32] + state[8] + state[6] - itemDy,
                    itemFlag, 40);
        }
        if (hasSelection) {
            GameUtil.drawFrame(Downloader.graphics, selectedIndex, state[31] + state[7], state[32] + state[8],
                    state[5], state[6]);
        }
    }

    public void setItems(int[] array) {
        items = array;
    }

    public void loadIcon(int[] data, String name, int location, int x, int y) {
        items = data;
        if (name != null) {
            icon = (TileSet) GameUtil.getGlobalObject(name);
            // icon must be assigned first, because setIconIndex reads its frame sizes.
            setIconIndex(location);
            iconX = x;
            iconY = y;
        }
    }

    public void setIconIndex(int i) {
        iconIndex = i;
        // A negative index hides the icon and leaves the sizes as they are.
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

    public void setFlag(boolean flag, int color2) {
        hasSelection = flag;
        selectedIndex = color2;
    }

    @Override
    public Widget2 copy(Context2 context) {
        Widget2 instance = new BadgedIcon(context, 0, snapshotState(), name);
        copyTo(instance);
        int[] array = items;
        // items gets its own array in the copy, so each widget can change it separately. The tile
        // sets are shared.
        if (array != null) {
            ((BadgedIcon) instance).items = new int[array.length];
            System.arraycopy(items, 0, ((BadgedIcon) instance).items, 0, ((BadgedIcon) instance).items.length);
        }
        ((BadgedIcon) instance).icon = icon;
        ((BadgedIcon) instance).iconIndex = iconIndex;
        ((BadgedIcon) instance).iconX = iconX;
        ((BadgedIcon) instance).iconY = iconY;
        ((BadgedIcon) instance).itemTiles = itemTiles;
        ((BadgedIcon) instance).itemIndex = itemIndex;
        ((BadgedIcon) instance).itemFlag = itemFlag;
        ((BadgedIcon) instance).itemDx = itemDx;
        ((BadgedIcon) instance).itemDy = itemDy;
        ((BadgedIcon) instance).count = count;
        ((BadgedIcon) instance).selectedIndex = selectedIndex;
        ((BadgedIcon) instance).hasSelection = hasSelection;
        return instance;
    }

    public void setBadgeValue(int value) {
        count = value;
    }

    public void setBadgeIcon(String s, int i, int j, int k, int y) {
        itemTiles = (TileSet) GameUtil.getGlobalObject(s);
        itemIndex = i;
        itemFlag = j;
        itemDx = k;
        itemDy = y;
    }
}
