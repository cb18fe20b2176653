/*
 * Timer callback that invalidates the theme gauge, then requests a repaint.
 */
package unnamed;

import java.util.TimerTask;

final class RetryTask extends TimerTask {
	public final void run() {
		Navigator.theme.gauge.invalidate();
		Navigator.requestRepaint();
	}
}
