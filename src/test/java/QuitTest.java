import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * Job 2's quit, in a JVM of its own: Exit, then yes, ends the game thread and saves the options in
 * "ropt". The headless host's notifyDestroyed calls System.exit only with its --quit argument,
 * which Play does not pass.
 */
public class QuitTest {
    @Test
    public void exitYesStopsTheGameAndSavesTheOptions() throws Exception {
        Play.toMainMenu();
        // Needs a fresh JVM: a quit in an earlier test would already have written ropt.
        assertNull("nothing has saved the options yet", Play.record("ropt"));
        byte[] options = GameScreen.options.clone();
        Play.select(5);
        assertTrue(GameScreen.dialogOpen && GameScreen.dialogId == 5);
        // yes; the run loop ends with it, so Play.key would wait in vain for frames
        GameScreen.instance.keyPressed(Play.FIRE);
        Play.waitFor("the options saved", () -> Play.record("ropt") != null);
        assertNull(GameScreen.gameThread);
        // The eight option bytes follow four leading bytes, at 4..11.
        assertArrayEquals(options, Arrays.copyOfRange(Play.record("ropt"), 4, 12));
    }
}
