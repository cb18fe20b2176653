package unnamed;

import java.util.TimerTask;

final class RetryTask extends TimerTask {
	public final void run() {
		GameCanvas.settings.gaugeMenu.invalidate();
		GameCanvas.refresh();
	}
}
