/*
 * Drives one game session through JUnit methods that run in name order, each starting from the
 * screen the previous one left. The session covers the carousel, a record run with initials, pause
 * and quit, the score tables and their reset, and direct calls into the score-table and
 * initials-entry methods. The tests read and set static GameScreen fields and wait on them through
 * Play.waitFor instead of fixed sleeps. Order matters: t4 expects the ZBA row that t2 stored, and
 * t5 begins at the main menu where t4 ends.
 */
import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6, 11, 12, 13: carousel, pause, game over and initials, score tables; one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionsTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, so every test after it shares the one session started here.
        Play.toMainMenu();
    }

    @Test
    public void t1CarouselSlidesAndStartsTheCentredGame() throws Exception {
        Play.select(1);
        Play.waitFor("carousel", () -> Play.menu() == 11);
        Play.press(Play.RIGHT);
        // The key is still held, so the slide has begun but the page only changes once it
        // finishes.
        assertEquals("page changes after the slide", 0, GameScreen.menuPage);
        Play.release(Play.RIGHT);
        // slid needs both an idle slide and the page, so a half-finished slide never passes.
        slid(1);
        Play.key(Play.LEFT);
        slid(0);
        Play.key(Play.LEFT);
        // From page 0, LEFT wraps round to page 3, so the carousel has four pages.
        slid(3);
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("main menu", () -> Play.menu() == 0);
        Play.select(1);
        Play.key(Play.LEFT);
        // Reopening the carousel keeps page 3, so a single LEFT reaches page 2.
        slid(2);
        // The game's frames are not cached until its game starts.
        assertNull(cornersFrames());
        startGame();
        assertNotNull(cornersFrames());
    }

    @Test
    public void t2RecordAsksForInitialsAndHighlightsTheRow() throws Exception {
        startRun();
        int[] keys = {'4', '6', '7', '9'};  // corners 0..3
        // The score must reach 48 to beat the lowest default row, 47, and start the initials
        // entry.
        while (GameScreen.cornersScore < 48) {  // the lowest default corners score is 47
            assertEquals("run goes on", 1, GameScreen.gameState);
            // Pressing only while both arms rest and figureState is not 3 keeps one key press to
            // one attempt.
            Play.waitFor("arms at rest", () -> GameScreen.leftArmPhase == 0 && GameScreen.rightArmPhase == 0
                && GameScreen.figureState != 3);
            int hits = GameScreen.cornersScore;
            Play.key(keys[GameScreen.lastLitCorner]);  // the lit corner
            // figureState 3 also ends the wait, so a press that does not score still lets the loop
            // go on.
            Play.waitFor("hit", () -> GameScreen.cornersScore > hits || GameScreen.figureState == 3, 3000);
        }
        endRun();
        Play.waitFor("initials", () -> Play.menu() == 12 && GameScreen.enteringName && GameScreen.lettersLoaded);
        // Worked through: UP from a wraps to the space (26), UP again gives z (25), RIGHT moves
        // on, DOWN gives b (1), RIGHT leaves the third at a (0), FIRE stores; hence the bytes 25,
        // 1, 0.
        for (int k : new int[] {Play.UP, Play.UP, Play.RIGHT, Play.DOWN, Play.RIGHT, Play.FIRE}) {
            Play.key(k);  // a, space, z; a, b; a, stored
        }
        Play.waitFor("results", () -> !GameScreen.enteringName);
        assertArrayEquals(new byte[] {25, 1, 0}, copyOfRange(GameScreen.options, 5, 8));
        readTable(2);
        // The default tenth row held 47, so 48 replaces it in row 9.
        assertEquals("zba", names[9]);
        assertEquals(48, ints[9]);
        assertEquals(9, GameScreen.newScoreRow);
        assertTrue(GameScreen.hasHighlight);
        startGame();  // select plays again
        assertEquals(0, GameScreen.cornersScore);
    }

    @Test
    public void t3PauseFreezesTheClockContinueResumesQuitEnds() throws Exception {
        startRun();
        Play.key(Play.RIGHT_SOFT);
        pausedAndFrozen();
        Play.select(12);  // Continue
        int t = GameScreen.currentTime;
        // More than 50 past the value read shows frames are running again.
        Play.waitFor("clock runs", () -> GameScreen.currentTime > t + 50);
        assertEquals("same run", 1, GameScreen.gameState);
        hide();
        pausedAndFrozen();
        // showNotify alone must not resume a paused run.
        GameScreen.instance.showNotify();
        pausedAndFrozen();
        Play.select(13);  // Quit game
        Play.waitFor("confirmation", () -> GameScreen.dialogOpen && GameScreen.dialogId == 13);
        Play.key(Play.FIRE);
        Play.waitFor("main menu", () -> Play.menu() == 0 && !GameScreen.gameRunning && !GameScreen.sessionActive);
        // Quitting drops the cached frames again.
        assertNull(cornersFrames());
    }

    @Test
    public void t4HighScoreTablesAndReset() throws Exception {
        Play.select(27);
        Play.waitFor("table", () -> Play.menu() == 13);
        assertTrue(GameScreen.wrappedText.contains("10. ZBA\u001548"));
        // Pairs of key and expected page, starting from page 2; only page 2 lists ZBA.
        int[][] browse = {{Play.RIGHT, 3}, {Play.RIGHT, 0}, {Play.LEFT, 3}, {Play.LEFT, 2}};
        for (int[] b : browse) {
            Play.key(b[0]);
            assertEquals(b[1], GameScreen.menuPage);
            assertEquals(b[1] == 2, GameScreen.wrappedText.contains("ZBA"));
        }
        Play.key(Play.RIGHT_SOFT);
        // A game over without a record shows the results only; back leaves them.
        Play.select(1);
        startGame();
        startRun();
        // A score of 0 cannot beat any default row, so no initials are asked for.
        endRun();
        Play.waitFor("results", () -> Play.menu() == 12 && !GameScreen.gameRunning);
        assertFalse(GameScreen.enteringName);
        assertEquals(-1, GameScreen.newScoreRow);
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("main menu", () -> Play.menu() == 0);
        Play.select(21);
        Play.select(7);  // Reset scores
        Play.waitFor("confirmation", () -> GameScreen.dialogOpen && GameScreen.dialogId == 7);
        Play.key(Play.FIRE);
        // Each pair is the top score and the step down per row; for slot 2, 65, 63, ..., 47.
        int[][] defaults = {{1000, 40}, {14000, 1000}, {65, 2}, {3100, 145}};
        for (int p = 0; p < 4; p++) {
            readTable(p);
            for (int i = 0; i < 10; i++) assertEquals(defaults[p][0] - i * defaults[p][1], ints[i]);
            assertEquals("Player", names[9]);
        }
        Play.key(Play.RIGHT_SOFT);
        Play.select(27);  // corners again, its table last checked before the reset
        Play.waitFor("table", () -> Play.menu() == 13);
        assertTrue(GameScreen.wrappedText, GameScreen.wrappedText.startsWith("\u00141. PLAYER\u001565"));
        Play.key(Play.RIGHT_SOFT);
    }

    @Test
    public void t5PauseAfterAScoreLoadOpensThePauseMenu() throws Exception {
        Play.waitFor("main menu", () -> Play.menu() == 0);
        Play.select(27);
        // From page 2, LEFT shows page 1, whose table is loaded from score slot 1.
        Play.key(Play.LEFT);  // loads the notes table: score slot 1
        Play.key(Play.RIGHT_SOFT);
        Play.select(1);
        startGame();
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("pause", () -> !GameScreen.gameRunning && Play.menu() != -1);
        // Menu 2 is the pause menu that t3 reached too.
        assertEquals("pause menu, not the score slot", 2, Play.menu());
        Play.select(13);
        Play.key(Play.FIRE);
        Play.waitFor("main menu", () -> Play.menu() == 0 && !GameScreen.sessionActive);
    }

    @Test
    public void t6InitialsCycleThroughTwentySevenValues() throws Exception {
        // Resets the entry state directly, so this test does not depend on the earlier initials
        // entry.
        GameScreen.initialLetters = new int[3];
        GameScreen.entrySlot = 0;
        GameScreen.entryConfirmed = false;
        for (int i = 1; i <= 27; i++) {
            entryKey(Play.DOWN);
            // Each DOWN adds one, modulo 27; the 27th press returns to 0.
            assertEquals(i % 27, GameScreen.initialLetters[0]);  // a..z, space, a
        }
        entryKey(Play.UP);
        assertEquals("up wraps from a to the space", 26, GameScreen.initialLetters[0]);
        entryKey(Play.DOWN);
        assertEquals(0, GameScreen.initialLetters[0]);
        entryKey(Play.LEFT);
        // LEFT from slot 0 wraps to slot 2, the last of three.
        assertEquals(2, GameScreen.entrySlot);
        entryKey(Play.RIGHT);
        assertEquals(0, GameScreen.entrySlot);
        entryKey(Play.FIRE);
        assertEquals("select before the last letter moves on", 1, GameScreen.entrySlot);
        assertFalse(GameScreen.entryConfirmed);
    }

    @Test
    public void t7ScoreRanksTiesAndIds() throws Exception {
        // Slot 9 is no game's: its default rows all have score 0 and id 0.
        assertEquals(0, insert("aaa", 500, 7));
        // An equal score is placed after the rows it ties with.
        assertEquals("a tie goes below", 1, insert("bbb", 500, 8));
        assertEquals(2, insert("ccc", 500, 0));
        readTable(9);
        assertArrayEquals("ties share a rank, id 0 rows do not", new int[] {1, 1, 3, 4}, copyOfRange(ints, 10, 14));
        // A higher score for an id already on the table moves that row rather than adding one.
        assertEquals(0, insert("ddd", 600, 8));  // replaces id 8's row, nothing falls off
        // Refused because id 7's row already holds 500.
        assertEquals(-1, insert("eee", 400, 7));  // id 7 already ranks higher
        readTable(9);
        assertArrayEquals(new String[] {"ddd", "aaa", "ccc", "Player"}, copyOfRange(names, 0, 4));
        assertArrayEquals(new int[] {600, 500, 500, 0}, copyOfRange(ints, 0, 4));
        assertArrayEquals(new int[] {1, 2, 3, 4}, copyOfRange(ints, 10, 14));
        assertEquals(3, Play.call("findScoreRank", 9, 500));
        assertEquals(-1, Play.call("findScoreRank", 9, 0));
        // A score of 0 only ties the zero rows, and as a tie goes below, it is not inserted.
        assertEquals(-1, insert("fff", 0, 0));
    }

    static int[] ints = new int[50];  // scores 0..9, ranks 10..19, ..., ids 40..49
    static String[] names = new String[20];

    static void readTable(int slot) throws Exception {
        // Table records are named "420" followed by the slot digit.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Play.record("420" + slot)));
        in.readInt();  // data length
        for (int i = 0; i < 50; i++) ints[i] = in.readInt();
        // Twenty strings are read, and the tests check only the first ten.
        for (int i = 0; i < 20; i++) names[i] = in.readUTF();
    }

    static int insert(String name, int score, int id) throws Exception {
        // Returns the row the score took, or -1 when it was not inserted.
        return (Integer) Play.call("insertScore", 9, name, score, 0, id, "");
    }

    static void entryKey(int midpCode) throws Exception {
        // Adds 20 to the key code, the offset this call passes with every code.
        Play.call("handleEntryKey", midpCode + 20);
    }

    static Object cornersFrames() {
        // Index 60 into indexShorts gives the cache slot this test and t1 read.
        return GameScreen.imageCache[GameScreen.indexShorts[56 + 2 + 2]];
    }

    static void slid(int page) throws Exception {
        Play.waitFor("page " + page, () -> GameScreen.slideDirection == 0 && GameScreen.menuPage == page);
    }

    static void startGame() throws Exception {
        Play.key(Play.FIRE);
        Play.waitFor("game", () -> GameScreen.gameRunning && GameScreen.sessionAlive);
    }

    /** Corners title: select, countdown, select, run. */
    static void startRun() throws Exception {
        Play.key(Play.FIRE);
        Play.waitFor("countdown", () -> GameScreen.gameState == 0);
        Play.key(Play.FIRE);
        Play.waitFor("run", () -> GameScreen.gameState == 1);
    }

    /** Instead of waiting out the 30-s run and the 2-s result, their start is set back. */
    static void endRun() throws Exception {
        // Moving the start back 30000 ms makes the run's elapsed time exceed 30 s at once.
        GameScreen.runStartTime -= 30000;
        Play.waitFor("result", () -> GameScreen.gameState == 2);
        // The result screen is cut short the same way.
        GameScreen.cornersStateStart -= 2000;
    }

    /**
     * Hides the screen from the test thread without racing the run loop: isHidden, which
     * hideNotify sets itself, first parks the loop in its 100-ms sleep, so no frame runs while
     * hideNotify rebuilds the menus.
     */
    static void hide() throws Exception {
        GameScreen.isHidden = true;
        Play.waitFor("run loop parked", () -> {
            StackTraceElement[] s = GameScreen.gameThread.getStackTrace();
            int i = 0;
            while (i < s.length && s[i].getClassName().equals("java.lang.Thread")) i++;  // sleep's own frames
            // Parked means the last Thread frame is sleep and the frame below it is run.
            return i > 0 && s[i - 1].getMethodName().equals("sleep") && i < s.length
                && s[i].getMethodName().equals("run");
        });
        GameScreen.instance.hideNotify();
    }

    static void pausedAndFrozen() throws Exception {
        Play.waitFor("pause menu", () -> Play.menu() == 2 && !GameScreen.gameRunning);
        int t = GameScreen.currentTime;
        // Two hundred milliseconds would show at least one frame advancing the clock if any ran.
        Thread.sleep(200);  // no frames run while the program is hidden
        assertEquals("clock frozen", t, GameScreen.currentTime);
    }
}
