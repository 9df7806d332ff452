import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Job 7: the bricks game (carousel page 0), and the rules beneath it. */
public class BricksTest {
    /**
     * One pixel is 4096 units; for example, 31 px is 126976.
     */
    static final int PX = 4096;  // positions and speeds carry 12 fractional bits

    /** An empty first board by the game's methods; no game runs, so only the test moves it. */
    private static void freshBoard() throws Exception {
        Play.backToMainMenu();
        Play.call("initBoard");
        Play.call("resetBoard");
        Arrays.fill(GameScreen.boardCells, 0);
    }

    /** The collision test of a step that brought the ball to (x, y) from 3 steps back. */
    private static int step(int x, int y, int speedX, int speedY) throws Exception {
        GameScreen.ballX = x;
        // The speed is stored first, and the previous position lies three of those steps back.
        GameScreen.prevBallX = x - 3 * (GameScreen.ballSpeedX = speedX);
        GameScreen.ballY = y;
        GameScreen.prevBallY = y - 3 * (GameScreen.ballSpeedY = speedY);
        return (Integer) Play.call("checkBallCollisions");
    }

    /** Holds left until the paddle stops at the wall (31 px): the ball then starts the same way. */
    private static void launchFromLeftWall() throws Exception {
        Play.press(Play.LEFT);
        Play.waitFor("the paddle at the left wall", () -> GameScreen.paddleX == 31 * PX);
        Play.release(Play.LEFT);
        Play.key(Play.FIRE);
        assertTrue(GameScreen.ballLaunched);
    }

    @Test
    public void playsFromServeToGameOver() throws Exception {
        Play.backToMainMenu();
        Play.startGame(0);
        Play.waitFor("the board built", () -> GameScreen.gameRunning && GameScreen.gameState == 1);
        Play.key(Play.FIRE);  // serve: the countdown
        assertEquals(3, GameScreen.gameState);
        Play.key(Play.FIRE);  // cuts it short; the ball rests on the paddle
        assertEquals(4, GameScreen.gameState);

        // A held key moves the paddle and the ball on it; released, it stops.
        Play.press(Play.RIGHT);
        Play.waitFor("the paddle moving right", () -> GameScreen.paddleX > 124 * PX);
        Play.release(Play.RIGHT);
        int x = GameScreen.paddleX;
        Play.frames(10);
        assertEquals(x, GameScreen.paddleX);
        assertEquals(x, GameScreen.ballX);

        // From the wall the ball climbs at 45 degrees into row 2, column 4 and breaks it.
        launchFromLeftWall();
        Play.waitFor("a brick hit", () -> GameScreen.score > 0);
        assertEquals(10, GameScreen.score);
        // Index 22; a negative cell is a brick crumbling.
        assertTrue(GameScreen.boardCells[2 * 9 + 4] < 0);
        // It comes down at the right wall, far from the paddle: lost, it costs an attempt.
        Play.waitFor("the lost ball", () -> GameScreen.gameState == 5);
        Play.waitFor("the ball on the paddle", () -> GameScreen.gameState == 4);
        assertEquals(2, GameScreen.attemptsLeft);

        // To end the level quickly the test clears the board but the next brick on that path
        // (row 1, column 5); the ball breaks it.
        Arrays.fill(GameScreen.boardCells, 0, 14, 0);
        // Cells 0..13 and 15..44 are cleared, so only index 14 = 9 + 5, row 1 column 5, is left.
        Arrays.fill(GameScreen.boardCells, 15, 45, 0);
        // The count is kept apart from the cells, so it is set to match the one brick left.
        GameScreen.cellsRemaining = 1;
        launchFromLeftWall();
        Play.waitFor("the level cleared", () -> GameScreen.gameState == 6);
        assertEquals(0, GameScreen.boardCells[14]);  // only once the last brick has crumbled
        assertEquals(20, GameScreen.score);
        Play.waitFor("the next board", () -> GameScreen.gameState == 2, 5000);
        // Board 1 has 9 + 5 + 9 = 23 bricks.
        assertEquals(23, GameScreen.cellsRemaining);  // the second board
        Play.key(Play.FIRE);  // skips the build-up
        Play.key(Play.FIRE);  // and the countdown

        // Two more lost balls: the last attempt ends the game, after the record check.
        launchFromLeftWall();
        Play.waitFor("a lost ball", () -> GameScreen.gameState == 5);
        Play.waitFor("the ball on the paddle", () -> GameScreen.gameState == 4);
        launchFromLeftWall();
        Play.waitFor("game over", () -> GameScreen.gameState == 7);
        assertTrue(GameScreen.score < 640);  // below the table's lowest: no record
        assertFalse(GameScreen.brickRecord);
        // Menu 12 is the after-game screen.
        Play.waitFor("the results screen", () -> !GameScreen.gameRunning && Play.menu() == 12, 6000);
        assertFalse(GameScreen.enteringName);
        // -1: no row of the score table went to this score.
        assertEquals(-1, GameScreen.newScoreRow);
    }

    @Test
    public void wallsPaddleAndBricksTurnTheBall() throws Exception {
        freshBoard();
        // 5056 / 4096 ≈ 1.23 px.
        int s = 5056;  // the first board's speed, 1.2 px a step
        // Walls at 31, 177 and 16 px: the ball is put 3 px inside and that speed turns.
        step(32 * PX, 100 * PX, -s, -s);
        // 31 + 3 = 34 px. The right wall gives 177 - 3 = 174, and the top gives 16 + 3 = 19.
        assertEquals(34 * PX, GameScreen.ballX);
        assertEquals(s, GameScreen.ballSpeedX);
        step(175 * PX, 100 * PX, s, -s);
        assertEquals(174 * PX, GameScreen.ballX);
        assertEquals(-s, GameScreen.ballSpeedX);
        step(100 * PX, 18 * PX, s, -s);
        assertEquals(19 * PX, GameScreen.ballY);
        assertEquals(s, GameScreen.ballSpeedY);

        // The paddle (centre 104, reach 13 + 3 px) turns a falling ball up for 1 point; not a
        // rising one, nor one out of reach.
        GameScreen.paddleX = 104 * PX;
        // 120 px is 16 px from the centre, the edge of reach. Here step returns -1 for the paddle
        // bounce, 1 when nothing is hit and 0 for a brick.
        assertEquals(-1, step(120 * PX, 133 * PX, s, s));
        assertEquals(-s, GameScreen.ballSpeedY);
        assertEquals(1, GameScreen.score);
        assertEquals(1, step(104 * PX, 133 * PX, s, -s));
        // 121 px is 17 px off centre, one past reach.
        assertEquals(1, step(121 * PX, 133 * PX, s, s));

        // Row 4, column 4 (x 97..113, bottom y 83) hit from below: with 2 hits left it takes one
        // for 1 point, the last breaks it for 10; the ball goes back a step and turns.
        GameScreen.boardCells[40] = 2;
        GameScreen.cellsRemaining = 1;
        // Cell 40 = row 4 * 9 + column 4.
        assertEquals(0, step(104 * PX, 81 * PX, -s, -s));
        assertEquals(1, GameScreen.boardCells[40]);
        assertEquals(2, GameScreen.score);
        assertEquals(GameScreen.prevBallY, GameScreen.ballY);
        assertEquals(s, GameScreen.ballSpeedY);
        step(104 * PX, 81 * PX, -s, -s);
        assertEquals(-5, GameScreen.boardCells[40]);  // crumbling
        assertEquals(12, GameScreen.score);

        // A ball sped up to 7 px a step (a minute on the last board) that steps over the line.
        assertEquals(-1, step(104 * PX, 137 * PX, 0, 7 * PX));

        // Below the paddle the ball is lost: an attempt goes; the last one ends the game.
        assertEquals(-1, step(60 * PX, 161 * PX, s, s));
        // State 5 is the lost ball and 7 is game over.
        assertEquals(5, GameScreen.gameState);
        GameScreen.attemptsLeft = 1;
        step(60 * PX, 161 * PX, s, s);
        assertEquals(7, GameScreen.gameState);
    }

    @Test
    public void paddleBandsSetTheSidewaysSpeed() throws Exception {
        freshBoard();
        GameScreen.paddleX = 104 * PX;
        // {offset from the paddle's centre, speed}: 1/4, 1/2, 3/4 or all of the board's 5056 at
        // each band's far end (then 5056 + 474 on the next board), plus or minus 3 %.
        int[][] bands = {{-6912, -1264}, {27648, 2528}, {-41472, -3792}, {41473, 5056}, {41473, 5530}};
        for (int i = 0; i < bands.length; i++) {
            // i / 4 puts only the last band on the second board.
            GameScreen.brickLevel = i / 4;
            GameScreen.ballX = GameScreen.paddleX + bands[i][0];
            GameScreen.ballSpeedY = 5056;
            Play.call("bounceOffPaddle");
            // The tolerance is 3 % of the expected speed.
            assertEquals(bands[i][1], GameScreen.ballSpeedX, Math.abs(bands[i][1]) * 3 / 100);
        }
    }

    @Test
    public void brokenBricksCrumbleOneStageEach50ms() throws Exception {
        freshBoard();
        int[] cells = GameScreen.boardCells;
        System.arraycopy(new int[] {-5, -7, -8}, 0, cells, 0, 3);
        // The count must match the three crumbling cells. It reaches 0 once all of them are gone.
        GameScreen.crumblingCount = 3;
        // The game clock stands still; the test moves it on 51 ms before each tick but the second.
        int[][] stages = {{-6, -8, 0}, {-6, -8, 0}, {-7, 0, 0}, {-8, 0, 0}, {0, 0, 0}};
        for (int i = 0; i < stages.length; i++) {
            // The second tick gets no time, so stages[1] repeats stages[0].
            GameScreen.currentTime += i == 1 ? 0 : 51;
            Play.call("updateCrumbling");
            assertArrayEquals(stages[i], Arrays.copyOf(cells, 3));
        }
        assertEquals(0, GameScreen.crumblingCount);
    }
}
