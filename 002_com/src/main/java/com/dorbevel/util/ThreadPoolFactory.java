package com.dorbevel.util;

import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import java.security.AccessController;

import oracle.j2ee.util.SetContextClassLoaderAction;

/**
 * Creates the ThreadPoolThread workers for one ThreadPool, numbering them with _counter.
 */
public class ThreadPoolFactory implements ThreadFactory {

   protected boolean _threadRunAsDaemon;
   protected ThreadGroup _threadGroup;
   protected ThreadPool _pool;
   /**
    * Being a short, the counter goes negative after 32767, so names and ids repeat over long runs.
    */
   protected short _counter;
   /**
    * Create a new Thread<br>
    * If ThreadPool has no ClassLoader, the current
    * ClassLoader of the new Thread (given by 'ThreadGroup.new Thread')
    * will be used. This ClassLoader is responsible for loading 
    * the user application Runnable Object.classes<br>
    * If a ClassLoader is set from creation, we set the Context ClassLoader of
    * this new Thread with ThreadPool.getClassLoader<br>
    * @param command
    * @return Thread
    */ 
   public Thread newThread( Runnable command ) {
      // The worker's name and id share one number, because the counter is incremented only when
      // the id is set.
      ThreadPoolThread t = null;
      t = new ThreadPoolThread( _pool, 
                                command,
                                "ThreadPoolWorkerThread-"+_counter, 
                                _threadRunAsDaemon );      
      t.setId( _counter++ );      
      // If ClassLoader defined, set it    
      if ( _pool.getClassLoader() != null ) {
        // This runs before the thread is started. doPrivileged lets the loader be set even when
        // the calling code lacks that permission itself.
        AccessController.doPrivileged( new SetContextClassLoaderAction( t, _pool.getClassLoader() ) );        
      }
      return t;
   }

   
   public ThreadPoolFactory( ThreadPool pool, ThreadGroup group, boolean runAsDaemon ) {    
      _threadRunAsDaemon = runAsDaemon;
      _threadGroup = group;
      _pool = pool;
   }

   public ThreadGroup getThreadGroup() {
     return _threadGroup;
   }

   public boolean getRunAsDaemon() {
     return _threadRunAsDaemon;
   }

   public ThreadPool getPool() {
     return _pool;
   }

   public void setThreadGroup( ThreadGroup group ) {
     _threadGroup = group;
   }

   public void setRunAsDaemon( boolean daemon ) {
     _threadRunAsDaemon = daemon;
   }

   public void setPool( ThreadPool pool ) {
     _pool = pool;
   }

}
