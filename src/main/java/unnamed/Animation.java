/*
 * Parses a packed binary animation file into flat tables of frame slots and animation elements,
 * then draws frames from image sets and works out their bounds. The constructor reads the header,
 * the frame table, the animation table and the image-name list. Images either come with the
 * constructor, which makes the object ready at once, or are filled in by name through
 * setImageByName until no slot is empty. A frame is a list of sprite slots whose bit layout
 * depends on the version. An animation is a list of elements, each picking a frame, offsetting it
 * and holding it for a span. Bounds, element lookup and the custom drawing paths all decode these
 * same packed fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Animation {
    /**
     * Packed sprite slots for all frames, laid end to end; frameStart and frameCount give each
     * frame's slice of this array.
     */
    private int[] frameData;
    /**
     * Per-slot y offsets, parallel to frameData; only a version 2 file fills it, otherwise it
     * stays null.
     */
    private short[] frameShorts;
    private short[] frameStart;
    private byte[] frameCount;
    /**
     * Packed animation elements: bits 24-31 frame index, 14-23 signed x offset, 4-13 signed y
     * offset, 0-3 span; animStart and animCount slice it per animation.
     */
    private int[] animElems;
    private short[] animStart;
    private byte[] animCount;
    private String[] imageNames;
    /**
     * Image sets parallel to imageNames, indexed by the image number packed into each frame slot.
     */
    private TileSet[] images;
    private boolean ready;
    private byte version;
    /**
     * Per-animation bounds, filled lazily by getFrameBounds; the array exists only after the
     * animation becomes ready.
     */
    private int[][] boundsCache = null;
    public String fileName = "";
    /**
     * Shared by every instance, so the DRAWBAD log stops after 40 lines in total.
     */
    public static int badDrawCount;

    public Animation(TileSet[] tilesets, byte[] data) {
        this.images = tilesets;
        try {
            // The top two bits of the first byte hold the version, and readHeader reads that same
            // byte again as part of the frame count: for bytes 0x40 0x05 the version is 1 and the
            // frame total is 5.
            this.version = (byte) ((data[0] >> 6) & 3);
            readHeader(new DataInputStream(new ByteArrayInputStream(data)));
            if (this.ready) {
                allocBoundsCache();
            }
        } catch (Exception e) {
            // A read failure is only printed. readHeader sets ready as its last step, so after a
            // failed read ready stays false.
            e.printStackTrace();
        }
    }

    private void readHeader(DataInputStream stream) throws IOException {
        // The mask drops the two version bits that share this short, which leaves a 14-bit frame
        // count.
        int frameTotal = stream.readShort() & 0x3FFF;
        this.frameStart = new short[frameTotal];
        this.frameCount = new byte[frameTotal];
        // The frame table uses the version as its layout, so only version 2 reads an extra short
        // per slot.
        Object[] frameTable = readTable(stream, this.frameStart, this.frameCount, this.version);
        this.frameData = (int[]) frameTable[0];
        this.frameShorts = (short[]) frameTable[1];
        // One unsigned byte counts the animations, so there are at most 255.
        int animTotal = stream.readByte() & 255;
        this.animStart = new short[animTotal];
        this.animCount = new byte[animTotal];
        // Animation elements never carry an extra short, hence layout 0.
        Object[] animTable = readTable(stream, this.animStart, this.animCount, (byte) 0);
        this.animElems = (int[]) animTable[0];
        this.imageNames = readStrings(stream, true);
        StringBuffer sb = new StringBuffer();
        sb.append("[ANIMLOAD] ver=").append(this.version);
        sb.append(" frames=").append(this.frameStart.length);
        sb.append(" anims=").append(this.animStart.length);
        sb.append(" imgs=").append(this.imageNames.length);
        sb.append(" [");
        for (int fi = 0; fi < this.imageNames.length; fi++) {
            if (fi > 0) {
                sb.append(",");
            }
            sb.append(this.imageNames[fi]);
        }
        sb.append("]");
        System.out.println(sb.toString());
        // Without image sets, empty slots are made and ready waits for setImageByName to fill
        // them; with them, the animation is usable at once.
        if (this.images == null) {
            this.images = new TileSet[this.imageNames.length];
        } else {
            this.ready = true;
        }
    }

    /**
     * Reads count blocks, each an unsigned-byte element count followed by that many ints, plus a
     * short after each int when layout is 2, and flattens them. startArr[i] gets the block's
     * offset in the flat array and countArr[i] its length. Blocks of 2 and 3 elements give starts
     * 0 and 2 and a flat array of 5 ints. Returns the int array and the short array, which is null
     * unless layout is 2.
     */
    private Object[] readTable(DataInputStream stream, short[] startArr, byte[] countArr, byte layout) throws IOException {
        int count = startArr.length;
        int[][] intLists = new int[count][];
        short[][] shortLists = null;
        if (layout == 2) {
            shortLists = new short[count][];
        }
        int total = 0;
        for (int i = 0; i < count; i++) {
            int elemCount = stream.readByte() & 255;
            startArr[i] = (short) total;
            countArr[i] = (byte) elemCount;
            intLists[i] = new int[elemCount];
            if (layout == 2) {
                shortLists[i] = new short[elemCount];
            }
            for (int e = 0; e < elemCount; e++) {
                intLists[i][e] = stream.readInt();
                if (layout == 2) {
                    shortLists[i][e] = stream.readShort();
                }
            }
            total += elemCount;
        }
        int[] flatInts = new int[total];
        short[] flatShorts = layout == 2 ? new short[total] : null;
        int cursor = 0;
        for (int blk = 0; blk < count; blk++) {
            System.arraycopy(intLists[blk], 0, flatInts, cursor, intLists[blk].length);
            if (layout == 2) {
                System.arraycopy(shortLists[blk], 0, flatShorts, cursor, shortLists[blk].length);
            }
            cursor += intLists[blk].length;
        }
        return new Object[]{flatInts, flatShorts};
    }

    private String[] readStrings(DataInputStream stream, boolean singleByteCount) throws IOException {
        // The count is an unsigned byte or an unsigned short, depending on the flag; the header
        // uses the byte form for image names.
        int count = singleByteCount ? (stream.readByte() & 255) : (stream.readShort() & 65535);
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = GameUtil.readModifiedUTF(stream);
        }
        return strings;
    }

    private void allocBoundsCache() {
        // Throws away any cached bounds and leaves one empty entry per animation.
        this.boundsCache = new int[getAnimCount()][];
    }

    public TileSet getImage(int idx) {
        return this.images[idx];
    }

    public void setImage(int idx, TileSet img) {
        this.images[idx] = img;
    }

    public String[] getImageNames() {
        return this.imageNames;
    }

    public int getImageCount() {
        return this.images.length;
    }

    /**
     * Returns the set's source height, not the size of a single sprite.
     */
    public int getImageSize(int idx) {
        return this.images[idx].getSourceHeight();
    }

    /**
     * Lists the names whose slot is still empty, in slot order; a name held by two empty slots
     * appears twice.
     */
    public String[] getMissingImageNames() {
        Vector<String> missing = new Vector<String>();
        for (int i = 0; i < this.imageNames.length; i++) {
            if (this.images[i] == null) {
                missing.addElement(this.imageNames[i]);
            }
        }
        String[] names = new String[missing.size()];
        missing.copyInto(names);
        return names;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Puts img into the first slot whose name matches and is still empty, so repeated calls with a
     * duplicated name fill its slots in order. A name with no free slot only logs the state of
     * every slot. The method then scans all slots; once none is empty it marks the animation ready
     * and rebuilds the bounds cache, and it does this again on each later call.
     */
    public void setImageByName(String name, TileSet img) {
        int i = 0;
        int slot = 0;
        while (true) {
            if (slot >= this.imageNames.length) {
                break;
            } else if (!this.imageNames[slot].equals(name) || this.images[slot] != null) {
                slot++;
            } else {
                this.images[slot] = img;
                break;
            }
        }
        if (slot >= this.imageNames.length) {
            StringBuffer sb = new StringBuffer();
            sb.append("[SETIMG-MISS] name=").append(name).append(" muon=[");
            for (int mi = 0; mi < this.imageNames.length; mi++) {
                if (mi > 0) {
                    sb.append(",");
                }
                sb.append(this.imageNames[mi]).append(this.images[mi] == null ? "(trong)" : "(da co)");
            }
            sb.append("]");
            System.out.println(sb.toString());
        }
        // Stops at the first empty slot, so ready stays false until the last image arrives.
        while (true) {
            if (i >= this.images.length) {
                break;
            } else if (this.images[i] == null) {
                System.out.println("[NOTREADY] " + this.fileName + " thieu #" + i + " = " + this.imageNames[i]);
                return;
            } else {
                i++;
            }
        }
        System.out.println("[READY] " + this.fileName + " anims=" + getAnimCount());
        this.ready = true;
        allocBoundsCache();
    }

    public int getAnimCount() {
        return this.animStart.length;
    }

    /**
     * Sums the 4-bit spans of the animation's elements, which gives the length of its timeline:
     * spans 2 and 3 give 5. That total limits the element index the five-argument drawFrame can
     * use.
     */
    public int getFrameCount(int idx) {
        short start = this.animStart[idx];
        int count = this.animCount[idx] & 255;
        int total = 0;
        for (int i = start; i < start + count; i++) {
            total += this.animElems[i] & 15;
        }
        return total;
    }

    /**
     * Computed once per animation and then cached. The cached array itself is returned, so a
     * caller that changes it changes later results. Needs a ready animation, since the cache is
     * null before that.
     */
    public int[] getFrameBounds(int aIdx) {
        if (this.boundsCache[aIdx] != null) {
            return this.boundsCache[aIdx];
        }
        this.boundsCache[aIdx] = new int[4];
        short start = this.animStart[aIdx];
        int count = this.animCount[aIdx] & 255;
        for (int i = start; i < start + count; i++) {
            int val = this.animElems[i];
            // Each element's frame box is shifted by the element's signed 10-bit offsets and
            // merged into the cache through GameUtil.unionRect.
            int[] rect = frameBox((val >> 24) & 255);
            int dx = (val >> 14) & 1023;
            // A 10-bit field above 511 is negative: 1000 becomes 1000 - 1024 = -24.
            if (dx > 511) {
                dx -= 1024;
            }
            int dy = (val >> 4) & 1023;
            if (dy > 511) {
                dy -= 1024;
            }
            rect[0] = rect[0] + dx;
            rect[1] = rect[1] + dy;
            GameUtil.unionRect(this.boundsCache[aIdx], rect);
        }
        return this.boundsCache[aIdx];
    }

    /**
     * Copies the cached bounds into out, so the caller gets its own array instead of the cached
     * one.
     */
    public int[] getBounds(int[] out, int aIdx) {
        System.arraycopy(getFrameBounds(aIdx), 0, out, 0, 4);
        return out;
    }

    /**
     * Builds the frame's box as x, y, width, height by decoding each slot the same way drawFrame
     * does and growing the box to cover that slot. Slots of version 3 are skipped.
     */
    private int[] frameBox(int fIdx) {
        short startSlot = this.frameStart[fIdx];
        int slotCount = this.frameCount[fIdx] & 255;
        int[] box = new int[4];
        for (int i = startSlot; i < startSlot + slotCount; i++) {
            int val = this.frameData[i];
            int imgNum;
            int sprIdx;
            int px;
            int py;
            if (this.version == 0) {
                imgNum = (val >> 29) & 7;
                sprIdx = (val >> 21) & 255;
                px = (val >> 9) & 511;
                if (px > 255) {
                    px -= 512;
                }
                py = val & 511;
                if (py > 255) {
                    py -= 512;
                }
            } else if (this.version == 1) {
                imgNum = (val >> 27) & 31;
                sprIdx = (val >> 19) & 255;
                px = (val >> 8) & 255;
                if (px > 127) {
                    px -= 256;
                }
                py = val & 255;
                if (py > 127) {
                    py -= 256;
                }
            } else {
                if (this.version != 2) {
                    continue;
                }
                imgNum = (val >> 27) & 31;
                sprIdx = (val >> 19) & 255;
                px = val & 65535;
                if (px > 32767) {
                    px -= 65536;
                }
                py = this.frameShorts[i];
            }
            // There is no null check here, so every image number a frame uses must already have a
            // loaded set.
            TileSet src = this.images[imgNum];
            int w = src.getFrameHeight(sprIdx);
            int h = src.getFrameWidth(sprIdx);
            // Transforms 4-7 turn the tile, so it covers h x w on screen, as drawFrame draws it.
            if ((val >> (this.version == 0 ? 18 : 16) & 7) >= 4) {
                w = h;
                h = src.getFrameHeight(sprIdx);
            }
            // A width of zero means the box is still empty, so this slot seeds it.
            if (box[2] == 0) {
                box[0] = px;
                box[1] = py;
                box[2] = w;
                box[3] = h;
            } else {
                // Example: box 0,0,10,10 and a slot at -5,2 sized 8x4 give left -5, top 0, right
                // max(3, 10) = 10 and bottom max(6, 10) = 10, so the box becomes -5,0,15,10.
                int rx = box[0];
                int ry = box[1];
                int left = rx;
                if (left >= px) {
                    left = px;
                }
                box[0] = left;
                int top = ry;
                if (top >= py) {
                    top = py;
                }
                box[1] = top;
                int right = px + w;
                if (rx + box[2] > right) {
                    right = rx + box[2];
                }
                box[2] = right - box[0];
                int bot = py + h;
                if (ry + box[3] > bot) {
                    bot = ry + box[3];
                }
                box[3] = bot - box[1];
            }
        }
        return box;
    }

    /**
     * Draws every slot of frame fIdx at ox, oy plus the slot offset, using the slot's transform. A
     * slot whose image number is past the array, or whose set is missing, is skipped.
     */
    public void drawFrame(CanvasPainter g, int fIdx, int ox, int oy) {
        short startSlot = this.frameStart[fIdx];
        int slotCount = this.frameCount[fIdx] & 255;
        for (int i = startSlot; i < startSlot + slotCount; i++) {
            int val = this.frameData[i];
            int imgNum;
            int sprIdx;
            int transform;
            int px;
            int py;
            // Bit layout of a frame slot depends on the file version
            if (this.version == 0) {
                // Version 0: 3-bit image number, 8-bit sprite, 3-bit transform, then two signed
                // 9-bit offsets; a raw x of 300 becomes 300 - 512 = -212.
                imgNum = (val >> 29) & 7;
                sprIdx = (val >> 21) & 255;
                transform = (val >> 18) & 7;
                px = (val >> 9) & 511;
                if (px > 255) {
                    px -= 512;
                }
                py = val & 511;
                if (py > 255) {
                    py -= 512;
                }
            } else if (this.version == 1) {
                // Version 1 widens the image number to 5 bits and narrows the offsets to signed 8
                // bits, so a raw 200 becomes -56.
                imgNum = (val >> 27) & 31;
                sprIdx = (val >> 19) & 255;
                transform = (val >> 16) & 7;
                px = (val >> 8) & 255;
                if (px > 127) {
                    px -= 256;
                }
                py = val & 255;
                if (py > 127) {
                    py -= 256;
                }
            } else {
                // Only versions 0 to 2 are decoded; slots of any other version are skipped.
                if (this.version != 2) {
                    continue;
                }
                // Version 2 keeps a signed 16-bit x in the low half and takes y from the parallel
                // short array.
                imgNum = (val >> 27) & 31;
                sprIdx = (val >> 19) & 255;
                transform = (val >> 16) & 7;
                px = val & 65535;
                if (px > 32767) {
                    px -= 65536;
                }
                py = this.frameShorts[i];
            }
            // The counter only limits logging; the draw below still does its own range and null
            // checks.
            if (badDrawCount < 40 && (imgNum >= this.images.length || this.images[imgNum] == null)) {
                badDrawCount++;
                System.out.println("[DRAWBAD] file=" + this.fileName + " ver=" + this.version + " imageID=" + imgNum + "/" + this.images.length + " iframe=" + sprIdx + " ready=" + this.ready + " null=" + (imgNum < this.images.length && this.images[imgNum] == null));
            }
            if (imgNum < this.images.length) {
                TileSet src = this.images[imgNum];
                if (src != null) {
                    src.drawTransformed(g, sprIdx, ox + px, oy + py, transform);
                }
            }
        }
    }

    /**
     * Works like drawFrame, except that a non-null row of sub sends that image number's sprites
     * through ov, while a null row draws from the frame's own set. Packed 0x00010003 draws sprite
     * sprIdx + 3 from ov[1]. A negative low half hides the slot, and a negative high half keeps
     * the frame's own set. sub needs a row for every image number used, and the sets it reaches
     * must be loaded, because neither is checked here.
     */
    public void drawFrameCustom(CanvasPainter g, int fIdx, int ox, int oy, int[][] sub, TileSet[] ov) {
        short startSlot = this.frameStart[fIdx];
        int slotCount = this.frameCount[fIdx] & 255;
        for (int i = startSlot; i < startSlot + slotCount; i++) {
            int val = this.frameData[i];
            int imgNum;
            int sprIdx;
            int transform;
            int px;
            int py;
            if (this.version == 0) {
                imgNum = (val >> 29) & 7;
                sprIdx = (val >> 21) & 255;
                transform = (val >> 18) & 7;
                px = (val >> 9) & 511;
                if (px > 255) {
                    px -= 512;
                }
                py = val & 511;
                if (py > 255) {
                    py -= 512;
                }
            } else if (this.version == 1) {
                imgNum = (val >> 27) & 31;
                sprIdx = (val >> 19) & 255;
                transform = (val >> 16) & 7;
                px = (val >> 8) & 255;
                if (px > 127) {
                    px -= 256;
                }
                py = val & 255;
                if (py > 127) {
                    py -= 256;
                }
            } else {
                if (this.version != 2) {
                    continue;
                }
                imgNum = (val >> 27) & 31;
                sprIdx = (val >> 19) & 255;
                transform = (val >> 16) & 7;
                px = val & 65535;
                if (px > 32767) {
                    px -= 65536;
                }
                py = this.frameShorts[i];
            }
            if (sub[imgNum] == null) {
                this.images[imgNum].drawTransformed(g, sprIdx, ox + px, oy + py, transform);
            } else {
                // High half selects an override image set, low half offsets the sprite index
                TileSet img = this.images[imgNum];
                int packed = sub[imgNum][sprIdx];
                // The cast to short sign-extends each half, so 0xFFFF reads as -1.
                int idx = (short) (packed >> 16);
                int offset = (short) (packed & 65535);
                if (offset >= 0) {
                    if (idx >= 0) {
                        img = ov[idx];
                    }
                    img.drawTransformed(g, sprIdx + offset, ox + px, oy + py, transform);
                }
            }
        }
    }

    /**
     * Finds the element whose span range holds eIdx and draws its frame moved by the element's
     * signed offsets. With spans 2 and 3, eIdx 0 and 1 pick the first element and 2 to 4 pick the
     * second. An eIdx of 5 or more, or a negative one, draws nothing, and an element with span
     * zero is never picked.
     */
    public void drawFrame(CanvasPainter g, int aIdx, int eIdx, int ox, int oy) {
        int pos = 0;
        short start = this.animStart[aIdx];
        int count = this.animCount[aIdx] & 255;
        for (int i = start; i < start + count; i++) {
            int val = this.animElems[i];
            int span = val & 15;
            if (eIdx >= pos && eIdx < pos + span) {
                int dx = (val >> 14) & 1023;
                if (dx > 511) {
                    dx -= 1024;
                }
                int dy = (val >> 4) & 1023;
                if (dy > 511) {
                    dy -= 1024;
                }
                drawFrame(g, (val >> 24) & 255, ox + dx, oy + dy);
                return;
            }
            // pos is where the next element's range begins.
            pos += span;
        }
    }

    /**
     * Uses the same timeline lookup as the five-argument drawFrame, drawing through drawFrameCustom with the same sub
     * and ov rules.
     */
    public void drawPartCustom(CanvasPainter g, int aIdx, int eIdx, int ox, int oy, int[][] sub, TileSet[] ov) {
        int pos = 0;
        short start = this.animStart[aIdx];
        int count = this.animCount[aIdx] & 255;
        for (int i = start; i < start + count; i++) {
            int val = this.animElems[i];
            int span = val & 15;
            // The range test and the offset decoding match the five-argument drawFrame, so an eIdx
            // outside every range draws nothing here either.
            if (eIdx >= pos && eIdx < pos + span) {
                int dx = (val >> 14) & 1023;
                if (dx > 511) {
                    dx -= 1024;
                }
                int dy = (val >> 4) & 1023;
                if (dy > 511) {
                    dy -= 1024;
                }
                drawFrameCustom(g, (val >> 24) & 255, ox + dx, oy + dy, sub, ov);
                return;
            }
            pos += span;
        }
    }
}
