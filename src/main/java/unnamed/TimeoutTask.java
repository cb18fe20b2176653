/*
 * Fires when a request outlasts its timeout: shows an error screen, then stops HttpSender's
 * connection and drops its queue.
 */
package unnamed;

import java.util.TimerTask;

public final class TimeoutTask extends TimerTask {
	public final void run() {
		Navigator.navigate(new Attribute((byte) -101, new Object[] {Strings.falseValue, Strings.getString("error.title"), Strings.getString("146"), ChatController.backCommand}));
		HttpSender.stopSending();
	}
}
