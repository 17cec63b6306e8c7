package com.dorbevel.server.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Knows the sessions of all web-apps that share one single sign-on bean, so that invalidating one
 * of them logs the user out of all. Once started, it drops invalidated sessions every minute.
 */
public class SSOSessionTracker implements Runnable
{
  private final HttpServer server;
  /** SSO bean id (Long) to the List of its sessions. */
  private final Map sessions = new HashMap();

  public SSOSessionTracker(HttpServer server)
  {
    this.server = server;
  }

  public void start()
  {
    // Runs every 60000 ms (one minute) to prune invalid sessions.
    server.getApplicationServer().getTaskManager().addTask(this, 60000);
  }

  public void addSession(long ssoID, DorbevelHttpSession session)
  {
    synchronized (sessions)
    {
      List list = (List) sessions.get(Long.valueOf(ssoID));
      if (list == null)
        sessions.put(Long.valueOf(ssoID), list = new ArrayList());
      // Adding the same session twice keeps a single entry.
      if (!list.contains(session))
        list.add(session);
    }
  }

  /**
   * Invalidates every other valid session signed on together with session.
   */
  public void invalidateSessions(DorbevelHttpSession session)
  {
    List others = new ArrayList();
    synchronized (sessions)
    {
      for (Iterator it = sessions.values().iterator(); it.hasNext();)
      {
        List list = (List) it.next();
        // The whole group is removed first, so a call back here for one of the others finds
        // nothing to do.
        if (list.remove(session))
        {
          others.addAll(list);
          it.remove();
        }
      }
    }
    // Sessions are invalidated outside the lock, so listeners run by invalidate do not hold it.
    // Already invalid sessions are skipped, since invalidating one again throws
    // IllegalStateException.
    for (int i = 0; i < others.size(); i++)
    {
      DorbevelHttpSession other = (DorbevelHttpSession) others.get(i);
      if (other.isValid())
        other.invalidate();
    }
  }

  public void run()
  {
    synchronized (sessions)
    {
      for (Iterator it = sessions.values().iterator(); it.hasNext();)
      {
        List list = (List) it.next();
        for (Iterator s = list.iterator(); s.hasNext();)
          if (!((DorbevelHttpSession) s.next()).isValid())
            s.remove();
        // Empty groups are dropped so that ids do not accumulate.
        if (list.isEmpty())
          it.remove();
      }
    }
  }
}
