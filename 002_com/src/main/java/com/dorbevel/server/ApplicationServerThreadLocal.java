/*
 * Thread-local value passed to child threads: a child started from an ApplicationServerThread
 * inherits that thread's current context container when one is set, otherwise the parent's value.
 */
package com.dorbevel.server;

public class ApplicationServerThreadLocal extends
    InheritableThreadLocal
{
  protected Object childValue(Object parent)
  {
    Thread currentThread = Thread.currentThread();

    if (!(currentThread instanceof ApplicationServerThread))
      return parent;

    ThreadState ts = ThreadState.getCurrentState();

    if (ts.getContextContainer() == null)
      return parent;
    else
      return ts.getContextContainer();
  }
}
