package unnamed;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
	private final MultiTapField owner;

	HeartbeatTask(final MultiTapField owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.resetState();
		GameCanvas.refresh();
	}
}
