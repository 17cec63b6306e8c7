/*
 * Base class for server-side EJB home objects. It holds the bean's container, package deployment,
 * metadata, transaction manager, naming context and binding path; the deployment setters for the
 * container, transaction manager, context, binding path and metadata each accept only one
 * assignment. It looks up other homes by location and caches them per instance, maps role names
 * before the package checks them, and builds remote or IIOP home handles. It registers itself with
 * the POA under a key made from the application name, the binding path and a sequence number. Its
 * DMS metric helpers use bean nouns cached statically and lazily created events and states, and
 * they publish counters kept in the bean descriptor. setContainer must run before methods that use
 * container or ejbPackage.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RoleUser;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.oracle.ejb.portable.HomeHandleImpl;
import com.oracle.iiop.server.IIOPUtil;
import com.oracle.iiop.server.POAProtocolMgr;
import com.oracle.server.ejb.persistence.pm.PersistenceManager;
import com.sun.corba.ee.internal.util.Utility;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.CORBA.Stub;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import oracle.dms.instrument.EventIntf;
import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.dms.instrument.StateIntf;
import oracle.oc4j.admin.management.mbeans.EjbBase;

public abstract class AbstractEJBHome implements ContextContainer, EJBObjectKey
{
  EJBContainer container;
  DorbevelEJBMetaData metaData;
  protected ApplicationServerTransactionManager transactionManager;
  boolean containerManagedTransactions=true;
  Context context;
  protected String bindingPath;
  EJBPackageDeployment ejbPackage;
  /**
   * Maps role names used by the bean to deployed role names; isCallerInRole consults it and passes
   * unmapped names through unchanged.
   */
  Map roleMappings;
  /**
   * Caches per location, created lazily inside getHome while the lock on this is held: one map for
   * remote homes, one for local homes.
   */
  private Map lookedUpHomes;
  private Map lookedUpLocalHomes;

  SetContextContextContainer setContextContextContainer = new SetContextContextContainer(this);

  protected long lastCacheCheck;
  protected long cacheCheckInterval = 10000;

  /**
   * Stays null until registerWithPOA builds it; getEjbObjectKey, doMagic and undoMagic all pass on
   * whatever value it holds.
   */
  byte[] ejbKey = null;
  /**
   * Shared by every home; getNextID hands out values under the class lock, so each instance key
   * gets a distinct trailing id.
   */
  private static long uniqueId = 0L;


  private User runAsUser;

  public boolean isRemote = true;


  // set when the bean supports both local and remote wrappers
  public boolean supportBoth_L_R = false;
  public boolean inEjbCreate = false;
  public boolean inAfterCompletion = false;

  // default bean type for the DMS noun; subclasses pass a more meaningful one
  public static String IERROR_BEANTYPE = "INTERNAL_ERROR";

  protected int lockingMode;


  /**
   * Returns null when no run-as identity is set. Otherwise the stored user must be a RoleUser, or
   * the casts throw ClassCastException. If its shielded user is the same object as the caller, it
   * is returned as is. If not, the field is replaced by a new RoleUser with the same role that
   * wraps the caller and wrapContext, so the field follows the most recent caller; the method is
   * synchronized because it rewrites that shared field.
   */
  public synchronized User getRunAsUser(User user, Object wrapContext)
  {
    if(runAsUser==null)
      return null;
    if(((RoleUser)runAsUser).getShieldedUser()==user)
      return runAsUser;
    else if(((RoleUser)runAsUser).getShieldedUser()==user &&
      ((RoleUser)runAsUser).getWrapContext()==wrapContext)
        return runAsUser;
    else
      runAsUser = new RoleUser(
        ((RoleUser)runAsUser).getRole(), user, wrapContext);
    return runAsUser;
  }

  public void setRunAsUser(User user)
  {
    runAsUser = user;
  }

  /**
   * A second call throws SecurityException, so the container, package and role mappings can't be
   * replaced once deployment has bound them.
   */
  public void setContainer(EJBContainer container, EJBPackageDeployment ejbPackage,
          Map roleMappings)
  {
    if(this.container!=null)
      throw new SecurityException("Container already set");

    this.container = container;
    this.ejbPackage = ejbPackage;
    this.roleMappings = roleMappings;

    // Runs only after all three fields are assigned, so a subclass's init can rely on container,
    // ejbPackage and roleMappings.
    init();
  }

  protected void init()
  {
  }

  public void setContainerManagedTransactions(boolean cmt)
  {
    this.containerManagedTransactions = cmt;
  }

  /**
   * Same one-shot rule as setContainer: once set, the manager is fixed and a second assignment
   * throws SecurityException.
   */
  public void setTransactionManager(ApplicationServerTransactionManager transactionManager)
  {
    if(this.transactionManager!=null)
      throw new SecurityException("TransactionManager already set");

    this.transactionManager = transactionManager;
  }


  public void setContext(Context context)
  {
    if(this.context!=null)
      throw new SecurityException("Context already set");

    this.context = context;
  }

  public void setBindingPath(String bindingPath)
  {
    if(this.bindingPath!=null)
      throw new SecurityException("bindingPath already set");

    this.bindingPath = bindingPath;
  }

  public String getBindingPath()
  {
    return(bindingPath);
  }

  public void setMetaData(DorbevelEJBMetaData metaData)
  {
    if(this.metaData!=null)
      throw new SecurityException("metaData already set");

    this.metaData = metaData;
  }

  public Context getEnvironmentContext()
  {
    return context;
  }

  public ApplicationServerTransactionManager getTransactionManager()
  {
    return(transactionManager);
  }

  /**
   * Subclasses that create wrapper objects override this; the base version prints a stack trace to
   * standard output and returns null.
   */
  public AbstractEJBObject newCreate(AbstractEJBContext ac, User user)
  {
    (new Exception("AbstractEJBHome:newCreate, this should not be invoked, classname: " +
      this.getClass().getName())).printStackTrace(System.out);
    return(null);
  }

  /**
   * For beans with both interfaces, asks the package for a home of the same bean name, passing
   * isRemote, and creates a wrapper for the current thread's user. If this home is remote, the
   * result fills the context's local slots, otherwise its remote slots. When the context already
   * held the other wrapper, canBeReleased is cleared. Any exception, including the null-home one
   * below, is rethrown as IllegalStateException carrying only the message.
   */
  public void getTheOtherLRWrappers(AbstractEJBContext ac)
  {
    if(supportBoth_L_R == false)
      throw new IllegalStateException("Bean " + beanName + " does not support dual remote and local interfaces");

    try
    {
      AbstractEJBHome ah=null;

      ah = ejbPackage.getHomeInstance(container, beanName, isRemote);
      if(ah==null)
      {
        System.out.println("EJBPackageDeployment returns a null home");
        throw new IllegalStateException("Bean " + beanName + " having internal error...");
      }

      // Copies the transaction mode so that calls through the paired home are demarcated the same
      // way as calls through this one.
      ah.containerManagedTransactions = containerManagedTransactions;

      ThreadState ts = ThreadState.getCurrentState();
      if(isRemote)
      {
        ac.localHome = ah;
        ac.localWrapper = ah.newCreate(ac, ts.getUser());
        if(ac.remoteWrapper != null)
          ac.canBeReleased = false;
      }
      else
      {
        ac.remoteHome = ah;
        ac.remoteWrapper = ah.newCreate(ac, ts.getUser());
        if(ac.localWrapper != null)
          ac.canBeReleased = false;
      }
    }
    catch(Exception e)
    {
      throw new IllegalStateException("Bean " + beanName + " encounters exception : " + e.getMessage());
    }
  }


  public EJBMetaData getEJBMetaData() throws RemoteException
  {
    return(metaData);
  }

  /**
   * Follows nested EJBException causes down to the first exception that is not an EJBException or
   * has no cause, and logs that root under the binding path.
   */
  public void log(Throwable e)
  {
    while(e instanceof EJBException &&
          ((EJBException)e).getCausedByException()!=null)
      e = ((EJBException)e).getCausedByException();

    container.application.log("Error in bean "+bindingPath, e);
  }

  public void log(String message, Throwable e)
  {
    while(e instanceof EJBException &&
          ((EJBException)e).getCausedByException()!=null)
      e = ((EJBException)e).getCausedByException();

    container.application.log("Error in bean "+bindingPath+": "+message, e);
  }

  /**
   * In IIOP mode returns a portable HomeHandleImpl; otherwise a DorbevelHomeHandle that carries
   * the binding path. Either way this object must implement EJBHome, or the cast fails.
   */
  public HomeHandle getHomeHandle() throws RemoteException
  {
    if (IIOPUtil.iiop())
      return new HomeHandleImpl((EJBHome)this);

    return new DorbevelHomeHandle(bindingPath, (EJBHome)this);
  }

  public AbstractEJBHome getHome(String location)
  {
    return getHome(location, false);
  }

  /* returns the first successfully looked-up local||remote EJB home instance */
  public AbstractEJBHome getHomeLocal_or_Remote(String location)
  {
    AbstractEJBHome _home;
    Exception e1 = null;

    try
    {
      _home = getHome(location, true);
      if (_home != null)
        return(_home);
    }
    catch (Exception e)
    {
       e1 = e;
    }

    try
    {
      _home = getHome(location, false);
      if (_home != null)
        return(_home);
    }
    catch (Exception e)
    {
      this.log(e);
      return(null);
    }

    this.log(e1);
    return(null);
  }

  /* get EJB home instance, caching the result per location */
  public AbstractEJBHome getHome(String location, boolean local)
  {
    // Locks this so the lazily created maps and the check-then-put on each cache aren't
    // interleaved between threads.
    synchronized(this)
    {
      AbstractEJBHome home;


      if(local)
      {
        if(lookedUpLocalHomes==null)
          lookedUpLocalHomes = new HashMap();

        home = (AbstractEJBHome)lookedUpLocalHomes.get(location);
        if(home!=null)
          return(home);

        try
        {
          // A missing local home throws EJBException, so only non-null homes enter the local
          // cache. Runtime exceptions other than InstantiationException propagate unchanged.
          home = ejbPackage.getHomeInstance(container, location, true, true);
          if(home==null)
            throw new EJBException("No such EJBLocalHome: '"+location+"'");

          lookedUpLocalHomes.put(location, home);

          return(home);
        }
        catch (InstantiationException e)
        {
          throw new EJBException("Unable to resolve EJBHome '"+location+"': "+
                                 e.getMessage());
        }
      }
      else
      {
        if(lookedUpHomes==null)
          lookedUpHomes = new HashMap();

        home = (AbstractEJBHome)lookedUpHomes.get(location);
        if(home!=null)
          return(home);

        try
        {
          // On a NamingException nothing is cached and null is returned, so a later call retries
          // the lookup. An object that isn't an AbstractEJBHome throws ClassCastException.
          home = (AbstractEJBHome) container.getApplication().getContext().lookup(location);
          lookedUpHomes.put(location, home);
          return(home);
        }
        catch (NamingException ne)
        {
        }

        return(null);
      }
    }
  }

  /**
   * Example: with mapping "admin" to "administrators", a check for "admin" asks the package about
   * "administrators"; a name with no mapping is checked as given.
   */
  public boolean isCallerInRole(String roleName, AddressContainer client)
  {
    if(roleMappings!=null)
    {
      String newRoleName = (String)roleMappings.get(roleName);
      if(newRoleName!=null)
        roleName = newRoleName;
    }

    return ejbPackage.isCallerInRole(roleName, client);
  }

  public EJBPackageDeployment getEJBPackage() { return(ejbPackage); }

  public abstract void removeUnusedCache(boolean deep);

  public Application getApplication()
  {
    return container.getApplication();
  }

  public ClassLoader getClassLoader()
  {
    return container.getBeansClassLoader();
  }

  /**
   * Any Throwable is printed and rethrown as a RuntimeException built from its toString text,
   * without the original as cause.
   */
  public RuntimeSecurityRole getCallers(String[] securityRoles)
  {
    try
    {
      return(ejbPackage.getRuntimeRole(securityRoles));
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      throw(new RuntimeException(t.toString()));
    }
  }

  public String toString()
  {
    return(bindingPath==null ? "Unbound EJBHome" : (bindingPath+" EJBHome"));
  }

  public Context getAssemblyContext()
  {
    return(null);
  }

  /**
   * A null transaction is ignored. Server transactions receive the message and cause; others get a
   * plain setRollbackOnly. SystemException is only logged, while IllegalStateException from the
   * transaction propagates.
   */
  public void setRollbackOnly(Transaction tx, String message, Throwable cause)
  {
    if(tx!=null)
    {
      try
      {
        if(tx instanceof ApplicationServerTransaction)
          ((ApplicationServerTransaction)tx).setRollbackOnly(message, cause);
        else
          tx.setRollbackOnly();

      }
      catch (SystemException e)
      {
        log("Error marking transaction for rollback", e);
      }
    }
  }

  /**
   * Subclasses that have a remote home override this; the base throws InternalError.
   */
  public EJBHome __getRemoteHome()
  {
    throw new InternalError("No remote home available");
  }

  /**
   * True only when the current thread runs as the server's NO_PERMISSIONS_USER identity; the test
   * compares by reference.
   */
  public static boolean isInSetContextMethod()
  {
    return ThreadState.getCurrentState().user==ApplicationServer.NO_PERMISSIONS_USER;
  }

  public abstract boolean __isLocal();

  public void debug(String s)
  {
  }

  public byte[] getEjbObjectKey() {
    return(ejbKey);
  }

  /**
   * Any exception, including a failed cast to Remote, is printed to standard output and not passed
   * to the caller; undoMagic handles failures the same way and prints the same message.
   */
  public void doMagic()
  {
    try
    {
      getProtocolMgr().doMagic((Remote) this, ejbKey);
    }
    catch (Exception e)
    {
      System.out.println("caught exception doing magic : " + e.getMessage());
    }
  }

  public void undoMagic()
  {
    try
    {
      getProtocolMgr().undoMagic((Remote) this, ejbKey);
    }
    catch (Exception e)
    {
      System.out.println("caught exception doing magic : " + e.getMessage());
    }
  }

  /**
   * Does nothing unless IIOP generation is on and this is an EJBHome. The type id is picked by the
   * first matching kind: stateless 100000, stateful 200000, entity 500000, anything else 700000.
   * ejbKey is assigned before activation, so it stays set even when activateObject fails.
   * ClassCastException is ignored silently; other failures are printed.
   */
  public void registerWithPOA() {
    long typeId;

    if (Compilation.iiopGen == true && this instanceof EJBHome) {
      try {

        if (this instanceof StatelessSessionEJBHome)
          typeId = 100000;
        else if (this instanceof StatefulSessionEJBHome)
          typeId = 200000;
        else if (this instanceof EntityEJBHome)
          typeId = 500000;
        else
          typeId = 700000;

        ejbKey = IIOPUtil.createEJBKey(typeId, createInstanceKey());
        getProtocolMgr().activateObject((Remote) this, ejbKey);
      }
      catch (ClassCastException cce)
      {
      }
      catch (Exception e)
      {
        System.out.println("Error exporting object " + this
          + "to POA: " + e.getMessage());
      }
    }
  }

  // key layout: app name length, app name, binding path length, binding path, unique id
  private byte[] createInstanceKey()
  {
    appName = container.getApplication().getConfig().getName();
    byte[] appBytes = appName.getBytes();
    int j = appBytes.length;
    byte[] path = bindingPath.getBytes();
    int i = path.length;

    instanceKey = new byte[4+j+4+i+8];

    Utility.intToBytes(j, instanceKey, 0);
    System.arraycopy(appBytes, 0, instanceKey, 4, j);

    Utility.intToBytes(path.length, instanceKey, 4+j);
    System.arraycopy(path, 0, instanceKey, 4+j+4, i);

    Utility.longToBytes(getNextID(), instanceKey, 4+j+4+i);

    return instanceKey;
  }


  POAProtocolMgr getProtocolMgr() {
    return POAProtocolMgr.getManager(this);
  }

  public ApplicationServer getServer() {
    return container.getApplication().getServer();
  }

  private static synchronized long getNextID() {
    return uniqueId++;
  }

  public BeanDescriptor getBeanDescriptor()
  {
    return _desc;
  }

  public void setBeanDescriptor(BeanDescriptor desc)
  {
      _desc = desc;
  }

  public Stub getStub()
  {
    return _stub;
  }

  public void setStub(Stub stub)
  {
    _stub = stub;
  }

  public void setPM(PersistenceManager pm) {
    this.pm = pm;
  }


  ///////////////////
  //   Using DMS   //
  ///////////////////

  static Hashtable beanNouns;

  /**
   * Keyed by EjbHomeID built from application, ejb-jar and bean name; Hashtable gives synchronized
   * single operations.
   */
  static
  {
    beanNouns = new Hashtable();
  }

  protected NounIntf beanTypeNoun = null;

  public static NounIntf getTheBeanTypeNoun(String appName, String ejbJarName, String ejbName)
    {
      return (getTheBeanTypeNoun(appName, ejbJarName, ejbName, IERROR_BEANTYPE) );
    }

  /**
   * The bean type is used only when the noun is first created; later calls with another type get
   * the cached noun.
   */
  public static NounIntf getTheBeanTypeNoun(String appName, String ejbJarName, String ejbName, String beantype)
  {
    NounIntf ni;
    ni = (NounIntf) beanNouns.get(new EjbHomeID(appName, ejbJarName, ejbName));
    return ni != null ? ni : createTheBeanTypeNoun(appName, ejbJarName, ejbName, beantype );
  }

  // creates the DMS noun for the bean under its application and ejb package and caches it
  private static NounIntf createTheBeanTypeNoun(String appName, String ejbJarName, String ejbName, String beantype)
  {
    NounIntf earNoun = Application.getApplicationNoun(appName);
    NounIntf ejbNoun = ApplicationServer.nounFactory().create(earNoun, "EJBs", "oc4j_ejb");
    NounIntf ejbPkgNoun = ApplicationServer.nounFactory().create(ejbNoun, ejbJarName, "oc4j_ejb_pkg");
    NounIntf bNoun = ApplicationServer.nounFactory().create(ejbPkgNoun, ejbName, "oc4j_ejb_"+ beantype +"_bean");
    beanNouns.put(new EjbHomeID(appName, ejbJarName, ejbName), bNoun);
    return bNoun;
  }

  /**
   * Memoizes the noun in beanTypeNoun. Failures are swallowed, leaving null so the next call
   * retries, and ejb_name matters only until the first success.
   */
  public NounIntf getBeanTypeNoun(String ejb_name)
  {
    if (beanTypeNoun == null)
      try
      {
        beanTypeNoun = getTheBeanTypeNoun(container.getApplication().getName(), ejbPackage.getPackage().getName(), ejb_name);
      } catch (Exception ex) {}
    return beanTypeNoun;
  }

  public NounIntf getBeanTypeNoun()
  {
    return getBeanTypeNoun(beanName);
  }

  // subclasses set the bean name
  protected String beanName = "Internal Error, not overwritten yet";

  protected PhaseEventIntf contextInstanceEvent;
  protected StateIntf poolCountState;
  protected StateIntf activeInstancesCountState;

  protected StateIntf waitingForInstanceState;
  protected EventIntf waitingForInstanceExpiredEvent;


  /**
   * Created on first use. If creation fails, the stack trace is printed only when DEBUG is on, and
   * null is returned, so callers must allow for null.
   */
  protected PhaseEventIntf getContextInstanceEvent()
  {
    if (contextInstanceEvent == null)
    {
      try
      {
        contextInstanceEvent = ApplicationServer.phaseEventFactory().create(getBeanTypeNoun(), "get_instance", "Metric for getting of Instance" );
        contextInstanceEvent.deriveMetric(511);
      }
      catch (Exception e)
      {
        if (ApplicationServer.DEBUG == true)
          e.printStackTrace();
      }
    }

    return contextInstanceEvent;
  }


  /**
   * When DMS_GATE is off, nothing is created or counted. The event is created lazily and fires
   * only if creation succeeded.
   */
  protected void updateWaitingForInstanceExpiredEvent()
  {
    if (ApplicationServer.DMS_GATE == false)
      return;

    if (waitingForInstanceExpiredEvent == null)
    {
      try
      {
        waitingForInstanceExpiredEvent = ApplicationServer.eventFactory().create(getBeanTypeNoun(), "wait_expired", "Count no. of TimeoutExpiredException thrown while waiting for an instance" );
        waitingForInstanceExpiredEvent.deriveMetric(511);
      }
      catch (Exception e)
      {
        if (ApplicationServer.DEBUG == true)
          e.printStackTrace();
      }
    }

    if (waitingForInstanceExpiredEvent != null)
    {
      waitingForInstanceExpiredEvent.occurred();
    }
  }

  /**
   * Same lazy pattern as the event above; the state starts at 0 and then takes each value passed
   * in.
   */
  private void updateActiveInstancesCountState(int value)
  {
    if (ApplicationServer.DMS_GATE == false)
      return;

    if (activeInstancesCountState == null)
    {
      try
      {
        activeInstancesCountState = ApplicationServer.stateFactory().create(getBeanTypeNoun(), "active", "count", "Number of Active Instances" , 0);
        activeInstancesCountState.deriveMetric(511);
      }
      catch (Exception e)
      {
        if (ApplicationServer.DEBUG == true)
          e.printStackTrace();
      }
    }

    if (activeInstancesCountState != null)
    {
      activeInstancesCountState.update(value);
    }
  }

  private void updatePoolCountState(int value)
  {
    if (ApplicationServer.DMS_GATE == false)
      return;


    if (poolCountState == null)
    {
      try
      {
        poolCountState = ApplicationServer.stateFactory().create(getBeanTypeNoun(), "pooled", "count", "Number of Pooled Instances" , 0);
        poolCountState.deriveMetric(511);
      }
      catch (Exception e)
      {
        if (ApplicationServer.DEBUG == true)
          e.printStackTrace();
      }
    }

    if (poolCountState != null)
    {
      poolCountState.update(value);
    }
  }

  private void updateWaitingForInstanceState(int value)
  {
    if (ApplicationServer.DMS_GATE == false)
      return;

    if (waitingForInstanceState == null)
    {
      try
      {
        waitingForInstanceState = ApplicationServer.stateFactory().create(getBeanTypeNoun(), "waiting", "count", "Number of threads waiting for an instance" , 0);
        waitingForInstanceState.deriveMetric(511);
      }
      catch (Exception e)
      {
        if (ApplicationServer.DEBUG == true)
          e.printStackTrace();
      }
    }

    if (waitingForInstanceState != null)
    {
      waitingForInstanceState.update(value);
    }
  }

  /**
   * The counts live in the bean descriptor, so setBeanDescriptor must come first or this throws
   * NullPointerException. The descriptor's counts change even when DMS_GATE is off; only the
   * publishing of the metric is gated.
   */
  protected void incActiveInstancesCount()
  {
    ++(getBeanDescriptor().__activeInstancesCount);
    updateActiveInstancesCountState(getBeanDescriptor().__activeInstancesCount);
  }

  protected void decActiveInstancesCount()
  {
    updateActiveInstancesCountState(--(getBeanDescriptor().__activeInstancesCount));
  }

  protected void incPoolCount()
  {
    updatePoolCountState(++(getBeanDescriptor().__poolCount));
  }

  protected void decPoolCount()
  {
    updatePoolCountState(--(getBeanDescriptor().__poolCount));
  }

  protected void incWaitingForInstance()
  {
    updateWaitingForInstanceState(++(getBeanDescriptor().__waitingForInstance));
  }

  protected void decWaitingForInstance()
  {
    updateWaitingForInstanceState(--(getBeanDescriptor().__waitingForInstance));
  }

  public void setLockingMode(int lockMode)
  {
    lockingMode = lockMode;
  }

  public int getLockingMode()
  {
    return lockingMode;
  }

  Stub _stub = null;
  byte[] instanceKey;
  String appName;
  BeanDescriptor _desc;
  protected PersistenceManager pm;

  public String getAppName() {
    return container.getApplication().getName();
  }

  /**
   * Returns null when the package or its name can't be obtained, because every exception is
   * swallowed.
   */
  public String getEjbJarName()
  {
    String s = null;
    try
    {
      s = ejbPackage.getPackage().getName();
    }
    catch (Exception ex)
    {
    }
    return s;
  }

  public String getBeanName()
  {
    return beanName;
  }

  public void setCacheCheckInterval()
  {
  }

  public abstract EjbBase getMBean(String appName, String mbeanType, String moduleLocation);
}
