/*
 * Worker thread type built for a ThreadPool, placed in the pool's thread group and made a daemon
 * when asked. It carries a numeric id set by the factory, and it reports the inner loader of an
 * ApplicationContextClassLoader as its context class loader.
 */
package com.dorbevel.util;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationContextClassLoader;

public class ThreadPoolThread extends Thread {

  ThreadPool _pool;
  long lastUsed;
  boolean disable = false;
  int threadsRunning;
  protected int _id;

  public ThreadPoolThread( ThreadPool pool, String name, boolean _daemon ) {        
    super( pool.getThreadGroup(), name );
    _pool = pool;
    if (_daemon) {
      setDaemon(true);
    }
  }  

  public ThreadPoolThread( ThreadPool pool, Runnable runnable, String name, boolean _daemon ) {
    // A null pool gives a null group, so Thread falls back to its default group.
    super( (pool!=null)?pool.getThreadGroup():null,runnable,name );
    _pool = pool;
    if (_daemon) {
      setDaemon(true);
    }
  }
   
  public ThreadPoolThread( ThreadPool pool, Runnable runnable, String name, boolean _daemon, ThreadGroup group ) {
    // A null group or runnable is handed to Application.getInternalError with a message in place
    // of the value.
    super( (group==null)?(ThreadGroup)Application.getInternalError("group was null"):group,
           (runnable==null)?(Runnable)Application.getInternalError("runnable was null"):runnable,
           name );
    _pool = pool;
    if (_daemon) {
      setDaemon(true);
    }        
  }
  
  public ClassLoader getContextClassLoader() {
    ClassLoader acl = super.getContextClassLoader();
    
    try {
      // When the loader is not an ApplicationContextClassLoader, the cast fails and the loader is
      // returned unchanged.
      acl = ((ApplicationContextClassLoader)acl).getCurrentLoader();
    }
    catch ( ClassCastException e ) {
    }
    
    return acl;
    
  }
  
  public int getId_2() {
    return _id;
  }
  
  public void setId( int id ) {
    _id = id;
  }

}
