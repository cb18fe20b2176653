/*
 * Timer task that sends a status request when the idle interval for the current state has elapsed,
 * then reschedules a new instance of itself.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask
{
	public final void run()
	{
		final AppTheme ui = Navigator.theme;
		final long deltaTime = System.currentTimeMillis() - SmsListener.lastActivityTime;
		long nextInterval = 0L;
		
		if (deltaTime >= ui.spmIntervals[ui.spmState])
		{
			SmsListener.incrementRetryCount();
			
			// spmState advances once the retry count equals the threshold for the current state;
			// it can reach spmEmptyResThresholds.length, and spmIntervals is then indexed with
			// that value.
			if (ui.spmState < ui.spmEmptyResThresholds.length && SmsListener.getRetryCount() == ui.spmEmptyResThresholds[ui.spmState]) ui.spmState++;
			
			try
			{
				ProtocolRequests.sendStatusRequest();
			}
			catch (Throwable t) {}
			
			SmsListener.touchActivity();
			
			nextInterval = ui.spmIntervals[ui.spmState];
		}
		else
		{
			// Example: with an interval of 30000 ms and 12000 ms since the last activity, the next
			// run is in 18000 ms.
			nextInterval = ui.spmIntervals[ui.spmState] - deltaTime;
		}
		
		SmsListener.getTimer().schedule(new RefreshTask(), nextInterval);
	}
}
