import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the notes game (carousel page 1), and the rules beneath it. */
public class NotesTest {
    /** Starts the notes game from the carousel as a user does; returns in its intro (state 0). */
    private static void startNotes() throws Exception {
        Play.backToMainMenu();
        Play.startGame(1);
        Play.waitFor("the notes intro", () -> GameScreen.gameRunning && GameScreen.notePieces != null
                && GameScreen.gameState == 0 && GameScreen.livesLeft == 3);
        // run() clears the key queue once after entering the game.
        Play.frames(2);
    }

    /** Intro, countdown skipped with select: the round runs (state 3). */
    private static void startRound() throws Exception {
        startNotes();
        Play.key(Play.FIRE);
        // Select moves the intro on to the countdown (state 2), and a second select skips the
        // countdown.
        assertEquals(2, GameScreen.gameState);
        Play.key(Play.FIRE);
        assertEquals(3, GameScreen.gameState);
    }

    @Test
    public void playsARoundToTheResults() throws Exception {
        startRound();
        // the pose for the first note's lane bounces it: low (down) for lane 0, high (up) for 2
        Play.waitFor("the first note", () -> GameScreen.lastActive >= 1);
        GameScreen.Piece first = GameScreen.notePieces[0];
        int key = first.lane == 0 ? Play.DOWN : Play.UP;
        Play.press(key);
        // Poses are 1 high, 2 middle and 3 low.
        Play.waitFor("the pose", () -> GameScreen.currentPose == (first.lane == 0 ? 3 : 1));
        Play.waitFor("the bounce", () -> GameScreen.noteScore > 0);
        Play.frames(2);
        Play.release(key);
        assertTrue("the note flies back", first.speed < 0);
        // 15 for the bounce and the full hold bonus of 50 (held over 800 ms at level 0)
        assertEquals(65, GameScreen.noteScore);
        // level 0 has no note in lane 1: the middle pose (select) catches every note wrongly
        Play.press(Play.FIRE);
        // Each note caught in the middle pose is a wrong catch (state 4) and costs a life, from 3
        // down to 0 and game over (state 7).
        Play.waitFor("a wrong catch", () -> GameScreen.gameState == 4);
        assertEquals(2, GameScreen.livesLeft);
        Play.waitFor("game over", () -> GameScreen.gameState == 7);
        Play.release(Play.FIRE);
        assertEquals(0, GameScreen.livesLeft);
        assertEquals(65, GameScreen.noteScore);
        Play.waitFor("the results", () -> !GameScreen.gameRunning && Play.menu() == 12, 10000);
        assertFalse("65 is no record", GameScreen.enteringName);
    }

    @Test
    public void heldKeysChooseThePoseByPriority() throws Exception {
        startRound();
        // Poses are only read after the first 200 ms of the round.
        Play.waitFor("poses are read", () -> GameScreen.currentTime - GameScreen.playStartTime > 200);
        Play.press(Play.DOWN);
        assertEquals("low", 3, GameScreen.currentPose);
        Play.waitFor("a hold bonus", () -> GameScreen.holdPower >= 40);
        Play.press(Play.UP);
        assertEquals("high wins over low", 1, GameScreen.currentPose);
        // holdPower was at least 40; changing pose restarts it.
        assertTrue("a new pose starts a new hold", GameScreen.holdPower < 40);
        Play.press(Play.FIRE);
        assertEquals("middle wins over both", 2, GameScreen.currentPose);
        Play.release(Play.FIRE);
        // Releasing the winning key falls back to the next held key, by the same order.
        assertEquals(1, GameScreen.currentPose);
        Play.release(Play.UP);
        assertEquals(3, GameScreen.currentPose);
        Play.release(Play.DOWN);
    }

    /** The only note on the board, of type in lane at x (20.12 units), moved and judged. */
    private static GameScreen.Piece judge(int type, int lane, int x) throws Exception {
        // In 20.12 fixed point, 370000 is about 90.3 units, 480000 about 117.2 and 640000 about
        // 156.3.
        GameScreen.Piece n = GameScreen.notePieces[0];
        // state and kind both take the type; initSprite sets up the rest of note 0 from it.
        n.state = n.kind = type;
        Play.call("initSprite", 0);
        n.lane = lane;
        n.x = x;
        // Only note 0 is active.
        GameScreen.firstActive = GameScreen.lastActive = 0;
        GameScreen.gameState = 3;
        Play.call("updateNotes");
        return n;
    }

    @Test
    public void catchesScoreWithTheHoldBonus() throws Exception {
        startRound();
        Play.pause();  // the game clock stops; the test puts the notes itself
        GameScreen.currentPose = 1;  // the high pose, which bounces lane 2
        // the hold bonus grows with the hold: 50 at 800 ms (level 0)
        GameScreen.firstActive = GameScreen.lastActive = GameScreen.noteCount;  // no note moves
        // No note moves and none is due, so updateRound only grows the hold.
        GameScreen.lastSpawnTime = GameScreen.currentTime;
        GameScreen.holdTime = 400;
        Play.call("updateRound");
        // 400 ms of the 800 ms gives 25, half of 50.
        assertEquals(25, GameScreen.holdPower);
        // a bounce scores 15 and the bonus, and the hold starts again
        GameScreen.holdPower = 30;
        int score = GameScreen.noteScore;
        // State 13 is a bounce, scoring 15 plus the hold bonus of 30, 45 in all.
        assertEquals(13, judge(1, 2, 370000).state);
        assertEquals(score += 45, GameScreen.noteScore);
        assertEquals(0, GameScreen.holdTime);
        // the bonus note caught scores 65 and the bonus and adds a life, up to 5
        GameScreen.holdPower = 20;
        GameScreen.livesLeft = 4;
        // State 17 is the bonus note caught: 65 plus 20 is 85, and 4 lives become 5.
        assertEquals(17, judge(5, 0, 480000).state);
        assertEquals(score += 85, GameScreen.noteScore);
        assertEquals(5, GameScreen.livesLeft);
        // The catch spends the hold.
        assertEquals(0, GameScreen.holdPower);
        // At 5 lives, another bonus note adds no life.
        judge(5, 0, 480000);
        assertEquals(5, GameScreen.livesLeft);
        score = GameScreen.noteScore;
        // any other note caught in the wrong pose costs a life
        GameScreen.holdPower = 20;
        // A type 1 note in lane 0 wants the low pose, so the high pose catches it wrongly.
        judge(1, 0, 480000);
        assertEquals(4, GameScreen.gameState);
        assertEquals(4, GameScreen.livesLeft);
        assertEquals(score, GameScreen.noteScore);
        // a note that passes the player is missed and resets the hold
        GameScreen.currentPose = 1;
        GameScreen.holdPower = 20;
        GameScreen.holdTime = 300;
        // 640000 is past the player, so the note is missed: it goes to state 21 and the game to
        // state 5.
        assertEquals(21, judge(3, 2, 640000).state);
        assertEquals(5, GameScreen.gameState);
        assertEquals(0, GameScreen.holdTime);
        assertEquals(0, GameScreen.holdPower);
    }

    @Test
    public void roundsEndAtTheLastNoteAndTheGameAtTheLastLife() throws Exception {
        startRound();
        Play.pause();  // the game clock stops; the test stands in for the waits
        int now = GameScreen.currentTime;
        // Level 0 has 24 notes; level 1 has 26.
        assertEquals(24, GameScreen.noteCount);
        // every note cleared: the round is won, and 3 s later the next level comes
        GameScreen.clearedCount = GameScreen.noteCount;
        Play.call("updateRound");
        assertEquals(6, GameScreen.gameState);
        // 3001 ms is just past the 3 s wait after a won round.
        GameScreen.stateStartTime = now - 3001;
        Play.call("updateRound");
        assertEquals(2, GameScreen.gameState);
        assertEquals(1, GameScreen.level);
        assertEquals(26, GameScreen.noteCount);
        // or every note sent and 2.4 s since the last one, even with notes left on the board;
        // the slot past the last note is no note, even where a catch would be
        GameScreen.gameState = 3;
        GameScreen.firstActive = GameScreen.lastActive = GameScreen.noteCount;
        // 2400 ms is not yet enough; the round ends only once it is passed, at 2401.
        GameScreen.lastSpawnTime = now - 2400;
        // The slot at noteCount holds a note at a catch x, yet it is not judged, so the lives stay
        // 3.
        GameScreen.notePieces[GameScreen.noteCount].x = 480000;
        Play.call("updateRound");
        assertEquals(3, GameScreen.gameState);
        assertEquals(3, GameScreen.livesLeft);
        GameScreen.lastSpawnTime = now - 2401;
        Play.call("updateRound");
        assertEquals(6, GameScreen.gameState);
        // after level 98 the game is over
        GameScreen.level = 98;
        // From level 98, the won round ends the game (state 7) instead of going on.
        GameScreen.stateStartTime = now - 3001;
        Play.call("updateRound");
        assertEquals(7, GameScreen.gameState);
        // a wrong catch with no life left: 1.55 s later the game is over, with the record check
        GameScreen.gameState = 4;
        GameScreen.livesLeft = 0;
        // 20000 is enough to set isNewRecord, and 1551 is just past the 1.55 s wait.
        GameScreen.noteScore = 20000;
        GameScreen.stateStartTime = now - 1551;
        Play.call("updateRound");
        assertEquals(7, GameScreen.gameState);
        assertTrue(GameScreen.isNewRecord);
    }
}
