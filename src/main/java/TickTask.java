import java.util.TimerTask;

// Timer-Aufgabe, zählt pro Tick den Zähler des Spielbildschirms hoch
final class TickTask extends TimerTask {

    private final GameScreen2 owner; // screen this task reports to

    TickTask(GameScreen2 screen) { this.owner = screen; }

    /** counts a tick while the screen is active and in state 0 */
    public final void run () {
        // Casts the field to GameScreen on every run, so the owner passed in must be a GameScreen
        // or this throws ClassCastException.
        if (!((GameScreen) owner).suspended && ((GameScreen) owner).screenState == 0 ) {
            ((GameScreen) owner).redrawPending++;
        }
    }

}
