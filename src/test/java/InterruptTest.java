/*
 * Checks the two kinds of interruption and how play continues afterwards. interrupt either
 * minimises the emulator through pauseApp or puts another Form on the display. It then waits for
 * hidden, checks the game is suspended with no timer, and gives the screen back. Finally it waits
 * for suspendedBuffer to be set again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class InterruptTest {

    /** another screen takes the phone's display, or the emulator's window is minimised as its
     *  pauseApp does; then the phone gives the screen back */
    private static void interrupt(boolean minimise) throws Exception {
        GameScreen s = Phone.screen;
        Display display = Display.getDisplay(Phone.midlet);
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        // Clearing the buffer first means the final wait cannot be satisfied by a buffer left from
        // an earlier interruption.
        Phone.set("suspendedBuffer", null);
        if (minimise) {
            access.pauseApp();
        } else {
            display.setCurrent(new Form("call"));
        }
        Phone.waitFor(() -> s.hidden, 2000);
        assertTrue(s.suspended);
        assertNull(s.timer);
        if (minimise) {
            access.startApp();
        } else {
            display.setCurrent(s);
        }
        Phone.waitFor(() -> Phone.get("suspendedBuffer") != null, 2000);
    }

    @Test
    public void anInterruptionSavesAndSuspendsTheGameThenStarResumesAndPoundExits() throws Exception {
        GameScreen s = Phone.title();
        s.keyPressed(53);
        interrupt(true);
        // The game was interrupted before any points, so the saved best score is 0.
        assertEquals("[0]", Phone.stored());

        // Star (42) resumes the game: hidden, suspended and paused must all be false, and the
        // timer must be running again.
        s.keyPressed(42);
        assertFalse(s.hidden || s.suspended || s.paused);
        assertNotNull(s.timer);

        interrupt(false);
        // Pound (35) on the suspended game must end the MIDlet.
        s.keyPressed(35);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof EMidlet), 3000);
    }
}
