import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real EMidlet in MicroEmulator's headless phone, one per test JVM, and drives its
 * one GameScreen as the phone does: keys, touches and the game's own frames.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static MIDlet midlet;
    /**
     * Set by start(); every helper below works on this screen.
     */
    static GameScreen screen;

    interface Check {
        boolean ok() throws Exception;
    }

    /** starts the phone and waits for the game screen, on the language chooser */
    static GameScreen start() throws Exception {
        // The 240 by 320 device size is what the tests' touch coordinates assume, and the system
        // class loader lets the tests see the same GameScreen and GameScreen2 classes the MIDlet
        // runs.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "EMidlet"});
        // The display may still show another screen while the MIDlet starts, so this waits until
        // it shows the GameScreen.
        waitFor(() -> (midlet = MIDletBridge.getCurrentMIDlet()) instanceof EMidlet
                && Display.getDisplay(midlet).getCurrent() instanceof GameScreen, 5000);
        return screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** starts the phone, chooses English with 5 and waits through both splash screens for the
     *  title menu to be drawn */
    static GameScreen title() throws Exception {
        start();
        screen.keyPressed(53);
        // A menuCount of 5 shows that the menu has been drawn, not just switched to.
        waitFor(() -> screen.screenState == GameScreen2.TITLE_SCREEN && (Integer) get("menuCount") == 5, 6000);
        return screen;
    }

    static void waitFor(Check check, long millis) throws Exception {
        // Polls every 10 ms, and throws AssertionError after millis so that a wait that never ends
        // fails the test.
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** 5 on the title menu starts a game; then the loop is held and its timer stopped, so that
     *  each frame() is one tick of the game */
    static void playStepwise() throws Exception {
        screen.keyPressed(53);
        // suspended holds the loop and stopTimer ends its ticks; the sleep lets a tick already
        // running finish before the tests step frames by hand.
        screen.suspended = true;
        screen.stopTimer();
        Thread.sleep(150);
    }

    static void frame() {
        // Draws one tick of the game onto the screen's own Graphics.
        screen.drawGame(screen.canvasGraphics);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** the colours in the four zones: top left, top right, bottom right, bottom left */
    static String zones() throws Exception {
        return "" + get("blueKey") + get("greenKey") + get("yellowKey") + get("redKey");
    }

    static Sprite ball(int i) throws Exception {
        return ((Sprite[]) get("ballSprites"))[i];
    }

    /** puts ball i, in the given colour, just above the given zone: the next frame carries it in */
    static void aim(int i, String zone, char colour) throws Exception {
        Sprite z = (Sprite) get(zone);
        ((char[]) get("ballColors"))[i] = colour;
        ((boolean[]) get("ballActive"))[i] = true;
        ball(i).setVisible(true);
        ball(i).setPosition(z.getX(), z.getY() - ball(i).getHeight() - 4);
    }

    /** ball i lands on the top-left zone in that zone's colour */
    static void hit(int i) throws Exception {
        aim(i, "blueZone", zones().charAt(0));
        frame();
    }

    /** ball i lands on the top-left zone in the top-right zone's colour */
    static void miss(int i) throws Exception {
        aim(i, "blueZone", zones().charAt(1));
        frame();
    }

    /** the records of the "BestScore" store, as the game's own GameModel reads them */
    static String stored() {
        // The helper opens the store through the game's own model, so it closes it again after
        // reading.
        screen.model.open("BestScore");
        String records = screen.model.readAll().toString();
        screen.model.close();
        return records;
    }

    /** private state that no member shows */
    static Object get(String name) throws Exception {
        return field(name).get(screen);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(screen, value);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so this walks up from GameScreen
        // through its superclasses; the last class rethrows if none has the field.
        for (Class c = screen.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
