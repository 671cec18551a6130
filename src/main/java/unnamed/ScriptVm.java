/*
 * Parses script text once into nested Object arrays whose atoms are Integers, Strings and Syms,
 * then sorts the top level into functions, globals and declarations. Function bodies are evaluated
 * by walking those arrays directly, with a Hashtable per call for parameters and locals. Values
 * inside scripts are Java objects; whole numbers and booleans from Java become Integers, and when
 * a result goes back to Java as an int, any other object is registered in the static handle
 * tables. Calls on Java members go through reflection, matching by name and argument count and
 * converting each script value with fit. A function yields its last form's value unless (return)
 * throws out early.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * The game's script host. A script is plain text in parentheses (format: stubs/mirror/SCRIPTS.md):
 * functions called by name or by index with int arguments and an int result, globals, and
 * top-level declarations its context reads. Scripts reach the game through the public Java
 * members of the game's classes, found by name. Objects cross to scripts as int handles, shared
 * by every VM (globalObjects). Each VM made from a template shares its functions and has its own
 * globals.
 */
public class ScriptVm {
    public static final int VERSION = 4;
    /**
     * Counts every VM constructed, by either constructor, across all VMs.
     */
    public static int createdCount;
    /** Handle to object, for every VM. */
    public static Hashtable globalObjects = new Hashtable();
    /**
     * Object to handle, keyed by identity so two equal but distinct objects get different handles;
     * its lock also guards updates to globalObjects.
     */
    private static final IdentityHashMap handles = new IdentityHashMap();
    /**
     * Handles start at 1, so 0 never names an object, and addObject uses 0 for null.
     */
    private static int lastHandle;

    public final String name;
    /** Top-level forms other than func and var, for the context: (layer 10), (form ...). */
    public final Vector declarations;
    private final Vector functions;
    private final Hashtable functionIndex;
    private final Hashtable globals = new Hashtable();
    /**
     * Global values right after the var initialisers, copied into every VM made from this one.
     */
    private Hashtable initial = new Hashtable();

    /** A list in the script text. */
    static final class Sym {
        /**
         * A bare word that is not a number; it evaluates as a variable or a dotted static path, or
         * names a function or operator at the head of a list.
         */
        final String name;

        Sym(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    private static final class Return extends RuntimeException {
        final Object value;

        Return(Object value) {
            // No suppression and no stack trace: it only carries a value out of nested evals back
            // to run.
            super(null, null, false, false);
            this.value = value;
        }
    }

    /**
     * Marks a variable that exists but holds null, since Hashtable cannot store null; lookup turns
     * it back into null and toInt into 0.
     */
    private static final Object NO = new Object();

    public ScriptVm(String name, String text) {
        this.name = name;
        this.declarations = new Vector();
        this.functions = new Vector();
        this.functionIndex = new Hashtable();
        Object[] top = parse(text);
        for (int i = 0; i < top.length; i++) {
            Object[] form = (Object[]) top[i];
            String head = form[0].toString();
            if (head.equals("func")) {
                functions.addElement(form);
                // Indices are 1-based in order of the func forms. With a repeated name the later
                // function wins in the index, while both stay in the vector.
                functionIndex.put(form[1].toString(), new Integer(functions.size()));
            } else if (!head.equals("var")) {
                declarations.addElement(form);
            }
        }
        // Runs after every func is indexed, so a var initialiser can call any script function.
        initGlobals(top);
        createdCount++;
    }

    /** A fresh VM for one object, running the template's script with globals of its own. */
    public ScriptVm(ScriptVm template) {
        this.name = template.name;
        this.declarations = template.declarations;
        this.functions = template.functions;
        this.functionIndex = template.functionIndex;
        this.initial = template.initial;
        // A copy, so set on a global in this VM leaves the template's values alone; the objects
        // held are still shared.
        this.globals.putAll(template.initial);
        createdCount++;
    }

    private void initGlobals(Object[] top) {
        for (int i = 0; i < top.length; i++) {
            Object[] form = (Object[]) top[i];
            if (form[0].toString().equals("var")) {
                // Each initialiser gets an empty frame, so it sees only globals declared above it;
                // a var with no initialiser holds null.
                Object v = form.length > 2 ? eval(form[2], new Hashtable()) : null;
                globals.put(form[1].toString(), v == null ? NO : v);
            }
        }
        initial.putAll(globals);
    }

    public static int getVersion() {
        return VERSION;
    }

    // ---- handles

    public int addObject(Object o) {
        // The same object always gets the same handle until released; handles are never reused
        // because lastHandle only grows.
        if (o == null) {
            return 0;
        }
        synchronized (handles) {
            Integer h = (Integer) handles.get(o);
            if (h == null) {
                h = new Integer(++lastHandle);
                handles.put(o, h);
                globalObjects.put(h, o);
            }
            return h.intValue();
        }
    }

    public Object resolve(int handle) {
        // An unknown or released handle gives null.
        return globalObjects.get(new Integer(handle));
    }

    public void release(int handle) {
        synchronized (handles) {
            Object o = globalObjects.remove(new Integer(handle));
            if (o != null) {
                handles.remove(o);
            }
        }
    }

    // ---- calls from Java

    /** The function's index, or 0 when the script has none of that name. */
    public int indexOf(String function) {
        Integer index = (Integer) functionIndex.get(function);
        return index != null ? index.intValue() : 0;
    }

    public int callByName(String function, int[] args) {
        Integer index = (Integer) functionIndex.get(function);
        if (index == null) {
            throw new GameException("no function " + function + " in " + name);
        }
        return callFunction(index.intValue(), args);
    }

    /** Calls function number index (1 for the first in the script). */
    public int callFunction(int index, int[] args) {
        if (index < 1 || index > functions.size()) {
            throw new GameException("no function #" + index + " in " + name);
        }
        // Null args means no arguments; run binds any parameter without an argument to null.
        Object[] a = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = new Integer(args[i]);
        }
        // A non-numeric result is registered and returned as its handle, so Java gets an int it
        // can pass to resolve.
        return toInt(run((Object[]) functions.elementAt(index - 1), a));
    }

    private int toInt(Object v) {
        if (v == null || v == NO) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        // Any other object, strings included, becomes a handle.
        return addObject(v);
    }

    private Object run(Object[] func, Object[] args) {
        // A func form is (func name (params) body...), so parameters sit at index 2 and the body
        // starts at index 3.
        Object[] params = (Object[]) func[2];
        Hashtable frame = new Hashtable();
        for (int i = 0; i < params.length; i++) {
            // Extra arguments are ignored; missing ones bind null.
            Object v = i < args.length ? args[i] : null;
            frame.put(params[i].toString(), v == null ? NO : v);
        }
        Object last = null;
        try {
            for (int i = 3; i < func.length; i++) {
                last = eval(func[i], frame);
            }
        } catch (Return r) {
            return r.value;
        }
        return last;
    }

    // ---- evaluation

    private Object eval(Object x, Hashtable frame) {
        if (x instanceof Sym) {
            return lookup(((Sym) x).name, frame);
        }
        if (!(x instanceof Object[])) {
            // Integers and Strings evaluate to themselves.
            return x;
        }
        Object[] f = (Object[]) x;
        if (f.length == 0) {
            return null;
        }
        String op = f[0].toString();
        if (op.equals("set")) {
            Object v = eval(f[2], frame);
            String var = f[1].toString();
            // A global is written only when no parameter or local of that name shadows it; an
            // unknown name becomes a new local of this call, not a global.
            if (!frame.containsKey(var) && globals.containsKey(var)) {
                globals.put(var, v == null ? NO : v);
            } else {
                frame.put(var, v == null ? NO : v);
            }
            return v;
        } else if (op.equals("if")) {
            if (truth(eval(f[1], frame))) {
                return eval(f[2], frame);
            }
            // With no else branch a false test gives null.
            return f.length > 3 ? eval(f[3], frame) : null;
        } else if (op.equals("while")) {
            while (truth(eval(f[1], frame))) {
                for (int i = 2; i < f.length; i++) {
                    eval(f[i], frame);
                }
            }
            return null;
        } else if (op.equals("do")) {
            Object last = null;
            for (int i = 1; i < f.length; i++) {
                last = eval(f[i], frame);
            }
            return last;
        } else if (op.equals("return")) {
            throw new Return(f.length > 1 ? eval(f[1], frame) : null);
        } else if (op.equals("and")) {
            // Starting at 1 makes (and) with no arguments give 1. It stops at the first false
            // value and returns it, else the last: (and 2 0 5) returns 0 without evaluating 5.
            Object v = new Integer(1);
            for (int i = 1; i < f.length && truth(v); i++) {
                v = eval(f[i], frame);
            }
            return v;
        } else if (op.equals("or")) {
            Object v = null;
            // Returns the first true value or the last one evaluated; (or) gives null.
            for (int i = 1; i < f.length && !truth(v); i++) {
                v = eval(f[i], frame);
            }
            return v;
        } else if (op.equals("fn")) {
            Integer index = (Integer) functionIndex.get(f[1].toString());
            if (index == null) {
                throw new GameException("no function " + f[1] + " in " + name);
            }
            // A function value is its 1-based index as an Integer, the same number callFunction
            // takes.
            return index;
        }
        if (op.equals("call") || op.equals("get") || op.equals("put")) {
            // Forms are (call target name args...), (get target name) and (put target name value);
            // the target is resolved before any argument is evaluated.
            Object target = target(f[1], frame);
            Object[] a = new Object[f.length - 3];
            for (int i = 0; i < a.length; i++) {
                a[i] = eval(f[i + 3], frame);
            }
            if (op.equals("call")) {
                return invoke(target, f[2].toString(), a);
            }
            // get ignores extra arguments; put uses only the first.
            return field(target, f[2].toString(), op.equals("put"), a.length > 0 ? a[0] : null);
        } else if (op.equals("new")) {
            Object[] a = new Object[f.length - 2];
            for (int i = 0; i < a.length; i++) {
                a[i] = eval(f[i + 2], frame);
            }
            // Form (new ClassName args...), with the class found by classFor.
            return construct(classFor(f[1].toString()), a);
        }
        // Any other head evaluates its arguments left to right, then prefers a script function of
        // that name over a built-in operator, so a script func named + replaces addition.
        Object[] a = new Object[f.length - 1];
        for (int i = 1; i < f.length; i++) {
            a[i - 1] = eval(f[i], frame);
        }
        Integer fn = (Integer) functionIndex.get(op);
        if (fn != null) {
            // Passes the raw values on, without the int conversion callFunction does.
            return run((Object[]) functions.elementAt(fn.intValue() - 1), a);
        }
        return operator(op, a);
    }

    private Object lookup(String var, Hashtable frame) {
        // Frame first, so parameters and locals shadow globals.
        Object v = frame.get(var);
        if (v == null) {
            v = globals.get(var);
        }
        if (v != null) {
            return v == NO ? null : v;
        }
        // null is a literal only when no variable of that name exists.
        if (var.equals("null")) {
            return null;
        }
        // Foo.bar.baz reads static field bar of class Foo, then field baz of that value; a name
        // starting with a dot is not treated as a path.
        int dot = var.indexOf('.');
        if (dot > 0) {
            Object target = classFor(var.substring(0, dot));
            String[] path = GameUtil.splitString(var.substring(dot + 1), '.');
            for (int i = 0; i < path.length; i++) {
                target = field(target, path[i], false, null);
            }
            return target;
        }
        throw new GameException("unknown name " + var + " in " + name);
    }

    private static boolean truth(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        // Any other object is true only when non-null.
        return v != null;
    }

    private static int num(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        throw new GameException("not a number: " + v);
    }

    private Object operator(String op, Object[] a) {
        if (op.equals("str")) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < a.length; i++) {
                sb.append(a[i]);
            }
            return sb.toString();
        } else if (op.equals("obj")) {
            return resolve(num(a[0]));
        } else if (op.equals("handle")) {
            return new Integer(addObject(a[0]));
        } else if (op.equals("at")) {
            return fromJava(java.lang.reflect.Array.get(a[0], num(a[1])));
        } else if (op.equals("len")) {
            return new Integer(java.lang.reflect.Array.getLength(a[0]));
        } else if (op.equals("not")) {
            return new Integer(truth(a[0]) ? 0 : 1);
        } else if (op.equals("=") || op.equals("!=")) {
            boolean eq = a[0] instanceof Number && a[1] instanceof Number ? num(a[0]) == num(a[1])
                    : a[0] == null ? a[1] == null : a[0].equals(a[1]);
            return new Integer(eq == op.equals("=") ? 1 : 0);
        }
        // Two-argument arithmetic on ints, with int overflow and truncating division; comparisons
        // give 1 or 0. Examples: (<= 3 3) gives 1 and (<< 1 4) gives 16.
        if (a.length == 2) {
            int x = num(a[0]);
            int y = num(a[1]);
            switch (op.charAt(0)) {
                case '+': return new Integer(x + y);
                case '-': return new Integer(x - y);
                case '*': return new Integer(x * y);
                case '/': return new Integer(x / y);
                case '%': return new Integer(x % y);
                case '&': return new Integer(x & y);
                case '|': return new Integer(x | y);
                case '<':
                    // The shift is tested first, then <= before the plain <.
                    return new Integer(op.equals("<<") ? x << y : (op.equals("<=") ? x <= y : x < y) ? 1 : 0);
                case '>':
                    return new Integer(op.equals(">>") ? x >> y : (op.equals(">=") ? x >= y : x > y) ? 1 : 0);
            }
        } else if (a.length == 1 && op.equals("-")) {
            return new Integer(-num(a[0]));
        }
        throw new GameException("no function " + op + " in " + name);
    }

    // ---- Java members

    private static Class classFor(String simple) {
        // Tried in order, and the first package holding the simple name wins.
        String[] packages = {"unnamed.", "com.tordetix.sanguo.", "java.lang."};
        for (int i = 0; i < packages.length; i++) {
            try {
                return Class.forName(packages[i] + simple);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new GameException("no class " + simple);
    }

    /** A class name stands for its statics; an int stands for the object it is the handle of. */
    private Object target(Object form, Hashtable frame) {
        if (form instanceof Sym) {
            String id = ((Sym) form).name;
            // A capitalised plain name that is no variable stands for the class, so calls on it
            // reach statics; a variable with such a name shadows the class.
            if (Character.isUpperCase(id.charAt(0)) && id.indexOf('.') < 0
                    && !frame.containsKey(id) && !globals.containsKey(id)) {
                return classFor(id);
            }
        }
        Object v = eval(form, frame);
        // An Integer that is a live handle is replaced by its object; otherwise the Integer itself
        // becomes the target.
        if (v instanceof Integer) {
            Object o = resolve(((Integer) v).intValue());
            if (o != null) {
                return o;
            }
        }
        if (v == null) {
            throw new GameException("null target " + form + " in " + name);
        }
        return v;
    }

    Object invoke(Object target, String methodName, Object[] a) {
        boolean statics = target instanceof Class;
        Class c = statics ? (Class) target : target.getClass();
        // getMethods lists public methods, inherited ones included; the first with the right name,
        // a matching argument count and convertible types is called, so overload choice follows
        // the order reflection returns.
        Method[] methods = c.getMethods();
        Object[] args = new Object[a.length];
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(methodName) && fit(m.getParameterTypes(), a, args)
                    && (!statics || Modifier.isStatic(m.getModifiers()))) {
                try {
                    return fromJava(m.invoke(statics ? null : target, args));
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // Unchecked exceptions thrown by the method pass through unchanged; checked
                    // ones are wrapped in a GameException.
                    throw cause instanceof RuntimeException ? (RuntimeException) cause
                            : new GameException(methodName + ": " + cause);
                } catch (IllegalAccessException e) {
                    throw new GameException(methodName + ": " + e);
                }
            }
        }
        throw new GameException("no method " + c.getName() + "." + methodName + "/" + a.length + " in " + name);
    }

    private Object construct(Class c, Object[] a) {
        Constructor[] ctors = c.getConstructors();
        Object[] args = new Object[a.length];
        for (int i = 0; i < ctors.length; i++) {
            // The same first-fit rule as invoke.
            if (fit(ctors[i].getParameterTypes(), a, args)) {
                try {
                    return ctors[i].newInstance(args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause
                            : new GameException(c.getName() + ": " + cause);
                } catch (Exception e) {
                    throw new GameException(c.getName() + ": " + e);
                }
            }
        }
        throw new GameException("no constructor " + c.getName() + "/" + a.length + " in " + name);
    }

    Object field(Object target, String fieldName, boolean set, Object value) {
        boolean statics = target instanceof Class;
        Class c = statics ? (Class) target : target.getClass();
        try {
            // getField finds only public fields, inherited ones included.
            Field fld = c.getField(fieldName);
            if (set) {
                Object[] v = new Object[1];
                if (!fit(new Class[]{fld.getType()}, new Object[]{value}, v)) {
                    throw new GameException("cannot put " + value + " in " + fieldName);
                }
                fld.set(statics ? null : target, v[0]);
                // Returns the script value given, not its converted form.
                return value;
            }
            return fromJava(fld.get(statics ? null : target));
        } catch (NoSuchFieldException e) {
            throw new GameException("no field " + c.getName() + "." + fieldName + " in " + name);
        } catch (IllegalAccessException e) {
            throw new GameException(fieldName + ": " + e);
        }
    }

    /** Whole numbers and booleans become Integers in scripts. */
    private static Object fromJava(Object v) {
        // A Long is narrowed to int; Float and Double pass through unchanged.
        if (v instanceof Byte || v instanceof Short || v instanceof Long) {
            return new Integer(((Number) v).intValue());
        }
        if (v instanceof Character) {
            return new Integer(((Character) v).charValue());
        }
        if (v instanceof Boolean) {
            return new Integer(((Boolean) v).booleanValue() ? 1 : 0);
        }
        return v;
    }

    /** Converts script values to the parameter types into out; false if one does not fit. */
    private boolean fit(Class[] types, Object[] a, Object[] out) {
        if (types.length != a.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            Class t = types[i];
            Object v = a[i];
            if (t.isPrimitive()) {
                // A primitive parameter takes a number or boolean. double and float keep a
                // Number's fraction, while the other types go through num, which truncates, so 2.7
                // passed to an int gives 2.
                if (!(v instanceof Number || v instanceof Boolean)) {
                    return false;
                }
                int n = num(v);
                if (t == int.class) {
                    out[i] = new Integer(n);
                } else if (t == boolean.class) {
                    out[i] = Boolean.valueOf(n != 0);
                } else if (t == byte.class) {
                    out[i] = new Byte((byte) n);
                } else if (t == short.class) {
                    out[i] = new Short((short) n);
                } else if (t == long.class) {
                    out[i] = new Long(n);
                } else if (t == char.class) {
                    out[i] = new Character((char) n);
                } else if (t == double.class) {
                    out[i] = new Double(v instanceof Number ? ((Number) v).doubleValue() : n);
                } else {
                    out[i] = new Float(v instanceof Number ? ((Number) v).floatValue() : n);
                }
            } else if (v == null || t.isInstance(v)) {
                out[i] = v;
            } else if (v instanceof Integer && t.isInstance(resolve(((Integer) v).intValue()))) {
                out[i] = resolve(((Integer) v).intValue());
            } else {
                return false;
            }
        }
        return true;
    }

    // ---- text

    private static Object[] parse(String text) {
        // A one-element array so read can advance the cursor for its caller.
        int[] pos = {0};
        Vector top = new Vector();
        for (Object x; (x = read(text, pos)) != null; ) {
            if (!(x instanceof Object[])) {
                throw new GameException("top level must be lists, at " + pos[0]);
            }
            top.addElement(x);
        }
        Object[] out = new Object[top.size()];
        top.copyInto(out);
        return out;
    }

    /**
     * Marks a ')' so a list reader knows where it ends; at top level it fails parse's list check.
     */
    private static final Object CLOSE = new Object();

    private static Object read(String s, int[] pos) {
        int i = pos[0];
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            // A ';' starts a comment that runs to the end of the line.
            if (c == ';') {
                while (i < n && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (Character.isWhitespace(c)) {
                i++;
            } else {
                break;
            }
        }
        if (i >= n) {
            pos[0] = i;
            return null;
        }
        char c = s.charAt(i);
        if (c == '(') {
            pos[0] = i + 1;
            Vector items = new Vector();
            // A list reads items until its ')'; running out of text first throws.
            for (Object x; (x = read(s, pos)) != CLOSE; ) {
                if (x == null) {
                    throw new GameException("missing )");
                }
                items.addElement(x);
            }
            Object[] list = new Object[items.size()];
            items.copyInto(list);
            return list;
        }
        if (c == ')') {
            pos[0] = i + 1;
            return CLOSE;
        }
        if (c == '"') {
            StringBuffer sb = new StringBuffer();
            // A backslash makes n a newline and keeps any other following character as is, so \"
            // adds a quote.
            for (i++; s.charAt(i) != '"'; i++) {
                char d = s.charAt(i);
                if (d == '\\') {
                    d = s.charAt(++i);
                    d = d == 'n' ? '\n' : d;
                }
                sb.append(d);
            }
            pos[0] = i + 1;
            return sb.toString();
        }
        int start = i;
        // An atom ends at whitespace, a parenthesis, a semicolon or a quote.
        while (i < n && !Character.isWhitespace(s.charAt(i)) && "();\"".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        pos[0] = i;
        String atom = s.substring(start, i);
        try {
            if (atom.startsWith("0x") || atom.startsWith("-0x")) {
                boolean neg = atom.charAt(0) == '-';
                // Parsed as a long and then cast, so 0xFFFFFFFF gives -1; the sign is applied
                // after the cast.
                return new Integer((neg ? -1 : 1) * (int) Long.parseLong(atom.substring(neg ? 3 : 2), 16));
            }
            // Anything that is not an int, such as 1.5 or a number too large, becomes a Sym.
            return new Integer(Integer.parseInt(atom));
        } catch (NumberFormatException e) {
            return new Sym(atom);
        }
    }
}
