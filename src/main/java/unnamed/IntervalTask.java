package unnamed;

import java.util.TimerTask;

/**
 * Each run schedules the next run.
 */
final class IntervalTask extends TimerTask {
	public final void run() {
		ChatConfig config = (ChatConfig) EventQueue.config;
		
		long idleTime = System.currentTimeMillis() - Connection.lastSyncTime;
		long timeLeft;
		
		if (idleTime>=config.spmIntervals[config.spmState]) {
			Connection.requestUpdate();

			// spmState advances when the pending count equals that state's threshold.
			if (config.spmState < config.spmEmptyResToState.length &&  Connection.getPendingCount() == config.spmEmptyResToState[config.spmState] )
				config.spmState++;
			try {
				Network.poll();
			} catch (Throwable x) {}
			Connection.finish();
			timeLeft = config.spmIntervals[config.spmState];
		} else {
			// Waits only the remainder, e.g. interval 30000 and idle 10000 give 20000.
			timeLeft = config.spmIntervals[config.spmState]-idleTime;
		}
		
		Connection.getTimer().schedule(new IntervalTask(), timeLeft);
	}
}
