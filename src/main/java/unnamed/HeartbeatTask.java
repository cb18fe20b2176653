/*
 * Timer callback that resets the owning text field's key state, then asks for a repaint.
 */
package unnamed;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
	private final TextField owner;

	HeartbeatTask(final TextField owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.resetKeyState();
		Navigator.requestRepaint();
	}
}
