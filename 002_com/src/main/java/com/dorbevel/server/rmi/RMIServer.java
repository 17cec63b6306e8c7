/*
 * Runs a listener that accepts socket connections, drops clients outside the configured access
 * region and wraps every other one in an RMIConnection, while also keeping outgoing connections to
 * other server nodes for lookups, binds and unbinds. setConfig must run first: it registers an
 * RMITask, binds the ServerSocket, adds the configured nodes and, on its first call, launches run
 * on the connection thread pool, while later calls only call ready. run waits on this object's
 * monitor until ready sets initialized, binds the application server's objects into the default
 * context and then loops on accept. Connections are shared across three lists, handlers,
 * serverConnections and remoteServerConnections, each guarded by its own monitor, and named domain
 * contexts live in contexts beside a lazily created defaultContext.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.NetUtils;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.Server;
import com.dorbevel.server.ejb.EJBOutputStream;
import com.dorbevel.server.ejb.EJBRemoteInvocationHandlerFactory;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.TaskManager;
import com.dorbevel.util.ThreadPool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.servlet.http.HttpSession;

/**
 * A RMIServer accepts connections and creates an RMIConnection for each
 * incoming connection. It also keeps the connections to remote servers
 * and the naming contexts used for lookups and binds.
 */
public class RMIServer extends Server implements Runnable {
  /**
   * Used as the multithreaded argument for new RMIConnections only while no config is set; with a
   * config the value is the negation of getSerializeCalls.
   */
  private static final boolean DEFAULT_CLIENT_MULTITHREADED = true;
  /**
   * Read once from the rmi.debug system property, default false; every diagnostic println in this
   * class is gated on it.
   */
  public static final boolean DEBUG = SystemUtils.getSystemBoolean("rmi.debug", false);


  protected int idleTimeout = 0;
  
  /* cached references to common classes, resolved lazily by name */
  static Class remoteClass;
  static Class clusterOnlyClass;
  static Class dorbevelRemoteClass;
  static Class objectClass;

  /**
   * Resolved during class initialization through classForName, which also fills the matching cache
   * field; a class that cannot be found raises NoClassDefFoundError and so fails initialization of
   * RMIServer itself.
   */
  public static final Class JAVA_RMI_REMOTE = remoteClass == null ? ( remoteClass = classForName( "java.rmi.Remote" ) ) : remoteClass; 
  public static final Class CLUSTER_ONLY = clusterOnlyClass == null ? ( clusterOnlyClass = classForName( "com.dorbevel.server.rmi.ClusterOnly" ) ) : clusterOnlyClass; 
  public static final Class COM_DORBEVEL_SERVER_RMI_EVERMINDREMOTE = dorbevelRemoteClass == null ? ( dorbevelRemoteClass = classForName( "com.dorbevel.server.rmi.DorbevelRemote" ) ) : dorbevelRemoteClass;
  public static final Class JAVA_LANG_OBJECT = objectClass == null ? ( objectClass = classForName( "java.lang.Object" ) ) : objectClass;
  
  /***********************************************************************************************
   *    Protocol message codes
   ***********************************************************************************************/
  public static final int DEFAULT_PORT = 23791;
  /**
   * Message codes travel as ints on the wire; for example connect writes MESSAGE_BAD_IP (20) to a
   * client whose address is rejected before closing it.
   */
  public static final int MESSAGE_OBJECT_NOT_FOUND = 1;
  public static final int MESSAGE_OBJECT_FOUND = 2;
  public static final int MESSAGE_LOOKUP_OBJECT = 3;
  public static final int MESSAGE_METHOD_INVOCATION = 4;
  public static final int MESSAGE_INVOCATION_OK = 5;
  public static final int MESSAGE_CLASS_NOT_FOUND = 6;
  public static final int MESSAGE_EXCEPTION = 7;
  public static final int MESSAGE_RELEASE_OBJECT = 8;
  public static final int MESSAGE_LOOKUP_RESPONSE = 9;
  public static final int MESSAGE_INVOCATION_RESPONSE = 10;
  public static final int MESSAGE_INVALID_LOGIN = 11;
  public static final int MESSAGE_LOGIN_OK = 12;
  public static final int MESSAGE_METHOD_INVOCATION_HANDLED = 13;
  public static final int MESSAGE_BIND_OBJECT = 14;
  public static final int MESSAGE_BIND_OBJECT_RESPONSE = 15;
  public static final int MESSAGE_BIND_SUCCEEDED = 16;
  public static final int MESSAGE_UNBIND_OBJECT = 17;
  public static final int MESSAGE_UNBIND_OBJECT_RESPONSE = 18;
  public static final int MESSAGE_UNBIND_SUCCEEDED = 19;
  public static final int MESSAGE_BAD_IP = 20;
  public static final int MESSAGE_INVALID_COMMAND = 21;
  public static final int MESSAGE_DISCONNECT = 22;
  public static final int MESSAGE_NOT_ALLOWED = 23;
  public static final int MESSAGE_CHANGE_USER = 24;
  public static final int MESSAGE_SET_DOMAIN = 25;
  public static final int MESSAGE_TRANSACTION_COMMAND = 26;
  public static final int TRANSACTION_COMMAND_FAILED = 27;    
  
  public static final int MESSAGE_LIST_CONTEXT = 30;    
  public static final int MESSAGE_LIST_RESPONSE = 32;
  public static final int MESSAGE_LIST_ERROR = 33;
  public static final int MESSAGE_LIST_OK = 34;
  public static final int MESSAGE_FORBIDDEN = 35;

  public static final int MESSAGE_COMMAND_RESPONSE = 36;

  public static final int CLIENTTRANSACTION_COMMAND = 37;
  public static final int CLIENTTRANSACTION_COMMIT = 38;
  public static final int MESSAGE_LIST_CONTEXT_RESPONSE = 39;
  public static final int MESSAGE_GET_CLASSDATA = 40;
  public static final int MESSAGE_GET_CLASSDATA_RESPONSE = 41;
  public static final int MESSAGE_OBJECT_CORRUPTED = 42;

  public static final int MESSAGE_METHOD_INVOCATION_CALLBACK = 50;
  public static final int MESSAGE_ALTERED_RETURN_TRANSACTION = 51;
  public static final int MESSAGE_RELEASE_OBJECT_RESPONSE = 52;
  public static final int MESSAGE_FAILOVER = 53;

  /***********************************************************************************************
   *    Cluster availability messages
   ***********************************************************************************************/

  public static final int MESSAGE_CLUSTERAVAILABILITY_LOOKUP = 60;
  /**
   * Request and response pair used for cluster availability queries.
   */
  public static final int MESSAGE_CLUSTERAVAILABILITY_LOOKUP_RESPONSE = 61;


  /**
   * Singleton created by getInstance and cleared by destroy; setConfig also reads its socket to
   * decide whether a local server can reuse the main server's loopback socket.
   */
  static RMIServer instance;

  /**
   * Cleared at the start of each setConfig and set by ready; run waits while it is false, and its
   * accept loop ends once it becomes false again.
   */
  private boolean initialized = false;
  
  /**
   * Searched in array order by both getFactory methods, so the first factory that implies the
   * request wins.
   */
  public RemoteInvocationHandlerFactory[] handlerFactories;
  
  protected RMIServerConfig config;
  
  /**
   * A non-null task means object releases are handled in the background, as
   * isObjectReleaseInBackground reports; destroy removes it from whichever task manager holds it.
   */
  protected RMITask task;
  
  InetAddress address;
  /**
   * -1 marks the port as not yet assigned; setConfig keeps an existing port only when
   * INSTANCE_VM_ID is set and this value is no longer -1.
   */
  int port = -1;
  
  protected ApplicationServer server;
  protected ClassLoader classLoader;
  
  protected ServerSocket socket;

  protected boolean alive = true;
  /**
   * Holds every connection, both those added through addHandlerToServerList and outgoing ones from
   * addNode; getConnection searches it and moves each match to the front.
   */
  protected List serverConnections = new ArrayList();
  /**
   * Outgoing non-clustered connections that lookup, rebind and unbind iterate over; callers copy
   * it under its lock and then work on the copy.
   */
  protected List remoteServerConnections = new ArrayList();

  protected List handlers = new ArrayList();
  
  protected AccessRegionSet accessRegionSet;

  /**
   * Starting value of the IDs handed out by getNextID: the first call returns 300, the next 301.
   */
  protected long currentID = 300;

  protected ClusteredRMIService clusterManager;

  // The "default" domain context plus any named domain contexts.
  // A domain specifies the JNDI namespace to search for client-side
  // lookups and binds.
  protected RMIContext defaultContext;
  /**
   * Named domain contexts keyed by domain name; the default context is kept separately and never
   * stored here by getContext.
   */
  protected Map contexts = new HashMap();
  
  // Set when this RMIServer binds its socket to the loopback address only.
  public boolean local = false;
  /**
   * Static, so it counts setConfig calls across all instances; run puts the count into its thread
   * name.
   */
  private static int configCount_ = 0;
  /**
   * Ensures run is launched on the connection thread pool only once per instance; later setConfig
   * calls wake the running thread through ready instead.
   */
  private boolean notLaunched_  = true;
  
  /**
   * The local task manager and thread pool are shared by every instance that has no
   * ApplicationServer and are created on first use.
   */
  private static final Object localTaskManagerLockObject = new Object();
  private static TaskManager localTaskManager = null;
  private static final Object localThreadPoolLockObject = new Object();
  private static ThreadPool localThreadPool = null;
  /**
   * System-wide default for a dedicated context, used by getContext when the client environment
   * has no dedicated.rmicontext entry.
   */
  private static final boolean sys_dedicated_rmiContext = Boolean.getBoolean("dedicated.rmicontext");

  /**
   * When true, removeHandler leaves non-client handlers in remoteServerConnections.
   */
  public static boolean dedicatedConnection = false;
  private Object idLock = new Object();
  private static final int MAX_ORMI_CONNECTIONS = Integer.getInteger("oc4j.ormi.maxConnections",500).intValue();
  
  public static final InetAddress LOCAL_ADDRESS = getLocalAddress();
  public static final InetAddress IPV6_LOCAL_ADDRESS = getIPv6LocalHost();

  /**
   * Lazily creates the singleton without an ApplicationServer, so initialize falls back to this
   * class's class loader; both getInstance methods lock the class, and only the first caller's
   * server argument is used.
   */
  static synchronized RMIServer getInstance() {
    if (instance==null) {
      instance = new RMIServer(null);
    }
    
    return instance;
  }
  
  public static synchronized RMIServer getInstance(ApplicationServer server) {
    if (instance==null) {
      instance = new RMIServer(server);
    } 
   
    return instance;
  }

  /**
   * Creates and starts the shared TaskManager once; it obtains the thread pool while holding its
   * own lock, so the lock order is task manager lock, then thread pool lock.
   */
  private static TaskManager getLocalTaskManager() {
    synchronized(localTaskManagerLockObject) {
      if (localTaskManager == null) {
        localTaskManager = new TaskManager(getLocalThreadPool(), null);
        localTaskManager.start();
      }
      return localTaskManager;
    }
  }

 

  /**
   * Builds the shared pool in the calling thread's thread group and initializes it before any
   * caller can receive it.
   */
  private static ThreadPool getLocalThreadPool() {
    synchronized(localThreadPoolLockObject) {
      if (localThreadPool == null) {
        localThreadPool = new ThreadPool(Thread.currentThread().getThreadGroup(), true);
        localThreadPool.init();
      }
      return localThreadPool;
    }
  }

  

  /**
   * Package-private constructor used by getInstance; local stays false, so setConfig binds to the
   * configured address.
   */
  RMIServer(ApplicationServer server) {
    this.initialize(server);
  }

  public RMIServer(ApplicationServer server, boolean local) {
    this.local = local;
    this.initialize(server);
  }

  /**
   * Handler factories are set up before the class loader; the loader comes from the server's
   * library class loader when a server exists, otherwise from this class.
   */
  private void initialize(ApplicationServer server) {
    
    if( DEBUG )
      System.out.println( "RMIServer.DEBUG: in RMIServer(ApplicationServer server) With server: "+(server)+" this: "+this );
    
    this.server = server;
    this.initHandlerFactories();
    if (server != null) {
      this.classLoader = server.getLibraryClassLoader();
    }
    else {
      this.classLoader = this.getClass().getClassLoader();
    }
  }


  /**
   * Must precede run's accept loop: order is task registration, port and address, configured
   * nodes, access regions, socket binding, user managers, then launch or ready.
   */
  public void setConfig(RMIServerConfig config) throws InstantiationException {
    this.initialized = false;
    this.config = config;
    super.setConfig(config);

    // A new RMITask is created on every call; it is added with the configured interval to the
    // server's task manager, or to the shared local one when there is no server.
    this.task = new RMITask(this);
    if( this.server != null) {
      this.server.getTaskManager().addTask(this.task, config.getTaskManagerInterval());
    }
    else {
      getLocalTaskManager().addTask(this.task);
    }
    // Port and address are kept from earlier configuration only when INSTANCE_VM_ID is set and a
    // port was already assigned; otherwise both come from config.
    if(System.getProperty("INSTANCE_VM_ID") != null && port != -1 ) {
     // already set through configuration
    } else {
      this.port = config.getPort();
      this.address = config.getAddress();
    }

    // Each configured node becomes an outgoing connection with a context for its application;
    // addNode throws NullPointerException when getContext returns null, which happens when a
    // server exists, the application does not, and force is false.
    List nodes = config.getNodes();

    for (int i=0; i<nodes.size(); i++) {
      RMIServerInfo info = (RMIServerInfo)nodes.get(i);

      this.addNode(info.address,info.port,info.username,info.password, getContext(info.application,null,null,false,false), false, info.httpTunnelPath, info.secure );
    }

    this.accessRegionSet = config.getAccessRegionSet();
    
    // The existing socket is closed only when all of these hold: one exists, its port or address
    // differs from the configured ones, this server is local, and the socket is not bound to the
    // loopback address.
    if( this.socket != null && ( this.port!=this.socket.getLocalPort() || !this.address.equals( this.socket.getInetAddress() ) ) && local && !LOCAL_ADDRESS.equals( this.socket.getInetAddress() ) ) {
      
      try {
        
        if( DEBUG ) { 
          System.out.println( "RMIServer.DEBUG: closing RMIServer ServerSocket" );
        	if( local )
        	  System.out.println( "RMIServer.DEBUG: closing local RMIServer's socket" );
        	else
        	  System.out.println( "RMIServer.DEBUG: closing regular RMIServer's socket" );        	
        }
        
        this.socket.close();
      }
      catch (IOException e) {
        e.printStackTrace();
        System.err.println(
            "Error closing socket: " + e.getMessage()
            );
      }
      // Setting the field to null makes the block below bind a new socket.
      this.socket = null;
    }

    try {
      if (this.socket==null) {
        // A non-local server binds to the configured address with a backlog of 30 through the
        // configured socket factory.
        if (!local) {
          
          InetAddress bindAddress = config.getAddress();

          // When the OPMN property is true and the address is the wildcard ZERO_ADDRESS, the
          // socket binds to InetAddress.getLocalHost instead.
          if( Boolean.getBoolean( "OPMN" ) && NetUtils.ZERO_ADDRESS.equals( bindAddress ) ) {
            if( DEBUG ) 
              System.out.println( "RMIServer.DEBUG: using OPMN, address is ZERO_ADDRESS, using local address instead" );
            
            bindAddress = InetAddress.getLocalHost(); // under OPMN bind to the local host instead of the wildcard address
          }
          if( DEBUG )           
            System.out.println( "RMIServer.DEBUG: creating RMIServer ServerSocket for address: "+bindAddress+" port: "+config.getPort() );          
          
          this.socket = Server.createServerSocket(config.getPort(), 30, bindAddress, this.getClassLoader(),config.getServerSocketFactory());
        } else if (instance != null && instance.socket != null && LOCAL_ADDRESS.equals(instance.socket.getInetAddress()) && instance.socket.getLocalPort() == config.getPort()) {
          // the local host is the loopback address, so the main server's socket already serves it
        } else {
          if( DEBUG )           
            System.out.println( "RMIServer.DEBUG: creating RMIServer ServerSocket for local address: "+LOCAL_ADDRESS+" port: "+config.getPort() );
          
          // Reached for a local server when the singleton does not already listen on loopback at
          // the same port; it binds its own socket to LOCAL_ADDRESS.
          this.socket = Server.createServerSocket(config.getPort(), 30, LOCAL_ADDRESS, this.getClassLoader(),config.getServerSocketFactory());
        }
     
        // Port 0 lets the system pick a free port; the real port is written back into config so
        // that later readers of config see it.
        if (config.getPort()==0) {
          config.setPort(this.socket.getLocalPort());
        }
      }
    }
    catch (IOException e) {
      // A failed bind exits the JVM with status 7 unless OPMN is set; in that case socket stays
      // null and run returns once it has been woken.
      if( DEBUG ) e.printStackTrace();
      System.err.println("Error starting ORMI-Server.  Unable to bind socket: "+e.getMessage());
      if( !Boolean.getBoolean( "OPMN" ) )
      	System.exit(7);
    }

    // Init the usermanagers
    this.initUserManagers(this.getClassLoader());

    // The user manager comes from config after initUserManagers has run with this server's class
    // loader.
    this.userManager = config.getUserManager();

    // The first call launches run; later calls on the same instance call ready, which wakes a run
    // thread waiting for initialization.
    ++configCount_;
    if( notLaunched_ ) {
      
      if( DEBUG )           
        System.out.println( "RMIServer.DEBUG: Launching RMIServer thread" );
      
      this.getConnectionThreadPool().launch(this);
      notLaunched_ = false;
    } else {
      ready();
    }

  }

  /**
   * Creates the cluster service only when clustering is configured, no service exists yet and a
   * server is present; repeat calls do nothing.
   */
  public void initCluster() throws InstantiationException {
    if (config.isClustered() && clusterManager == null && server != null) {
      clusterManager = new ClusteredRMIService(this,config.getClusterID());
      server.getClusterListener(config.getClusterAddress(),config.getClusterPort(), config.getClusterID()).addService(clusterManager);
    }
  }

  public ClusteredRMIService getClusterManager() {
    return clusterManager;
  }

  /**
   * The outer loop renames the thread, waits for ready, binds the server objects and then accepts
   * until initialized turns false; it ends when alive is false, the waiting thread is interrupted,
   * the server is dead, or there is no socket.
   */
  public void run() {
    while (this.alive) {
    	String name = new StringBuffer("RMIServer [")
      .append(this.address).append(":").append(this.port).append("] count:").append(configCount_)
      .toString();
    	Thread.currentThread().setName(name);    	
      if( DEBUG )
        System.out.println( "RMIServer.DEBUG: RMIServer thread named: "+name );
      
      synchronized(this) {
        try {
          // Waits on this object's monitor, which ready notifies; if the application server is no
          // longer alive, run returns instead of waiting.
          while (!this.initialized && this.alive) {
            ApplicationServer server = this.server;
            // stop when the application server has gone away
            if (server != null && !server.isAlive()) {
              return;
            }
            this.wait();
          }
        } catch (InterruptedException e) {
          break;
        }

        try {
          ApplicationServer server = this.server;
          if( server != null && server.isAlive() ) {
            // A null domain name makes getContext return defaultContext, so the server objects are
            // bound there together with the default application's context; an
            // InstantiationException skips the binding.
            server.bindServerObjects(this.getContext(null, null, server.getDefaultApplication().getContext(), true, false));
          }
        } catch (InstantiationException e) {}
      }

      // without a socket of its own (a failed bind under OPMN, or the main server's loopback socket
      // serves this local one) there is nothing to accept
      if (this.socket == null) {
        // Without a socket, either after a failed bind under OPMN or when the main server's
        // loopback socket serves this local one, the thread ends.
        return;
      }
      while (this.alive && this.initialized) {

        try {        	
          // Each accepted socket gets TCP no-delay and is handed to connect in threaded mode;
          // IOException and NamingException are ignored so that one bad client does not stop the
          // loop.
          Socket socket = this.socket.accept();                   	
          socket.setTcpNoDelay(true);
          SocketNetworkConnection connection = new SocketNetworkConnection(socket);
          this.connect(connection,true);
        }
        catch (IOException ioe) {
        }catch (NamingException ere) {
        }
      }
    }
  }

  /**
   * Overload chain: allowOverride defaults to true, and the HTTP session defaults to null with
   * httpsecure false.
   */
  public void connect(NetworkConnection connection, boolean threaded) throws IOException, NamingException {
    this.connect(connection,threaded,true);
  }
  
  public void connect(NetworkConnection s, boolean threaded, HttpSession hsession, boolean httpsecure) throws IOException, NamingException {
    this.connect(s,threaded,true,hsession,httpsecure);
  }
  
  public void connect(NetworkConnection s, boolean threaded, boolean allowOverride) throws IOException, NamingException {
    this.connect(s,threaded,allowOverride, null, false); 
  }
  
  /**
   * A null access region set allows every address; otherwise a rejected client receives
   * MESSAGE_BAD_IP through an EJBOutputStream before both the stream and the connection are
   * closed, and no RMIConnection is created.
   */
  public void connect(NetworkConnection s, boolean threaded, boolean allowOverride, HttpSession hsession, boolean httpsecure) throws IOException, NamingException {

    if (this.accessRegionSet==null || this.accessRegionSet.allow(s.getInetAddress())) {
      new RMIConnection(
          this,
          s,
          threaded,
          (this.config==null) ? DEFAULT_CLIENT_MULTITHREADED : !this.config.getSerializeCalls(),
          allowOverride,
          hsession,
          httpsecure
          );
    }
    else {
      OutputStream os = s.getOutputStream();
      ObjectOutputStream oos = new EJBOutputStream(os);
      oos.writeInt(MESSAGE_BAD_IP);
      oos.close();
      s.close();
    }
  }

  /**
   * Adds the handler to handlers and serverConnections, each under its own lock; it is not added
   * to remoteServerConnections, so lookups and binds never go through it.
   */
  public void addHandlerToServerList(RMIConnection handler) {
    synchronized (this.handlers) {
      this.handlers.add(handler);
    }
    synchronized (this.serverConnections) {
      this.serverConnections.add(handler);
    }
  }

  /**
   * Must be synchronized so that notify can be called on the monitor run waits on.
   */
  public synchronized void ready() {
    this.initialized = true;
    this.notify();
  }

  /**
   * Teardown order: unregister the task, mark dead and clear the singleton, disconnect and clear
   * every connection list, then close the socket and call the superclass destroy.
   */
  public void destroy(String msg) {
    
    if( DEBUG )
      System.out.println( "RMIServer.DEBUG: in RMIServer.destroy(String reason) With reason: "+msg+" this: "+this );    
    
    synchronized(this) {
      if( this.server != null && this.task != null ) {      	
        this.server.getTaskManager().removeTask(this.task );
        this.task = null;
      }else if( this.task != null ) {
        getLocalTaskManager().removeTask( this.task );
        this.task = null;
      }
      this.alive = false;
      // Clearing the singleton makes the next getInstance call build a new server.
      instance = null;
    }


    Iterator i;
    synchronized (this.serverConnections) {
      i = this.serverConnections.iterator();
      // Disconnects each connection while holding the serverConnections lock.
      while (i.hasNext()) {
        ((RMIConnection)i.next()).disconnect("Server shutdown",false);
      }      
      try {
        this.serverConnections.clear();
      }
      catch (UnsupportedOperationException e) {
      }
    }

    synchronized (this.remoteServerConnections) {

      this.remoteServerConnections.clear();
    }

    synchronized (this.handlers) {
      this.handlers.clear();
    }

    synchronized (this) {
      // The field is set to null before the socket is closed; closing makes a blocked accept in
      // run throw, and run then exits because alive is now false.
      ServerSocket socket = this.socket;
      this.socket = null;

      if (socket!=null) {
        try {
          socket.close();
        }
        catch (IOException e) {
        } finally {
          socket=null; 
        }
      }
      
      this.classLoader = null;
      super.destroy(msg);
    }
  }

  /**
   * Tries the PROVIDER_URL node first when the context is not a client cluster URL, then each
   * remote server connection in order; the first non-null result is returned, and null is returned
   * when every connection finds nothing and none failed.
   */
  public Object lookup(RMIContext domain, String name) throws RemoteException {
    
    RMIConnection h=null;

    try {
      if( !domain.isClientClusterProviderURL() ) {
        InetAddress pa = domain.getInetAddress();
        int pp = domain.getPort();
        if (pa!=null && pp>0) {
          /* Optimization!  Try the node info before anything else, looking for a specific node */
          /* if the client connects to a url, put it first in the list */
          String username = getEnvironmentValue( domain, Context.SECURITY_PRINCIPAL );
          String password =getEnvironmentValue( domain, Context.SECURITY_CREDENTIALS );
          
          Object result;
          try {
            
            // getConnection reuses or creates a connection; it returns null when the URL names
            // this node, and a null result from that node falls through to the general loop.
            h = this.getConnection(pa,pp,username,password,domain,false, null, false);
            if (h!=null) {
              if( DEBUG )
                System.out.println( "Lookup: Connection.lookup: "+h.address.toString()+":"+h.port+" request to server specified in Context.PROVIDER_URL");
              
              result = h.lookup(domain,name);
              if (result!=null) {
                return result;
              }
            }
            
          } catch (Throwable thr) {
            if (thr instanceof RemoteException) {
              throw (RemoteException)thr;
            } else if (thr instanceof SecurityException) {
              throw (SecurityException)thr;
            } else if (thr instanceof AuthenticationException && h!=null) {
              this.removeHandler(h);
              throw (AuthenticationException)thr;
            } else {
              RemoteException re = new OrionRemoteException("Lookup error: " + thr,thr);
              
              throw re;
            }
          }
        
        }
      }
    } catch(NamingException ne ) {
      RemoteException re = new OrionRemoteException("Lookup error: " + ne,ne);
      throw re;
    }

    // When the context asks for it, the connection order is shuffled before the fan-out, so the
    // remote servers are tried in random order.
    if( domain.needToShuffle() ) {
      if( DEBUG )
        System.out.println( "Lookup: Shuffling connections: "+name);
      shuffleConnections();
    }
    
    Iterator ii;
    synchronized (this.remoteServerConnections) {
      // A copy is iterated so that remote lookups run without holding the list lock.
      ii = new ArrayList(this.remoteServerConnections).iterator();
    }
    // Only the last failure is kept: a later non-null result still wins over earlier errors, and
    // if all connections fail the last exception is thrown.
    Exception storedException = null;
    while (ii.hasNext()) {
      h = (RMIConnection)ii.next();
      try {
        if( DEBUG )
          System.out.println( "Lookup: Connection.lookup: "+h.address.toString()+":"+h.port);
        
        Object result = h.lookup(domain,name);
        if (result!=null) {
          return result;
        }
      }
      catch (Throwable e) {
        if (e instanceof RemoteException) {
          storedException = (RemoteException)e;
        } else if (e instanceof SecurityException) {
          storedException = (SecurityException)e;
        } else {
          storedException = new OrionRemoteException("Lookup error: " + e,e);
        }
      }
    }
    
    if (storedException!=null) {
      if (storedException instanceof RemoteException) {
        throw (RemoteException)storedException;
      } else if (storedException instanceof SecurityException) {
        throw (SecurityException)storedException;
      }
    }

    return null;
  }

  /**
  * Returns the value for the given key from the system properties, or,
  * if not set there, from the environment of the given context.
  */
  String getEnvironmentValue( RMIContext domain, String valueKey ) throws NamingException {
    String value =null;
    value = System.getProperty( valueKey );
    if( null != value ) {
      return value;
    }
    // Falls back to the context environment; the value is cast to String and is null when neither
    // source defines the key.
    value = (String) domain.getEnvironment().get( valueKey );
    
    return value;
  }
  

  /**
   * Only the first remote server connection is asked; with none, NotContextException is thrown.
   */
  public Object list(RMIContext domain, String name, boolean next) throws IOException, NamingException, ClassNotFoundException {
    if (!this.remoteServerConnections.isEmpty()) {
      RMIConnection h = (RMIConnection)this.remoteServerConnections.iterator().next();
      return h.list(domain,name,next);
    }
    else {
      throw new NotContextException("No such context");
    }
  }
  
  /**
   * Any non-null lookup result counts as already bound; errors from the lookup reach the caller
   * before anything is bound.
   */
  public void bind(RMIContext domain, String name, Object value, int mode) throws RemoteException, AlreadyBoundException, NamingException {

    Object o = lookup(domain,name);
    if (o!=null) {
      throw new AlreadyBoundException("Error binding object at '" + name + "', object already present, use rebind() instead");
    }
    this.rebind(domain,name,value,mode);
  }

  /**
   * Mode bit 1 sends the value to the cluster and bit 2 binds it on every remote server; for
   * example mode 3 does both and mode 2 only the servers, while a cluster send error is thrown as
   * a RemoteException.
   */
  public void rebind(RMIContext domain, String name, Object value, int mode) throws RemoteException, NamingException {

    checkBindingObjectType(value);

    // Bind to the cluster first (mode bit 1)
    try {
      if ((mode & 1)!=0 && this.clusterManager!=null) {
        this.clusterManager.sendContextValueUpdate(domain,name,value,mode);
      }
    }
    catch (IOException e) {
      RemoteException re = new OrionRemoteException("IO Error: Error sending to cluster: " + e.getMessage(),e);
      throw re;
    }

    // Bind to servers (mode bit 2)
    if ((mode & 2)!=0) {
     
      Iterator iter;
      synchronized (this.remoteServerConnections) {
        iter = new ArrayList(this.remoteServerConnections).iterator();
      }
      while (iter.hasNext()) {
        RMIConnection h = (RMIConnection)iter.next();
        try {
          // A DelayedBinding is resolved on the first server, and the resolved instance is then
          // reused for the remaining servers because value is reassigned.
          if (value instanceof DelayedBinding) {
            value = ((DelayedBinding)value).getInstance();
          }

          h.bind(domain,name,value);
        }
        catch (Throwable e) {
          // A failure on one server is only logged, so binding continues on the rest and the
          // caller sees no error.
          System.err.println("Error binding to server: " + e.getClass().getName() + ": " + e.getMessage());
        }
      }
    }
  }

  /**
   * Null is accepted, and arrays pass whatever their element type; any other value must be Remote,
   * Serializable or a DelayedBinding.
   */
  private void checkBindingObjectType(Object value) throws OrionRemoteException {
    
    if( value == null )
      return;

    Class valueClass = value.getClass();
        
    if( !( value instanceof Remote ) && !( value instanceof Serializable ) && !( value instanceof DelayedBinding ) && !( valueClass.isArray() ) ) {
      throw new OrionRemoteException( "Values bound via RMI must implement Remote or Serializable" );
    }
  }

  /**
   * Only connections whose impliesDomain accepts the context are asked to unbind; exceptions from
   * any of them propagate and end the loop.
   */
  protected void unbind(RMIContext domain, String name) throws IOException, NamingException {
    
    Iterator iter;
    synchronized (this.remoteServerConnections) {
      iter = new ArrayList(this.remoteServerConnections).iterator();
    }
    while (iter.hasNext()) {
      RMIConnection h = (RMIConnection)iter.next();
      if (h.impliesDomain(domain)) {
        h.unbind(domain,name);
      }
    }
  }

  /**
   * Returns null for this node's own address and port; otherwise the new connection is put at the
   * front of serverConnections, and of remoteServerConnections when not clustered, unless a client
   * cluster URL shuffles the list afterwards.
   */
  private RMIConnection addNode(InetAddress address, int port, String username, String password, RMIContext domain, boolean clustered, String httpTunnelPath, boolean secure) {
    
    if( null == domain ) {
      throw new NullPointerException( "domain was null" );
    }
    // The local node needs no connection
    if (address.equals(this.address) && port == this.port)
      return null;

    RMIConnection h = new RMIConnection (
        this,
        address,
        port,
        username,
        password,
        domain,
        clustered,
        httpTunnelPath,
        secure,
        (config==null) ? DEFAULT_CLIENT_MULTITHREADED : !config.getSerializeCalls());
     
            
    if (!clustered) {
      synchronized (this.remoteServerConnections) {
        this.remoteServerConnections.add(0,h);
        if( domain.isClientClusterProviderURL() ) {          
          // Shuffling spreads clients of a cluster provider URL across nodes, which undoes the
          // front placement made just before.
          Collections.shuffle( this.remoteServerConnections );
        }
      }
    }
    
    synchronized (this.serverConnections) {
      this.serverConnections.add(0,h);
      if( domain.isClientClusterProviderURL() ) {
        Collections.shuffle( this.serverConnections );
      }
    }
    return h;
  }

  /**
   * Cluster connections use the configured cluster credentials and the default context, and are
   * kept out of remoteServerConnections.
   */
  public RMIConnection getClusterConnection(InetAddress address, int port) {
    
    return this.getConnection(address,port,this.config.getClusterUsername(),this.config.getClusterPassword(),this.defaultContext,true, null, false);
  }

  /**
   * A match needs the same port and address; credentials are compared only when one of them is
   * given, so with both null any stored credentials match, and connections on the default or a
   * null context match any domain.
   */
  public RMIConnection getConnection(InetAddress address, int port, String username, String password, RMIContext domain, boolean clustered, String httpTunnelPath, boolean secure) {

    // Make sure we're not connecting to the local node
    if (address.equals(this.address) && port == this.port)
      return null;

    // Check to see if we already have a viable connection
    synchronized (this.serverConnections) {
      Iterator iter = this.serverConnections.iterator();
      nextConnectionLoop:
        while (iter.hasNext()) {
          RMIConnection h = (RMIConnection)iter.next();
          if (username!=null || password!=null) {
            if (h.getUsername()==null || !h.getUsername().equals(username))
              continue nextConnectionLoop;

            if (h.getPassword()==null || !h.getPassword().equals(password))
              continue nextConnectionLoop;
          }

          if (h.getPort()!=port)
            continue nextConnectionLoop;

          if (!h.getAddress().equals(address))
            continue nextConnectionLoop;

          if (h.domain!=this.defaultContext && h.domain!=null && !h.domain.domain.equals(domain.domain))
            continue nextConnectionLoop;

          // move the matching connection to the front
          if (this.serverConnections.indexOf(h)>0) {
            this.serverConnections.remove(h);
            this.serverConnections.add(0,h);
          }

          if (!clustered) {
            synchronized (this.remoteServerConnections) {
              if (this.remoteServerConnections.indexOf(h)>0) {
                this.remoteServerConnections.remove(h);
                this.remoteServerConnections.add(0,h);
              }
            }
          }

          return h;
        }

      // Else add a new connection
      return this.addNode(address,port,username,password,domain,clustered, httpTunnelPath, secure);
    }
  }


  /**
   * Prefers the server's current library class loader over the one cached by initialize.
   */
  public ClassLoader getClassLoader() {
    if (this.server != null)
      return this.server.getLibraryClassLoader();
    else
      return this.classLoader;
  }

  public void removeHandler(RMIConnection handler) {
    synchronized (this.handlers) {
      this.handlers.remove(handler);
    }
    synchronized (this.serverConnections) {
      this.serverConnections.remove(handler);
    }

    // Client handlers are never in remoteServerConnections; with dedicatedConnection set,
    // non-client handlers also stay in that list.
    if (!handler.client && !dedicatedConnection) {
      synchronized (this.remoteServerConnections) {
        this.remoteServerConnections.remove(handler);
      }
    }
  }

  public int getNumHandlers() {
    // Reads the size without taking the handlers lock.
    return this.handlers.size();
  }
  public UserManager getUserManager() {
    return this.userManager;
  }

  public void handleReleases() {
    // releaseObjects runs on each connection while the list lock is held, so connections cannot be
    // added or removed meanwhile.
    synchronized (this.serverConnections) {
      Iterator i = this.serverConnections.iterator();
      while (i.hasNext()) {
        RMIConnection conn = (RMIConnection) i.next();
        conn.releaseObjects();
      }
    }
  }

  /**
   * Removes the connection's bindings from the default context and from every named one; the
   * cluster service is told only when a cluster connection on the default context closes.
   */
  public synchronized void unbindAll(RMIConnection conn) {

    this.defaultContext.unbindAll(conn);
    Iterator i = this.contexts.values().iterator();
    while (i.hasNext()) {
      RMIContext domain = (RMIContext)i.next();
      domain.unbindAll(conn);
    }
    // a peer node's connection, opened by either node on the default context, where a client logs in to an application
    if (conn.isCluster() && conn.domain == this.defaultContext && this.clusterManager != null)
      this.clusterManager.connectionClosed();
  }

  /**
   * Output is a sequence of records, each a true flag, a domain name and its entries, ending with
   * false; the default context comes first with an empty name, so two named contexts give
   * true,"",..., true,"a",..., true,"b",..., false.
   */
  public void writeEntries(DataOutputStream ds) throws IOException {
    // Write out the default context
    ds.writeBoolean(true);
    ds.writeUTF("");
    this.defaultContext.writeEntries(ds);

    // Write out the other contexts
    Iterator i = this.contexts.values().iterator();
    while (i.hasNext()) {
      ds.writeBoolean(true);
      RMIContext e = (RMIContext)i.next();
      ds.writeUTF(e.domain);
      e.writeEntries(ds);
    }

    ds.writeBoolean(false);
  }

  public ApplicationServer getApplicationServer() {
    return this.server;
  }

  
  /**
   * Same as the full overload with no address and port -1.
   */
  public synchronized RMIContext getContext(String domainName, Map environment, ApplicationContext ctx, boolean force, boolean newDomain) {
    return getContext(domainName, environment, ctx, force, newDomain,null,-1) ;
  }
  
  /**
   * Resolves a context: the default one for a null, empty or default application name; otherwise a
   * cached named context, or a new one that is kept only when forced or when the application
   * exists.
   */
  public synchronized RMIContext getContext(String domainName, Map environment, ApplicationContext ctx, boolean force, boolean newDomain, InetAddress address, int port) {
    
    try{

    RMIContext domain;


    if (this.defaultContext==null) {
      // the defaultContext cache is created lazily.
      this.defaultContext = new RMIContext(this,null,null,newDomain);
    }

    try {
      // An InstantiationException while reading the default application name is ignored, and the
      // name is then treated as a named domain.
      if (domainName==null || domainName.equals("") || (this.server != null && this.server.getConfig().getDefaultApplicationConfig().getName().equals(domainName)))
        return this.defaultContext;
    }
    catch (InstantiationException e) {
    }

    // Look to see if the client has asked for a dedicated context
    boolean dedicatedRmiContext = false;

    if (environment!=null) {

       Object o = environment.get("dedicated.rmicontext");
       // Any case of "true" enables a dedicated context; a missing key uses the system default,
       // and enabling it shuffles both connection lists and forces creation.
       dedicatedRmiContext = (o == null)?sys_dedicated_rmiContext:"true".equalsIgnoreCase((String)o);
      if (dedicatedRmiContext) {
        synchronized (this.remoteServerConnections) {
          Collections.shuffle(this.remoteServerConnections);
        }
        synchronized (this.serverConnections) {
          Collections.shuffle(this.serverConnections);
          force = true;
        }
      }
    }

    // A dedicated context is never read from or stored in the cache, so every such call returns a
    // fresh RMIContext.
    domain = (dedicatedRmiContext) ? null : (RMIContext)this.contexts.get(domainName);
    if (domain!=null)
      return domain;

    // Need to create a new domain and add it to the list
    domain = new RMIContext(this,domainName,environment,newDomain,address,port);

    if (this.server!=null) {
      try {
        boolean appExists = this.server.applicationExists(domainName);
        // The new context is dropped and null returned unless forced or the application exists; an
        // InstantiationException counts as a missing application, and without a server the context
        // is always kept.
        if (force || appExists) {} // fall through
        else {
          return null;
        }
      }
      catch (InstantiationException e) {
        if (force) {} // fall through
        else {
          return null;
        }
      }
    }

    if( !dedicatedRmiContext )
      this.contexts.put(domainName,domain);
 
    // reference this context in the local server's context map
    if (this.server != null) {
      // The context is also shared with the server's local RMI server, unless this is that server
      // or the name is already there.
      RMIServer localServer = this.server.getLocalRmiServer();
      if (this != localServer && localServer != null) {
        Map map = localServer.getContexts();
        if (map.get(domainName) == null) {
          map.put(domainName, domain);
        }
      }
    }    

    return domain;
    }catch(NullPointerException e) {
      // Logs a NullPointerException from any step and rethrows it unchanged.
      System.out.println( "RMIServer.getContext.NullPointerException: "+e.getMessage() );
      e.printStackTrace();
      throw e;
    }
  }

  public synchronized void unsetContext(String domain, boolean newDomain) throws NamingException {
    
    if (DEBUG) System.out.println("+unsetContext " + domain + " s:" + this.contexts.size() + " @" + this);
    
    // With newDomain true, this server's contexts map is left untouched; otherwise the context is
    // removed and its name unbound from the default context, unless the removed one is the
    // default.
    if (!newDomain) {
      RMIContext ctx = (RMIContext) this.contexts.remove(domain);

      if (this.defaultContext != ctx) {
        this.defaultContext.unbind(domain);
      }
    }

    if( DEBUG )
      {
       Iterator iter = this.contexts.values().iterator();
       while (iter.hasNext()) {
        RMIContext rctx = (RMIContext)iter.next();
        System.out.println( "context: " +rctx.toString() );
       }
      }
    // remove reference this context to the local server's context map
    if (this.server != null) {
      // The local server's mirror entry is removed in either case.
      RMIServer localServer = this.server.getLocalRmiServer();
      if (this != localServer && localServer != null) {
        Map map = localServer.getContexts();
        map.remove(domain);
      }
    }    

    if (DEBUG) System.out.println("-unsetContext " + domain + " s:" + this.contexts.size() + " @" + this);
  }

  public Map getContexts() {
    return this.contexts;
  }

  public void writeEntry(DataOutputStream ds, String name, Object value, int scope) throws IOException, NamingException {
    // Tag 2 and the name come before the scope and value written by the overload below.
    ds.write(2);
    ds.writeUTF(name);
    this.writeEntry(ds,value,scope);
  }

  /**
   * Writes the scope, then a length-prefixed payload: remote values give a header plus address and
   * port, byte arrays are copied raw, and serializable values are compressed by
   * ClusteredRMIService.
   */
  public void writeEntry(DataOutputStream ds, Object value, int scope) throws IOException, NamingException {
    ds.writeInt(scope);

    if (value instanceof Remote || value instanceof DelayedBinding) {
      // The declared length is the header length plus 8, covering the address bytes and the 4-byte
      // port int written next.
      ds.writeInt(ClusteredRMIService.REMOTE_CONTEXTVALUE_HEADER.length + 8);
      ds.write(ClusteredRMIService.REMOTE_CONTEXTVALUE_HEADER);

      // A DorbevelRemote is advertised at its invocation handler's address and port; any other
      // remote value at this server's own.
      if (value instanceof DorbevelRemote) {
        RemoteInvocationHandler rih = ((DorbevelRemote) value).getInvocationHandler();
        ds.write(rih.address.getAddress());
        ds.writeInt(rih.port);
      }

      else {
        ds.write(this.address.getAddress());
        ds.writeInt(this.port);
      }
    }
    else if (value instanceof byte[]) {
      byte[] data = (byte[])value;
      ds.writeInt(data.length);
      ds.write(data,0,data.length);
    }
    else if (value instanceof Serializable || value instanceof DelayedBinding) {
      byte[] data = ClusteredRMIService.compressObject(value);
      ds.writeInt(data.length);
      ds.write(data);
    }
  }

 
  /**
  * Lookup the remote invocation handler factory that implies the given object info
  */
  public RemoteInvocationHandlerFactory getFactory(ObjectInfo info) {
    // Returns the first factory that implies the object info, or null when none does or none are
    // set.
    if (this.handlerFactories==null)
      return null;

    for (int i=0; i<this.handlerFactories.length; i++) {
      if (this.handlerFactories[i].implies(info))
        return this.handlerFactories[i];
    }

    return null;
  }

  public RemoteInvocationHandlerFactory getFactory(Class beanClass) {

    // Same first-match rule as above, keyed by bean class.
    if ( this.handlerFactories == null )
      return null;

    for (int i=0; i<this.handlerFactories.length; i++) {
      if (this.handlerFactories[i].implies(beanClass))
        return this.handlerFactories[i];
    }

    return null;
  }

  public void shuffleConnections() { 
    if( this.remoteServerConnections != null ) {
	    synchronized( this.remoteServerConnections ) {
	      // Lists of zero or one element are left as they are.
	      if( this.remoteServerConnections.size() >1 ) {
	        this.remoteServerConnections.get( 0 );
	        Collections.shuffle( this.remoteServerConnections );
	       }
	    }
    }    
  }

  /**
   * Installs a single factory, the EJB one, so both getFactory methods find at most that factory
   * unless a subclass replaces this method.
   */
  protected void initHandlerFactories() {
    this.handlerFactories = new RemoteInvocationHandlerFactory[1];
    this.handlerFactories[0] = new EJBRemoteInvocationHandlerFactory();
  }
  
  public RMIServerConfig getConfig() {
    return this.config;
  }

  /**
  * get the version of the server
  */
  protected String getVersion() { 
      return "10.1.2.0.2";
  }

  
  /**
  * method to list connections to this server
  */
  public List getConnections() { 
    // Returns a copy, so callers can iterate it without holding the handlers lock.
    synchronized(this.handlers) {
      return new ArrayList(this.handlers);
    }
  }

  
  public ServerSocket getSocket() {
    return this.socket;
  }

  private static InetAddress getLocalAddress() {
    try {
      // Parsing a literal IP performs no name lookup; null is returned if resolution fails.
      return InetAddress.getByName("127.0.0.1");
    } catch (UnknownHostException e){
      return null;
    }
  }
  /** Returns the IPv6 loopback address, or the IPv4 one where IPv6 is unavailable. */
  private static InetAddress getIPv6LocalHost(){

      try {
       	  // An IllegalArgumentException falls back to the IPv4 loopback, and an unknown host gives
       	  // null.
       	  return InetAddress.getByName("0:0:0:0:0:0:0:1");
      } catch (UnknownHostException e) {
      	return null;
      } catch(IllegalArgumentException e) {
      	// IPv6 unavailable: fall back to the IPv4 loopback address
      	try {
	    return InetAddress.getByName("127.0.0.1");
	} catch (UnknownHostException ee) {
	    return null;
	}
      }
 }      

  public long getNextID() {
    // The increment and the return are done under idLock so concurrent callers never get the same
    // ID.
    synchronized(this.idLock) {
      return this.currentID++;
    }
  }
  
  public ThreadPool getThreadPool() {
    // Without an ApplicationServer both pool getters return the same shared local pool.
    return (this.server==null) ? getLocalThreadPool() : this.server.getThreadPool();
  }
  
  public ThreadPool getConnectionThreadPool() {
    return (this.server==null) ? getLocalThreadPool() : this.server.getConnectionThreadPool(); 
  }
  
  public boolean isObjectReleaseInBackground() {
    // True exactly while setConfig has registered a task and destroy has not yet removed it.
    return this.task != null;
  }
  
  /**
   * Converts the checked ClassNotFoundException into NoClassDefFoundError so that the static
   * constant initializers can call this method.
   */
  static Class classForName(String clsName) {
    try {
      return Class.forName(clsName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}
