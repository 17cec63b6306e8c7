/*
 * Extends PooledExecutor so that interrupting the pool first lets running tasks give up their
 * resources. addThread starts MyWorker threads, which record the task they are running.
 * interruptAll walks those workers, calls releaseResource on each current task that is a
 * ReleasableResource, and then does the normal interrupt.
 */
package com.dorbevel.util;

import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import java.util.Iterator;

public class ReleasableResourcePooledExecutor extends PooledExecutor {
  public ReleasableResourcePooledExecutor() {
    super();
  }

  public ReleasableResourcePooledExecutor(int maxPoolSize) {
    super(maxPoolSize);
  }

  public ReleasableResourcePooledExecutor(Channel channel) {
    super(channel);
  }

  public ReleasableResourcePooledExecutor(Channel channel, int maxPoolSize) {
    super(channel, maxPoolSize);
  }

  /**
   * The cast relies on every key of threads_ being a worker made by addThread below; the finally
   * block makes the interrupt happen even when a releaseResource call throws.
   */
  public synchronized void interruptAll() {
    try {
      for (Iterator it = threads_.keySet().iterator(); it.hasNext(); ) {
        MyWorker worker = (MyWorker)it.next();
        Runnable currentTask = worker.getCurrentTask();
        if (currentTask instanceof ReleasableResource) {
          ReleasableResource runnable = (ReleasableResource)currentTask;
          runnable.releaseResource();
        }
      }
    } finally {
      super.interruptAll();
    }
  }

  /**
   * Repeats the base bookkeeping of registering the thread in threads_ and counting it in
   * poolSize_, but with a MyWorker so its current task can be read.
   */
  protected void addThread(final Runnable command) {
    ReleasableResourcePooledExecutor.Worker worker =
      new ReleasableResourcePooledExecutor.MyWorker(command);
    Thread thread = (Thread)getThreadFactory().newThread(worker);
    threads_.put(worker, thread);
    ++poolSize_;
    thread.start();
  }

  /**
   * These wrappers give MyWorker access to the base class's workerDone and getTask.
   */
  private void workerDone(MyWorker w) {
    super.workerDone(w);
  }

  private Runnable myGetTask() throws InterruptedException {
    return super.getTask();
  }

  protected class MyWorker extends PooledExecutor.Worker {
    private Runnable m_currentTask = null;

    protected MyWorker(Runnable firstTask) {
      super(firstTask);
    }

    public Runnable getCurrentTask() {
      return m_currentTask;
    }

    public void run() {
      try {
        // The task is recorded before running and cleared after, so interruptAll sees only work
        // in progress. getTask returns null once the worker is to end (idle or shut down).
        m_currentTask = this.firstTask_;
        this.firstTask_ = null;
        if (m_currentTask != null) {
          m_currentTask.run();
          m_currentTask = null;
        }
        while ((m_currentTask = ReleasableResourcePooledExecutor.this.myGetTask()) !=
               null) {
          m_currentTask.run();
          m_currentTask = null;
        }
      } catch (InterruptedException ex) {

      } finally {
        // Runs on every exit, including a task exception or an interrupt while waiting for work,
        // so the pool always records the worker's end.
        ReleasableResourcePooledExecutor.this.workerDone(this);
      }
    }
  }

}
