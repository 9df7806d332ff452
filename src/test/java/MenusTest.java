/*
 * Drives the running program from its main menu with real key codes and checks the static fields
 * of GameScreen, plus the record stores the program writes. The program starts once for the class,
 * and before each test the @Before method backs out to the main menu, so every test begins there
 * whatever the previous one left open. The tests cover focus wrapping and the exit dialog, menu
 * items marked grey or hidden in the item table, option toggles and volume stored in "ropt", help
 * and about scrolling, the cap on laid-out text lines, and player names kept in "mrgdefnames".
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2-5: main menu, options, help and about texts, player names; and their rules. */
public class MenusTest {
    /**
     * NO is the right soft key: it backs out of menus, answers no in dialogs and deletes a
     * character while a name is edited.
     */
    static final int UP = Play.UP, DOWN = Play.DOWN, LEFT = Play.LEFT, RIGHT = Play.RIGHT,
        FIRE = Play.FIRE, NO = Play.RIGHT_SOFT;

    @BeforeClass
    public static void start() throws Exception {
        Play.toMainMenu();
    }

    /** Back to the main menu: "no" to a dialog, end a name edit, back out. */
    @Before
    public void top() throws Exception {
        // The loop stops after 20 presses, so a stuck screen fails the assertion below instead of
        // hanging the test. While a name is edited (nameEditMode 2), NO would delete a character,
        // so select is pressed to end the edit.
        for (int i = 0; i < 20 && (GameScreen.dialogOpen || GameScreen.menuDepth > 0); i++) {
            Play.key(GameScreen.menuType == 3 && GameScreen.nameEditMode == 2 ? FIRE : NO);
        }
        assertEquals(0, Play.menu());
    }

    @Test
    public void mainMenuMovesWrapsSelectsAndAsksBeforeExit() throws Exception {
        while (Play.focusedItem() != 1) Play.key(DOWN);  // Play, the first item
        Play.key(UP);
        assertEquals("up from the top wraps to Exit", 5, Play.focusedItem());
        Play.key(DOWN);
        assertEquals("down from the bottom wraps to Play", 1, Play.focusedItem());
        Play.key(DOWN);
        // The item below Play has id 27.
        assertEquals(27, Play.focusedItem());

        Play.select(21);
        assertEquals("select opens Options", 1, Play.menu());
        Play.key(NO);
        assertEquals(0, Play.menu());
        assertEquals("the focus comes back to Options", 21, Play.focusedItem());

        // At the main menu NO has nothing to back out of, so it opens the exit dialog, id 5.
        Play.key(NO);
        assertTrue("back at the top asks to exit", GameScreen.dialogOpen && GameScreen.dialogId == 5);
        assertEquals("Exit?", GameScreen.dialogText);
        Play.key(DOWN);
        assertEquals("Down keeps the one-page dialog on its text", 0, GameScreen.dialogPage);
        Play.key(NO);
        assertFalse(GameScreen.dialogOpen);

        Play.select(5);
        assertTrue(GameScreen.dialogOpen && GameScreen.dialogId == 5);
        Play.key(NO);
        assertFalse(GameScreen.dialogOpen);
        // A thread that is still set means the program keeps running.
        assertNotNull("no keeps the program running", GameScreen.gameThread);
    }

    @Test
    public void focusSkipsGreyAndHiddenItems() throws Exception {
        // The shipped menus have no grey or hidden items: mark Help grey (1) and About hidden (2).
        short[] t = GameScreen.indexShorts;
        try {
            t[251 + 4 * 22 + 2] = 1;
            t[251 + 4 * 23 + 2] = 2;
            // The table is read when a menu is built, so the main menu is left and entered again
            // to pick up the change.
            Play.select(21);
            Play.key(NO);  // the main menu is loaded again
            assertEquals("About is left out", 5, GameScreen.visibleCount);
            Play.key(DOWN);
            assertEquals("down from Options skips grey Help", 5, Play.focusedItem());
            Play.key(UP);
            assertEquals(21, Play.focusedItem());
        } finally {
            t[251 + 4 * 22 + 2] = 0;
            t[251 + 4 * 23 + 2] = 0;
            Play.select(21);
            Play.key(NO);
        }
    }

    @Test
    public void optionsToggleChangeVolumeAndAreSavedInRopt() throws Exception {
        Play.select(21);
        byte[] o = GameScreen.options;
        int sound = o[0], vib = o[1], light = o[2];
        // Items 24, 26 and 28 flip options 0, 1 and 2 between 0 and 1.
        Play.select(24);
        Play.select(26);
        Play.select(28);
        assertEquals(1 - sound, o[0]);
        assertEquals(1 - vib, o[1]);
        assertEquals(1 - light, o[2]);
        assertEquals("saved at once", 1 - light, Play.record("ropt")[6]);

        Play.select(25);  // volume: select toggles between 0 and 64
        int v = o[3];
        Play.key(RIGHT);
        // RIGHT adds 8 and wraps from 64 to 0: from 16 it gives 24, from 64 it gives 0.
        assertEquals(v == 64 ? 0 : v + 8, o[3]);
        while (o[3] != 0) Play.key(LEFT);
        assertEquals("volume 0 is sound off", 0, o[0]);
        Play.key(LEFT);
        assertEquals("down from 0 wraps to 64", 64, o[3]);
        Play.key(RIGHT);
        assertEquals("up from 64 wraps to 0", 0, o[3]);
        // Two steps up from 0 give 16, and a volume above 0 turns sound back on.
        Play.keys(RIGHT, 2);
        assertEquals(16, o[3]);
        assertEquals(1, o[0]);

        // Bytes 4 to 7 hold sound, vibration, light and volume, in that order.
        byte[] rec = Play.record("ropt");
        assertArrayEquals(new byte[] {0, 0, 0, 8, 1, (byte) (1 - vib), (byte) (1 - light), 16},
            java.util.Arrays.copyOf(rec, 8));

        // The next start reads them back; the volume becomes the "enable sound" default.
        Play.call("loadOptions");
        // The stored volume goes to defaultVolume, while options[3] starts at 0.
        assertEquals(16, GameScreen.defaultVolume);
        assertEquals(1 - vib, GameScreen.options[1]);
        assertEquals(1 - light, GameScreen.options[2]);
        assertEquals(0, GameScreen.options[3]);
    }

    @Test
    public void helpAndAboutScrollWithUpDown() throws Exception {
        Play.select(22);
        assertEquals(4, Play.menu());
        int last = GameScreen.maxTopLine;
        assertTrue("help is longer than a page", last > 0);
        Play.key(DOWN);
        // One DOWN moves a whole page, or only as far as maxTopLine when less than a page is left.
        assertEquals(Math.min(GameScreen.linesPerPage, last), GameScreen.textTopLine);
        for (int i = 0; i < 30 && GameScreen.textTopLine < last; i++) Play.key(DOWN);
        Play.key(DOWN);
        assertEquals("down stops where the down arrow goes", last, GameScreen.textTopLine);
        for (int i = 0; i < 30 && GameScreen.textTopLine > 0; i++) Play.key(UP);
        Play.key(UP);
        assertEquals("up stops at the top", 0, GameScreen.textTopLine);
        Play.key(NO);

        Play.select(23);
        assertEquals(3, Play.menu());
        assertTrue("about fits on one page", GameScreen.maxTopLine <= 0);
        Play.key(DOWN);
        assertEquals(0, GameScreen.textTopLine);
    }

    /** The line tables hold 160 entries: a longer text is cut at 159 lines, not thrown out. */
    @Test
    public void aTextOfMoreLinesThanTheTablesHoldIsCut() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 200; i++) text.append("line ").append(i).append('\n');
        // Of the 200 input lines only 159 are kept, so the last one kept is number 158.
        Play.call("layoutText", 1024, text.toString(), 200, 140, false);
        assertEquals(159, GameScreen.lineCount);
        assertEquals("line 158", GameScreen.lineTexts[158]);
    }

    @Test
    public void playerNamesAreEditedAndKeptInMrgdefnames() throws Exception {
        openNames();
        Play.key(DOWN);  // the number of names
        int n = GameScreen.nameCount;
        Play.keys(RIGHT, 2);
        Play.key(LEFT);
        // Two steps up and one down are one step on, wrapping from 10 to 1: a count of 10 becomes
        // 1.
        assertEquals(n % 10 + 1, GameScreen.nameCount);
        Play.keys(RIGHT, 10);
        assertEquals("the count cycles within 1..10", n % 10 + 1, GameScreen.nameCount);
        n = GameScreen.nameCount;

        editLine0();
        Play.keys('2', 2);
        assertEquals("B", GameScreen.nameList[0]);
        // The 3 commits B and starts D; after RIGHT the next 3 starts another D, giving "BDD".
        Play.key('3');  // another key starts a new character
        Play.key(RIGHT);  // RIGHT ends the character
        Play.key('3');
        assertEquals("BDD", GameScreen.nameList[0]);
        Play.key(NO);
        assertEquals("the right soft key deletes", "BD", GameScreen.nameList[0]);
        Play.key(FIRE);
        assertEquals("select ends the edit", 1, GameScreen.nameEditMode);

        Play.keys(UP, 2);  // "save & continue"
        Play.key(FIRE);
        assertEquals(1, Play.menu());
        // After an int, the record holds the count as a byte and then each name as a UTF string;
        // the second name is still "Player2".
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Play.record("mrgdefnames")));
        in.readInt();
        assertEquals(n, in.readByte());
        assertEquals("BD", in.readUTF());
        assertEquals("Player2", in.readUTF());

        // Setting the count to 1 first shows that reopening the list reads it back from the
        // record.
        GameScreen.nameCount = 1;  // as initState sets it on the next start
        Play.select(18);
        assertEquals("the saved count comes back", n, GameScreen.nameCount);
        assertEquals("BD", GameScreen.nameList[0]);
    }

    @Test
    public void multiTapCyclesKeepsEightCharsAndTimesOutOnTheMenuClock() throws Exception {
        openNames();
        editLine0();
        Play.keys('2', 5);
        assertEquals("A, B, C, 2, then A again", "A", GameScreen.nameList[0]);
        Play.key(NO);
        // Eight presses alternating 2 and 3 fill all eight places with "ADADADAD"; the ninth
        // character takes the last place.
        for (int i = 0; i < 4; i++) {
            Play.key('2');
            Play.key('3');
        }
        Play.key('4');
        assertEquals("a ninth character replaces the eighth", "ADADADAG", GameScreen.nameList[0]);

        Play.keys(NO, 8);
        Play.key('5');
        // A user waits out the 5000 ms window; the menu clock runs while the menu is shown.
        int t = GameScreen.lastKeyTime;
        // The wait reads the menu clock (elapsed), not the wall clock; once 5000 ms have passed
        // since the last key, the next 5 starts a new J instead of moving on to K.
        Play.waitFor("5 s on the menu clock", () -> GameScreen.elapsed - t > 5000, 10000);
        Play.key('5');
        assertEquals("JJ", GameScreen.nameList[0]);
        Play.key(FIRE);
    }

    /**
     * Options, then item 18, opens the names list (menu 6) with highlightedLine at -2.
     */
    private static void openNames() throws Exception {
        Play.select(21);
        Play.select(18);
        assertEquals(6, Play.menu());
        assertEquals(-2, GameScreen.highlightedLine);
    }

    /** Edits the first name and clears it. */
    private static void editLine0() throws Exception {
        while (GameScreen.highlightedLine != 0) Play.key(DOWN);
        Play.key(FIRE);
        assertEquals(2, GameScreen.nameEditMode);
        // At most eight deletions are needed, because a name holds at most eight characters.
        for (int i = 0; i < 8 && GameScreen.nameList[0].length() > 0; i++) Play.key(NO);
        assertEquals("", GameScreen.nameList[0]);
    }
}
