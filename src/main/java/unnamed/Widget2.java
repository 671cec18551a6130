/*
 * Holds one UI element as an int state array, shared by index with a script runtime, plus up to
 * three layers of drawable parts, each an int array whose part[0] picks its kind. drawLayer walks
 * one layer and hands each part to a static draw routine, which places it relative to the widget's
 * absolute position in state[7] and state[8]. Positions are kept both local (state[3], state[4])
 * and absolute; setPosition rebuilds the absolute pair from the parent chain. The constructor
 * registers the widget with its host and the state array with the runtime, and the resulting
 * handle in state[33] is passed to script callbacks and freed by releaseHandle.
 */
package unnamed;

public class Widget2 {
    /**
     * Null for a top-level widget; totalX, totalY, computeBounds, findRoot and
     * hasOverflowingAncestor all walk this chain upward.
     */
    public LayoutContainer parent;
    /**
     * Slots read here: 3/4 local position, 5/6 size, 7/8 absolute position, 9 to 12 padding, 13
     * and 14 as read by getMaxWidth and getTopPad, 26 resize callback, 29 id, 31/32 bounds offset,
     * 33 runtime handle.
     */
    public int[] state;
    public String name;
    public Context2 host;
    public int priority;
    public boolean autoRedraw = true;
    boolean active = true;
    boolean hidden;
    boolean enabled;
    private boolean locked;
    public boolean touchable = true;
    public FontMetrics skin = Downloader.defaultFont;
    /**
     * Filled by computeBounds whenever a child computes its own bounds, so it holds the most
     * recent result for this widget.
     */
    public int[] bounds = new int[4];
    int contentHeight;
    int overflowHeight;
    int[] extraBounds;
    int originX;
    int originY;
    private boolean clipping = false;
    public int[] paintArgs = new int[2];
    public int[] reserved = new int[1];
    public int[] padding = new int[4];
    /**
     * Part maps keyed by Integer part key; addPart creates them on first use, while setSlot and
     * removePart do nothing when the map is still null.
     */
    IndexedMap layer1 = null;
    IndexedMap layer0 = null;
    IndexedMap layer2 = null;
    public static final int ATTR_1 = 1;
    public static final int ATTR_2 = 2;
    public static final int LEVEL_0 = 0;
    public static final int ATTR_3 = 3;
    public static final int LEVEL_1 = 1;
    public static final int ATTR_4 = 4;
    public static final int LEVEL_2 = 2;
    public static final int ATTR_5 = 5;
    public static final int FIELD_0 = 0;
    public static final int ATTR_6 = 6;
    public static final int FIELD_1 = 1;
    public static final int ATTR_7 = 7;
    public static final int FIELD_2 = 2;
    public static final int ATTR_8 = 8;
    public static final int FIELD_3 = 3;
    public static final int ATTR_9 = 9;
    public static final int FIELD_4 = 4;
    public static final int ATTR_10 = 10;
    public static final int FIELD_5 = 5;
    public static final int ATTR_11 = 11;
    public static final int FIELD_6 = 6;
    public static final int ATTR_12 = 12;
    public static final int FIELD_7 = 7;
    public static final int ATTR_13 = 13;
    public static final int FIELD_8 = 8;
    public static final int ATTR_14 = 14;
    public static final int FIELD_9 = 9;
    public static final int ATTR_15 = 15;
    public static final int FIELD_10 = 10;
    public static final int ATTR_16 = 16;
    public static final int FIELD_11 = 11;
    public static final int ATTR_17 = 17;
    public static final int FIELD_12 = 12;
    public static final int ATTR_18 = 18;
    public static final int FIELD_13 = 13;
    public static final int ATTR_19 = 19;
    public static final int FIELD_14 = 14;
    public static final int ATTR_20 = 20;
    public static final int FIELD_15 = 15;
    public static final int ATTR_21 = 21;
    public static final int FIELD_16 = 16;
    public static final int ATTR_22 = 22;
    public static final int FIELD_17 = 17;
    public static final int ATTR_23 = 23;
    public static final int FIELD_18 = 18;
    public static final int ATTR_24 = 24;
    public static final int FIELD_19 = 19;
    public static final int ATTR_25 = 25;
    public static final int FIELD_20 = 20;
    public static final int ATTR_26 = 26;
    public static final int FIELD_21 = 21;
    public static final int ATTR_27 = 27;
    public static final int FIELD_22 = 22;
    public static final int ATTR_28 = 28;
    public static final int FIELD_23 = 23;
    public static final int ATTR_29 = 29;
    public static final int FIELD_24 = 24;
    public static final int ATTR_30 = 30;
    public static final int FIELD_25 = 25;
    public static final int ATTR_31 = 31;
    public static final int FIELD_26 = 26;
    public static final int ATTR_32 = 32;
    public static final int FIELD_27 = 27;
    public static final int ATTR_33 = 33;
    public static final int FIELD_28 = 28;
    public static final int ATTR_34 = 34;
    public static final int FIELD_29 = 29;
    public static final int ATTR_35 = 35;
    public static final int FIELD_30 = 30;
    public static final int LAYER_0 = 0;
    public static final int FIELD_31 = 31;
    public static final int LAYER_1 = 1;
    public static final int FIELD_32 = 32;
    public static final int LAYER_2 = 2;
    public static final int FIELD_33 = 33;
    public static final int STAGE_0 = 0;
    public static final int STAGE_1 = 1;
    public static final int STAGE_2 = 2;
    public static final int STAGE_3 = 3;
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int NONE = 0;
    public static final int KIND_8 = 8;
    /**
     * One shared sequence supplies both widget ids in state[29] and part keys in part[28], so the
     * two never repeat each other's values.
     */
    private static final GameUtil idSource = new GameUtil();

    /**
     * Draws a nine-slice frame: corner frames part[5], part[7], part[9] and part[12], edge strips
     * between them, then an optional fill; a zero size in part[29] or part[30] falls back to the
     * widget's size.
     */
    public static void drawGrid9(Widget2 widget, CanvasPainter g, int[] part) {
        TileSet tiles = (TileSet) widget.host.runtime.resolve(part[1]);
        int topLeftWidth = tiles.getFrameHeight(part[5]);
        int topLeftHeight = tiles.getFrameWidth(part[5]);
        int topRightWidth = tiles.getFrameHeight(part[7]);
        int topRightHeight = tiles.getFrameWidth(part[7]);
        int bottomLeftWidth = tiles.getFrameHeight(part[9]);
        int bottomLeftHeight = tiles.getFrameWidth(part[9]);
        int bottomRightWidth = tiles.getFrameHeight(part[12]);
        int bottomRightHeight = tiles.getFrameWidth(part[12]);
        int width = part[29];
        if (width == 0) {
            width = widget.state[5];
        }

        int height = part[30];
        if (height == 0) {
            height = widget.state[6];
        }

        int x = widget.state[7] + part[24];
        int y = widget.state[8] + part[25];
        // part[3] == 0: the given size is the inner area, so the corners are placed outside it
        if (part[3] == 0) {
            // Example: inner width 100 with 8-pixel left and right corners gives width 116 and x
            // moved 8 left, so the inner area stays where it was asked to be.
            width += topLeftWidth + topRightWidth;
            height += topLeftHeight + bottomLeftHeight;
            x -= topLeftWidth;
            y -= topLeftHeight;
        }

        tiles.drawTransformed(g, part[5], x, y, part[13]);
        tiles.drawAnchored(g, part[7], x + width, y, part[15], 24);
        tiles.drawAnchored(g, part[9], x, y + height, part[17], 36);
        tiles.drawAnchored(g, part[12], x + width, y + height, part[20], 40);
        // The top strip and the fill share this inner span, while the bottom and right strips
        // compute their spans from their own corners, so the edges meet even when corner sizes
        // differ.
        int innerX = x + topLeftWidth;
        int innerWidth = width - topLeftWidth - topRightWidth;
        GameUtil.drawHorizontalStrip(g, innerX, y, innerWidth, tiles, part[6], part[14]);
        GameUtil.drawHorizontalStrip(g, x + bottomLeftWidth, y + height - bottomLeftHeight, width - bottomLeftWidth - bottomRightWidth, tiles, part[10], part[18]);
        int innerY = y + topLeftHeight;
        int innerHeight = height - topLeftHeight - bottomLeftHeight;
        GameUtil.drawVerticalStrip(g, x, innerY, innerHeight, tiles, part[8], part[16]);
        GameUtil.drawVerticalStrip(g, x + width - topRightWidth, y + topRightHeight, height - topRightHeight - bottomRightHeight, tiles, part[11], part[19]);
        int fill = part[2];
        // -1 means no fill; part[33] == 1 stretches tile frame fill over the inner area, any bit
        // set in the top byte sends the value to GameUtil.drawFrame, and otherwise it is a plain
        // colour.
        if (fill != -1) {
            if (part[33] == 1) {
                tiles.drawScaled(g, fill, innerX, innerY, 0, 20, innerWidth, innerHeight);
            } else if ((fill & -16777216) != 0) {
                GameUtil.drawFrame(g, fill, innerX, innerY, innerWidth, innerHeight);
            } else {
                g.setColor(fill);
                g.fillRect(innerX, innerY, innerWidth, innerHeight);
            }
        }

    }

    /**
     * Left cap, stretched middle strip, right cap. Example: width 50 with 6-pixel caps draws a
     * 38-pixel strip starting at x + 6, and the right cap at x + 44.
     */
    public static void drawHBar(Widget2 widget, CanvasPainter g, int[] part) {
        int width = part[29];
        // Unlike the other routines, a negative width here also falls back to the widget width.
        if (width <= 0) {
            width = widget.state[5];
        }

        int x = widget.state[7] + part[24];
        int y = widget.state[8] + part[25];
        TileSet tiles = (TileSet) widget.host.runtime.resolve(part[1]);
        int leftWidth = tiles.getFrameHeight(part[8]);
        int rightWidth = tiles.getFrameHeight(part[11]);
        tiles.drawTransformed(g, part[8], x, y, part[16]);
        GameUtil.drawHorizontalStrip(g, x + leftWidth, y, width - leftWidth - rightWidth, tiles, part[6], part[14]);
        tiles.drawTransformed(g, part[11], x + width - rightWidth, y, part[19]);
    }

    /**
     * The clip stays on the painter, so parts drawn after this one in the same pass are limited to
     * it.
     */
    public static void applyClip(Widget2 widget, CanvasPainter g, int[] part) {
        g.pushClip(widget.state[7] + part[24], widget.state[8] + part[25], part[29], part[30]);
    }

    public static void drawSprite(Widget2 widget, CanvasPainter g, int[] part) {
        int x = widget.state[7] + part[24];
        int y = widget.state[8] + part[25];
        int destWidth = part[29];
        int destHeight = part[30];
        TileSet tiles = (TileSet) widget.host.runtime.resolve(part[1]);
        int frame = part[5];
        // A negative frame index means the part draws nothing.
        if (frame < 0) {
            return;
        }

        // If either size is set, the missing one comes from the frame and the sprite is drawn
        // scaled; with both unset it is drawn at its natural size.
        if (destWidth > 0 || destHeight > 0) {
            if (destWidth <= 0) {
                destWidth = tiles.getFrameHeight(frame);
            }

            if (destHeight <= 0) {
                destHeight = tiles.getFrameWidth(part[5]);
            }

            // The static counter caps these messages at 500 for all widgets together, and a
            // message is printed only when the target size differs from the frame size.
            if (debugLogCount < 500) {
                int frameWidth = tiles.getFrameHeight(part[5]);
                int frameHeight = tiles.getFrameWidth(part[5]);
                if (frameWidth != destWidth || frameHeight != destHeight) {
                    ++debugLogCount;
                    System.out.println("[PIMGSZ] " + widget.name + " idx=" + part[5] + " dest=" + destWidth + "x" + destHeight + " frame=" + frameWidth + "x" + frameHeight + " trans=" + part[13] + " anchor=" + part[4]);
                }
            }

            tiles.drawScaled(g, part[5], x, y, part[13], part[4], destWidth, destHeight);
        } else {
            tiles.drawAnchored(g, frame, x, y, part[13], part[4]);
        }

    }

    public static void drawLine(Widget2 widget, CanvasPainter g, int[] part) {
        int x = widget.state[7] + part[24];
        int y = widget.state[8] + part[25];
        int width = part[29];
        if (width == 0) {
            width = widget.state[5];
        }

        int height = part[30];
        if (height == 0) {
            height = widget.state[6];
        }

        g.setColor(part[2]);
        // A horizontal line of the resolved width at y, in colour part[2].
        g.drawLine(x, y, width + x, y);
    }

    public static void drawFill(Widget2 widget, CanvasPainter g, int[] part) {
        int x = widget.state[7] + part[24];
        int y = widget.state[8] + part[25];
        int width = part[29] == 0 ? widget.state[5] : part[29];
        int height = part[30];
        if (height == 0) {
            height = widget.state[6];
        }

        int color = part[2];
        // Same colour rule as the nine-slice fill: a set top byte goes to GameUtil.drawFrame,
        // otherwise a solid rectangle.
        if ((color & -16777216) != 0) {
            GameUtil.drawFrame(g, color, x, y, width, height);
        } else {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
    }

    public static void drawEffect(Widget2 widget, CanvasPainter g, int[] part) {
        int x = widget.state[7] + part[24];
        int y = widget.state[8] + part[25];
        // part[23] is a runtime handle; if it no longer resolves, nothing is drawn.
        IconItem icon = (IconItem) widget.host.runtime.resolve(part[23]);
        if (icon == null) {
            return;
        }

        // Only part[22] == 1 uses the part's computed position.
        if (part[22] == 1) {
            icon.drawIcon(g, x, y);
        } else {
            icon.draw(g, 0, 0);
        }

    }

    public static void drawFrames(Widget2 widget, CanvasPainter g, int[] part) {
        int x = widget.state[7] + part[24];
        int y = widget.state[8] + part[25];
        TileSet tiles = (TileSet) widget.host.runtime.resolve(part[1]);
        // part[32] == 0 selects a horizontal strip, any other value a vertical one, each part[26]
        // long.
        if (part[32] == 0) {
            GameUtil.drawHorizontalStrip(g, x, y, part[26], tiles, part[6], part[14]);
        } else {
            GameUtil.drawVerticalStrip(g, x, y, part[26], tiles, part[6], part[14]);
        }

    }

    public static void invokeHook(Widget2 widget, CanvasPainter g, int[] part) {
        int hook = part[21];
        // The painter is registered with the runtime only for this call so the script can address
        // it by handle, and it is released as soon as the call returns.
        int[] args = new int[]{widget.state[33], widget.host.runtime.addObject(g)};
        widget.host.runtime.callFunction(hook, args);
        widget.host.runtime.release(args[1]);
    }

    /**
     * Each clone is registered with the given context by its constructor; the caller receives the
     * clones' state arrays, not the widgets.
     */
    public static Object[] cloneMany(Context2 context, Widget2 source, int count) {
        Object[] states = new Object[count];

        for (int index = 0; index < count; ++index) {
            Widget2 clone = source.copy(context);
            states[index] = clone.state;
        }

        return states;
    }

    public int getX() {
        return this.state[3];
    }

    public int getY() {
        return this.state[4];
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Shifting local and absolute positions by the same amount keeps them consistent without
     * walking the parent chain; only this widget's state changes.
     */
    public void translate(int deltaX, int deltaY) {
        int[] state = this.state;
        state[3] += deltaX;
        state[4] += deltaY;
        state[7] += deltaX;
        state[8] += deltaY;
    }

    public boolean hasOverflowingAncestor() {
        for (LayoutContainer ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            // True as soon as any ancestor has its wrapped flag set.
            if (ancestor.wrapped) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sizes in order layer0/layer1/layer2, with "-" for a layer never created, for example
     * "3/-/1".
     */
    public String describeLayers() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.layer0 == null ? "-" : String.valueOf(this.layer0.size())).append("/");
        builder.append(this.layer1 == null ? "-" : String.valueOf(this.layer1.size())).append("/");
        builder.append(this.layer2 == null ? "-" : String.valueOf(this.layer2.size()));
        return builder.toString();
    }

    /**
     * A container flags itself; any other widget flags its nearest container ancestor, and nothing
     * happens when there is none.
     */
    public void markDirty() {
        if (this instanceof ContainerWidget) {
            ((ContainerWidget) this).needsRepaint = true;
        } else {
            ContainerWidget root = this.findRoot();
            if (root != null) {
                root.needsRepaint = true;
            }
        }

    }

    /**
     * A layer outside 0 to 2 or a map not yet created leaves everything as it is.
     */
    public void removePart(int slotId, int layer) {
        switch (layer) {
            case 0:
                if (this.layer0 != null) {
                    this.layer0.remove(new Integer(slotId));
                }
                break;
            case 1:
                if (this.layer1 != null) {
                    this.layer1.remove(new Integer(slotId));
                }
                break;
            case 2:
                if (this.layer2 != null) {
                    this.layer2.remove(new Integer(slotId));
                }
        }

    }

    public void setSlot(int[] slotData, int slotId, int layer) {
        // The key is written into slotData even when the layer map does not exist and the data is
        // not stored; an existing entry with the same key is replaced.
        slotData[28] = slotId;
        switch (layer) {
            case 0:
                if (this.layer0 != null) {
                    this.layer0.put(new Integer(slotId), slotData);
                }
                break;
            case 1:
                if (this.layer1 != null) {
                    this.layer1.put(new Integer(slotId), slotData);
                }
                break;
            case 2:
                if (this.layer2 != null) {
                    this.layer2.put(new Integer(slotId), slotData);
                }
        }

    }

    /**
     * The parameter order differs from the storage order: left goes to 9, top to 10, right to 11
     * and bottom to 12.
     */
    public void setPadding(int top, int bottom, int left, int right) {
        this.state[10] = top;
        this.state[9] = left;
        this.state[11] = right;
        this.state[12] = bottom;
    }

    public void setSize(int x, int y, int width, int height) {
        // Done first so state[7] and state[8] are current before the callback runs.
        this.setPosition(x, y);
        // Widgets that are, or sit under, a scrollable container are cut at the view's right edge:
        // x 200, width 100 and a view width of 240 give width 40. Others are only capped at the
        // screen width.
        if (this instanceof ContainerWidget && ((ContainerWidget) this).scrollable || this.findRoot() != null && this.findRoot().scrollable) {
            if (x + width > GameCanvas.viewWidth) {
                width = GameCanvas.viewWidth - x;
            }
        } else if (width > ContainerWidget.screenWidth) {
            width = ContainerWidget.screenWidth;
        }

        this.state[5] = width;
        this.state[6] = height;
        // A nonzero state[26] names a script function that receives this widget's handle and the
        // new rectangle; the runtime lock is held during the call.
        if (this.autoRedraw && this.state[26] != 0) {
            synchronized (this.host.runtime) {
                this.host.runtime.callFunction(this.state[26], new int[]{this.state[33], x, y, width, height});
            }
        }

    }

    /**
     * Copies flags, parent, name, origin and heights, but not the state array, part layers, skin
     * or clipping flag, which keep the target's own values.
     */
    void copyTo(Widget2 target) {
        target.active = this.active;
        target.parent = this.parent;
        target.name = this.name;
        target.hidden = this.hidden;
        target.locked = this.locked;
        target.enabled = this.enabled;
        target.autoRedraw = this.autoRedraw;
        target.originX = this.originX;
        target.originY = this.originY;
        target.touchable = this.touchable;
        target.priority = this.priority;
        // extraBounds gets its own array, so later changes to one widget's extra bounds do not
        // reach the other.
        if (this.extraBounds != null) {
            int[] copied = new int[this.extraBounds.length];
            target.extraBounds = copied;
            System.arraycopy(this.extraBounds, 0, copied, 0, copied.length);
        }

        target.contentHeight = this.contentHeight;
        target.overflowHeight = this.overflowHeight;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSkin(FontMetrics skin) {
        this.skin = skin;
    }

    /**
     * Always allocates a new 8-slot array instead of writing into the old one.
     */
    public void setExtraBounds(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth) {
        this.extraBounds = new int[8];
        this.extraBounds[0] = first;
        this.extraBounds[1] = second;
        this.extraBounds[2] = third;
        this.extraBounds[3] = fourth;
        this.extraBounds[4] = fifth;
        this.extraBounds[5] = sixth;
        this.extraBounds[6] = seventh;
        this.extraBounds[7] = eighth;
    }

    public void setAnchorOffset(int dx, int dy) {
        // state[14] is the same slot getTopPad returns.
        this.state[14] = dx;
        this.state[16] = dy;
    }

    public void setClipping(boolean clipping) {
        this.clipping = clipping;
        System.out.println("[SETCLIP] " + this.name + " = " + clipping);
    }

    /**
     * Locking and touchability changes call markDirty so the owning container repaints.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        this.markDirty();
    }

    public void setPosition(int x, int y) {
        this.state[3] = x;
        this.state[4] = y;
        // totalX and totalY read the local values just written and add every ancestor's local
        // position.
        this.state[7] = this.totalX();
        this.state[8] = this.totalY();
    }

    public void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public void setAutoRedraw(boolean autoRedraw) {
        this.autoRedraw = autoRedraw;
    }

    public void setVisible(boolean visible) {
        this.hidden = !visible;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
        this.markDirty();
    }

    public void addPart(int[] part) {
        // Every call takes a fresh key, even if the part already has one, and the key is written
        // back into part[28].
        int key = idSource.nextId();
        part[28] = key;
        System.out.println("[GADDP] " + this.name + " layer=" + part[27] + " type=" + part[0] + " key=" + key);
        // part[27] selects the layer; any other value leaves the part unstored, though it keeps
        // its new key.
        switch (part[27]) {
            case 0:
                if (this.layer0 == null) {
                    this.layer0 = new IndexedMap();
                }

                this.layer0.put(new Integer(key), part);
                break;
            case 1:
                if (this.layer1 == null) {
                    this.layer1 = new IndexedMap();
                }

                this.layer1.put(new Integer(key), part);
                break;
            case 2:
                if (this.layer2 == null) {
                    this.layer2 = new IndexedMap();
                }

                this.layer2.put(new Integer(key), part);
        }

    }

    public void setDimensions(int width, int height) {
        this.state[5] = width;
        this.state[6] = height;
    }

    public void drawLayer(CanvasPainter g, int layer) {
        IndexedMap parts;
        // Any layer number other than 0 or 2 draws layer1.
        if (layer == 0) {
            parts = this.layer0;
        } else if (layer == 2) {
            parts = this.layer2;
        } else {
            parts = this.layer1;
        }

        if (parts != null) {
            int count = parts.size();

            // Parts draw in the map's index order, so later parts paint over earlier ones;
            // part[31] == 1 skips a part, and an unknown part[0] is passed over.
            for (int index = 0; index < count; ++index) {
                int[] part = (int[]) parts.valueAt(index);
                if (part[31] != 1) {
                    switch (part[0]) {
                        case 0:
                            drawGrid9(this, g, part);
                            break;
                        case 1:
                            drawHBar(this, g, part);
                            break;
                        case 2:
                            drawFrames(this, g, part);
                            break;
                        case 3:
                            drawFill(this, g, part);
                            break;
                        case 4:
                            invokeHook(this, g, part);
                            break;
                        case 5:
                            drawEffect(this, g, part);
                            break;
                        case 6:
                            drawSprite(this, g, part);
                            break;
                        case 7:
                            drawLine(this, g, part);
                            break;
                        case 8:
                            applyClip(this, g, part);
                    }
                }
            }

        }
    }

    public void releaseHandle() {
        // The lock keeps the lookup and release together against other users of the runtime; the
        // release happens only while the handle still resolves.
        synchronized (this.host.runtime) {
            if (this.host.runtime.resolve(this.state[33]) != null) {
                this.host.runtime.release(this.state[33]);
            }

        }
    }

    /**
     * Example: own x 3 under a parent at 10 and a grandparent at 5 gives 18.
     */
    public int totalX() {
        int total = this.state[3];

        for (Widget2 ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            total += ancestor.state[3];
        }

        return total;
    }

    public int totalY() {
        int total = this.state[4];

        for (Widget2 ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            total += ancestor.state[4];
        }

        return total;
    }

    public Widget2 copy(Context2 context) {
        // The constructor overwrites the snapshot's slots 1, 29 and 33, so the clone gets its own
        // id and runtime handle; copyTo then restores the name, and the clone starts with no
        // parts.
        Widget2 clone = new Widget2(context, 0, this.snapshotState(), "");
        this.copyTo(clone);
        return clone;
    }

    public FontMetrics getSkin() {
        return this.skin;
    }

    public void computeBounds(int[] out) {
        if (this.parent != null) {
            // Recomputes the parent's rectangle first, which recurses to the top, then clips this
            // widget's rectangle, shifted by state[31] and state[32], to it; a top-level widget
            // keeps its full rectangle.
            this.parent.computeBounds(this.parent.bounds);
            GameUtil.clipRect(this.state[7] + this.state[31], this.state[8] + this.state[32], this.state[5], this.state[6], this.parent.bounds[0], this.parent.bounds[1], this.parent.bounds[2], this.parent.bounds[3], out);
        } else {
            out[0] = this.state[7] + this.state[31];
            out[1] = this.state[8] + this.state[32];
            out[2] = this.state[5];
            out[3] = this.state[6];
        }

    }

    public int getMaxWidth() {
        return this.state[13];
    }

    public int getTopPad() {
        return this.state[14];
    }

    public boolean isClipping() {
        return this.clipping;
    }

    public int[] getPart(int key, int layer) {
        // An unknown layer or a map not yet created returns null.
        IndexedMap parts = null;
        switch (layer) {
            case 0:
                parts = this.layer0;
                break;
            case 1:
                parts = this.layer1;
                break;
            case 2:
                parts = this.layer2;
        }

        return parts != null ? (int[]) parts.get(new Integer(key)) : null;
    }

    public int[] getPartAt(int index, int layer) {
        IndexedMap parts = null;
        switch (layer) {
            case 0:
                parts = this.layer0;
                break;
            case 1:
                parts = this.layer1;
                break;
            case 2:
                parts = this.layer2;
        }

        // An index at or past the end also returns null; a negative index goes straight to
        // valueAt.
        return parts != null && index < parts.size() ? (int[]) parts.valueAt(index) : null;
    }

    /**
     * Returns the nearest container ancestor, not necessarily the topmost one.
     */
    public ContainerWidget findRoot() {
        if (this.parent instanceof ContainerWidget) {
            return (ContainerWidget) this.parent;
        } else {
            return this.parent != null ? this.parent.findRoot() : null;
        }
    }

    public int getOriginX() {
        return this.originX;
    }

    public int getOriginY() {
        return this.originY;
    }

    public boolean isTouchable() {
        return this.touchable;
    }

    public Widget2(Context2 host, int type, int[] state, String name) {
        this.state = state;
        this.name = name;
        this.host = host;
        // Zero in state[13] or state[15] becomes Integer.MAX_VALUE, so an unset limit is treated
        // as no limit.
        if (state[13] == 0) {
            state[13] = Integer.MAX_VALUE;
        }

        if (state[15] == 0) {
            state[15] = Integer.MAX_VALUE;
        }

        state[29] = idSource.nextId();
        // The host receives the widget before its runtime handle exists in state[33].
        this.host.addWidget(this);
        state[1] = state[0];
        synchronized (this.host.runtime) {
            state[33] = this.host.runtime.addObject(state);
        }

    }

    int[] snapshotState() {
        // A copy of only the int values, so the clone and the source never share a state array.
        int[] copied = new int[this.state.length];
        System.arraycopy(this.state, 0, copied, 0, copied.length);
        return copied;
    }

    public int getWidth() {
        return this.state[5];
    }

    /**
     * Shared by all widgets and counts only drawSprite's size messages.
     */
    static int debugLogCount = 0;
}
