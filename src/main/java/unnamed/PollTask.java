/*
 * Polls the server for status: each run compares the time since SmsListener's last activity with
 * the current interval, sends a status request once that interval has passed, and schedules a new
 * task on the listener's timer.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Periodically requests the status from the server, rescheduling itself on the listener's timer
 */
final class PollTask extends TimerTask {

	PollTask() {
	}

	public final void run() {
		AppTheme skin = Navigator.theme;
		long diff = System.currentTimeMillis() - SmsListener.lastActivityTime;
		long nextRunTime = 0;

		if (diff >= skin.spmIntervals[skin.spmState]) {
			SmsListener.incrementRetryCount();
			if (skin.spmState < skin.spmEmptyResThresholds.length) {
				// The state only advances when the retry count exactly equals this state's
				// threshold.
				if (SmsListener.getRetryCount() == skin.spmEmptyResThresholds[skin.spmState])
					skin.spmState++;
			}

			try {
				ProtocolRequests.sendStatusRequest();
			}
			catch (Throwable ex) {}

			SmsListener.touchActivity();
			nextRunTime = skin.spmIntervals[skin.spmState];
		}
		else
			nextRunTime = skin.spmIntervals[skin.spmState] - diff;

		SmsListener.getTimer().schedule(new PollTask(), nextRunTime);
	}
}
