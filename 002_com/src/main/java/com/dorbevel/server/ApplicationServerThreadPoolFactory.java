/*
 * Builds each pool worker as an ApplicationServerThread, numbering it and giving it the pool's
 * class loader.
 */
package com.dorbevel.server;

import com.dorbevel.util.ThreadPool;
import com.dorbevel.util.ThreadPoolFactory;

import java.security.AccessController;

import oracle.j2ee.util.SetContextClassLoaderAction;

/**
 * Creates ApplicationServerThreads as the workers of a server thread pool.
 */
public class ApplicationServerThreadPoolFactory extends ThreadPoolFactory
{
  public ApplicationServerThreadPoolFactory(ThreadPool pool, ThreadGroup group, boolean runAsDaemon)
  {
    super(pool, group, runAsDaemon);
  }

  public Thread newThread(Runnable command)
  {
    // The name suffix and the id take the same counter value, which is advanced afterwards, so
    // "ApplicationServerThread-5" gets id 5.
    ApplicationServerThread t = new ApplicationServerThread(_pool, command, "ApplicationServerThread-" + _counter, _threadRunAsDaemon);
    t.setId(_counter++);
    // Without a pool loader the thread keeps the context class loader it inherits from its
    // creator.
    if (_pool.getClassLoader() != null)
      AccessController.doPrivileged(new SetContextClassLoaderAction(t, _pool.getClassLoader()));
    return t;
  }
}
