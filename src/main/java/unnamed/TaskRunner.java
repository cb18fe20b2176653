package unnamed;

import java.util.Vector;

/**
 * Moves queued events to MessengerController one at a time. The queue is static and shared, and
 * the constructor clears it.
 */
final class TaskRunner
  extends Thread
{
  private boolean running;

  private MessengerController handler;

  private static final Vector queue = new Vector();

  TaskRunner(MessengerController handler)
  {
    queue.removeAllElements();
    running = true;
    this.handler = handler;
  }

  static void enqueue(Event e)
  {
    synchronized(queue)
    {
      queue.addElement(e);
      queue.notify();
    }
  }

  public final void run()
  {
    while (running)
    {
      try // Don't let exceptions abort the routine
      {
        // Empty is checked outside the lock, so the wait can be woken by stop() as well as by
        // enqueue.
        if (queue.isEmpty())
        {
          synchronized (queue)
          {
            queue.wait();
          }
        }

        if (running)
        {
          Event action = (Event)queue.firstElement();
          queue.removeElementAt(0);

          // The action is passed on only while a handler is set; otherwise it is dropped.
          if (handler != null)
            MessengerController.enqueueAction(action);

          Thread.yield();
        }
        else
          break;
      }
      catch (Throwable t)
      {
      }
    }
  }

  final void stop()
  {
    running = false;
    synchronized (queue)
    {
      queue.notify();
    }
  }
}
