package unnamed;

import java.util.TimerTask;

final class TickTask extends TimerTask {
    
    TickTask() {
        super();
    }
    
    /**
     * Each tick cancels every pending send on the theme's HTTP sender, then refreshes the display.
     */
    public final void run() {
        Navigator.theme.httpSender.cancelAll();
        Navigator.refresh();
    }
}
