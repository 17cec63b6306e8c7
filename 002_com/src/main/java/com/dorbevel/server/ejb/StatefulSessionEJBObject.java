/*
 * Wraps one stateful session bean instance for either a local or a remote client, holding its id,
 * nonzero random checksum, user, timestamps and lifecycle flags. Business calls go through __begin
 * and __end, which reject invalidated sessions, reload passivated ones and run transaction
 * demarcation around the call. passivateBean serializes the context attributes and the bean into
 * an id-named .ser file in the home's passivation directory, and activateBean reads that file back
 * and then deletes it. remove_X drops the session from the home's instances table, runs the bean's
 * removal and marks the session invalidated. It then either clears the bean fields or also frees
 * the active-instance slot under the descriptor's pool lock.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.http.HttpDateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;
import javax.transaction.SystemException;

public abstract class StatefulSessionEJBObject
  extends AbstractEJBObject
{
  /**
   * Drawn from the home's getNextID for a new session. It is the key in the home's instances
   * table, the passivation file name and the hash code.
   */
  long               id;
  /**
   * Never 0 for a newly created session. It is written into the passivation header next to the id.
   */
  long               checksum;

  protected long     creationTime;
  protected long     lastAccessedTime;

  /**
   * Set only by remove_X. Once true, remove_X, isIdentical_X and __begin throw instead of touching
   * the bean.
   */
  protected boolean  invalidated;
  /**
   * Picks the exception type thrown for an invalidated session: a migration error when true, a
   * no-such-object error when false.
   */
  protected boolean  migrated;

  protected StatefulSessionContext
                     context;

  protected byte[]   replica;
  protected User     user;
  /**
   * When true, __begin and remove_X reload the bean from its .ser file before use. passivateBean
   * runs the passivate hook only while this is false.
   */
  protected boolean  passivated;
  /**
   * Cleared permanently when serialization fails, so every later passivateBean on this session
   * returns false without writing.
   */
  protected boolean  allowPassivate = true;

  final static long serialVersionUID =
            ApplicationServer.computeSerialVersionUID("com.dorbevel.server.ejb.StatefulSessionEJBObject");

  /**
   * Creates a new session. It registers itself as the context's local or remote wrapper and takes
   * its id from the matching home.
   */
  public StatefulSessionEJBObject(StatefulSessionContext context, User user, boolean _isRemote)
  {
    isRemote = _isRemote;

    this.context = context;

    if ( !isRemote )
    {
      context.localWrapper = this;
      id = ((StatefulSessionEJBHome)context.localHome).getNextID();
    }
    else
    {
      context.remoteWrapper = this;
      id = ((StatefulSessionEJBHome)context.remoteHome).getNextID();
    }

    lastAccessedTime = creationTime = getCurrentTime();
    this.user = user;

    // Redraws until the value is nonzero, so a new session never keeps the field's default of 0.
    while ( checksum == 0 )
      checksum = EJBUtils.getRandomLong();
  }

  public long __getId()
  {
    return id;
  }

  /**
   * Rebuilds a wrapper for a session whose id and checksum already exist. creationTime and
   * lastAccessedTime are not set here and stay 0.
   */
  public StatefulSessionEJBObject(StatefulSessionContext context, long id, long checksum, User user, boolean _isRemote)
  {
    isRemote = _isRemote;

    this.context = context;

    if ( !isRemote )
      this.context.localWrapper = this;
    else
      this.context.remoteWrapper = this;

    this.id = id;
    this.checksum = checksum;
    this.user = user;
  }

  /**
   * Locks on the home, the same lock remove_X holds when it takes the id out of the table.
   */
  public void addToInstances()
  {
    synchronized ( getMyHome() )
    {
      ((StatefulSessionEJBHome)getMyHome()).instances.put(id, this);
    }
  }

  public void remove_X()
    throws RemoteException, RemoveException
  {
    remove_X(true);
  }

  public void remove_X(boolean withActivateBean)
    throws RemoteException, RemoveException
  {
    remove_X(withActivateBean, false);
  }

  /**
   * withActivateBean reloads a passivated bean so its removal runs on real state. forceRelease
   * makes a passivated session also give back its active-instance slot.
   */
  public void remove_X(boolean withActivateBean, boolean forceRelease)
    throws RemoteException, RemoveException
  {
    if ( invalidated )
      throwPassivisationException();

    // A session enlisted in a transaction cannot be removed. If reading the transaction status
    // fails, the message leaves the status out.
    if ( transaction != null )
    {
      try
      {
        throw new RemoveException("Cannot remove a session that is a part of an active transaction (Transaction id: " + transaction.getIDString() + ", status: " + ApplicationServerTransaction.getStatusName( transaction.getStatus() ) + ")");
      }
      catch (SystemException e)
      {
        throw new RemoveException("Cannot remove a session that is a part of an active transaction (Transaction id: " + transaction.getIDString() + ")");
      }
    }

    StatefulSessionEJBHome sfsh = (StatefulSessionEJBHome)getMyHome();

    try
    {
    // Failures here are swallowed so the bean's removal below still runs.
    synchronized( sfsh )
    {
      if ( OC4JServer.ejbClusterDebug )
        System.out.println( sfsh + "Removing Session Bean with id of: " + id );
      sfsh.instances.remove(id);
    }
    }
    catch ( Throwable t )
    {
      // ignored
    }

    boolean wasPassivated = true;

    synchronized( this )
    {
      ThreadState state = ThreadState.getCurrentState();
      ContextContainer previousContainer = state.contextContainer;
      // Captured under the lock because activateBean below can change passivated before the
      // release decision at the end.
      wasPassivated = passivated;

      try
      {
        state.contextContainer = sfsh;
        try
        {
          // Activates without a max-instance check and with withRemove false, so a failed
          // activation does not call back into remove_X.
          if ( passivated && withActivateBean )
            activateBean(false,true,false);
          if (getObject() != null)
            removeSessionObject();
        }
        catch ( Throwable t )
        {
          // Errors from activation or removal are only logged, and the session is still
          // invalidated.
          sfsh.log("Error in ejbRemove()",t);
        }

        invalidated = true;
      }
      finally
      {
        state.contextContainer = previousContainer;
      }
    }

    // A passivated session without forceRelease gets only its fields cleared. Every other case
    // also decrements the home's active count and may wake a waiter.
    if ( wasPassivated && !forceRelease )
      resetBeanInstance();
    else
      releaseBeanInstance();
  }

  /**
   * Equal only when both objects have the same concrete class and the same id. Like a business
   * call, it refreshes lastAccessedTime.
   */
  public boolean isIdentical_X(StatefulSessionEJBObject other) throws RemoteException
  {
    if ( invalidated )
      throwPassivisationException();

    lastAccessedTime = getCurrentTime();

    return((other.getClass() == getClass()) && (other.id == id));
  }

  public static long getCurrentTime()
  {
    return HttpDateFormat.currentTimeMillis();
  }

  protected void startCallInit()
  {
    lastAccessedTime = getCurrentTime();
  }

  public String toString()
  {
    return "session " + id;
  }

  public boolean isRecursive()
  {
    return false;
  }

  public void log(String message, Throwable t)
  {
    ((StatefulSessionEJBHome)getMyHome()).log(message,t);
  }

  public AbstractEJBHome getEJBHome_X()
  {
    return getMyHome();
  }

  public abstract void endTransaction(ThreadState state, boolean committed) throws RemoteException;

  public void afterBegin()
    throws RemoteException
  {
    // Forwards the call only when the bean implements SessionSynchronization. Otherwise it does
    // nothing.
    if ( context!= null && context.object != null && context.object instanceof SessionSynchronization )
    {
      ((SessionSynchronization)context.object).afterBegin();
    }
  }

  public final void beforeCompletion()
    throws RemoteException
  {
    if ( context!= null && context.object != null && context.object instanceof SessionSynchronization )
    {
      ((SessionSynchronization)context.object).beforeCompletion();
    }
  }

  /**
   * Keeps only the low 32 bits of the id, so ids 1 and 4294967297 give the same hash.
   */
  public int hashCode()
  {
    return (int)id;
  }

  /**
   * Remote form of the invalidation error. SessionMigratedException is the case the remote
   * invocation handler catches to start recovery.
   */
  protected void throwPassivisationException()
    throws NoSuchObjectException
  {
    if ( migrated )
      throw new SessionMigratedException("Session has migrated");
    else
      throw new NoSuchObjectException("Session has timed out or was invalidated");
  }

  /**
   * Local clients get unchecked exceptions instead of NoSuchObjectException.
   */
  protected void throwLocalPassivisationException()
  {
    if ( migrated )
      throw new EJBException("Session has migrated");
    else
      throw new NoSuchObjectLocalException("Session has timed out or was invalidated");
  }

  public boolean __isInvalidated()
  {
    return invalidated;
  }

  public BeanDescriptor getBeanDescriptor()
  {
    return ((StatefulSessionEJBHome)getMyHome()).getBeanDescriptor();
  }

  public abstract SessionBean passivate() throws Exception;

  public void activate() throws EJBException, RemoteException
  {
  }

  public abstract void setObject(SessionBean obj);

  public abstract void removeSessionObject() throws Throwable;

  public abstract SessionBean getObject();

  public boolean isPassivated()
  {
    return passivated;
  }

  /**
   * Under the descriptor's pool lock it decrements the active count, clears the bean, and wakes
   * one thread if any are waiting for an instance.
   */
  private void releaseBeanInstance()
  {
    synchronized ( getBeanDescriptor().__poolLock ) {

      getMyHome().decActiveInstancesCount();

      // Reset data
      resetBeanInstance();

      if( getBeanDescriptor().__waitingForInstance>0 ) {
        debug( "Notifying " + getBeanDescriptor().__poolLock );
        getBeanDescriptor().__poolLock.notify();
      }

    }
  }

  private synchronized void resetBeanInstance() {
    context.attributes = null;
    context.object = null;
    setObject( null );
  }

  public boolean passivateBean()
    throws Exception
  {
    return passivateBean( true, true );
  }

  /**
   * Returns false without writing anything while a call is running, after invalidation, when no
   * bean is held, or when passivation has been disabled.
   */
  public boolean passivateBean(boolean withReleaseBeanInstance, boolean withEJBPassivate)
    throws Exception
  {
    boolean returnValue = false;
    SessionBean beanObject = null;
    File file = null;

    synchronized(this)
    {
      if ( isInCall() || invalidated || getObject() == null || !allowPassivate )
        return false;

      StatefulSessionEJBHome sfsh = ((StatefulSessionEJBHome)getMyHome());

      try
      {
        File dirFile = sfsh.getPassivationDirectory(true);

        // With no passivation directory nothing is written and the method returns false.
        if ( dirFile == null )
          return false;

        // For id 42 the file is 42.ser inside the directory. activateBean builds the same path.
        file = new File(dirFile.getCanonicalPath() + File.separator + id + ".ser");
        FileOutputStream fileOut = new FileOutputStream(file);
        EJBInternalOutputStream out = new EJBInternalOutputStream(fileOut);

        ThreadState state = ThreadState.getCurrentState();
        ContextContainer oldContext = state.contextContainer;
        try
        {
          state.contextContainer = sfsh;

          // Header order is id, checksum, user name (empty when there is no user), creation time
          // and last-access time. activateBean skips exactly these five values, so both sides must
          // change together.
          out.writeLong(id);
          out.writeLong(checksum);
          out.writeUTF(user == null?"":user.getName());
          out.writeLong(creationTime);
          out.writeLong(lastAccessedTime);

          out.sessionContext = context;
          out.writeObject(context.attributes);
          // The bean is kept in a local so a failed write can put it back.
          beanObject = getObject();

          // The subclass passivate hook runs before the bean is written, and the passivated count
          // rises only if the hook left passivated true.
          if ( !passivated && withEJBPassivate )
            passivate();

          out.writeObject(beanObject);

          returnValue = true;

          if ( passivated && withEJBPassivate )
            sfsh.incPassivatedInstancesState();
        }
        finally
        {
          state.contextContainer = oldContext;
          out.flush();
          out.close();
          fileOut.close();
        }
      }
      catch ( Throwable t )
      {
        allowPassivate = false;
        log("Error serializing EJB-Session", t);
        debug("Error serializing EJB-Session: "+t.getMessage());
      }
    }

    // On failure the partial file is deleted and the held bean is restored and reactivated. If
    // that activate throws, a plain Exception replaces the result.
    if ( !returnValue )
    {
      // Passivate failed, clean up
      if ( file != null ) {
        file.delete();
      }

      if ( beanObject != null ) {
        // Session bean instance has not been released, restore and activate
        synchronized(this)
        {
          setObject(beanObject);
        }

        try {
          activate();

        } catch( Throwable t ) {
          log("Error in ejbActivate() after an unsuccesful passivate",t);
          debug("Error in ejbActivate() after an unsuccesful passivate");

          throw new Exception("Error in ejbActivate() after an unsuccesful passivate");
        }
      }

    } else {
      // Passivate success, release (notify others) or reset
      if ( withReleaseBeanInstance ) {
        // After a successful write the default path frees the slot and may wake a waiter.
        // Otherwise only the fields are cleared.
        releaseBeanInstance();
      } else {
        resetBeanInstance();
      }
    }

    return returnValue;
  }

  public void activateBean()
    throws RemoteException
  {
    activateBean(true,true);
  }

  public void activateBean(boolean withCheckMaxInstances, boolean withEJBActivate)
    throws RemoteException
  {
    activateBean( withCheckMaxInstances, withEJBActivate, true );
  }

  /**
   * withCheckMaxInstances takes a slot through checkMaxInstancesCount before reading.
   * withEJBActivate runs activate and lowers the passivated count. withRemove discards the session
   * if activation fails.
   */
  public void activateBean(boolean withCheckMaxInstances, boolean withEJBActivate, boolean withRemove)
    throws RemoteException
  {
    StatefulSessionEJBHome sfsh = (StatefulSessionEJBHome)getMyHome();
    File file = null;
    boolean maxInstancesIncremented = false;

    try
    {
      File dirFile = sfsh.getPassivationDirectory(false);

      if ( dirFile == null )
        throw new FileNotFoundException("Activation cannot find the Passivation directory");

      if ( withCheckMaxInstances )
      {
        sfsh.checkMaxInstancesCount();
        maxInstancesIncremented = true;
      }

      synchronized(this)
      {
        // Nothing is read when the session is not passivated, and file stays null, so the finally
        // block deletes nothing.
        if ( !passivated )
        {
          return;
        }

        file = new File(dirFile.getCanonicalPath() + File.separator + id + ".ser");
        ThreadState state = ThreadState.getCurrentState();
        ContextContainer oldContext = state.contextContainer;
        FileInputStream fileIn = null;
        EJBInternalInputStream in = null;

        try
        {
          state.contextContainer = sfsh;

          fileIn = new FileInputStream(file);
          in = new EJBInternalInputStream(fileIn, sfsh);

          // Skips the five header values written by passivateBean.
          in.readLong();
          in.readLong();
          in.readUTF();
          in.readLong();
          in.readLong();
          in.sessionContext = context;

          context.attributes = (Hashtable)in.readObject();
          context.object = (SessionBean)in.readObject();

          setObject(context.object);

          if ( withEJBActivate )
          {
            activate();
            sfsh.decPassivatedInstancesState();
          }
        }

        finally
        {
          state.contextContainer = oldContext;

          if ( in != null )
            in.close();

          if ( fileIn != null )
            fileIn.close();
        }
      }
    }
    catch ( Throwable t )
    {

      try {
        // On any failure other than a timeout the session is removed without reactivation. A slot
        // taken above is then released as well.
        if ( withRemove && !(t instanceof TimeoutExpiredException)) {
          remove_X(false,maxInstancesIncremented);
        }
      } catch ( Throwable t2 ) {
        log( "activateBean encounters an Error in removing session id "+id, t2 );
      }

      if( t instanceof TimeoutExpiredException ) {
        log( "Error in activation, TimeoutExpiredException is thrown", t );
        throw (TimeoutExpiredException)t;
      } else {
        // A missing file is reported as "Bean not found". Other errors pass on their own message.
        String message = "Error deserializing EJB-session '" +
        sfsh.getBindingPath() + "': " + ( t instanceof FileNotFoundException ? "Bean not found" : t.getMessage() ) ;

        log(message,t);
        throw new RemoteException(message);
      }
    }
    finally
    {
      // The file is deleted whether activation succeeds or fails, so a passivated state can be
      // read back only once.
      if ( file != null )
        file.delete();
    }
  }

  /**
   * Prepares a call of a business method by the generated wrapper: checks the session is alive,
   * activates it when passivated, enters the call and begins the method's transaction.
   */
  protected Object __begin(java.lang.reflect.Method method) throws Exception
  {
    boolean local = !isRemote;
    if ( invalidated )
    {
      if ( local )
        throwLocalPassivisationException();
      else
        throwPassivisationException();
    }
    // The bean is reloaded before the call starts, so a failed activation never leaves the session
    // marked in call.
    if ( isPassivated() )
      activateBean();
    ThreadState state = ThreadState.getCurrentState();
    if ( local )
      startCallLocal(state, getBeanDescriptor().getCallTimeout(), false);
    else
      startCall(state, getBeanDescriptor().getCallTimeout(), false);
    try
    {
      return TransactionDemarcation.begin(getMyHome(), method, local);
    }
    catch ( Exception e )
    {
      // If the transaction cannot begin, endCall undoes startCall so the session does not stay in
      // call.
      endCall(false);
      throw e;
    }
  }

  /**
   * Ends a call begun with __begin; failure is what the bean method threw, or null. Returns what
   * the client gets thrown: an application exception as is, a system exception wrapped for the
   * client after the session is discarded.
   */
  protected Throwable __end(Object call, Throwable failure)
  {
    // Computed before ending the transaction, so the end step knows whether the bean's failure was
    // a system exception.
    boolean system = failure != null && TransactionDemarcation.isSystemException(failure);
    try
    {
      ((TransactionDemarcation)call).end(system);
    }
    catch ( Exception e )
    {
      // A failure from ending the transaction is returned only when the bean method itself did not
      // fail.
      if ( failure == null )
        failure = e;
    }
    try
    {
      endCall(false);
    }
    catch ( RemoteException e )
    {
    }
    if ( !system )
      return failure;
    // On a system exception the session is removed without reactivation, and errors from that
    // removal are ignored.
    log("Error in session bean method, discarding session " + id, failure);
    try
    {
      remove_X(false, false);
    }
    catch ( Throwable t )
    {
    }
    return TransactionDemarcation.toClientException(failure, !isRemote);
  }

  public long getLastAccessedTime()
  {
    return lastAccessedTime;
  }

}
