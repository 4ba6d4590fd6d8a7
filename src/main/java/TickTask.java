import java.util.TimerTask;

// Timer task: on each tick it counts a pending redraw for the game screen
final class TickTask extends TimerTask {

    private final GameScreen2 owner; // screen this task reports to

    TickTask(GameScreen2 screen) { this.owner = screen; }

    /** counts a tick while the screen is active and in the GAME state */
    public final void run () {
        if (!owner.suspended && owner.screenState == GameScreen2.GAME ) {
            owner.redrawPending++;
        }
    }

}
