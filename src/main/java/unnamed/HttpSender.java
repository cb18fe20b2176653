package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Contains functions for sending out messages to the server
 */
public final class HttpSender extends Thread {
	private static final Vector queue = new Vector();
	private static int pendingCount = 0;

	private static HttpConnection c = null;
	private static boolean running = false;
	private static boolean stopped = false;
	/**
	 * The size is read once when the class loads, so the theme must be set before HttpSender is
	 * first used.
	 */
	private static final byte[] responseBuff = new byte[Navigator.theme.maxResponseSize];

	private static Timer timeoutTimer = null;

	private static int sentIndex = -1;

	private static DataOutputStream dos = null;
	private static InputStream is = null;

	/**
	 * Flushes the send queue, and starts the sending thread
	 */
	public static void startSending() {
		queue.removeAllElements();
		pendingCount = 0;

		running = true;
		new HttpSender().start();
	}
	
	/**
	 * Closes the current connection and drops all pending requests
	 */
	public static void stopSending(){
		// running is left set, so the sending thread keeps serving requests queued later.
		stopped = true;
		
		try {
			if(is != null){
				is.close();
				is = null;
			}
		} catch (Throwable e) {}
		
		try {
			if(dos !=null){
				dos.close();
				dos = null;
			}
		} catch (Throwable e) {}
		
		try {
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Throwable e) {
			Navigator.navigate(new Attribute((byte) -101, new Object[] {Strings.falseValue, Strings.getString("error.title"), Strings.getString("146"), new Attribute((byte) 103)}));
		}

		synchronized (queue) {
			queue.removeAllElements();
			pendingCount = 0;
			sentIndex = -1;
		}
		
		if (timeoutTimer != null)
			timeoutTimer.cancel();
	}

	/**
	 * Stops the SMS listener and the sending thread, and empties all the pending requests
	 */
	public static void cancelAll() {
		SmsListener.stopListening();
		running = false;

		synchronized (queue) {
			pendingCount = 0;
			queue.removeAllElements();
		}

		if (timeoutTimer != null)
			timeoutTimer.cancel();
		// Try to wake up the sending thread in case it's waiting
		synchronized (queue) {
			queue.notify();
		}
	}

	/**
	 * Adds a new request to the send queue, after all requests with priority
	 * @param data the serialized stanza(s) to send
	 */
	public static void enqueueAfterPriority(byte[] data) {
		synchronized (queue) {
			// The first pendingCount entries are those added here or by enqueueFront, so these stay
			// in call order. Anything inserted ahead of the tracked request moves sentIndex along
			// with it.
			queue.insertElementAt(data, pendingCount++);
			if (sentIndex >= 0)
				sentIndex++;

			queue.notify();
		}
	}

	/**
	 * Adds a new request to the end of the send queue
	 * When a request added this way is still queued, the new request is discarded
	 * @param data the serialized stanza(s) to send
	 */
	public static void enqueue(byte[] data) {
		// sentIndex is the position of the one request added by enqueue. For example, enqueue(A)
		// gives 0, enqueueFront(B) gives [B,A] and 1, then two sends bring it below 0, and a new
		// enqueue is accepted again.
		synchronized (queue) {
			if (sentIndex >= 0)	// Discard this request
				return;

			queue.addElement(data);
			sentIndex = queue.size() - 1;

			queue.notify();
		}
	}

	/**
	 * Adds a new request to the send queue as priority, so it will be sent first
	 * @param data the serialized stanza(s) to send
	 */
	public static void enqueueFront(byte[] data) {
		synchronized (queue) {
			queue.insertElementAt(data, 0);
			pendingCount++;
			if (sentIndex >= 0)
				sentIndex++;

			queue.notify();
		}
	}

	public final void run() {

		while (running) {

			try {
				byte[] data;
				synchronized (queue) {
					while (running && queue.isEmpty())
						queue.wait();

					// cancelAll clears running and notifies the queue, so a woken thread leaves the
					// loop here.
					if (!running)
						continue;

					data = (byte[])queue.firstElement();
					queue.removeElementAt(0);
					sentIndex--;
					if (pendingCount > 0)
						pendingCount--;
					stopped = false;
				}

				// Only ConnectionNotFoundException is retried, and the last one is rethrown. With
				// connectRetries at 0, no connection is opened and c stays null.
				for (int i = 0; i != Navigator.theme.connectRetries; i++) {
					try {
						c = (HttpConnection)Connector.open(Navigator.theme.serverAddress, Connector.READ_WRITE, true);
						break;
					}
					catch (ConnectionNotFoundException ex) {
						if (i == Navigator.theme.connectRetries - 1)
							throw ex;
					}
				}

				timeoutTimer = new Timer();
				// The timer runs until the response code arrives; if it fires, TimeoutTask closes
				// the streams and this thread fails with IOException.
				timeoutTimer.schedule(new TimeoutTask(), Navigator.theme.requestTimeoutSeconds * 1000);

				// Headers and additional stuff
				c.setRequestMethod(HttpConnection.POST);
				
				// Request properties must be set before the output stream is opened.
				c.setRequestProperty("Content-Length", String.valueOf(data.length));
				c.setRequestProperty("Content-Type", "application/vnd.wv.csp.wbxml");
				c.setRequestProperty("Connection", "Close");
				c.setRequestProperty("Accept", "application/octet-stream");
				
				// Send data
				dos = c.openDataOutputStream();
				dos.write(data);
				dos.flush();

				readResponse();
				Thread.yield();
			}
			catch (Throwable e) {
				if(timeoutTimer != null){
					timeoutTimer.cancel();
				}
				// stopped marks a failure caused by stopSending, so the dialog is skipped once and
				// the flag is cleared.
				if(stopped == false){
					Navigator.navigate(new Attribute((byte) -101, new Object[] {Strings.falseValue, Strings.getString("error.title"), Strings.getString("146"), ChatController.backCommand}));
				}
				stopped = false;
			}
			finally{
				try {
					if(is != null){
						is.close();
						is = null;
					}
				} catch (Throwable e) {}
				
				try {
					if(dos !=null){
						dos.close();
						dos = null;
					}
				} catch (Throwable e) {}
				
				try {
					if (c != null) {
						c.close();
						c = null;
					}
				} catch (Throwable e) {
					Navigator.navigate(new Attribute((byte) -101, new Object[] {Strings.falseValue, Strings.getString("error.title"), Strings.getString("146"), new Attribute((byte) 103)}));
				}
				Strings.release();
			}

		}
	}

	/**
	 * Reads the response to the last request from the input stream and processes it
	 */
	private synchronized void readResponse() throws IOException {
		int code = c.getResponseCode();
		if (timeoutTimer != null)
			timeoutTimer.cancel();
		// A response that arrives after cancelAll is dropped unprocessed.
		if (!running)
			return;
		if (code == HttpConnection.HTTP_OK) {
			is = c.openInputStream();
			int length = 0;
			while (true) {
				int count = is.read(responseBuff, length, Navigator.theme.maxResponseSize - length);
				if (count < 0)
					break;
				length += count;
				if (length >= Navigator.theme.maxResponseSize)
					break;
			}

			// Maximum size exceeded -> invalid response
			if (is.read() > 0)
				return;

			// Parse stanzas and process them
			if (length > 0) {
				if (c.getType().indexOf("text/html") != -1) {	// The server sent an HTML page instead
					String text;
					String temp = new String(responseBuff, 0, length);
					if (temp.indexOf(Strings.getString("161")) != -1)
						text = Strings.getString("160");
					else
						text = Strings.getString("146");
					Navigator.navigate(new Attribute((byte) -101, new Object[] {Strings.falseValue, Strings.getString("error.title"), text, new Attribute((byte) -3)}));
				}
				else {
					Node n = Node.parse(responseBuff, length);
					if(running == false){
						return;
					}
					if (n != null)
						StanzaHandler.processStanzas(n);
				}
			}
		}
		else
			Navigator.navigate(new Attribute((byte) -101, new Object[] {Strings.falseValue, Strings.getString("error.title"), Strings.getString("146"), ChatController.backCommand}));
	}
}
