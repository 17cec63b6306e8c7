/*
 * Runs registered Runnables from a single loop that start launches on a ThreadPool. Each pass runs
 * every task with interval 0 and each timed task that is due, then sleeps for the granularity.
 * When the cache manager's wake interval fits into the granularity, the sleep is split into slices
 * of that interval, and CacheManagerTask runs after the last slice. The task array is replaced
 * under the object's lock, never edited, so the loop works on the array it read at the start of a
 * pass.
 */
package com.dorbevel.util;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.cache.CacheManagerTask;

import oracle.dms.instrument.NounIntf;

public class TaskManager implements Runnable
{
  /**
   * Copy-on-write: addTask and removeTask build a new array and swap the reference, so an array
   * already read is never changed.
   */
  protected Task [] tasks = new Task [0];
  protected long granularity;
  protected boolean alive;
  protected Thread thread;
  protected ThreadPool threadPool;
  protected ThreadPool cxthreadPool;
  protected Task currentlyRunningTask;
  /**
   * Reset to 0 after each pass's tasks finish; the getter stamps the current time on first read,
   * so the field keeps the time of the first query since the last reset.
   */
  protected long lastKnownNotHavingReturned;
 
  private static int taskSerialNumberCntr  = 0;
  /**
   * Numbers start at 1 and are shared by all managers; the method is synchronized on the class so
   * no number repeats.
   */
  private static synchronized int getTaskSerialNumber()
  {
      return (++taskSerialNumberCntr);
  }
  
  public static final boolean CONTAINER_PROFILE = System.getProperty("container.profile", "false").equalsIgnoreCase("true");
  

  public TaskManager( ThreadPool pool, ThreadPool cxpool )
  {
    this( 1000L, pool, cxpool );
    this.alive = false;
  }

  public static int taskManagerCntr    = 0;
  private NounIntf    taskManagerNoun  = null;

  
  /**
   * Granularity below one second is raised to 1000 ms; the counter used in the DMS name advances
   * only when DMS_GATE is set.
   */
  public TaskManager( long granularity, ThreadPool pool, ThreadPool cxpool )
  {
    if ( granularity < 1000L )
      granularity = 1000L;

    // DMS Initialization    
    if (ApplicationServer.DMS_GATE)
    {
        taskManagerNoun  = ApplicationServer.nounFactory().create(Application.getJ2eeNoun(), "Task Manager [" + (++taskManagerCntr) + "]", "oc4j_taskManager");
        ApplicationServer.stateFactory().create( taskManagerNoun, "granularity", "milli-seconds", "granularity", granularity);
    }
    
    this.granularity = granularity;
    this.threadPool = pool;
    this.cxthreadPool = cxpool;
  }

  public void addTask( Runnable runnable )
  {
    this.addTask( runnable, 0L );
  }

  public void addTask( Runnable runnable, long interval )
  {
    this.addTask
    (runnable, interval, runnable.getClass().getName()); // For DMS purpose...
  }

  /**
   * A negative interval becomes 0, so the task runs on every pass. The serial number is taken
   * before the duplicate check, so a rejected duplicate still uses one up.
   */
  public void addTask( Runnable runnable, long interval , String taskNm )
  {
    if ( interval < 0L )
      interval = 0L;

    Task newTask = new Task( runnable, interval, ("TASK[" + getTaskSerialNumber() + "] ") + taskNm, taskManagerNoun );

    synchronized ( this )
    {
      Task [] tasks = this.tasks;

      for ( int i = 0; i < this.tasks.length; ++i )
      {
        if ( tasks[ i ].equals( newTask ) )
          return;
      }

      Task [] newTasks = new Task [ tasks.length + 1 ];

      System.arraycopy( tasks, 0, newTasks, 0, tasks.length );

      newTasks[ newTasks.length - 1 ] = newTask;

      this.tasks = newTasks;
    }
  }

  /**
   * Does nothing while alive; otherwise launches this object's run loop on threadPool.
   */
  public void start()
  {
    synchronized ( this )
    {
      if ( this.alive )
        return;

      this.alive = true;

      this.threadPool.launch( this );
    }
  }

  public void stop()
  {
    synchronized ( this )
    {
      // The loop is not interrupted; it exits when it next tests the flag, after finishing its
      // current pass and sleep.
      this.alive = false;
    }
  }

  public void removeTask( Runnable runnable )
  {
    if ( runnable == null )
      return;

    synchronized ( this )
    {
      Task [] tasks = this.tasks;

      for ( int i = 0; i < tasks.length; ++i )
      {
        Task task = tasks[ i ];

        // Matching is by Runnable alone; unlike addTask's duplicate check, the interval is
        // ignored.
        if ( task.runnable.equals( runnable ) )
        {
          Task [] newTasks = new Task [ tasks.length - 1 ];

          System.arraycopy( tasks, 0, newTasks, 0, i );
          System.arraycopy( tasks, i + 1, newTasks, i, tasks.length - i - 1 );

          this.tasks = newTasks;
        }
      }
    }
  }

  public void run()
  {
    thread = Thread.currentThread();

    try
    {
      thread.setName("TaskManager");
    }
    catch (Throwable t)
    {
    }

    while ( this.alive )
    {
      long time = 0;
      long nextScheduled = 0;
      Task [] tasks = this.tasks;
      long token = 0L;

      for ( int i = 0; i < tasks.length; ++i )
      {
        Task task = tasks[ i ];
        long start = System.currentTimeMillis();

        // 0 is a magic value, meaning run this one right after the other
        if ( task.interval == 0L )
        {
          try
          {
            if (ApplicationServer.DMS_GATE)
            {
                token = task.runPE.start();
            }
            
            currentlyRunningTask = task;
            task.runnable.run();
          }
          catch ( Throwable t )
          {
            // A failing interval-0 task only has its stack trace printed, and the pass goes on to
            // the next task.
            t.printStackTrace();
          }
          finally
          {
            currentlyRunningTask = null;
          
            if (ApplicationServer.DMS_GATE)
            {
                task.runPE.stop(token);
            }
          }
        }
        else
        {
          // The clock is read once per pass, at the first timed task, so each timed task in the
          // pass is compared with the same instant.
          if ( time == 0 )
            time = System.currentTimeMillis();

          if ( task.nextScheduledInvocation < time )
          {
            try
            {
                if (ApplicationServer.DMS_GATE)
                {
                    token = task.runPE.start();
                }
                
                currentlyRunningTask = task;
                task.runnable.run();
            }
            catch ( Throwable t )
            {
              Thread.currentThread().getThreadGroup().uncaughtException( Thread.currentThread(), t );
            }
            finally
            {
              currentlyRunningTask = null;
              
              if (ApplicationServer.DMS_GATE)
              {
                  task.runPE.stop(token);
              }
            }
            // Set even when the task threw, and counted from the pass time, not from when the task
            // ended: with time 10000 and interval 5000, the task next runs on the first pass whose
            // time is past 15000.
            task.nextScheduledInvocation = time + task.interval;
          }
        }

        if (CONTAINER_PROFILE)
        {
          long elapsed = System.currentTimeMillis() - start;          
          System.out.println ("R " + task.name + " elapsed ms:" + elapsed + " s:" + (elapsed / 1000) + " " + task.hashCode ());
        }
      }

      // An interrupt cuts the sleep short and is swallowed; the loop then rechecks alive.
      try
      {
        lastKnownNotHavingReturned = 0;

        int cminterval = CacheManagerTask.instance().getWakeInterval();

        if (granularity >= cminterval && cminterval != Integer.MAX_VALUE)
        {
          // Number of slices: with granularity 1000 and wake interval 300 this is 3, so the loop
          // sleeps 900 ms and runs CacheManagerTask after the third slice, where s is 1.
          int sleepinterval = (int)Math.floor(granularity / cminterval);

          for (int s = sleepinterval; s > 0; s--)
          {
            Thread.sleep (cminterval);

            if (s == 1)
              CacheManagerTask.instance().run ();
            
            if( threadPool.isDebug() ) {
              threadPool.printShort();
          
              if ( cxthreadPool != null && threadPool != cxthreadPool ) {
                cxthreadPool.printShort();
              }
            }
          }
        }
        else
        {
          Thread.sleep( granularity );

          if( threadPool.isDebug() ) {
            threadPool.printShort();
            
            if ( cxthreadPool != null && threadPool != cxthreadPool ) {
              cxthreadPool.printShort();
            }
          }
        }
      }
      catch ( InterruptedException e )
      {}
    }
  }

  public long getLastKnownNotHavingReturned()
  {
    if (lastKnownNotHavingReturned == 0)
      lastKnownNotHavingReturned = System.currentTimeMillis();

    return lastKnownNotHavingReturned;
  }

  /**
   * Non-null only while the loop is inside a task's run; null between tasks and during the sleep.
   */
  public Task getCurrentlyRunningTask()
  {
    return currentlyRunningTask;
  }

  public Thread getThread()
  {
    return thread;
  }
}
