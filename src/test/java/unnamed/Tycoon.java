package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The tycoon (fensaro.TrumpTycoon) from a test: it runs in the emulator's MIDlet class loader, reached by reflection. */
public final class Tycoon {
    /**
     * The key codes the tycoon reads for its arrows and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    /** The game's class loader, kept: once the MIDlet ends, the current MIDlet is the emulator's launcher. */
    static ClassLoader game;

    static void start(String jad) throws Exception {
        // A loader of its own. It is kept in game so the game's classes stay reachable after the
        // MIDlet ends.
        Phone.startInOwnLoader("fensaro.TrumpTycoon", jad);
        game = Phone.loader();
    }

    /** Starts with no saved game. */
    static void freshStart(String jad) throws Exception {
        // The emulator's file for the store tycoon1. Deleting it leaves no save.
        new File(System.getProperty("user.home"), ".microemulator/suite-null/tycoon1.rs").delete();
        start(jad);
    }

    /** Main menu to a new game's board, hints turned off. */
    static void newGame() throws Exception {
        reach(6);
        choose(LEFT, 20, 60);
        // State 20 shows only on some starts. It is passed through 21 and 22 on the way to 60.
        if (state() == 20) {
            choose(RIGHT, 21);
            choose(LEFT, 22);
        }
        reach(60);
        // BACK leaves state 60 for the board, state 27.
        Phone.press(BACK);
        reach(27);
    }

    /** Presses a key twice (choose, enter) as the menus want; waits for a target state. */
    static void choose(int code, int... targets) throws Exception {
        Phone.press(code);
        Phone.press(code);
        reach(targets);
    }

    /** Waits for one of the states. */
    static void reach(int... targets) throws Exception {
        // 20 s at most. On timeout the assert reports the first target as the expected state.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (int t : targets) {
                if (state() == t) {
                    Thread.sleep(150); // a key on the frame that enters a state is lost to the entry's reset
                    return;
                }
            }
            Thread.sleep(20);
        }
        assertEquals(targets[0], state());
    }

    /** Waits for the main menu, leaving the high scores that may come first. */
    static void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // State 61, the high scores, is left with BACK. Any other state is just waited out.
        while (state() != 6 && System.currentTimeMillis() < end) {
            if (state() == 61) {
                Phone.press(BACK);
            }
            Thread.sleep(50);
        }
        reach(6);
    }

    static int state() throws Exception {
        return (Integer) get(screen(), "stateId");
    }

    /** A static field of GameContext. */
    static Object ctx(String name) throws Exception {
        return get(null, "unnamed.GameContext", name);
    }

    static Object screen() throws Exception {
        return ctx("screen");
    }

    static Object board() throws Exception {
        return ctx("board");
    }

    static Object creature() throws Exception {
        return ctx("creature");
    }

    static Object canvas() throws Exception {
        return get(null, "unnamed.Assets", "canvas");
    }

    static long money() throws Exception {
        return (Long) call(creature(), "getScore");
    }

    static Object cell(int col, int row) throws Exception {
        return call(board(), "cellAt", col, row);
    }

    /** The 5 x 8 plots, column by column. */
    static List<Object> cells() throws Exception {
        List<Object> all = new ArrayList<Object>();
        for (int i = 0; i < 40; i++) {
            // Column i / 8, row i % 8: index 9 is column 1, row 1.
            all.add(cell(i / 8, i % 8));
        }
        return all;
    }

    static int plot(Object cell, String getter) throws Exception {
        return ((Number) call(cell, getter)).intValue();
    }

    /** Moves the board cursor with the arrow keys. */
    static void moveTo(int col, int row) throws Exception {
        // One press per cell, with the cursor read again after each.
        while ((Integer) get(screen(), "cursorCol") != col) {
            Phone.press((Integer) get(screen(), "cursorCol") < col ? RIGHT : LEFT);
        }
        while ((Integer) get(screen(), "cursorRow") != row) {
            Phone.press((Integer) get(screen(), "cursorRow") < row ? DOWN : UP);
        }
    }

    /** Where /menu.bin holds text id. */
    static int pointer(int id) throws Exception {
        byte[] data = menu();
        // Two-byte big-endian offsets at the start of the data: bytes 0x01 0x2C give 300.
        return (data[2 * id] & 0xFF) << 8 | data[2 * id + 1] & 0xFF;
    }

    static byte[] menu() throws Exception {
        // Read again on every call, so any change the game makes since is seen.
        return ((byte[][]) get(null, "unnamed.Bootstrap", "resources"))[0];
    }

    /** Text id of /menu.bin as the game holds it now. */
    static String text(int id) throws Exception {
        byte[] data = menu();
        int at = pointer(id), end = at;
        // Each text ends at a zero byte.
        while (data[end] != 0) {
            end++;
        }
        // ISO-8859-1 maps each byte to one char.
        return new String(data, at, end - at, "ISO-8859-1");
    }

    /** The number a money text shows ("$1,234" gives 1234). */
    static long shown(int id) throws Exception {
        // Keeps only digits and minus signs. A text with neither makes parseLong throw.
        return Long.parseLong(text(id).replaceAll("[^0-9-]", ""));
    }

    static Callable<Boolean> field(Object target, String name, Object value) {
        return field(target, null, name, value);
    }

    static Callable<Boolean> field(Object target, String cls, String name, Object value) {
        // The value must not be null, and its boxed type must match the field's: an Integer never
        // equals a Long field.
        return () -> value.equals(get(target, cls, name));
    }

    static Object get(Object target, String name) throws Exception {
        return get(target, null, name);
    }

    /** A field of target, or a static field of the game's class cls. */
    static Object get(Object target, String cls, String name) throws Exception {
        return find(target, cls, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        find(target, null, name).set(target, value);
    }

    static void set(String cls, String name, Object value) throws Exception {
        find(null, cls, name).set(null, value);
    }

    private static Field find(Object target, String cls, String name) throws Exception {
        // With no target, cls is loaded and initialised in the game's loader. Superclasses are
        // searched in turn, and only the top class's miss is thrown.
        for (Class<?> c = target != null ? target.getClass() : Class.forName(cls, true, game); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls a method of target's class by name and argument count, while no frame is run or painted. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared in target's own class are searched. The first with the name and
        // argument count wins.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Method.invoke would soon make an accessor class in the MIDlet's loader, which fails
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                // Instance methods get target bound, so args carry only the parameters.
                h = Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target);
                // Holding the canvas lock is what keeps frames from running or painting during the
                // call.
                synchronized (canvas()) {
                    try {
                        return h.invokeWithArguments(args);
                    } catch (Throwable t) {
                        // invokeWithArguments can throw any Throwable. It is wrapped so it fits
                        // the throws Exception clause.
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
