import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts: it makes the one game screen and shows it.
public class EMidlet extends MIDlet {

    /**
     * Null until the first startApp, then kept across pauses so that only one GameScreen and one
     * game loop are ever made.
     */
    private GameScreen screen;

    protected void startApp() {
        // Each GameScreen starts its own game loop, so a later start shows the same screen again.
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    // GameScreen.hideNotify saves and suspends the game.
    protected void pauseApp() {
        screen.hideNotify();
    }

    // GameScreen.exitMidlet calls this before notifyDestroyed.
    protected void destroyApp(boolean unconditional) {
    }
}
