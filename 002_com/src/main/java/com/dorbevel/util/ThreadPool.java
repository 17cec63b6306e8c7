/*
 * Wraps a pooled executor so callers can submit Runnables through launch once init or initPooled
 * has run. Both init paths install a ThreadPoolFactory that builds worker threads bound to this
 * pool, its thread group, its daemon flag and the class loader captured at construction. Size and
 * keep-alive settings live in fields and are also pushed to the executor once it exists. The queue
 * size is read only by initPooled, because that is where the BoundedBuffer is built. destroy marks
 * the pool dead and shuts the executor down at once.
 */
package com.dorbevel.util;

import EDU.oswego.cs.dl.util.concurrent.BoundedBuffer;
import EDU.oswego.cs.dl.util.concurrent.BoundedChannel;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

public class ThreadPool {

  int nrOfFreeThreads;  
  private String _poolThreadName;
  protected boolean alive = false;
  int threadID;

  private PooledExecutor _pool = null;
  private BoundedChannel _queue = null;
  private ThreadPoolFactory _threadPoolFactory = null;    
  private int _minPoolSize = 20;
  private int _maxPoolSize = 40;
  private int _maxQueueSize = 20*4;
  /**
   * Ten minutes: 10*60*1000 = 600000 ms that an idle thread above the minimum is kept.
   */
  private long _keepAliveTime = 10*60*1000;
  private ThreadGroup _threadGroup = null;
  ClassLoader _classLoader;

  protected boolean _daemon = true;
  //
  // Debuging
  //
  protected boolean _debug = false;

  public ThreadPool() {
    this(new ThreadGroup("ThreadPoolThread"), "ThreadPoolThread", true);
  }

  public ThreadPool( ThreadGroup group, 
                     boolean runAsDaemon ) {
    this( group, "ThreadPoolThread", runAsDaemon );
  }

  public ThreadPool( ThreadGroup group, String name, boolean runAsDaemon ) {
    _poolThreadName = name;
    _threadGroup = group;
    _daemon = runAsDaemon;        
    // Captured from the constructing thread; the factory installs it as the context loader of each
    // worker it creates, unless it is null.
    _classLoader = Thread.currentThread().getContextClassLoader();
  }

  /**
   * Initializes the pool with an unbounded, threaded executor.
   */
  public void init() {
    initThreaded();
  }

  protected void initPooled() {
    // Capacity comes from _maxQueueSize at this moment, so setQueueSize must be called before
    // initPooled to have any effect.
    _queue = new BoundedBuffer( _maxQueueSize );
    ReleasableResourcePooledExecutor pool = new ReleasableResourcePooledExecutor( _queue, 
                                                                                    _maxPoolSize );
    pool.setMinimumPoolSize( _minPoolSize );
    pool.setKeepAliveTime( _keepAliveTime );
    // When the queue is full and all threads up to the maximum are busy, execute blocks the
    // submitting thread until space frees up.
    pool.waitWhenBlocked();
    // Manage Threads for the ThreadPoolFactory
    if ( _threadPoolFactory == null ) {
      _threadPoolFactory = new ThreadPoolFactory( this,
                                                  _threadGroup,
                                                  _daemon );
    }
    pool.setThreadFactory( _threadPoolFactory );       
    // Prestarts the minimum number of threads instead of waiting for the first submissions.
    pool.createThreads( _minPoolSize );
    _pool = pool;
    alive = true;    
  }

  /**
   * No queue is created on this path, so getQueueSize reports 0 afterwards.
   */
  protected void initThreaded() {    
    ReleasableResourcePooledExecutor pool = new ReleasableResourcePooledExecutor();
    // Manage Threads for the ThreadPoolFactory
    if ( _threadPoolFactory == null ) {
      _threadPoolFactory = new ThreadPoolFactory( this,
                                                  _threadGroup,
                                                  _daemon );
    }
    pool.setThreadFactory( _threadPoolFactory );       
    _pool = pool;
    alive = true;    
  }

  public ThreadGroup getThreadGroup() {
    return _threadGroup;
  }

  public ThreadPoolFactory getThreadPoolFactory() {
    return _threadPoolFactory;
  }    

  public int getMinPoolSize() {
    return _minPoolSize;
  }

  public int getMaxPoolSize() {
    return _maxPoolSize;
  }

  public long getKeepAliveTime() { 
    return _keepAliveTime;
  }
                
  public boolean isDebug() {
    return _debug;
  }

  public long getPoolSize() {
    // Requires init or initPooled first, since _pool stays null until then.
    int size = _pool.getPoolSize();
    return size;
  }

  public long getQueueSize() {
    // Returns 0 when no queue exists or when the channel is not a BoundedBuffer.
    int size = 0;
    if ( _queue != null ) {
      if (_queue instanceof BoundedBuffer) {
        size =((BoundedBuffer)_queue).size();
      }
    }      
    return size;
  }

  public ClassLoader getClassLoader() {
    return _classLoader;
  }

  /**
   * Schedule a command to execute.
   * @param command the task to execute
   */
  public void launch( Runnable command ) {
    try {
      // If the caller is interrupted while execute waits for room, the command is not submitted;
      // the interruption is printed to stderr and not rethrown.
      _pool.execute( command );
    }
    catch( InterruptedException e ) {
      System.err.println("launch InterruptedException "+e);
    }
  }

  public void setThreadGroup( ThreadGroup group ) {
    _threadGroup = group;
  }

  public void setThreadPoolFactory( ThreadPoolFactory factory ) {
    _threadPoolFactory = factory;
  }
  
  public synchronized void destroy() {
    alive = false;
    if ( _pool != null ) {
      // shutdownNow interrupts the workers rather than letting queued commands drain.
      _pool.shutdownNow(); // Hard Shutdown all threads
    }
  }

  public void setDebug( boolean debug ) {
    _debug = debug;
  }

  public void setPoolSize( int  min, int max ) {            
    _minPoolSize = min;
    _maxPoolSize = max;
    // Values are stored even before init, so a later initPooled uses them; after init the live
    // executor is updated too.
    if ( _pool != null ) {
      _pool.setMinimumPoolSize( _minPoolSize );
      _pool.setMaximumPoolSize( _maxPoolSize );
    }
  }

  public void setKeepAliveTime( long timeInMs ) {
    _keepAliveTime = timeInMs;
    if ( _pool != null ) {
      _pool.setKeepAliveTime( timeInMs );
    }
  }

  public void setQueueSize( int size ) {    
    // Only stored; an existing queue keeps its capacity.
    _maxQueueSize = size;
  }

  public void setClassLoader( ClassLoader classLoader ) {
    _classLoader = classLoader;
  }

  public void print() {
    if ( _debug == true ) {
      System.out.println("Application Min Pool Size          : "+_minPoolSize);
      System.out.println("Application Max Pool Size          : "+_maxPoolSize);
      System.out.println("Application Queue Size             : "+_maxQueueSize);
      System.out.println("Application Thread Keep Alive Time : "+_keepAliveTime);
    }
    // These two lines print regardless of the debug flag and need an initialised pool.
    System.out.println("Pool Size                          : "+getPoolSize());
    System.out.println("Queue Size                         : "+getQueueSize());
  }
  
  public void printShort() {
    System.out.println(System.currentTimeMillis()+": TPool - P["+getPoolSize()+"] - Q["+getQueueSize()+"]");
  }  

}
