package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask
{
	public final void run()
	{
		final UiSettings ui = (UiSettings)GameCanvas.settings;
		final long deltaTime = System.currentTimeMillis() - Tracker.lastTimestamp;
		long nextInterval = 0L;
		
		if (deltaTime >= ui.spmIntervals[ui.spmState])
		{
			Tracker.pollState();
			
			if (ui.spmState < ui.spmEmptyResToState.length && Tracker.currentValue() == ui.spmEmptyResToState[ui.spmState]) ui.spmState++;
			
			try
			{
				ImRequests.sendSync();
			}
			catch (Throwable t) {}
			
			Tracker.reset();
			
			nextInterval = ui.spmIntervals[ui.spmState];
		}
		else
		{
			nextInterval = ui.spmIntervals[ui.spmState] - deltaTime;
		}
		
		Tracker.getTimer().schedule(new RefreshTask(), nextInterval);
	}
}
