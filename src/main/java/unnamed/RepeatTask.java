package unnamed;

import java.util.TimerTask;

/** Timer task that resets the state of a text input and repaints.
 */
final class RepeatTask extends TimerTask {

    /** Reference to the text input to update.
     */
    private final TextInput updater;

    /** Construct update timer task.
     * @param updater Reference to updater.
     */
    RepeatTask(TextInput updater) {
        this.updater = updater;
    }

    /**
     * Runs on the Timer thread. The repaint follows the reset so the reset state is shown.
     */
    public final void run() {
        updater.resetState();
        AppContext.repaint();
    }
}
