package unnamed;

import java.util.TimerTask;

final class TickTask extends TimerTask {
    
    TickTask() {
        super();
    }
    
    /**
     * Each tick invalidates the theme's gauge (prompt) screen, then repaints the display.
     */
    public final void run() {
        Navigator.theme.gauge.invalidate();
        Navigator.requestRepaint();
    }
}
