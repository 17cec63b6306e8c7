// Stand-in for the Subscriber of the process manager's notification service (ONS). Without the
// outside service, it receives the notifications other components of this process publish.
package oracle.ons;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Subscriber
{
  private static final List subscribers = new ArrayList();

  private final LinkedList queue = new LinkedList();
  private final String component;

  /**
   * Interest and timeout are ignored here; real ONS delivers only notifications matching the
   * interest.
   */
  public Subscriber(String interest, String component, long timeout) throws SubscriptionException
  {
    this.component = component;
    synchronized (subscribers)
    {
      subscribers.add(this);
    }
  }

  static void deliver(String from, Notification notification)
  {
    synchronized (subscribers)
    {
      for (int i = 0; i < subscribers.size(); i++)
      {
        Subscriber s = (Subscriber) subscribers.get(i);
        if (s.component.equals(from)) continue;
        synchronized (s.queue)
        {
          s.queue.add(notification);
          s.queue.notifyAll();
        }
      }
    }
  }

  /** The next notification, or null when none arrives within the timeout (ms). */
  public Notification receive(long timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    synchronized (queue)
    {
      for (long left = timeout; queue.isEmpty() && left > 0; left = end - System.currentTimeMillis())
      {
        try
        {
          queue.wait(left);
        }
        catch (InterruptedException e)
        {
          return null;
        }
      }
      return queue.isEmpty() ? null : (Notification) queue.removeFirst();
    }
  }
}
