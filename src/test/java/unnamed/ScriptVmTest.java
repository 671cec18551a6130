/*
 * Exercises ScriptVm, the interpreter for the parenthesised scripts in SCRIPT, through its
 * Java-facing calls. Functions are reached by name or by declaration index, and they take and
 * return ints. Objects pass between script and Java as int handles in a table shared by all VMs.
 * VMs copied from a template share the parsed script, but each one keeps its own globals. An
 * unknown function, method or index raises GameException.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The script host: calls by name and index, Java members by reflection, handles, templates. */
public class ScriptVmTest {
    /**
     * Add counts its calls in the global calls, which lets later tests tell whose globals were
     * touched. In Sum, the trailing -1 comes after the return, so it is never the result. Allies
     * hands its map back to Java as a handle.
     */
    static final String SCRIPT =
            "; a test script\n"
            + "(layer 20)\n"
            + "(var calls 0)\n"
            + "(func Add (a b) (set calls (+ calls 1)) (+ a b))\n"
            + "(func Calls () calls)\n"
            + "(func Sum (n) (set s 0) (while (> n 0) (set s (+ s n)) (set n (- n 1))) (return s) -1)\n"
            + "(func Allies (id hp)\n"
            + "  (set m (new IndexedMap))\n"
            + "  (call m put id (str \"hp=\" hp))\n"
            + "  (handle m))\n"
            + "(func Length (h) (call (obj h) length))\n"
            + "(func Retry () (put MirrorCache retryDelayMillis 250) (get MirrorCache retryDelayMillis))\n";

    @Test
    public void callsByNameAndIndexWithIntsAndJavaMembers() {
        ScriptVm vm = new ScriptVm("t", SCRIPT);
        assertEquals(7, vm.callByName("Add", new int[]{3, 4}));
        assertEquals(vm.callByName("Add", new int[]{1, 1}), vm.callFunction(1, new int[]{1, 1}));
        // The three Add calls made so far, one by name, one by name and one by index, make Calls
        // return 3.
        assertEquals(3, vm.callByName("Calls", new int[0]));
        assertEquals(10, vm.callByName("Sum", new int[]{4}));
        // an object made in the script reaches Java through the shared handle table
        IndexedMap allies = (IndexedMap) ScriptVm.globalObjects.get(new Integer(vm.callByName("Allies", new int[]{61, 90})));
        assertEquals("hp=90", allies.get(new Integer(61)));
        // a Java object handed in as a handle; a static field written and read back
        assertEquals(5, vm.callByName("Length", new int[]{vm.addObject("hello")}));
        long before = MirrorCache.retryDelayMillis;
        assertEquals(250, vm.callByName("Retry", new int[0]));
        MirrorCache.retryDelayMillis = before;
        assertEquals(1, vm.declarations.size());
    }

    @Test
    public void objectVmsShareTheScriptNotTheGlobals() {
        ScriptVm template = new ScriptVm("t", SCRIPT);
        template.callByName("Add", new int[]{0, 0});
        // Copies start from the script's initial globals and not from the template's count of 1: b
        // reads 0 and a reads only its own 2 calls.
        ScriptVm a = new ScriptVm(template);
        ScriptVm b = new ScriptVm(template);
        a.callByName("Add", new int[]{0, 0});
        a.callByName("Add", new int[]{0, 0});
        assertEquals(2, a.callByName("Calls", new int[0]));
        assertEquals(0, b.callByName("Calls", new int[0]));
        assertEquals(1, template.callByName("Calls", new int[0]));
    }

    @Test
    public void handlesAreSharedPerObjectAndReleased() {
        ScriptVm vm = new ScriptVm("t", SCRIPT);
        Object o = new Object();
        int h = vm.addObject(o);
        // A second VM gets the same handle for the same object, because the handle table is
        // shared.
        assertEquals(h, new ScriptVm(vm).addObject(o));
        assertSame(o, vm.resolve(h));
        vm.release(h);
        assertNull(vm.resolve(h));
        // null maps to handle 0 and does not get a new entry.
        assertEquals(0, vm.addObject(null));
    }

    @Test
    public void unknownNamesFail() {
        // Nope is not declared, Bad calls an undeclared function, and NoMethod calls a Java method
        // that does not exist; each message must contain "no ".
        ScriptVm vm = new ScriptVm("t", SCRIPT + "(func Bad () (Missing 1))(func NoMethod () (call Math nope 1))");
        String[] calls = {"Nope", "Bad", "NoMethod"};
        for (int i = 0; i < calls.length; i++) {
            try {
                vm.callByName(calls[i], new int[0]);
                fail(calls[i]);
            } catch (GameException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf("no ") >= 0);
            }
        }
        try {
            vm.callFunction(99, new int[0]);
            fail();
        } catch (GameException e) {
            // A bad index is named in its message as #99.
            assertTrue(e.getMessage().indexOf("#99") >= 0);
        }
    }
}
