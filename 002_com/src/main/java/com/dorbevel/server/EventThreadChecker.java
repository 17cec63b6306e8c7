/*
 * Runs as a loop that wakes every half limit and asks the task manager which task is running and
 * since when. It writes one report per stuck task, with the stack of the manager's thread, to
 * stderr and the server log. The loop ends when the server is no longer alive or the thread is
 * interrupted.
 */
package com.dorbevel.server;

import com.dorbevel.util.Task;
import com.dorbevel.util.TaskManager;

/**
 * Watches the task manager thread (-monitorResourceThreads) and reports a task that has not
 * returned for longer than the limit, with the stack of the thread running it.
 */
public class EventThreadChecker implements Runnable
{
  /**
   * Limit in milliseconds, from the oc4j.eventThreadLimit system property, default 30000.
   */
  private static final long LIMIT = Long.getLong("oc4j.eventThreadLimit", 30000L).longValue();

  private final ApplicationServer server;
  private final TaskManager taskManager;

  public EventThreadChecker(ApplicationServer server, TaskManager taskManager)
  {
    this.server = server;
    this.taskManager = taskManager;
  }

  public void run()
  {
    Task reported = null;
    while (server.isAlive())
    {
      try
      {
        // Waking every half limit means a task is reported at most 1.5 limits after it starts:
        // with 30000, within 45 seconds.
        Thread.sleep(LIMIT / 2);
      }
      catch (InterruptedException e)
      {
        return;
      }
      Task task = taskManager.getCurrentlyRunningTask();
      long since = System.currentTimeMillis() - taskManager.getLastKnownNotHavingReturned();
      if (task == null || since < LIMIT)
      {
        // Clearing this lets the same task object be reported again if it hangs again later.
        reported = null;
        continue;
      }
      // Reports each stuck task once, not on every wake.
      if (task == reported) continue;
      reported = task;
      StringBuffer buf = new StringBuffer("Task '" + task.name + "' has not returned for " + since / 1000 + " seconds");
      Thread t = taskManager.getThread();
      if (t != null)
      {
        StackTraceElement[] stack = t.getStackTrace();
        for (int i = 0; i < stack.length; i++) buf.append("\n\tat ").append(stack[i]);
      }
      System.err.println(buf);
      server.log(buf.toString());
    }
  }
}
