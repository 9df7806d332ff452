import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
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
        assertTrue(GameScreen.onStartScreen);
        Play.waitFor("intro ends by itself after 13 s", () -> !GameScreen.onStartScreen, 30000);
        Play.waitFor("main menu", () -> Play.menu() == 0);
        // Each item takes four shorts, and the fourth indexes its label.
        assertEquals("Play", GameScreen.labels[GameScreen.indexShorts[251 + 4 * Play.focusedItem() + 3]]);

        // Art loads through readFrame. A frame stored with palette index 255 has four bytes a
        // pixel, red, green, blue and alpha: here 2x1, opaque red, then clear. Slot 63 is lent.
        byte[] frame = {0, 2, 0, 1, (byte) 255, (byte) 255, 0, 0, (byte) 255, 0, 0, (byte) 255, 0, 0};
        Image kept = GameScreen.imageCache[63];
        // Cleared so the image checked is the one readFrame makes; the finally block puts the kept
        // one back.
        GameScreen.imageCache[63] = null;
        GameScreen.resourceStream = new DataInputStream(new ByteArrayInputStream(frame));
        try {
            Play.call("readFrame", 63);
            int[] argb = new int[2];
            GameScreen.imageCache[63].getRGB(argb, 0, 2, 0, 0, 2, 1);
            assertEquals(0xFFFF0000, argb[0]);
            // Only the alpha of the clear pixel is checked; its colour bits are not.
            assertEquals(0, argb[1] >>> 24);
        } finally {
            GameScreen.imageCache[63] = kept;
            GameScreen.resourceStream = null;
        }
    }
}
