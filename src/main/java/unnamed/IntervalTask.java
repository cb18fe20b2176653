/*
 * Polls on a self-rescheduling timer: once idle time since the last recorded activity reaches the
 * current state's interval, it sends a status request and resets the activity time, otherwise it
 * waits out the remainder.
 */
package unnamed;

import java.util.TimerTask;

final class IntervalTask extends TimerTask {
	public final void run() {
		AppTheme config = Navigator.theme;
		
		long idleTime = System.currentTimeMillis() - SmsListener.lastActivityTime;
		long timeLeft;
		
		if (idleTime>=config.spmIntervals[config.spmState]) {
			SmsListener.incrementRetryCount();

			// spmState advances when the retry count equals that state's threshold.
			if (config.spmState < config.spmEmptyResThresholds.length &&  SmsListener.getRetryCount() == config.spmEmptyResThresholds[config.spmState] )
				config.spmState++;
			try {
				ProtocolRequests.sendStatusRequest();
			} catch (Throwable x) {}
			SmsListener.touchActivity();
			timeLeft = config.spmIntervals[config.spmState];
		} else {
			timeLeft = config.spmIntervals[config.spmState]-idleTime;
		}
		
		// A fresh instance is scheduled each time because a TimerTask can be scheduled only once.
		SmsListener.getTimer().schedule(new IntervalTask(), timeLeft);
	}
}
