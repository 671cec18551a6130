/*
 * Builds the in-game UI widgets directly against a Context2 backed by a small ScriptVm, without
 * loading any screen. The setup fixes the screen width, the view width and the default font,
 * because layout and text helpers read these statics. Widgets keep their geometry in an int state
 * array whose slots the tests write and read by index. tiles() saves a PNG through
 * GameCanvas.loader so that TileSets can be made by file name. The tests cover layouts, scrolling,
 * release, clip parts, widget copies, icon sizing and the text and image helpers.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The in-game UI's pieces built directly: layouts, widget parts and copies, text and image helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiLayoutTest {
    /**
     * Gone adds one each time a release script runs, and Count reads the tally back.
     */
    static final String SCRIPT = "(var gone 0)\n(func Gone (h) (set gone (+ gone 1)))\n(func Count () gone)\n";

    /**
     * Rebuilt before every test, so widgets and handles from one test do not carry into the next.
     */
    Context2 ctx;

    @Before public void setUp() {
        Downloader.defaultFont = FontMetrics.getInstance();
        ContainerWidget.screenWidth = 1520;
        GameCanvas.viewWidth = 200;
        ctx = new Context2("ui_test", new ScriptVm("ui_test", SCRIPT));
    }

    LayoutContainer box(int w, int h) {
        LayoutContainer box = new LayoutContainer(ctx, 0, new int[36], "box");
        box.setDimensions(w, h);
        return box;
    }

    Widget2 child(LayoutContainer parent, int w, int h) {
        Widget2 child = new Widget2(ctx, 0, new int[36], "child");
        child.state[14] = w;
        child.state[16] = h;
        child.setDimensions(w, h);
        parent.addChild(child);
        return child;
    }

    /** A 4x4 grid of 8x8 tiles, so frames 0 to 15 exist. */
    static TileSet tiles() {
        int[] argb = new int[32 * 32];
        java.util.Arrays.fill(argb, 0xFF0000FF);
        // Saving through the loader lets a TileSet find the image by name; the badge test cuts the
        // same file into a different grid.
        GameCanvas.loader.saveFile("ui_tiles.png", 0, GraphicsLayerTest.png(32, 32, argb));
        return new TileSet("ui_tiles.png", 4, 4);
    }

    @Test public void rowColumnAndGridLayouts() {
        // spread over an empty row
        LayoutContainer empty = box(200, 50);
        empty.setHorizontalFlow(10, LayoutContainer.DISTRIBUTE_SPREAD);
        // This only checks that spreading with no children does not throw.
        empty.relayout();

        // spread in a row: a child that is not auto-redraw keeps its width, centred in its slot
        LayoutContainer row = box(200, 50);
        row.setHorizontalFlow(0, LayoutContainer.DISTRIBUTE_SPREAD);
        Widget2 kept = child(row, 40, 20);
        kept.setAutoRedraw(false);
        Widget2 stretched = child(row, 40, 20);
        row.distribute();
        // Two children spread over 200 get 100-wide slots. The kept child stays 40 wide and is
        // centred at x = (100 - 40) / 2 = 30, while the other fills its slot from x = 100.
        assertEquals(30, kept.state[3]);
        assertEquals(40, kept.state[5]);
        assertEquals(100, stretched.state[3]);
        assertEquals(100, stretched.state[5]);

        // three columns in one row: the children sit side by side
        LayoutContainer grid = box(300, 100);
        grid.setColumnGrid(3, 1);
        Widget2 a = child(grid, 10, 10), b = child(grid, 10, 10);
        child(grid, 10, 10);
        grid.relayout();
        assertEquals(a.state[4], b.state[4]);
        // Three columns over a width of 300 give 100-wide cells, so neighbouring children sit 100
        // apart on one row.
        assertEquals(100, b.state[3] - a.state[3]);

        // a vertical stack with top padding 5 and right padding 20 reports its content height
        LayoutContainer stack = box(100, 100);
        stack.state[10] = 5;
        stack.state[11] = 20;
        stack.setVerticalLayout(0, 0);
        child(stack, 50, 30);
        stack.relayout();
        // The reported height is just the child's 30; the padding set in slots 10 and 11 does not
        // add to it.
        assertEquals(30, stack.state[16]);
    }

    @Test public void scrollingAndReleasingAContainer() {
        LayoutContainer list = box(100, 100);
        for (int i = 0; i < 3; i++) {
            child(list, 50, 30).setPosition(0, i * 30);
        }
        // A zero scroll still works out what is visible: three 30-high children fit in 100, so
        // items 0 to 2 are visible.
        list.scrollBy(0, 0);
        assertEquals(0, list.firstVisible);
        assertEquals(2, list.lastVisible);
        list.scrollToNext();
        assertEquals(60, ((Widget2) list.children.elementAt(2)).state[4]);

        // its own scroll bar: the release script runs, the bar leaves the context, its handle goes
        CounterElement bar = new CounterElement(ctx, 0, new int[36], "bar");
        // Slot 22 holds the index of the release function in the context's VM, and release runs it
        // once.
        bar.state[22] = ctx.runtime.indexOf("Gone");
        list.setScrollBar(bar);
        list.release();
        assertEquals(1, ctx.runtime.callByName("Count", new int[0]));
        assertFalse(ctx.widgets.contains(bar));
        // Slot 33 holds the bar's handle, which no longer resolves after release.
        assertNull(ctx.runtime.resolve(bar.state[33]));
    }

    @Test public void clipPartAndCopies() {
        // a clip part at offset 0,0 of a widget at 50,40 keeps the fill that follows to that widget
        Bitmap bmp = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        CanvasPainter g = new CanvasPainter(bmp);
        g.saveState();
        Widget2 w = new Widget2(ctx, 0, new int[36], "clipped");
        w.setPosition(50, 40);
        w.setDimensions(30, 30);
        int[] clip = new int[34];
        clip[0] = 8;
        clip[29] = 10;
        clip[30] = 10;
        w.addPart(clip);
        int[] fill = new int[34];
        fill[0] = 3;
        fill[2] = 0xFF0000;
        w.addPart(fill);
        // The fill after the clip covers only the clipped 10x10 area. The pixel at 55,45, which is
        // 5,5 inside the widget, turns red, while the one at 65,55, which is 15,15 inside, stays
        // white.
        w.drawLayer(g, 0);
        assertEquals(Color.RED, bmp.getPixel(55, 45));
        assertEquals(Color.WHITE, bmp.getPixel(65, 55));

        TileSet corner = tiles();
        GameUtil.setGlobalObject("ui_corner", corner);
        PagedTextList text = new PagedTextList(ctx, 0, new int[36], "text");
        text.setMarkup(null, "ui_corner", 3);
        PagedTextList textCopy = (PagedTextList) text.copy(ctx);
        // The copy shares the same TileSet object and keeps the offset.
        assertSame(corner, textCopy.markup);
        assertEquals(3, textCopy.markupOffset);

        CounterElement counter = new CounterElement(ctx, 0, new int[36], "counter");
        counter.setP(4);
        // The count set with setP survives the copy.
        assertEquals(4, ((CounterElement) counter.copy(ctx)).getCountP());
    }

    @Test public void badgedIconTakesItsIconsWidthAndHeight() {
        tiles();
        // two rows of four: tiles 8 wide and 16 high
        GameUtil.setGlobalObject("ui_tall", new TileSet("ui_tiles.png", 2, 4));
        BadgedIcon badge = new BadgedIcon(ctx, 0, new int[36], "badge");
        // The tiles are 32 / 4 = 8 wide and 32 / 2 = 16 high, and the badge takes those as its
        // width and height.
        badge.loadIcon(null, "ui_tall", 0, 0, 0);
        assertEquals(8, badge.state[14]);
        assertEquals(16, badge.state[16]);
    }

    @Test public void textAndImageHelpers() {
        // three rows scaled to two: the last row is the source's last row
        Image scaled = GameUtil.resizeImage(Image.createRGBImage(new int[] {0xFF000001, 0xFF000002, 0xFF000003}, 1, 3, true), 1, 2);
        int[] rows = new int[2];
        scaled.getRGB(rows, 0, 1, 0, 0, 1, 2);
        assertEquals(0xFF000001, rows[0]);
        assertEquals(0xFF000003, rows[1]);

        Bitmap bmp = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        CanvasPainter g = new CanvasPainter(bmp);
        g.saveState();
        TileSet icons = tiles();
        GameUtil.setGlobalObject("ui_icons", icons);
        // a menu box with an empty line between two others
        GameUtil.drawMenuBox(g, 100, 100, new String[] {"Go", null, "Stay"}, icons);
        // an image markup whose second icon is left out (-1) draws its first icon alone
        assertEquals(8, GameUtil.drawRichText(g, "{#ui_icons,1,ui_icons,-1}", 0, 0, 0, 0, false, 20));
    }
}
