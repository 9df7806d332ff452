import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the run-up and jump game (carousel page 3), and the rules beneath it. */
public class JumpTest {
    /**
     * The character code of 5 (53); handleJumpKey takes it 20 up, as 73.
     */
    private static final int FIVE = '5';

    /** Starts the jump game from the carousel as a user does; returns at its title (jumpState 4). */
    private static void startJump() throws Exception {
        Play.backToMainMenu();
        Play.startGame(3);
        Play.waitFor("the title", () -> GameScreen.gameRunning && GameScreen.markScores != null
                && GameScreen.jumpState == 4);
        // run() clears the key queue once after entering the game.
        Play.frames(2);
    }

    /** Title, countdown skipped with 5: the run-up marker runs from x 158. */
    private static void startRunUp() throws Exception {
        startJump();
        Play.key(Play.FIRE);
        assertEquals("countdown", 0, GameScreen.jumpState);
        // 5 skips the countdown straight into the attempt, with the marker already running.
        Play.key(FIVE);
        assertEquals("attempt", 1, GameScreen.jumpState);
        assertEquals("run-up", 1, GameScreen.markerState);
    }

    /**
     * Stops the four marks with 5 or select, each about 2 px before it. A stop that comes late (a
     * busy machine) is mended as a user would: the marker runs out and 5 runs up again. Returns
     * the run-up's average.
     */
    private static int runUp() throws Exception {
        for (int m = 0; m < 4; m++) {
            int x = GameScreen.markPositions[m];
            Play.waitFor("mark " + m, () -> GameScreen.runUpX <= x + (2 << 16));
            // Even marks are stopped with 5 and odd ones with select, so both stop keys are used.
            Play.key(m % 2 == 0 ? FIVE : Play.FIRE);
            // Marks 0 to 2 must score 850 or more; the last needs only a stop (-1 means none).
            // Anything less and the run-up is run again.
            if (GameScreen.markScores[m] < (m < 3 ? 850 : 0)) {
                Play.waitFor("the marker run out", () -> GameScreen.markerState == 0);
                Play.key(FIVE);
                // With the loop's m++, this restarts at mark 0.
                m = -1;
            }
        }
        // A skipped mark adds nothing, but the sum is still divided by 4.
        return GameScreen.accumulatedScore / 4;
    }

    @Test
    public void runsUpJumpsAndEndsAfterAMissedTakeOff() throws Exception {
        startRunUp();
        assertEquals(0, GameScreen.jumpScore);
        assertEquals(1, GameScreen.livesLeft);
        int average = runUp();
        // 750 is the least average that earns a take-off box.
        assertTrue("a good run-up", average >= 750);
        // the take-off box runs towards the target at x 68
        Play.waitFor("the take-off box", () -> GameScreen.markerState == 3 && GameScreen.motionMode == 1);
        // 74 << 16 is 6 px before the target at 68.
        Play.waitFor("the box near the target", () -> GameScreen.takeOffBoxX <= 74 << 16);
        Play.key(FIVE);
        assertTrue("take-off scored", GameScreen.takeOffScore > 0);
        Play.waitFor("the landing", () -> GameScreen.motionMode == 3);
        // the distance is the run-up's average plus the take-off score, and it is the score
        assertEquals(average + GameScreen.takeOffScore, GameScreen.jumpDistance);
        assertEquals(GameScreen.jumpDistance, GameScreen.jumpScore);
        int score = GameScreen.jumpScore;
        Play.key(FIVE);
        assertEquals("between attempts", 2, GameScreen.jumpState);
        assertEquals("a landed jump keeps the attempt", 1, GameScreen.livesLeft);
        // Next attempt: four stops, then the take-off box passes its target unhit.
        Play.key(FIVE);
        assertEquals(1, GameScreen.jumpState);
        // jumpScore adds up across attempts, so this run-up only needs to finish, not to be good.
        int second = runUp();
        Play.waitFor("the missed take-off", () -> GameScreen.motionMode == 4);
        Play.waitFor("the results", () -> !GameScreen.gameRunning && Play.menu() == 12, 10000);
        assertEquals(0, GameScreen.livesLeft);
        // (a run-up under 750 earns no take-off and scores its average as it is)
        assertEquals(score + (second < 750 ? second : 0), GameScreen.jumpScore);
    }

    /** The action key with the marker at x px: a stop, scored by scoreStop. */
    private static void stopAt(int x) throws Exception {
        // Converts pixels to the 16.16 fixed point that runUpX uses.
        GameScreen.runUpX = x << 16;
        Play.call("scoreStop");
    }

    @Test
    public void stopsScoreByDistanceAndTheSpeedKeepsItsFloor() throws Exception {
        startRunUp();
        Play.pause();  // the game clock stops; the test puts the marker itself
        // 1404 is the run-up's starting speed and also its floor.
        assertEquals(1404, GameScreen.markerSpeed);
        // marks at x 128, 98, 68, 38: 1000 on the mark, 0 at 15 px, no stop beyond
        stopAt(144);
        assertEquals(-1, GameScreen.markScores[0]);
        stopAt(143);
        assertEquals(0, GameScreen.markScores[0]);
        // A 0 stop lowers the speed, but here there is nothing above the floor to lose.
        assertEquals("never below the floor", 1404, GameScreen.markerSpeed);
        stopAt(95);
        // 95 is 3 px from mark 1 and scores 800, raising the speed by 327. A stop right on the
        // mark adds 546.
        assertEquals(800, GameScreen.markScores[1]);
        assertEquals(1404 + 327, GameScreen.markerSpeed);
        stopAt(68);
        assertEquals(1000, GameScreen.markScores[2]);
        assertEquals(1404 + 327 + 546, GameScreen.markerSpeed);
        // 15 px past mark 2 is also 15 px before mark 3: the next mark takes it
        stopAt(53);
        assertEquals(1000, GameScreen.markScores[2]);
        assertEquals(0, GameScreen.markScores[3]);
        // The 0 at mark 3 takes 546 back off.
        assertEquals(1404 + 327, GameScreen.markerSpeed);
        // the take-off box (target x 68) scores the same way, once
        GameScreen.markerState = 3;
        GameScreen.takeOffBoxX = 84 << 16;
        Play.call("scoreStop");
        // 84 is 16 px from the target and scores nothing; 71 is 3 px away and scores 800, as a
        // mark would.
        assertEquals(-1, GameScreen.takeOffScore);
        GameScreen.takeOffBoxX = 71 << 16;
        Play.call("scoreStop");
        assertEquals(800, GameScreen.takeOffScore);
        GameScreen.takeOffBoxX = 68 << 16;
        Play.call("scoreStop");
        // A second stop keeps the first score.
        assertEquals(800, GameScreen.takeOffScore);
    }

    @Test
    public void marksCountOnlyInOrderAndAWeakRunUpDoesNotJump() throws Exception {
        startRunUp();
        Play.pause();  // the game clock stops; the test puts the marker itself
        // the marker past the last mark without the fourth stop: 5 runs the run-up again
        GameScreen.runUpX = (23 << 16) - 1;
        Play.call("updateJump");
        assertEquals(0, GameScreen.markerState);
        Play.call("handleJumpKey", FIVE + 20);
        assertEquals(1, GameScreen.markerState);
        assertEquals(158, GameScreen.runUpX >> 16);
        // a mark may be skipped, but never struck twice nor after a later one
        stopAt(98);
        assertEquals(-1, GameScreen.markScores[0]);
        assertEquals(1000, GameScreen.markScores[1]);
        // 3 px from mark 1, which is already struck: ignored.
        stopAt(101);
        assertEquals(1000, GameScreen.markScores[1]);
        // Mark 0 no longer counts after mark 1, and the run-up goes on.
        stopAt(128);
        assertEquals(-1, GameScreen.markScores[0]);
        assertEquals(1, GameScreen.markerState);
        // the fourth mark ends the run-up: average (1000 + 1000) / 4 = 500
        stopAt(38);
        assertEquals(1000, GameScreen.markScores[3]);
        assertEquals(2, GameScreen.markerState);
        // the runner's four steps, then the rope: an average under 750 scores as it is and
        // earns no take-off box; the attempt is over 1.5 s later
        for (int i = 0; i < 4; i++) {
            // Each call is one of the runner's steps.
            Play.call("updateJump");
        }
        assertEquals(500, GameScreen.jumpScore);
        assertEquals(4, GameScreen.motionMode);
        assertEquals(2, GameScreen.markerState);
        // 1501 is just past the 1.5 s wait.
        GameScreen.modeStartTime = GameScreen.currentTime - 1501;
        Play.call("updateJump");
        assertEquals(2, GameScreen.jumpState);
        assertEquals(0, GameScreen.livesLeft);
    }
}
