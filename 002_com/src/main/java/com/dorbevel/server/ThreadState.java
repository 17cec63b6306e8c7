package com.dorbevel.server;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.connector.ConnectionContext;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.rmi.RMICallHandler;
import com.dorbevel.sql.OrionCMTConnection;
import com.dorbevel.util.ObjectUtils;
import com.oracle.iiop.server.IIOPUtil;
import com.sun.enterprise.iiop.security.AnonCredential;
import com.sun.enterprise.iiop.security.GSSUPName;
import com.sun.enterprise.security.auth.login.PasswordCredential;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBObject;
import javax.security.auth.Subject;
import javax.transaction.Status;
import javax.transaction.SystemException;

/**
 * This object represents a thread that is active. The data contained
 * in this object represents the state of the thread while it is using or
 * waiting on resources.
 *
 * The caller thread may be an instance of an ApplicationServerThread or
 * any other thread; the latter keep their state in a ThreadLocal.
 */
public final class ThreadState
{
  public static final boolean USE_JAAS = false;
  /**
   * the next ID to give out
   */
  private static int currentID = 1;
  private static ThreadLocal externalThreads;

  /**
   * the ID of this thread
   */
  public int id = currentID++;

  /**
   * the owning ApplicationServerThread, or null for threads that are not
   * ApplicationServerThreads
   */
  public ApplicationServerThread applicationThread;

  /**
   * The Thread of this thread state.
   */
  public Thread thread;

  /**
   * the User executing
   */
  public User user;

  public User runAsUser;

  /**
   * flag indicating that user is shielded from changes
   */
  public boolean shieldedUser = false;

  /**
   * the transaction this thread is mixed up in
   */
  public ApplicationServerTransaction transaction;

  /**
   * used by ApplicationClient and EJBContainer
   * to maintain their context (e.g. JNDI environment).
   */
  public ContextContainer contextContainer;

  /**
   * If this thread is waiting for a resource, waitingForState is the state of
   * the thread that holds that resource
   */
  public ThreadState waitingState;
  public ThreadState waitingForState;
  public Object waitingForResource;

  /**
   * When a notify() has been run, this is set to true.
   */
  public boolean notified;
  /**
   * When someone tries to interrupt this thread, this message is set.
   */
  public String interruptMessage;

  /**
   * This is the handler of the rmi request that this thread is processing.
   * This may be null if this request is not an rmi request.
   */
  public RMICallHandler rmiHandler;

  public Map attributes;

  /**
   * This is a list of the connections that  this thread has interacted with.
   * These connections are commited or rolledback by commitConnections().
   */
  public OrionCMTConnection[] cmtConnections;
  public int cmtConnectionCount;

  public boolean inDataSourceSensitiveRegion;

  /**
   * List of local transactions initiated through the resource adapter
   * provider
   */
  private List connectorLocalTransactions;

  /**
   * the transaction timeout
   */
  public long transactionTimeout;

  public long waitEndTime;
  public ThreadState nextWaiter;
  public boolean justNotified;

  /**
   * Indicates whether call was initiated by ORMI
   */
  private boolean callerIsORMI = false;

  /**
   * Indicates that the first EJB on the stack has not been seen yet.
   */
  private boolean firstEJBOnStack = true;

  /**
   * Public credentials added to the CSI subject
   */
  private Object _publicCreds = null;

  /**
   * Cached GregorianCalendar in the GMT time zone.
   */
  private GregorianCalendar calendarCache;

  /**
   * the constructor
   */
  public ThreadState(ApplicationServerThread thread, Thread t)
  {
    applicationThread = thread;
    this.thread = t;
    contextContainer = null;
    transaction = null;
    init();
  }

  /**
   * clean up this thread state so that it will be ready to be reused later
   */
  protected void init()
  {
    user = null;
    runAsUser = null;
    waitingState = null;
    waitingForState = null;
    waitingForResource = null;
    notified = false;
    interruptMessage = null;
    rmiHandler = null;
    cmtConnections = null;
    cmtConnectionCount = 0;
    inDataSourceSensitiveRegion = false;
    transactionTimeout = 0;
    callerIsORMI = false;
    firstEJBOnStack = true;
  }

  /**
   * Reset to false.
   */
  public void reset_callerIsORMI()
  {
    callerIsORMI = false;
  }

  /**
   * Set to true.
   */
  public void set_callerIsORMI()
  {
    callerIsORMI = true;
  }

  /**
   * Return the current value and reset it to false.
   *
   * @return current value
   */
  public boolean getAndReset_callerIsORMI()
  {
    // Read and clear, so a set flag is reported to one caller only.
    boolean result = callerIsORMI;
    callerIsORMI = false;
    return result;
  }

  /**
   * Check if ORMI or iiop call.
   *
   * @return true if ORMI or running iiop
   */
  public boolean isRMICall()
  {
    return (isCallerORMI() || IIOPUtil.iiop());
  }

  /**
   * Get caller ORMI return value.
   *
   * @return true if ORMI else false
   */
  public boolean isCallerORMI()
  {
    return callerIsORMI;
  }

  /**
   * Return the current state of the firstEJBOnStack flag and clear it.
   *
   * @return current flag value
   */
  public boolean getAndReset_firstEJBOnStack()
  {
    // Read and clear: true is returned once after construction, init() or set_firstEJBOnStack(),
    // then false.
    boolean result = firstEJBOnStack;
    firstEJBOnStack = false;
    return result;
  }

  /**
   * Set flag thats true and should be returned once from getAndReset_firstEJBOnStack()
   * when next firstEJBOnStack fetch is done.
   */
  public void set_firstEJBOnStack()
  {
    firstEJBOnStack = true;
  }

  /**
   * Dump the state object into a string for debugging purposes
   *
   * @param s the state to get the information from
   * @return a string containng the state of the saved thread
   */
  protected String dump(ThreadState s)
  {
    // Expects s.thread to be non-null; s.applicationThread may be null.
    StringBuffer out = new StringBuffer(1000);
    out.append("state                         = " + s + "\n");
    out.append("id                            = " + s.id + "\n");
    out.append("thread                        = " + s.thread.getName() + "\n");
    out.append("user                          = " + s.user + "\n");
    out.append("runAsUser                     = " + s.runAsUser + "\n");
    out.append("waitingState                  = " + s.waitingState + "\n");
    out.append("waitingForState               = " + s.waitingForState + "\n");
    out.append("waitingForResource            = " + s.waitingForResource + "\n");
    out.append("notified                      = " + s.notified + "\n");
    out.append("interruptMessage              = " + s.interruptMessage + "\n");
    out.append("rmiHandler                    = " + s.rmiHandler + "\n");
    out.append("cmtConnections                = " + s.cmtConnections + "\n");
    out.append("cmtConnectionCount            = " + s.cmtConnectionCount + "\n");
    out.append("inDataSourceSensitiveRegion   = " + s.inDataSourceSensitiveRegion + "\n");
    out.append("applicationThread.httpHandler = " + (s.applicationThread == null ? null : s.applicationThread.httpHandler) + "\n");
    out.append("contextContainer              = " + s.contextContainer + "\n");
    out.append("transaction                   = " + s.transaction + "\n");
    return out.toString();
  }

  /**
   * Get the state object for the current thread
   */
  public static ThreadState getCurrentState()
  {
    // Let's see if this thread is an ApplicationServerThread or not
    Thread thread = Thread.currentThread();
    // ApplicationServerThreads carry their own state, so no ThreadLocal lookup is needed.
    if (thread instanceof ApplicationServerThread)
      return ((ApplicationServerThread)thread).state;

    // Not an ApplicationServerThread; its state is kept in a ThreadLocal.
    Class c;
    if (externalThreads == null)
    {
      if (applicationServerThreadClass == null) {
        c = loadClass("com.dorbevel.server.ApplicationServerThread");
        applicationServerThreadClass = c;
      } else {
        c = applicationServerThreadClass;
      }
      // Double-checked creation of the shared ThreadLocal, locked on the ApplicationServerThread
      // class object so every caller uses the same monitor.
      synchronized (c)
      {
        if (externalThreads == null)
          externalThreads = new ThreadLocal();
      }
    }

    // Now we have a ThreadLocal. Let's see if there's already state
    // for this thread...

    ThreadState state = (ThreadState)externalThreads.get();
    if (state == null)
    {
      // Nope. Make some.
      state = new ThreadState(null, thread);

      // A new state for an external thread inherits the context container only when
      // ApplicationServer.threadContextContainer holds a ContextContainer; any other value is
      // ignored.
      Object container = (ApplicationServer.threadContextContainer == null) ? null : ApplicationServer.threadContextContainer.get();
      if (container instanceof ContextContainer)
        state.contextContainer = (ContextContainer)container;

      externalThreads.set(state);
    }

    return state;
  }

  public static ApplicationServerTransaction getCurrentTransaction()
    throws SystemException
  {
    ApplicationServerTransaction tx = getCurrentState().transaction;

    if (tx != null)
    {
      int status = tx.getStatus();

      // A committed or rolled-back transaction counts as no transaction; every other status,
      // including marked-for-rollback, is returned as is.
      if ((status == Status.STATUS_COMMITTED) ||
          (status == Status.STATUS_ROLLEDBACK))
        tx = null;
    }

    return tx;
  }


  public Subject getSubject()
  {
    Subject subject = null;
      try
      {
        AccessControlContext ctx = AccessController.getContext();
        subject = Subject.getSubject(ctx);
      }
      catch (Throwable t)
      {
        if (ApplicationServer.DEBUG)
          System.out.println("Getting current user from AccessControlContext failed: " + t.getMessage() );
      }
      // Fallback subject is new and holds only the user principal; it is not attached to the
      // access control context.
      if (subject == null)
      {
        subject = new Subject();
        User user = getUser();
        if ( user != null )
         subject.getPrincipals().add( (User) user );
      }
    return subject;
  }
  /**
   * Returns the context subject unchanged when one exists. Otherwise it builds one: a RoleUser
   * gets a GSSUPName public credential, a named user with a non-empty password gets a
   * PasswordCredential, and guest without a password or no user gets an AnonCredential unless
   * public credentials are set.
   */
  public Subject getCsiSubject()
  {
    Subject subject = null;
    try
    {
      AccessControlContext ctx = AccessController.getContext();
      subject = Subject.getSubject(ctx);
    }
    catch (Throwable t)
    {
      if (ApplicationServer.DEBUG)
        System.out.println("Getting current user from AccessControlContext failed: " + t.getMessage() );
    }
    if (subject == null)
    {
      subject = new Subject();
      User user = getUser();
      if ( user != null )
      {

        subject.getPrincipals().add( (User) user );
        // set the GSSUPName
        if ( user instanceof RoleUser)
        {
          GSSUPName gssname = getGSSName((RoleUser)user);
          Set pSet = subject.getPublicCredentials();
          if ( pSet != null)
          {
            pSet.add(gssname);
          }
          return subject;
        }
        else
        {
          String name = null;
          String pass = null;
          try
          {
            pass = user.getPassword();
            name = user.getName();
          }
          catch ( Exception e ) { /* ignore */ }
          final Subject s = subject;
          if ( name != null && pass != null &&  !pass.equals(""))
          {
            // Only the lookup of the private credential set runs privileged; the add below runs
            // with the caller's permissions, and a failure there is only logged.
            Set credSet = (Set)AccessController.doPrivileged(new PrivilegedAction()
            {
              public Object run()
              {
                Set c = s.getPrivateCredentials();
                return c;
              }
            });
            if( credSet != null)
            {
              try
              {
                credSet.add(new PasswordCredential(name, pass, "default"));
              }
              catch ( Exception e )
              {
                if (ApplicationServer.DEBUG)
                  System.out.println("Adding to private credentials failed: " + e.getMessage() );
              }
            }
          }
          else    // Anon user
          {
            if( name.equals("guest") && pass == null)
            {
              // When public credentials are set, no AnonCredential is added and the stored
              // credentials are added further down instead.
              if  (getPublicCreds() == null)
              {
                subject.getPublicCredentials().add( new AnonCredential());
                return subject;
              }
            }
          }
        }
      }
      else
      {
        if  (getPublicCreds() == null)
        {
          subject.getPublicCredentials().add( new AnonCredential());
          return subject;
        }
      }
      // Reached by a named user, or by guest or no user while public credentials are set.
      if  (getPublicCreds() != null)
      {
        Set credSet = subject.getPublicCredentials();
        if( credSet != null)
        {
          try
          {
            credSet.add(getPublicCreds());
          }
          catch ( Exception e )
          {
            if (ApplicationServer.DEBUG)
              System.out.println("Adding to public credentials failed: " + e.getMessage() );
          }
        }
      }
    }
    return subject;
  }


  /**
   * Returns the run-as user, the user of the current AccessControlContext,
   * or the user either from the current ApplicationClient or from the HttpServer
   */
  public User getUser()
  {
    // The servlet's run-as role is resolved at most once per reset and cached in runAsUser; this
    // happens only while an HTTP request with servlet info is being handled.
    if (runAsUser == null &&
        applicationThread != null &&
        applicationThread.httpHandler != null &&
        applicationThread.servletInfo != null)
    {
      String runAsRoleName = applicationThread.servletInfo.runAsRoleName;
      if (runAsRoleName != null)
      {
        SecurityRole role = applicationThread.httpHandler.request.getApplication().getConfig().getSecurityRole(runAsRoleName);
        if (role != null)
          runAsUser = new RoleUser(role);
      }
    }

    // Precedence is: run-as user, then the first principal of the current AccessControlContext
    // subject, then the cached user, then the request principal or the current ApplicationClient's
    // user.
    if (runAsUser != null)
      return runAsUser;
    try
    {
      User runAs = getCurrentUser();
      if (runAs != null)
      {
        return runAs;
      }
    }
    catch (Throwable t)
    {
      if (ApplicationServer.DEBUG)
       System.out.println("Getting current user from AccessControlContext failed: " + t.getMessage() );
    }

    if (user == null)
    {
      if (applicationThread != null &&
          applicationThread.httpHandler != null &&
          applicationThread.httpHandler.request.getApplication() != null)
      {

        User newUser = null;
        try
        {
          user = applicationThread.httpHandler.request.getApplication()
                               .getApplication().getServer().getAdminUser();
          newUser = applicationThread.httpHandler.request.getUserPrincipalInternal();
        }
        finally
        {
          // The admin user assigned above stays in place only while getUserPrincipalInternal runs;
          // this finally block always replaces it with the request principal, or with null if that
          // call throws.
          user = newUser;
        }
      }
      else
      {
        ApplicationClient client = ApplicationClient.getCurrentClient();
        if (client != null)
         user = client.getUser();
      }
    }

    return user;

  }

  /**
   * Add an OrionCMTConnection to the active list of those interacted with
   * by this thread.
   */
  public void addCMTConnection(OrionCMTConnection connection)
  {
    if (cmtConnections == null)
      cmtConnections = new OrionCMTConnection[2];

    // Identity check, so a connection is recorded once and endBlock is called on it only once.
    for (int i=0; i<cmtConnectionCount; i++)
      if (cmtConnections[i] == connection)
        return;

    if (cmtConnectionCount >= cmtConnections.length)
    {
      // Capacity starts at 2 and doubles when full: 2, 4, 8 and so on.
      OrionCMTConnection[] newConnections = new OrionCMTConnection[cmtConnections.length*2];
      System.arraycopy(cmtConnections, 0, newConnections, 0, cmtConnections.length);
      cmtConnections = newConnections;
    }

    cmtConnections[cmtConnectionCount++] = connection;
  }

  /**
   * Commit or rollback the connections that  that this thread has interacted
   * with and clear the list.
   */
  public void commitConnections(boolean rollback)
    throws SQLException
  {
    try
    {
      for (int i=0; i<cmtConnectionCount; i++)
      {
        // endBlock(false) rolls the block back and endBlock(true) commits it.
        if (rollback)
          cmtConnections[i].endBlock(false);
        else
          cmtConnections[i].endBlock(true);

        // Each slot is cleared once it is ended. If endBlock throws, the finally still sets the
        // count to 0, so later connections are dropped without endBlock.
        cmtConnections[i] = null;
      }
    }
    finally
    {
      cmtConnectionCount = 0;
    }
  }

  /**
   * the toString for the state
   */
  public String toString()
  {
    return "thread " + String.valueOf(id);
  }

  /**
   * construct the message describing all that is going on, which can be
   * deciphered to find the deadlock
   */
  public String getChainMessage()
  {
    StringBuffer message = new StringBuffer();

    ThreadState state = this;
    String stateName = String.valueOf(state);
    String stateString = state.toString();
    message.append(stateName + " " + stateString);
    message.append(dump(state));

    ApplicationServerTransaction transaction = state.transaction;
    if (transaction != null)
      message.append(" in transaction " + transaction);

    ThreadState wstate = null;
    List visited = new ArrayList();
    visited.add(this);
    while (true)
    {
      message.append(" is waiting for");

      Object resource = state.waitingForResource;
      if (resource != null)
      {
        message.append(" resource ");
        if (resource instanceof EntityEJBObject)
        {
          message.append("entity ");
        }
        else if (resource instanceof StatefulSessionEJBObject)
        {
          message.append("session ");
        }
        else if (resource instanceof EJBObject)
        {
          message.append("EJB ");
        }
        message.append(String.valueOf(resource));
      }
      else
        message.append(" a resource");

      wstate = state.waitingForState;
      if (wstate != null)
      {
        message.append(" held by ");
        message.append(String.valueOf(wstate) + " " + wstate.toString());
        message.append(dump(wstate));
        transaction = wstate.transaction;
        if (transaction != null)
          message.append(" in transaction " + transaction);

        // The walk ends when the chain of holders leads back to this thread or to a holder already
        // listed, which is a deadlock cycle, or reaches a state that waits on no holder.
        if (wstate == this || visited.contains(wstate))
          break;
        visited.add(wstate);
        state = wstate;
        message.append(" who");
      }
      else
        break;
    }

    return message.toString();
  }

  public void reset(Application application)
  {
    if (applicationThread != null)
      applicationThread.httpHandler = null;
    if (contextContainer != null)
      contextContainer = null;

    if (transaction != null)
    {
      // The status check and the rollback happen under the transaction's monitor, and a
      // transaction already rolled back is not rolled back again. A failure is only logged, and
      // only when an application is given; init() runs either way.
      ApplicationServerTransaction transaction = this.transaction;
      try
      {
        synchronized( transaction )
        {
          if (transaction.getStatus() != Status.STATUS_ROLLEDBACK)
            transaction.rollback();
        }
      }
      catch (Throwable t)
      {
        if (application != null)
          application.log("Error rolling back transaction", t);
      }
      this.transaction = null;
    }

    init();
  }

  public AddressContainer getAddressContainer()
  {
    if (applicationThread != null && applicationThread.httpHandler != null)
      return applicationThread.httpHandler.request;
    else if (rmiHandler != null)
      return rmiHandler.connection.getConnection();
    else
      return null;
  }

  public ContextContainer getContextContainer()
  {
    // An explicitly set context container takes precedence over the request's application.
    if (contextContainer != null)
      return contextContainer;
    else if (applicationThread != null && applicationThread.httpHandler != null)
      return applicationThread.httpHandler.request.getApplication();
    else
      return null;
  }

  private User getCurrentUser()
  {
    // Take the first principal of the subject in the current
    // AccessControlContext as the run-as user.
    User runAsUser = null;
    ApplicationServer server = null;
    if (applicationThread != null &&
        applicationThread.httpHandler != null &&
        applicationThread.servletInfo != null &&
        applicationThread.httpHandler.request.getApplication() != null)
    {
        try
        {
          server = applicationThread.httpHandler.request.getApplication()
                               .getApplication().getServer();
        }
        catch (Throwable t)
        {
          System.out.println("caught exception while getting the server instance " + t.getMessage());
          t.printStackTrace(System.out);
        }
    }
    AccessControlContext ctx;

    if ((ctx = java.security.AccessController.getContext()) != null)
    {
      Subject sub = Subject.getSubject(ctx);
      Set principals = null;
      if (sub != null)
      {
        principals = sub.getPrincipals();
        if (principals != null)
        {
          System.out.println("principals size = " + principals.size());
          if (principals.size() >= 1 )
          {
            try
            {
              // Takes the first principal in the set's iteration order; a principal that is not a
              // User turns into a SecurityException.
              runAsUser = (User) principals.toArray()[0];
            }
            catch (ClassCastException e)
            {
              if (server != null)
                server.log("The run-as user is not an instance of com.dorbevel.security.User");
              throw new SecurityException("Invalid run-as user");
            }
          }
          else
          {
            if (server != null)
              server.log("The subject in the current context has no principals");
          }
        }
      }
    }

    return runAsUser;
  }

  public User getJAASUser()
  {
    Subject subject = Subject.getSubject(AccessController.getContext());
    if (subject != null)
    {
      Set principals = subject.getPrincipals();
      // The cached user is preferred when it is among the principals; otherwise the first User
      // principal in iteration order is returned.
      if (user != null && principals.contains(user))
        return user;

      // Just return the first principal that is an instace of User
      if (!principals.isEmpty())
      {
        Iterator iterator = principals.iterator();
        while (iterator.hasNext())
        {
          Object principal = iterator.next();
          if (principal instanceof User)
            return (User)principal;
        }
      }
    }

    return null;
  }
  public static Object runAs(User user, java.security.PrivilegedAction action)
  {
    // Read-only subject holding just this user and no credentials; during the action,
    // getCurrentUser and getJAASUser see this user.
    Subject subject = new Subject(true, Collections.singleton(user), ObjectUtils.getEmptySet(), ObjectUtils.getEmptySet());
    return Subject.doAs(subject, action);
  }

  /**
   * Register a connector local transaction started by this thread.
   */
  public void addConnectorLocalTransaction(ConnectionContext conn)
  {
    // The list is created lazily without a lock; after that, access is synchronized on the list
    // itself.
    if (connectorLocalTransactions == null) connectorLocalTransactions = new ArrayList();
    synchronized(connectorLocalTransactions) {
      connectorLocalTransactions.add(conn);
    }
  }

  public void removeConnectorLocalTransaction(ConnectionContext conn)
  {
    if (connectorLocalTransactions == null)
      return;
    synchronized(connectorLocalTransactions) {
      connectorLocalTransactions.remove(conn);
    }
  }

  public boolean hasConnectorLocalTransactions()
  {
    boolean result = false;
    if (connectorLocalTransactions != null)
      synchronized(connectorLocalTransactions) {
        result = !connectorLocalTransactions.isEmpty();
      }
    return result;
  }

  /**
   * The map is created on first set; attribute access is synchronized on this ThreadState.
   */
  public synchronized void setAttribute(String name, Object obj)
  {
    if (attributes == null)
      attributes = new HashMap();

    attributes.put(name, obj);
  }

  public synchronized Object getAttribute(String name)
  {
    if (attributes == null)
      return null;

    return attributes.get(name);
  }

  public synchronized Object removeAttribute(String name)
  {
    if (attributes == null)
      return null;

    return attributes.remove(name);
  }

  /**
   *  Set the public credentials
   */
  public void setPublicCreds( Object obj )
  {
    _publicCreds = obj;
  }

  /**
   *  Get the public credentials
   */
  public Object getPublicCreds( )
  {
    return _publicCreds;
  }

  /**
   * Uses the first physical user mapped to the role, in realm "default"; a role with no users
   * raises IllegalStateException.
   */
  private GSSUPName getGSSName( RoleUser roleUser)
  {
    String userName = null;
    List users = roleUser.getRole().getUsers();
    if ( users != null && !users.isEmpty() )
    {
      userName = (String)users.get(0);
    }

    if ( userName == null )
      throw new IllegalStateException("Logical Security Role not mapped to physical users");

    return new GSSUPName(userName,"default");

  }
  private GSSUPName getAnonGSSName( String userName )
  {
     return new GSSUPName(userName,"default");
  }

  public Calendar getCalendarCache()
  {
    // One GMT calendar per state, created on first use and returned as the same mutable instance
    // on every call.
    if (calendarCache == null)
      calendarCache = new GregorianCalendar(HttpDateFormat.GMT_TIMEZONE);

    return calendarCache;
  }

  /**
   * Load a class by name, turning a missing class into a NoClassDefFoundError.
   */
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked ClassNotFoundException into an Error so callers need no catch.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  static Class applicationServerThreadClass;
}
