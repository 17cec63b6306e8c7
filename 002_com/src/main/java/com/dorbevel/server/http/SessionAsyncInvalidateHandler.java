/*
 * Queues sessions for invalidation and drains the queue with at most one pool task at a time.
 * addSession appends a session and launches a task only when none is running, and run takes
 * sessions one by one until the queue is empty. The running flag is read and changed only under
 * the queue's lock, so a session added while the last one is being taken is either picked up by
 * the running task or starts a new one.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Invalidates timed-out sessions on a pool thread, so their listeners do not hold up the
 * timeout check.
 */
public class SessionAsyncInvalidateHandler implements Runnable
{
  private final ThreadPool pool;
  private final List pending = new ArrayList();
  private boolean running;

  public SessionAsyncInvalidateHandler(ThreadPool pool)
  {
    this.pool = pool;
  }

  public void addSession(DorbevelHttpSession session)
  {
    synchronized (pending)
    {
      pending.add(session);
      if (running)
        return;
      running = true;
    }
    pool.launch(this);
  }

  public void run()
  {
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer old = state.contextContainer;
    try
    {
      while (true)
      {
        DorbevelHttpSession session;
        synchronized (pending)
        {
          if (pending.isEmpty())
          {
            running = false;
            return;
          }
          // Oldest first: sessions are invalidated in the order they were added.
          session = (DorbevelHttpSession) pending.remove(0);
        }
        // Each session is invalidated with its own web-app as context container, so its listeners
        // run in that context. The thread's previous container is restored only once the queue is
        // empty.
        state.contextContainer = session.application;
        try
        {
          if (session.isValid())
            session.invalidate();
        }
        catch (Throwable t)
        {
          session.application.log("Error invalidating session " + session.getId(), t);
        }
      }
    }
    finally
    {
      state.contextContainer = old;
    }
  }
}
