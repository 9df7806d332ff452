import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: loading, the start screen's sound question, the intro, the main menu. */
public class StartTest {
    @Test
    public void startScreenAsksForSoundThenIntroEndsInMainMenu() throws Exception {
        Play.start();
        assertEquals("Enable sound", GameScreen.labels[53]);
        Play.key(Play.FIRE);
        // yes: sound on at the saved volume or 40
        Play.waitFor("sound on", () -> GameScreen.options[0] == 1);
        assertTrue(GameScreen.cheatEnabled);
        Play.waitFor("intro ends by itself after 13 s", () -> !GameScreen.cheatEnabled, 30000);
        Play.waitFor("main menu", () -> Play.menu() == 0);
        assertEquals("Play", GameScreen.labels[GameScreen.frameIndexTable[251 + 4 * Play.focusedItem() + 3]]);
    }
}
