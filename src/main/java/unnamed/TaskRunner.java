package unnamed;

import java.util.Vector;

/**
 * Moves queued commands to the CommandListener2 one at a time. The queue is static and shared, and
 * the constructor clears it.
 */
final class TaskRunner
  extends Thread
{
  private volatile boolean running;

  private CommandListener2 handler;

  private static final Vector queue = new Vector();

  TaskRunner(CommandListener2 handler)
  {
    queue.removeAllElements();
    running = true;
    this.handler = handler;
  }

  static void enqueue(Attribute e)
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
        // running and empty are checked under the lock that enqueue and shutdown() notify under,
        // so neither notification is lost between the check and the wait.
        synchronized (queue)
        {
          if (running && queue.isEmpty())
            queue.wait();
        }

        if (running)
        {
          Attribute action = (Attribute)queue.firstElement();
          queue.removeElementAt(0);

          // The action is passed on only while a handler is set; otherwise it is dropped.
          if (handler != null)
            handler.execute(action);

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

  final void shutdown()
  {
    synchronized (queue)
    {
      running = false;
      queue.notify();
    }
  }
}
