/*
 * Keeps a static, layer-ordered list of script contexts and drives them. load reads a script
 * through GameCanvas.loader, builds widget trees from its form declarations by reflection, and
 * inserts the context by layer; show unhides a context and moves it to the top of its layer. Each
 * frame, updateAll, paintAll and handlePacket walk a snapshot of the list, so handlers that load
 * or show contexts during a walk don't disturb it. Script functions are looked up by name, and
 * each call runs while holding that VM's lock, with objects passed as handles.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A script context: a screen, the world's script or an object template, with its own ScriptVm
 * and the widget trees its script declares. Contexts are read from "name.etf" through the game's
 * loader, kept in paint order (by layer, later shown on top), painted and stepped each frame,
 * and offered every packet from the server, topmost first.
 */
public class Context2 {
    /** Id of the first context loaded, the boot script. */
    public static final int MAIN_ID = 1;
    /** Id of the context that takes all input, or -1. */
    public static int activeModal = -1;

    /**
     * Paint order: index 0 is drawn first and the last element is topmost, so lookups scan from
     * the end and the topmost match wins.
     */
    static final Vector contexts = new Vector();
    /**
     * Ids count up from MAIN_ID and are not reused until releaseAll resets the counter.
     */
    private static int nextId = MAIN_ID;

    public final String name;
    public final int id;
    public ScriptVm runtime;
    /**
     * Used when the script declares no layer; insert keeps the list sorted by this value.
     */
    public int layer = 50;
    public boolean hidden;
    /** The world is not drawn while a shown context covers it. */
    public boolean covers;
    /** Back on this screen asks to leave the game. */
    public boolean main;
    /**
     * Widgets registered through addWidget, kept apart from roots, which hold only the top-level
     * forms built at load.
     */
    final Vector widgets = new Vector();
    final Vector roots = new Vector();

    Context2(String name, ScriptVm runtime) {
        this.name = name;
        this.id = nextId++;
        this.runtime = runtime;
    }

    /**
     * Loads the context once and gives its id. Kind 1 is a screen, shown at once; kind 0 a
     * script of the game, loaded hidden. With start, its Load function runs if it has one.
     */
    public static synchronized int load(String name, byte kind, boolean start) {
        // Loading happens once per name. A later call returns the existing id without re-reading
        // the script, changing hidden, or running Load again.
        Context2 ctx = find(name);
        if (ctx != null) {
            return ctx.id;
        }
        // A missing file ends in GameException, so callers such as get see an exception rather
        // than a null context.
        byte[] text = GameCanvas.loader.loadData(name + ".etf");
        if (text == null) {
            throw new GameException("no script " + name);
        }
        // The script bytes are decoded as UTF-8 and given to this context's own VM.
        ctx = new Context2(name, new ScriptVm(name, new String(text, java.nio.charset.StandardCharsets.UTF_8)));
        // Any kind other than 0 leaves the context shown.
        ctx.hidden = kind == 0;
        Vector decls = ctx.runtime.declarations;
        for (int i = 0; i < decls.size(); i++) {
            // Each declaration is an array headed by a symbol; only layer, covers, main and form
            // are acted on, and other heads are skipped.
            Object[] d = (Object[]) decls.elementAt(i);
            String head = d[0].toString();
            if (head.equals("layer")) {
                ctx.layer = ((Integer) d[1]).intValue();
            } else if (head.equals("covers")) {
                ctx.covers = true;
            } else if (head.equals("main")) {
                ctx.main = true;
            } else if (head.equals("form")) {
                Widget2 root = ctx.build(d[1], null);
                // The root is placed at the coordinates that its state list put at indices 3 and
                // 4.
                root.setPosition(root.state[3], root.state[4]);
                ctx.roots.addElement(root);
            }
        }
        // Insertion happens after all declarations are read, so a layer declared after a form
        // still decides the context's place.
        insert(ctx);
        if (start) {
            // Load runs after insertion, so its script can already find this context by name.
            ctx.dispatch("Load", new Object[0]);
        }
        return ctx.id;
    }

    /** Above every context of a lower or the same layer. */
    private static void insert(Context2 ctx) {
        // Removing first lets show reinsert an existing context without listing it twice.
        contexts.removeElement(ctx);
        int i = contexts.size();
        // The walk steps back only past contexts of a higher layer, so a new context goes in front
        // of those with an equal layer. With layers [10, 50, 50, 90], a new 50 goes at index 3,
        // above both 50s and below the 90.
        while (i > 0 && ((Context2) contexts.elementAt(i - 1)).layer > ctx.layer) {
            i--;
        }
        contexts.insertElementAt(ctx, i);
    }

    /**
     * (Type name (index value ...) item ...): Type is a Widget2 class and the list fills its int[]
     * state (a value may name a function: its index). Items: (part index value ...) adds a
     * drawable part, (set field value) and (call method args...) set the widget up, any other
     * list is a child widget.
     */
    private Widget2 build(Object form, LayoutContainer parent) {
        Object[] f = (Object[]) form;
        String type = f[0].toString();
        // Thirty-six slots, so the state list may use indices 0..35.
        int[] state = new int[36];
        // f[2] is the (index value ...) list, with no head symbol, so the pairs start at position
        // 0.
        fill(state, (Object[]) f[2], 0);
        Widget2 w;
        try {
            // The class is looked up by simple name in package unnamed, so the script's Type must
            // match a class name exactly.
            Class c = Class.forName("unnamed." + type);
            Constructor[] ctors = c.getConstructors();
            Constructor ctor = null;
            for (int i = 0; i < ctors.length; i++) {
                Class[] p = ctors[i].getParameterTypes();
                // Any public constructor with at least four parameters whose first is Context2
                // qualifies. If several qualify, the last one in the array is kept, and
                // getConstructors returns them in no fixed order.
                if (p.length >= 4 && p[0] == Context2.class) {
                    ctor = ctors[i];
                }
            }
            // The five-parameter form gets false before the name; any other count is called with
            // (context, 0, state, name).
            w = (Widget2) (ctor.getParameterTypes().length == 5
                    ? ctor.newInstance(new Object[]{this, new Integer(0), state, Boolean.FALSE, f[1].toString()})
                    : ctor.newInstance(new Object[]{this, new Integer(0), state, f[1].toString()}));
        } catch (Exception e) {
            // Any reflective failure is rethrown as a GameException naming the type and the
            // widget.
            throw new GameException("widget " + type + " " + f[1] + ": " + e);
        }
        // Items start at f[3], after the type, the name and the state list.
        for (int i = 3; i < f.length; i++) {
            Object[] item = (Object[]) f[i];
            String head = item[0].toString();
            if (head.equals("part")) {
                int[] part = new int[34];
                // A part list starts after its head symbol, hence from position 1, and fills 34
                // slots.
                fill(part, item, 1);
                w.addPart(part);
            } else if (head.equals("set") || head.equals("call")) {
                Object[] args = new Object[item.length - 2];
                for (int j = 0; j < args.length; j++) {
                    Object v = item[j + 2];
                    // Symbol arguments are replaced by their function index in this context's
                    // script, so a widget can be handed a callback by name; other values pass
                    // unchanged.
                    args[j] = v instanceof ScriptVm.Sym ? new Integer(runtime.indexOf(v.toString())) : v;
                }
                if (head.equals("set")) {
                    // set uses only the first argument, as the field's new value.
                    runtime.field(w, item[1].toString(), true, args[0]);
                } else {
                    runtime.invoke(w, item[1].toString(), args);
                }
            } else {
                ((LayoutContainer) w).addChild(build(item, (LayoutContainer) w));
            }
        }
        return w;
    }

    private void fill(int[] into, Object[] pairs, int from) {
        // Steps through the list two at a time starting at from; an odd trailing element is
        // ignored.
        for (int i = from; i + 1 < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            // A non-Integer value is taken as a function name and stored as the index that indexOf
            // gives for it.
            into[((Integer) pairs[i]).intValue()] = v instanceof Integer ? ((Integer) v).intValue()
                    : runtime.indexOf(v.toString());
        }
    }

    public static Context2 find(String name) {
        // Searching the snapshot from the top means the topmost of two same-named contexts would
        // win, though load keeps names unique.
        Object[] all = snapshot();
        for (int i = all.length - 1; i >= 0; i--) {
            Context2 ctx = (Context2) all[i];
            if (ctx.name.equals(name)) {
                return ctx;
            }
        }
        return null;
    }

    public static Context2 findById(int id) {
        Object[] all = snapshot();
        for (int i = all.length - 1; i >= 0; i--) {
            Context2 ctx = (Context2) all[i];
            if (ctx.id == id) {
                return ctx;
            }
        }
        return null;
    }

    /** The template context for objects of a kind, loaded hidden the first time. */
    public static Context2 get(String name) {
        // Loads as kind 0 without running Load. A context that already exists is returned as it
        // is, shown or hidden.
        load(name, (byte) 0, false);
        return find(name);
    }

    /** A new VM for one object, running this context's script. */
    public ScriptVm create() {
        return new ScriptVm(runtime);
    }

    /** Shows the context (loading it first if needed) above the others of its layer. */
    public static synchronized void show(String name) {
        // load with start runs Load only the first time. Later calls only unhide the context and
        // re-insert it, moving it above the others of its layer.
        load(name, (byte) 1, true);
        Context2 ctx = find(name);
        ctx.hidden = false;
        insert(ctx);
    }

    /** Runs the event's function in every context whose script has it. */
    public static void runEvent(String event) {
        // Runs over a snapshot, so contexts loaded by a handler are not reached in this pass.
        Object[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            ((Context2) all[i]).dispatch(event, new Object[0]);
        }
    }

    public static synchronized void releaseAll() {
        contexts.removeAllElements();
        activeModal = -1;
        // After this reset, the next context loaded gets MAIN_ID again.
        nextId = MAIN_ID;
    }

    private static Object[] snapshot() {
        // Vector.toArray copies the elements while holding the Vector's lock; the loops then
        // iterate the copy without holding that lock.
        return contexts.toArray();
    }

    /** One logic step: each context's Update function. */
    public static void updateAll() {
        Object[] all = snapshot();
        // Every context steps, hidden ones included.
        for (int i = 0; i < all.length; i++) {
            ((Context2) all[i]).dispatch("Update", new Object[0]);
        }
    }

    /** Paints the shown contexts of layers minLayer..maxLayer, lowest first: forms, then Paint(g). */
    public static void paintAll(CanvasPainter g, int minLayer, int maxLayer) {
        Object[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            Context2 ctx = (Context2) all[i];
            // Hidden contexts are skipped, and both layer bounds are inclusive.
            if (ctx.hidden || ctx.layer < minLayer || ctx.layer > maxLayer) {
                continue;
            }
            for (int j = 0; j < ctx.roots.size(); j++) {
                Object root = ctx.roots.elementAt(j);
                // Roots that aren't ContainerWidget are skipped. Forms paint before the script's
                // Paint, so Paint draws over them.
                if (root instanceof ContainerWidget) {
                    ((ContainerWidget) root).paint(4, false);
                }
            }
            ctx.dispatch("Paint", new Object[]{g});
        }
    }

    /**
     * Offers the packet to each context's Packet(packet, type) function, topmost first, each
     * reading it from the start; a nonzero answer marks it handled and ends the offer.
     */
    public static void handlePacket(PacketBuffer pkg) {
        Object[] all = snapshot();
        // The walk goes from the topmost context down and stops once one marks the packet handled;
        // a packet that was already handled is offered to none.
        for (int i = all.length - 1; i >= 0 && !pkg.handled; i--) {
            Context2 ctx = (Context2) all[i];
            int fn = ctx.runtime.indexOf("Packet");
            // Unlike dispatch, this requires fn > 0 before calling.
            if (fn > 0) {
                // Each listener reads from the start, however far the previous one read.
                pkg.rewind();
                synchronized (ctx.runtime) {
                    // The packet's handle lives only for this call and is released right after it.
                    int h = ctx.runtime.addObject(pkg);
                    if (ctx.runtime.callFunction(fn, new int[]{h, pkg.type}) != 0) {
                        pkg.handled = true;
                    }
                    ctx.runtime.release(h);
                }
            }
        }
    }

    /** Whether the world is loaded and no shown context covers it; with player, also its player. */
    public static boolean isWorldVisible(boolean player) {
        // Requires GameCanvas.world and GameState.view, and also GameState.player when player is
        // true.
        if (GameCanvas.world == null || GameState.view == null || player && GameState.player == null) {
            return false;
        }
        Object[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            Context2 ctx = (Context2) all[i];
            // A covering context that is hidden doesn't count.
            if (ctx.covers && !ctx.hidden) {
                return false;
            }
        }
        return true;
    }

    /** Whether the world's script runs; with modal, also that no modal context holds the input. */
    public static boolean isActive(boolean modal) {
        // The world's script counts as running once a context named game_world is loaded, shown or
        // not.
        return find("game_world") != null && (!modal || activeModal == -1);
    }

    /** Whether the topmost shown screen is a main screen; with modal, none may be modal. */
    public static boolean isMainScreen(boolean modal) {
        if (modal && activeModal != -1) {
            return false;
        }
        Object[] all = snapshot();
        for (int i = all.length - 1; i >= 0; i--) {
            Context2 ctx = (Context2) all[i];
            // The topmost shown context that is main or has a form decides; shown contexts with
            // only a script are passed over. For example, a shown menu with a form above a main
            // screen gives false.
            if (!ctx.hidden && (ctx.main || !ctx.roots.isEmpty())) {
                return ctx.main;
            }
        }
        return false;
    }

    public boolean isHidden() {
        return hidden;
    }

    public ScriptVm getVm() {
        return runtime;
    }

    /** Calls the event's function if the script has one; Integers pass as ints, objects as handles. */
    public void dispatch(String event, Object[] args) {
        ScriptVm vm = runtime;
        int fn = vm.indexOf(event);
        // Index 0 means the script has no such function, and the call is skipped without locking.
        if (fn == 0) {
            return;
        }
        // The lock keeps handle creation and the call together, as handlePacket does.
        synchronized (vm) {
            int[] a = new int[args.length];
            for (int i = 0; i < args.length; i++) {
                // Any argument that isn't an Integer, such as the painter for Paint, is registered
                // with addObject and passed as its handle.
                a[i] = args[i] instanceof Integer ? ((Integer) args[i]).intValue() : vm.addObject(args[i]);
            }
            vm.callFunction(fn, a);
        }
    }

    public void addWidget(Widget2 widget) {
        // Vector allows duplicates, so adding a widget twice lists it twice, and unregister
        // removes only the first copy.
        widgets.addElement(widget);
    }

    public void unregister(Widget2 widget) {
        widgets.removeElement(widget);
    }
}
