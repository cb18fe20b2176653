package unnamed;

import java.util.Timer;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * SMS listener
 */
public final class SmsListener extends Thread implements MessageListener {
	private static SmsListener instance = null;

	private static MessageConnection c = null;
	/**
	 * The port is read once when the class loads.
	 */
	private static int port = Navigator.theme.cirSmsPort;
	private static Timer timer = null;

	public static long lastActivityTime = 0;
	private static int retryCount = 0;

	/**
	 * Starts a new listener thread, stopping the previous one if any
	 */
	public static synchronized void startListening() {
		// The old timer is cancelled before the new thread creates its own.
		if (instance != null)
			stopListening();

		instance = new SmsListener();
		instance.start();
	}

	/**
	 * Cancels the poll timer and drops the current listener
	 */
	public static synchronized void stopListening() {
		if (instance != null) {
			if (timer != null)
				timer.cancel();
			instance = null;
		}
	}

	/**
	 * Stops listening and closes the SMS connection, so a later start opens it again
	 */
	public static void close() {
		stopListening();
		try {
			if (c != null)
				c.close();
		}
		catch (Throwable ex) {}
		c = null;
	}

	public static void resetRetryCount() {
		retryCount = 0;
	}

	public final void run() {
		// The connection is static and opened once, so later restarts keep the listener set by the
		// first instance; a failed open leaves c null and is retried on the next start.
		if (c == null)
			openConnection();

		// A thread replaced or stopped before it got here creates no timer.
		synchronized (SmsListener.class) {
			if (instance != this)
				return;
			timer = new Timer();
			lastActivityTime = System.currentTimeMillis();
			timer.schedule(new PollTask(), Navigator.theme.spmIntervals[Navigator.theme.spmState]);
		}

		Thread.yield();
	}

	private boolean openConnection() {
		try {
			c = (MessageConnection)Connector.open("sms://:" + port);
			c.setMessageListener(this);
			return true;
		}
		catch (Throwable ex) {
			return false;
		}
	}

	/**
	 * The message content is discarded. Any incoming SMS triggers a status request and restarts
	 * polling, but only once localAddress is set.
	 */
	public final void notifyIncomingMessage(MessageConnection conn) {
		try {
			conn.receive();
		}
		catch (Throwable ex) {}

		// Request the status and restart listening
		try {
			if (ProtocolRequests.localAddress != null) {
				ProtocolRequests.sendStatusRequest();
				startListening();
			}
		}
		catch (Throwable ex) {}
	}

	public static void touchActivity() {
		lastActivityTime = System.currentTimeMillis();
	}

	static int incrementRetryCount() {
		return ++retryCount;
	}

	static int getRetryCount() {
		return retryCount;
	}

	static Timer getTimer() {
		return timer;
	}
}
