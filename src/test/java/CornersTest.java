import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the corners game (carousel page 2), and the rules beneath it. */
public class CornersTest {
    /** The keys 4, 6, 7, 9 swing at corners 0 (top left), 1 (top right), 2, 3 (bottom). */
    static final int[] KEYS = {'4', '6', '7', '9'};

    /** Main menu, Play, two slides right to the third page, select; returns on the title. */
    private static void startCorners() throws Exception {
        Play.backToMainMenu();
        Play.startGame(2);
        Play.waitFor("the title", () -> GameScreen.gameRunning && GameScreen.gameState == 3);
    }

    /** A run just started by the game's methods; no game runs, so only the test moves it. */
    private static void freshRun() throws Exception {
        Play.backToMainMenu();
        Play.call("initCorners");
        Play.call("startCornersRound");
        Play.call("startRun");
    }

    /** The key for a corner, as handleCornersKey gets it (stored codes are 20 up). */
    private static void swingAt(int corner) throws Exception {
        // '4' is 52, so a swing at corner 0 reaches handleCornersKey as 72.
        Play.call("handleCornersKey", KEYS[corner] + 20);
    }

    /** The phase of the arm that reaches a corner: the left arm (leftArmPhase) for 0 and 2. */
    private static int phase(int corner) {
        return corner % 2 == 0 ? GameScreen.leftArmPhase : GameScreen.rightArmPhase;
    }

    /** What updateCorners does every 75 ms of a run: both arms one phase on. */
    private static void tick() throws Exception {
        Play.call("stepArm", true);
        Play.call("stepArm", false);
    }

    /** Darkens the lit corner and lights another, as a hit does, until corner is lit (or not). */
    private static void light(int corner, boolean lit) throws Exception {
        // The do-while always draws at least once, and darkening first keeps exactly one corner
        // lit. A new corner is never the last one, so asking for a corner that is already lit
        // takes at least two rounds.
        do {
            Play.call("darkenCorner", GameScreen.lastLitCorner);
            Play.call("lightRandomCorner");
        } while ((GameScreen.lastLitCorner == corner) != lit);
    }

    private static int litCorners() {
        int n = 0;
        for (boolean lit : GameScreen.cornerLit) {
            n += lit ? 1 : 0;
        }
        return n;
    }

    @Test
    public void playsFromTitleToResults() throws Exception {
        startCorners();
        Play.waitFor("the board slid up", () -> GameScreen.sceneSlideY == 0);
        Play.key(Play.FIRE);
        assertEquals(0, GameScreen.gameState);  // the countdown
        // This is read right after select. The run must start over 3000 ms later, which is the
        // countdown's length.
        int countdown = GameScreen.cornersStateStart;  // the state's start time
        Play.waitFor("the run, once the countdown is over", () -> GameScreen.gameState == 1, 6000);
        assertTrue(GameScreen.runStartTime - countdown > 3000);
        assertEquals(1, litCorners());
        int lit = GameScreen.lastLitCorner;
        assertTrue(GameScreen.cornerLit[lit]);

        // A swing at the lit corner scores; that corner goes dark and another lights.
        Play.key(KEYS[lit]);
        Play.waitFor("the hit", () -> GameScreen.cornersScore == 1);
        assertFalse(GameScreen.cornerLit[lit]);
        assertNotEquals(lit, GameScreen.lastLitCorner);
        assertEquals(1, litCorners());

        // A second swing at the corner just hit is a wrong one: the failure shake, no score.
        Play.waitFor("the arms at rest", () -> GameScreen.leftArmPhase == 0 && GameScreen.rightArmPhase == 0);
        Play.key(KEYS[lit]);
        Play.waitFor("the failure shake", () -> GameScreen.figureState == 3);
        Play.waitFor("the shake over", () -> GameScreen.figureState == 0, 3000);
        assertEquals(1, GameScreen.cornersScore);

        // Time up: instead of waiting, the test puts the run's start 30 s back.
        GameScreen.runStartTime = GameScreen.currentTime - 30000;
        Play.waitFor("time up", () -> GameScreen.gameState == 2, 2000);
        assertEquals(79, GameScreen.timerBarWidth);
        // sceneSlideY runs from 0 (board up) to 142 (board down).
        Play.waitFor("the board slid down", () -> GameScreen.sceneSlideY == 142);
        // 1 is below the table's lowest, 47: no initials, the results list without a new row.
        Play.waitFor("the results screen", () -> !GameScreen.gameRunning && Play.menu() == 12, 5000);
        assertFalse(GameScreen.enteringName);
        assertEquals(-1, GameScreen.newScoreRow);
        assertTrue(GameScreen.hasHighlight);
    }

    @Test
    public void armsSwingInPhasesAndScoreEachLitCornerOnce() throws Exception {
        freshRun();
        // Each pass ends with both arms at 0 and the figure at rest, which the next corner's
        // swings rely on.
        for (int c = 0; c < 4; c++) {
            int score = GameScreen.cornersScore;
            // A swing at a dark corner: phases 1 to 4 with the failure shake, no score.
            light(c, false);
            // The swing puts the arm at phase 1, and three ticks take it to 2, 3, then 4. Phase 4
            // marks a miss, where a hit goes from 3 back to 0.
            swingAt(c);
            tick();
            tick();
            tick();
            assertEquals(4, phase(c));
            assertEquals(3, GameScreen.figureState);
            assertEquals(score, GameScreen.cornersScore);
            // c ^ 1 is the corner beside c on the same row (0 and 1, 2 and 3), reached by the
            // other arm.
            swingAt(c ^ 1);  // the other arm waits during the shake
            assertEquals(0, phase(c ^ 1));
            tick();
            assertEquals(0, phase(c));
            GameScreen.currentTime += 1000;  // the shake lasts 1 s; the test moves the clock on
            Play.call("updateFigure");
            assertEquals(0, GameScreen.figureState);

            // At the lit corner: the next one lights at once; this one goes dark when reached
            // (phase 2 to 3) and scores as the arm comes back.
            light(c, true);
            swingAt(c);
            assertEquals(1, phase(c));
            int next = GameScreen.lastLitCorner;
            assertNotEquals(c, next);
            // Two corners are lit only between the swing and phase 3, because the target stays lit
            // until the arm reaches it.
            assertEquals(2, litCorners());
            swingAt(c ^ 1);  // the other arm waits while this one is mid-swing
            assertEquals(0, phase(c ^ 1));
            tick();
            assertEquals(2, phase(c));
            tick();
            assertEquals(3, phase(c));
            assertFalse(GameScreen.cornerLit[c]);
            tick();
            assertEquals(0, phase(c));
            assertEquals(score + 1, GameScreen.cornersScore);
            // figureState is 0 at rest, 2 for the hit animation and 3 for the failure shake.
            assertEquals(2, GameScreen.figureState);  // the hit animation

            // Reached once, it scores no more: swung at again it is a miss.
            swingAt(c);
            tick();
            tick();
            tick();
            assertEquals(4, phase(c));
            assertEquals(score + 1, GameScreen.cornersScore);
            // A miss leaves the lit corner as it was.
            assertEquals(next, GameScreen.lastLitCorner);
            // Tick back to phase 0 and end the shake, so the next corner starts from rest.
            tick();
            GameScreen.currentTime += 1000;
            Play.call("updateFigure");
        }
    }

    @Test
    public void aNewCornerIsNeverTheLastOne() throws Exception {
        freshRun();
        boolean[] seen = new boolean[4];
        // 200 draws, each checked; by the end every corner must have come up at least once.
        for (int i = 0; i < 200; i++) {
            int last = GameScreen.lastLitCorner;
            // Darkened first, so that exactly one lit corner can be asserted after the draw.
            Play.call("darkenCorner", last);  // as a hit leaves it
            Play.call("lightRandomCorner");
            assertNotEquals(last, GameScreen.lastLitCorner);
            assertEquals(1, litCorners());
            assertTrue(GameScreen.cornerLit[GameScreen.lastLitCorner]);
            seen[GameScreen.lastLitCorner] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true, true}, seen);
    }
}
