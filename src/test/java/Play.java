import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet once per JVM in headless MicroEmulator and plays it with MIDP key
 * codes, as a user does. All game state is static, so each test class runs in its own JVM.
 */
public class Play {
    /**
     * MIDP game key codes, as MicroEmulator passes them to keyPressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the program and answers the start screen's sound question; returns at the intro. */
    public static synchronized void start() throws Exception {
        // The program starts once; later calls find instance set and only wait for the question.
        if (GameScreen.instance == null) {
            // A 208 by 208 screen and record stores held in memory, so no options or names carry
            // over from another JVM.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "208", "208",
                "--rms", "memory", "GameMidlet"});
        }
        waitFor("the start screen's sound question", () -> GameScreen.dialogOpen && GameScreen.dialogId == 9);
        // run() clears the key queue once after building the start screen.
        frames(2);
    }

    /** Starts the program, answers no to sound, skips the intro: the main menu is open. */
    public static void toMainMenu() throws Exception {
        start();
        // The right soft key answers no to sound.
        key(RIGHT_SOFT);
        waitFor("the intro", () -> !GameScreen.dialogOpen && GameScreen.introStarted);
        // Select skips the intro.
        key(FIRE);
        waitFor("the main menu", () -> !GameScreen.onStartScreen && menu() == 0);
    }

    /** Back to the main menu from wherever an earlier test left the program (or starts it). */
    public static void backToMainMenu() throws Exception {
        if (GameScreen.instance == null) {
            toMainMenu();
            return;
        }
        if (GameScreen.gameRunning) {
            // Paused first, so that the pause menu (2) offers Quit game.
            pause();
        }
        if (menu() == 2) {
            // Item 13 is Quit game; select answers yes to the dialog that follows.
            select(13);  // Quit game? yes
            key(FIRE);
        } else if (menu() == 12) {
            // Menu 12 is the results screen.
            key(RIGHT_SOFT);  // back from the results
        }
        waitFor("the main menu", () -> !GameScreen.gameRunning && menu() == 0);
    }

    /** From the main menu: Play, slide the carousel to page, select starts that game. */
    public static void startGame(int page) throws Exception {
        select(1);
        waitFor("the carousel", () -> menu() == 11);
        while (GameScreen.menuPage != page) {
            key(RIGHT);
            // Waits for each slide to end before menuPage is checked again.
            waitFor("the slide", () -> GameScreen.slideDirection == 0);
        }
        key(FIRE);
    }

    /** The pause key: the run loop stops calling the game, and its clock stops. */
    public static void pause() throws Exception {
        key(RIGHT_SOFT);
        waitFor("the pause menu", () -> !GameScreen.gameRunning && menu() == 2);
    }

    /** Presses and releases a key, then lets the run loop handle it. */
    public static void key(int code) throws Exception {
        press(code);
        release(code);
    }

    public static void press(int code) throws Exception {
        GameScreen.instance.keyPressed(code);
        // Three frames let the run loop take the key before the next call.
        frames(3);
    }

    public static void release(int code) throws Exception {
        GameScreen.instance.keyReleased(code);
        frames(3);
    }

    public static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Waits until the run loop has handled n more frames. */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            int before = GameScreen.frameCount;
            // A frame that does not come within 2 s is given up, so frames returns even when
            // frameCount stands still.
            long end = System.currentTimeMillis() + 2000;
            while (GameScreen.frameCount == before && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition c) throws Exception {
        waitFor(what, c, 20000);
    }

    public static void waitFor(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            // An AssertionError makes JUnit report a failure that names what was awaited.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** The menu id on top of the menu stack. */
    public static int menu() {
        // The stack is briefly empty (depth -1) while a screen is rebuilt.
        return GameScreen.menuDepth < 0 ? -1 : GameScreen.menuStack[GameScreen.menuDepth];
    }

    /** The id of the focused menu item. */
    public static int focusedItem() {
        return GameScreen.visibleItems[GameScreen.focusedIndex];
    }

    /** Moves the focus to item id in the current list and selects it. */
    public static void select(int item) throws Exception {
        // At most 8 DOWNs; the list wraps, so 8 covers lists of up to 8 items. The check after
        // catches an id that is not there.
        for (int i = 0; i < 8 && focusedItem() != item; i++) {
            key(DOWN);
        }
        if (focusedItem() != item) {
            throw new AssertionError("item " + item + " not in menu " + menu());
        }
        key(FIRE);
    }

    /** The record's bytes as the program stored them, or null. */
    public static byte[] record(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores at all.
        if (names == null || !java.util.Arrays.asList(names).contains(name)) {
            return null;
        }
        // false, so no store is created that the program has not made.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            // The program may have created the store and not yet added its record.
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Calls one of GameScreen's private static methods, for the rules beneath the jobs. */
    public static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            // Matched on name and argument count only, so with overloads the first one found is
            // called. invoke unboxes the arguments for int parameters.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // The null receiver means only static methods work. An exception thrown inside
                // comes out wrapped in InvocationTargetException.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
