import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the one GameScreen and runs its game thread; GameScreen calls exitApp to quit.
 */
public class GameMidlet extends MIDlet {

    protected void startApp() {
        // The host calls startApp again after pauseApp; the screen and its thread are made once.
        if (GameScreen.instance == null) {
            new GameScreen();
            // midlet is set before the thread starts, so the game thread can reach exitApp.
            GameScreen.midlet = this;
            Display.getDisplay(this).setCurrent(GameScreen.instance);
            GameScreen.gameThread = new Thread(GameScreen.instance);
            GameScreen.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(GameScreen.instance);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
    }

    public void exitApp() {
        // MIDP does not call destroyApp after notifyDestroyed, so shutdown must run here as well.
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
