/*
 * Worker thread that takes actions, in arrival order, from a static queue shared by every instance
 * and passes each to its owner's execute. It waits on the queue while it is empty, and stopRunning
 * wakes it so it can exit; creating a thread empties the queue.
 */
package unnamed;

import java.util.Vector;

final class TaskQueueThread extends Thread {
	
	private boolean running;

	private CommandListener2 owner;

	private static final Vector queue = new Vector();
	
	TaskQueueThread(CommandListener2 owner) {
		queue.removeAllElements();
		this.running = true;
		this.owner = owner;
	}
	
	static void enqueue(Attribute action) {
		synchronized (queue) {
			queue.addElement(action);
			queue.notify();
		}
	}

	public final void run() {
		while (running) {

			// Any Throwable, including one thrown by execute, is swallowed so the loop keeps
			// running.
			try {
				// checked under the lock so a notify between check and wait is not lost
				synchronized (queue) {
					while (running && queue.isEmpty())
						queue.wait();
				}
				
				if (!running) 
					break;
				
				Attribute action = (Attribute) queue.firstElement();
				queue.removeElementAt(0);
				if (owner!=null) {
					owner.execute(action);
				}
				yield();
			} catch (Throwable x) {}
		}
		
	}

	final void stopRunning() {
		running = false;
		synchronized (queue) {
			queue.notify();
		}
	}
}
