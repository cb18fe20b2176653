package unnamed;

import java.util.TimerTask;

/** Timer task that resets the state of a text field and repaints.
 */
final class RepeatTask extends TimerTask {

    /** Reference to the text field to update.
     */
    private final TextField updater;

    /** Construct update timer task.
     * @param updater Reference to updater.
     */
    RepeatTask(TextField updater) {
        this.updater = updater;
    }

    /**
     * Runs on the Timer thread. The repaint follows the reset so the reset state is shown.
     */
    public final void run() {
        updater.resetKeyState();
        Navigator.requestRepaint();
    }
}
