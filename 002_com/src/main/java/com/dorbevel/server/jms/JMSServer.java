/*
 * Runs the messaging server inside the application server. setConfig validates the configuration
 * and recovers saved transaction state. It then either opens a listening socket and creates
 * server-side destinations and connection factories, or, with no port, only binds factories and
 * destinations into the name map m_ctx that bind(Context) publishes. run() is the accept loop,
 * which hands each socket to a request handler on a thread pool. Transaction slots are kept as one
 * state byte each in m_txState and, when persistence is on, mirrored into a state file after a
 * serialized list of persistent destinations. destroy stops expiration, closes the socket, waits
 * for the accept loop, stops handlers and saves state.
 */
package com.dorbevel.server.jms;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.security.User;
import com.dorbevel.server.AdministrationPermission;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.Server;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;
import com.dorbevel.server.jms.deployment.QueueConnectionFactoryConfig;
import com.dorbevel.server.jms.deployment.TopicConnectionFactoryConfig;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * One instance is registered in s_jmsServer at construction, and the static helpers below reach
 * the server only through that field.
 */
public final class JMSServer extends Server implements Runnable, TxMap {

    //
    // CONSTANTS
    //

    private static final Byte XFREE = new Byte((byte) 0x7); // <BEL>
    /**
     * Slot state bytes used by the transaction methods: XFREE (0x7) marks a reusable slot, XOPEN
     * marks a slot handed out by getTx, and XDONE marks a slot passed through preCommitTx;
     * isCommitted is true only for XDONE.
     */
    private static final Byte XOPEN = new Byte((byte) 0xB); // <VT>
    private static final Byte XDONE = new Byte((byte) 0xD); // <CR>

    /**
     * The two persistence knobs feed USE_PERSISTENCE below; the forcing knob wins regardless of
     * IN_OPMN.
     */
    private static final boolean BASIC_PERSISTENCE = ((Boolean) Knobs.getKnob("oc4j.jms.usePersistence")).booleanValue();
    private static final boolean FORCE_PERSISTENCE = ((Boolean) Knobs.getKnob("oc4j.jms.forcePersistence")).booleanValue();

    public static final int DEFAULT_PORT = 9127;
    public static final int DEFAULT_BACKLOG = 256;
    /**
     * Matches the getPort() != -1 test in setConfig that decides whether this server listens.
     */
    public static final int PORT_DONTLISTEN = -1;
    public static final String OPMN_JMS_PORT = "port.jms";

    /**
     * Debug output is on if either the system property or the knob is true; it also makes log()
     * echo every event to stderr.
     */
    public static final boolean DEBUG = SystemUtils.getSystemBoolean("jms.debug", false) ||
                                        ((Boolean) Knobs.getKnob("oc4j.jms.debug")).booleanValue();
    public static final boolean INTRA_SESSION = ((Boolean) Knobs.getKnob("oc4j.jms.intraSession")).booleanValue();
    public static final boolean J2EE14 = ((Boolean) Knobs.getKnob("oc4j.jms.j2ee14")).booleanValue();
    public static final boolean IN_OPMN = System.getProperties().containsKey("OPMN");
    /**
     * Not final: setConfig narrows it further to configurations with a persistent destination, and
     * once false it stays false for the rest of the process.
     */
    public static boolean USE_PERSISTENCE = FORCE_PERSISTENCE || BASIC_PERSISTENCE && !IN_OPMN;
    public static final long EXPIRATION_INTERVAL = ((Long) Knobs.getKnob("oc4j.jms.expirationInterval")).longValue();

    /**
     * Name of the transaction state file, created under m_pDir by recoverState.
     */
    private static final String STATE_FILE = "jms.state";

    /**
     * Also the key under which the exception queue sits in the provider's destination map;
     * loadDestinations always creates it first.
     */
    public static final String EXCEPTION_QUEUE = "jms/Oc4jJmsExceptionQueue";
    /**
     * Joined to m_pDir to form the exception queue's persistence file when persistence is on.
     */
    public static final String EXCEPTION_FILE = "Oc4jJmsExceptionQueue";

    //
    // MEMBERS
    //

    private String m_name = "";
    /**
     * Key under which all statistics and knob state of this server are reported.
     */
    private final String m_dmsName = "/JMS";
    private final JMSProvider m_provider = new JMSProvider(this);
    private final ApplicationServer m_appServer;
    private ServerSocket m_serverSock = null;
    private JMSServerConfig m_config = null;
    /**
     * Persistence location of the default application; when set, loadDestination copies it into
     * every destination.
     */
    private URL m_pURL = null;
    /**
     * Replaced in the constructor by the file part of m_pURL; the fallback value remains only if
     * that lookup fails.
     */
    private String m_pDir = "../persistence";
    /**
     * Cached admin user, filled lazily by getAdmin.
     */
    private User m_admin = null;

    /**
     * Set true at the end of setConfig and switched to false by destroy; the accept loop runs only
     * while it is true.
     */
    private final Tset m_alive = new Tset(false);
    private final Tset m_doneConf = new Tset(false);
    /**
     * Counted down once when run() leaves, so destroy can wait until the accept thread has left
     * accept().
     */
    private final CountDownLatch m_acceptDone = new CountDownLatch(1);

    // Expiration task

    private Runnable m_task = null;

    /**
     * Source of ids for getNextID, guarded by the instance monitor.
     */
    private int m_id = 0;

    /**
     * Live request handlers, guarded by the set's own monitor rather than the server's.
     */
    private final Set m_handlers = new HashSet();
    /**
     * JNDI name to bound object, either a connection factory or a destination; bind(Context)
     * copies it into the naming context.
     */
    private final Map m_ctx = new HashMap();

    // transaction state

    private RandomAccessFile m_stateF = null;
    /**
     * File offset of slot 0's byte in the state file, right after the serialized destination
     * header.
     */
    private long m_tpos = 0;
    /**
     * Slot index to state byte; getTx reuses free slots and the list never shrinks while running.
     */
    private final List m_txState = new ArrayList();
    /**
     * Session id to slot index for sessions with an open or pre-committed transaction.
     */
    private final Map m_txMap = new HashMap();

    // Oc4jJmsExceptionQueue

    private DorbevelQueue m_eQueue = null;
    /**
     * Server side of the exception queue, set by loadDestination; saveExpired enqueues expired
     * messages here.
     */
    private ServerDestination m_eDest = null;
    private static JMSServer s_jmsServer = null;
    /**
     * Compared by verifyServer only when no server instance is registered.
     */
    private static JMSProvider s_provider = null;
    /**
     * Static so that static log() and checkLog can reach it; stays null until the constructor or
     * setConfig assigns it.
     */
    private static Logger s_logger = null;

    //
    // CONSTRUCTORS
    //

    public JMSServer(final ApplicationServer appServer) throws InstantiationException {

      // Registered before anything else, so inContainer() reports true even if the rest of
      // construction fails.
      s_jmsServer = this;

      m_appServer = appServer;

      // The persistence directory is taken from the default application's persistence URL; any
      // failure, including a missing URL, goes to toInstantiationException.
      try {
        s_logger = m_appServer.getConfig().getLogger();
        EnterpriseArchive ear = (EnterpriseArchive) m_appServer.getConfig().getDefaultApplicationConfig();
        m_pURL = ear.getPersistenceURL();
        m_pDir = m_pURL.getFile();
      } catch (Throwable ex) {
        JMSUtils.toInstantiationException("JMSServer(" + appServer + ")", ex);
      }

      initDms();
    }

    //
    // BASIC METHODS
    //

    public String toString() {
        // m_name is empty until initializeSocket sets it to host:port; run() uses this string as
        // the accept thread's name.
        return "JMSServer[" + m_name +"]";
    }

    //
    // SERVER
    //

    public synchronized void setConfig(final JMSServerConfig config) throws InstantiationException {

        // The steps run in a fixed order: validate, narrow persistence, recover state, set up the
        // socket, factories and destinations, mark alive, then start the accept loop and the
        // expiration task.
        super.setConfig(config);

        m_config = config;
        s_logger = m_config.getLogger();

        JMSUtils.trace("JMSServer: begin setConfig(" + config+ ")");

        m_config.validate();

        // Persistence stays on only if some queue or topic mapping names a persistence file, so a
        // configuration without one never opens a state file.
        USE_PERSISTENCE = USE_PERSISTENCE && isAnyDestinationPersistent();

        // Runs before the socket and destinations are set up, since it clears all maps and tables
        // and opens the state file that loadDestinations later rewrites.
        recoverState();

        final boolean am_i_listener = getPort() != -1;

        if (am_i_listener) {
            // Must come before loadConnectionFactories, because createDefaultCF reads
            // getAddress(), which fails while no server socket exists.
            initializeSocket();

            try {
                loadConnectionFactories();
            } catch (UnknownHostException ex) {
                JMSUtils.toInstantiationException("loadConnectionFactories", ex);
            }

            loadDestinations();
        } else {
          // Without a port only names are bound: no server-side destinations, no default factories
          // and no accept loop or expiration task.
          JMSUtils.warn("JMSServer not listening for requests: no port specified");
          try {
            bindConnectionFactories();
          } catch (UnknownHostException ex) {
            JMSUtils.toInstantiationException("bindConnectionFactories", ex);
          }
          bindDestinations();
        }

        JMSUtils.gc();

        // Must be set before the accept loop is launched, since run() loops only while m_alive is
        // true and would otherwise exit at once.
        m_alive.set(true);

        if (am_i_listener) {
            m_appServer.getConnectionThreadPool().launch(this);
            startExpirator();
        }

        JMSUtils.trace("JMSServer: end setConfig(" + config + ")");

        // Writes anything only when DEBUG is on.
        dumpConfiguration();
    }

    public synchronized void bind(final Context context) throws InstantiationException {
        try {
            // Publishes every entry of m_ctx, factories and destinations alike, into the given
            // context.
            ContextUtils.bind(context, m_ctx, true);
        } catch (NamingException ex) {
            JMSUtils.toInstantiationException("bind", ex);
        }
    }

    public void destroy(final String reason) {

        JMSUtils.trace("JMSServer: begin destroy(" + reason + ")");

        stopExpirator();

        try {
          // When the server had reached the alive state, testAndSet also marks it dead, so the
          // accept loop stops once close() makes accept() throw.
          if (m_alive.testAndSet(false)) {
            if (m_serverSock != null) {
              m_serverSock.close();
              // the accept thread may be waiting for a pool thread that a handler holds
              shutHandlers();
              // the port is free only once that thread has left accept()
              m_acceptDone.await();
              // Cleared only after the wait, so nothing sees a null socket while the accept thread
              // still uses it.
              m_serverSock = null;
            }
          } else if (m_serverSock != null) {
            // setConfig failed after it bound the port
            m_serverSock.close();
            m_serverSock = null;
          }
        } catch (Throwable ex) {
          JMSUtils.reallyDoNothing(ex);
        }

        // Runs on every path, including when no socket was ever opened, so any registered handler
        // is told to die.
        shutHandlers();

        // Closes connections and destinations, clears all in-memory state and truncates the state
        // file.
        saveState();

        // Configuration changes made through the hooks below are written out here; a failure is
        // logged and does not stop the shutdown.
        try {
            if (m_config.isDirty()) {
              JMSUtils.trace("JMSServer: saving new configuration(" + m_config + ")");
              m_config.sync();
            }
        } catch (Throwable ex) {
          JMSUtils.error("storeDeployment(" + m_config + ")", ex);
        }

        // After this, inContainer() is false and the static lookups return null.
        s_jmsServer = null;

        super.destroy(reason);

        JMSUtils.trace("JMSServer: end destroy(" + reason + ")");
    }

    //
    // JMSServer METHODS
    //

    public ApplicationServer getApplicationServer() {
        return m_appServer;
    }

    /**
     * Pre-increment, so the first id is 1; synchronized so two callers never get the same id from
     * this instance.
     */
    public synchronized int getNextID() {
        return ++m_id;
    }

    protected String getVersion() {
      return "10.1.2.0.2";
    }

    public JMSServerConfig getConfig() {
      return m_config;
    }

    public ServerSocket getSocket() {
      return m_serverSock;
    }

    /**
     * Returns a snapshot copy, so callers can iterate while handlers register or leave.
     */
    public List getClients() {
      ArrayList list;
      synchronized (m_handlers) {
        list = new ArrayList(m_handlers);
      }
      return list;
    }

    public synchronized String getDefaultConnectionFactoryLocation(final boolean trans) {
        // These names match the defaults that createDefaultCF weak-binds when listening.
        return trans ? "jms/XAConnectionFactory" : "jms/ConnectionFactory";
    }

    public synchronized String getDefaultQueueConnectionFactoryLocation(final boolean trans) {
        return trans ? "jms/XAQueueConnectionFactory" : "jms/QueueConnectionFactory";
    }

    public synchronized String getDefaultTopicConnectionFactoryLocation(final boolean trans) {
        return trans ? "jms/XATopicConnectionFactory" : "jms/TopicConnectionFactory";
    }

    public synchronized String getDefaultQueueLocation() {
        // No default queue or topic is defined, so both getters return null.
        return null;
    }

    public synchronized String getDefaultTopicLocation() {
        return null;
    }

    public synchronized Set getImplementations(Class type) {

      Set ret = new HashSet();
      Map.Entry entry;

      // Returns the names whose bound object is an instance of type or a subtype; for example,
      // passing the JMS Destination interface yields every queue and topic name.
      Iterator iter = m_ctx.entrySet().iterator();
      while (iter.hasNext()) {
        entry = (Map.Entry) iter.next();
        if (type.isAssignableFrom(entry.getValue().getClass())) {
          ret.add(entry.getKey());
        }
      }

      return ret;
    }

    //
    // CONFIGURATION: Ra Hooks
    //

    public synchronized String list() throws RemoteException {
        try {
            // This and the following configuration hooks hold the server monitor, delegate to the
            // configuration and wrap any Throwable in a RemoteException named after the operation.
            return m_config.list();
        } catch (Throwable ex) {
            throw new RemoteException("list", ex);
        }
    }

    public synchronized void sync() throws RemoteException {
        try {
            m_config.sync();
        } catch (Throwable ex) {
            throw new RemoteException("sync", ex);
        }
    }

    public synchronized void server(final String host, final String port) throws RemoteException {
        try {
            m_config.server(host, port);
        } catch (Throwable ex) {
            throw new RemoteException("server", ex);
        }
    }

    public synchronized void addFactory(final int domain, final Map info) throws RemoteException {
        try {
            m_config.addFactory(domain, info);
        } catch (Throwable ex) {
            throw new RemoteException("addFactory", ex);
        }
    }

    public synchronized void removeFactory(final String location) throws RemoteException {
        try {
            m_config.removeFactory(location);
        } catch (Throwable ex) {
            throw new RemoteException("removeFactory", ex);
        }
    }

    public synchronized void addDestination(final boolean isQ, final Map info) throws RemoteException {
        try {
            m_config.addDestination(isQ, info);
        } catch (Throwable ex) {
            throw new RemoteException("addDestination", ex);
        }
    }

    public synchronized void removeDestination(final String name) throws RemoteException {
        try {
            m_config.removeDestination(name);
        } catch (Throwable ex) {
            throw new RemoteException("removeDestination", ex);
        }
    }

    //
    // MASTER THREAD
    //

    public void run() {

      // Gives the accept thread the host:port name from toString.
      Thread.currentThread().setName(toString());

      // accept connections and dispatch each one to a request handler

      JMSStats.state(m_dmsName, "startTime", "" + System.currentTimeMillis());
      JMSStats.state(m_dmsName, "taskManagerInterval", "" + m_config.getTaskManagerInterval());

      final String LOG = "JMSServer: ";

      JMSUtils.trace(LOG + "begin run()");

      try {
        // With no socket the loop is skipped, but the finally block still releases the latch
        // destroy waits on.
        if (m_serverSock != null) {
            while (m_alive.test()) {
                try {
                    final Socket s = m_serverSock.accept();
                    // Disables Nagle's algorithm so small request and reply frames are sent
                    // without delay.
                    s.setTcpNoDelay(true);
                    // Asynchronous: each accepted connection gets its own request handler on the
                    // application server's thread pool.
                    connect(new SocketNetworkConnection(s), true);
                } catch (IOException ex) {
                    // An IOException while alive counts as transient: yield and try accept()
                    // again. Once destroy has marked the server dead and closed the socket, it
                    // ends the loop.
                    if (m_alive.test()) {
                        Thread.yield();
                    } else {
                        break;
                    }
                }
            }
        }
      } finally {
        // In a finally block so destroy's await returns even if the loop exits on an unchecked
        // exception.
        m_acceptDone.countDown();
      }
      JMSUtils.trace(LOG + "end run()");
    }

    //
    // Transactions: TxMap
    //

    public synchronized int getTx(final String sessionID) throws IOException {

      int tx = -1;

      // A null session id gets no slot and the result is -1.
      if (JMSUtils.isNull(sessionID)) return tx;

      // A session that already has a slot gets the same index back, so repeated calls do not take
      // new slots.
      if (m_txMap.containsKey(sessionID)) return ((Integer) m_txMap.get(sessionID)).intValue();

      // find free slot or allocate new one

      Byte b;
      // First fit over the free marker 0x7 (XFREE); for example, states [XDONE, XFREE, XOPEN] give
      // slot 1.
      for (int i = 0; i < m_txState.size(); i++) {
        b = (Byte) m_txState.get(i);
        if (b.byteValue() == 0x7) {
          tx = i;
          break;
        }
      }

      // No free slot: append one, so with three busy slots the new index is 3.
      if (tx == -1) {
        m_txState.add(XFREE);
        tx = m_txState.size() - 1;
      }

      // The open marker is written and forced to disk at offset m_tpos + tx before memory is
      // updated; with m_tpos 204 and tx 3 the byte goes to offset 207.
      if (USE_PERSISTENCE) {
        m_stateF.seek(m_tpos + tx);
        m_stateF.writeByte(0xB);
        m_stateF.getFD().sync();
      }

      m_txState.set(tx, XOPEN);
      m_txMap.put(sessionID, new Integer(tx));

      return tx;
    }

    int preCommitTx(final String sessionID) throws JMSException {

      // Sessions with no slot report -1, which postCommitTx then ignores.
      if (JMSUtils.isNull(sessionID) || !m_txMap.containsKey(sessionID)) return -1;

      int tx = -1;

      try {
        tx = ((Integer) m_txMap.get(sessionID)).intValue();

        // The done marker reaches the disk before the in-memory state changes, so a recovered file
        // counts this slot as committed.
        if (USE_PERSISTENCE) {
          m_stateF.seek(m_tpos + tx);
          m_stateF.writeByte(0xD);
          m_stateF.getFD().sync();
        }

        m_txState.set(tx, XDONE);
      } catch (Throwable ex) {
        // Any failure, including a file write error, is passed to toJMSException with the session
        // id.
        JMSUtils.toJMSException("preCommitTx" + "(" + sessionID + ")", ex);
      }

      return tx;
    }

    void postCommitTx(final String sessionID, final int tx) {

      // Only memory is updated; the slot's byte in the state file keeps the value last written to
      // it.
      m_txMap.remove(sessionID);

      // The slot is marked free rather than removed, so the indices held by other sessions and
      // file offsets stay valid.
      if (tx >= 0) m_txState.set(tx, XFREE); // never shrink
    }

    void clearTx(final String sessionID) {

      // Unknown or null sessions are ignored.
      if (JMSUtils.isNull(sessionID) || !m_txMap.containsKey(sessionID)) return;

      int tx = -1;

      try {
        tx = ((Integer) m_txMap.get(sessionID)).intValue();

        // Writes the free marker to the file so a recovered file does not count this slot as open.
        if (USE_PERSISTENCE) {
          m_stateF.seek(m_tpos + tx);
          m_stateF.writeByte(0x7);
          m_stateF.getFD().sync();
        }
      } catch (Throwable ex) {
        // A file failure is only warned about, so the slot is still freed in memory below.
        JMSUtils.warn("clearTx", ex);
      }

      postCommitTx(sessionID, tx);
    }

    /**
     * Check commit state for a transaction
     */
    public synchronized boolean isCommitted(final int tx) {
      // Indices outside the slot list are never committed; after postCommitTx frees a slot it also
      // reads as not committed.
      if ((tx < 0) || (tx >= m_txState.size())) return false;
      return ((Byte) m_txState.get(tx)).byteValue() == 0xD;
    }

    //
    // PRIVATE METHODS
    //

    private void dumpConfiguration() {

      // Skipped unless DEBUG is on.
      if (!DEBUG) return;

      try {
        String knobsMsg = "Control Knobs:\n";

        Object knobs[] = Knobs.getKnobs();
        // Sorted so the dump has a stable order; the loop expects every element to be a Knobs
        // entry.
        Arrays.sort(knobs);
        for (int i = 0; i < knobs.length; i++) {
          String k = ((Knobs) knobs[i]).getProperty();
          Object v = ((Knobs) knobs[i]).getValue();
          knobsMsg += "    " + k + "=" + v + "\n";
        }
        // Trim removes the trailing newline from the last line.
        knobsMsg = knobsMsg.trim();

        // Goes straight to checkLog, bypassing log()'s stderr echo.
        checkLog(new LogEvent(knobsMsg, null, 1, System.currentTimeMillis()));

        // One sorted key array feeds two passes: non-Destination values are listed as connection
        // factories, Destination values as destinations.
        Object keys[] = m_ctx.keySet().toArray();
        Arrays.sort(keys);
        Object key, val;

        String cfMsg = "Connection Factories:\n";
        for (int i = 0; i < keys.length; i++) {
          key = keys[i];
          val = m_ctx.get(key);
          if (!(val instanceof Destination)) {
            cfMsg += "    " + key + "=" + val + "\n";
          }
        }
        cfMsg = cfMsg.trim();

        checkLog(new LogEvent(cfMsg, null, 1, System.currentTimeMillis()));

        String dMsg = "Destinations:\n";
        for (int i = 0; i < keys.length; i++) {
          key = keys[i];
          val = m_ctx.get(key);
          if (val instanceof Destination) {
            dMsg += "    " + key + "=" + val + "\n";
          }
        }
        dMsg = dMsg.trim();

        checkLog(new LogEvent(dMsg, null, 1, System.currentTimeMillis()));

      } catch (Throwable ex) {
          // Dump failures are swallowed so they cannot affect configuration.
          JMSUtils.reallyDoNothing(ex);
      }
    }

    static void log(final String msg, final Throwable ex, final int type, final String pp) {

      // Type 1 events are dropped entirely unless DEBUG is on.
      if (!DEBUG && type == 1) return;

      try {

        final String tname = "[" + Thread.currentThread().toString() + "]";
        final LogEvent e = new LogEvent(msg, ex, type, System.currentTimeMillis());

        // Echoed to stderr for type 4 events, in debug mode, or when no server instance is
        // registered.
        if (type == 4
            || DEBUG
            || !inContainer()
            ) {
          System.err.println(
              "*** (" + pp +")" +
              " " + new Date(e.getTime()) +
              " " + tname +
              " " + msg +
              (e.getThrowable() == null ? "" : " " + e.getThrowable().toString())
            );
        }

        // Every event that passes the first check also goes to the logger, when one is set.
        checkLog(e);

      } catch (Throwable nex) {
        JMSUtils.reallyDoNothing(nex);
      }
    }

    private static void checkLog(final LogEvent e) {

      try {
        // Before a logger is assigned, events reach only stderr through log().
        if (s_logger != null) s_logger.log(e);
      } catch (Throwable ex) {
        JMSUtils.reallyDoNothing(ex);
      }
    }

    String getDmsName() {
      return m_dmsName;
    }

    synchronized InetAddress getAddress() throws InstantiationException {
      if (m_serverSock == null) {
        // Without a server socket the address is undefined, so error 2500 is raised.
        JMSUtils.toInstantiationException(ErrorCodes.getMessage(2500, this));
      }
      InetAddress addr = m_serverSock.getInetAddress();
      if (!addr.getHostAddress().equals("127.0.0.1")) addr = JMSUtils.normalize(addr);
      return addr;
    }

    synchronized int getPort() throws InstantiationException {
      // Falls back to DEFAULT_PORT (9127) when no configuration has been set yet.
      return JMSUtils.getPort(m_config == null ? DEFAULT_PORT : m_config.getPort());
    }

    static boolean inContainer() {
      return s_jmsServer != null;
    }

    static synchronized void saveExpired(final DorbevelMessage msg, final ConsumerInfo cons) {
      // Silently does nothing when no server or no exception queue is loaded.
      if (s_jmsServer == null || s_jmsServer.m_eDest == null) return;
      try {
        // The expired message is wrapped with its consumer info and enqueued on the exception
        // queue; failures are only warned about.
        s_jmsServer.m_eDest.enq(null, null, false, msg.wrapExpired(cons));
      } catch (Throwable ex) {
        JMSUtils.warn("saveExpired", ex);
      }
    }

    static synchronized Object lookup(final String name) {
      return s_jmsServer == null ? null : s_jmsServer.m_ctx.get(name);
    }

    JMSProvider getProvider() {
      return m_provider;
    }

    static synchronized JMSCommands getJMSServer(
        final InetAddress addr, final int port, final String user, final String pass
      ) throws JMSException {

      // Returns null when the requested address or port does not belong to the registered server,
      // leaving the caller to connect another way.
      if (s_jmsServer == null) return null;

      try {
        ServerSocket soc = s_jmsServer.m_serverSock;
        if (soc == null) return null;
        InetAddress addr2 = JMSUtils.normalize(addr);
        // Both sides are normalized before comparing, so different forms of the same host still
        // match; a port mismatch also returns null.
        if (!JMSUtils.normalize(soc.getInetAddress()).equals(addr2) || soc.getLocalPort() != port) {
          return null;
        }
      } catch (Throwable ex) {
        JMSUtils.toJMSException("getJMSServer", ex);
      }

      return getJMSServer(user, pass);
    }

    static synchronized JMSCommands getJMSServer(final String user, final String pass) throws JMSException {

        JMSCommands ret = null;

        try {
          // With an empty user name, getUser returns the calling thread's current user, if any.
          final User u = s_jmsServer.getUser(user);
          // Empty name: accept the thread's user, else the application server's anonymous user,
          // else fail with 2501. Named user: it must exist (2502) and authenticate with the folded
          // password (2503).
          if (JMSUtils.isNull(user)) {
            // anonymous login
            if (u != null) {
              // log in as this user if possible
            } else {
              // log in as anonymous
              final User anon = s_jmsServer.getApplicationServer().getAnonymousUser();
              if (anon != null) {
                // log in as anonymous if possible
              } else {
                throw new JMSSecurityException(ErrorCodes.getMessage(2501, s_jmsServer, user, pass));
              }
            }
          } else {
            // attempted authenticated login
            if (u != null) {
              if (u.authenticate(JMSUtils.fold(pass))) {
                // security check passed
              } else {
                throw new JMSSecurityException(ErrorCodes.getMessage(2503, s_jmsServer, user, pass, u));
              }
            } else {
              throw new JMSSecurityException(ErrorCodes.getMessage(2502, s_jmsServer, user, pass));
            }
          }
          // Every accepted login case returns the same provider instance.
          ret = s_jmsServer.m_provider;
        } catch (Throwable ex) {
          JMSUtils.toJMSException("getJMSServer", ex);
        }

        return ret;
    }

    synchronized User getUser(final String user) {
      // A null or empty name resolves to the current thread state's user, or null when there is no
      // thread state; otherwise the application server looks up the name.
      return JMSUtils.isNull(user) ?
             ThreadState.getCurrentState() == null ? null : ThreadState.getCurrentState().getUser() :
             m_appServer.getUser(user);
    }

    private User getAdmin() {
      // Cached only once non-null, so a missing admin user is looked up again on each call.
      if (m_admin == null) {
        m_admin = m_appServer.getAdminUser();
      }
      return m_admin;
    }

    synchronized void checkAdmin(final String op, final User user) throws JMSException {
      // Any user with the administration permission passes at once.
      if (user != null && user.hasPermission(AdministrationPermission.INSTANCE)) return;
      // Otherwise the user must be the admin user, by identity or by name; with no admin user
      // defined, every other user is rejected with 2504.
      if (getAdmin() == null
          || user == null
          || (getAdmin() != user && !getAdmin().getName().equals(user.getName()))) {
        JMSUtils.toJMSException(ErrorCodes.getMessage(2504, this, user, op));
      }
    }

    static synchronized void verifyServer(final JMSCommands svr) throws JMSException {
      // Identity check: with no registered server the expected provider is s_provider, otherwise
      // the server's own provider; a mismatch raises 2505.
      if (s_jmsServer == null) {
        if (s_provider != svr) {
          JMSUtils.toJMSException(ErrorCodes.getMessage(2505, svr, s_provider));
        }
      } else {
        if (s_jmsServer.m_provider != svr) {
          JMSUtils.toJMSException(ErrorCodes.getMessage(2505, svr, s_jmsServer.m_provider));
        }
      }
    }

    synchronized void connect(final NetworkConnection conn, final boolean async) throws IOException {

      // Asynchronous requests go to the thread pool; otherwise the handler runs on the caller's
      // thread and this call returns only when it finishes.
      if (async) m_appServer.getThreadPool().launch(new JMSRequestHandler(this, conn));
      else new JMSRequestHandler(this, conn).run();
    }

    void addClient(final JMSRequestHandler handler) {
      synchronized (m_handlers) {
        // Every registration is also counted as a statistics event.
        JMSStats.event(m_dmsName, "requestHandlers");
        m_handlers.add(handler);
      }
    }

    void removeClient(final JMSRequestHandler handler) {
      synchronized (m_handlers) {
        m_handlers.remove(handler);
      }
    }

    public boolean isAlive() {
      return m_alive.test();
    }

    //
    // EXPIRATION
    //

    void expireMessages() {
      m_provider.expireMessages();
    }

    private ConnectInfo makeFactory(final ConnectionFactoryConfig config) throws InstantiationException, UnknownHostException {
      ConnectInfo ret = null;

      Object o;

      // Chosen by configuration subtype, queue before topic, then by the transactional flag,
      // giving six possible factory classes; other configurations get the generic factory.
      if (config instanceof QueueConnectionFactoryConfig) {
        QueueConnectionFactoryConfig qconfig = (QueueConnectionFactoryConfig) config;
        if (config.isTransactional()) {
          o = new DorbevelXAQueueConnectionFactory(qconfig, this);
        } else {
          o = new DorbevelQueueConnectionFactory(qconfig, this);
        }
      } else if (config instanceof TopicConnectionFactoryConfig) {
        TopicConnectionFactoryConfig tconfig = (TopicConnectionFactoryConfig) config;
        if (config.isTransactional()) {
          o = new DorbevelXATopicConnectionFactory(tconfig, this);
        } else {
          o = new DorbevelTopicConnectionFactory(tconfig, this);
        }
      } else {
        if (config.isTransactional()) {
          o = new DorbevelXAConnectionFactory(config, this);
        } else {
          o = new DorbevelConnectionFactory(config, this);
        }
      }

      // Every factory class built above is expected to implement ConnectInfo.
      return (ConnectInfo) o;
    }

    private void startExpirator() {
      // Registers the task only once; a second setConfig keeps the existing task.
      if (m_task == null) {

        final JMSServer me = this;

        // object reachable from TaskManager until destroy()
        m_task = new JMSServerClosure(this, me);

        // The task runs at the configured task-manager interval.
        m_appServer.getTaskManager().addTask(m_task, m_config.getTaskManagerInterval());
      }
    }

    private void stopExpirator() {
      try {
        // Errors from the task manager are swallowed so destroy continues.
        if (m_task != null) m_appServer.getTaskManager().removeTask(m_task);
      } catch (Throwable ex) {
        JMSUtils.reallyDoNothing(ex);
      }
    }

    private void initializeSocket() throws InstantiationException {

      final int port = getPort();
      final InetAddress addr = m_config.getAddress();

      // An existing socket on the same port and address is kept; a different one is closed before
      // a new one is made.
      if (m_serverSock != null) {
        final int lport = m_serverSock.getLocalPort();
        final InetAddress laddr = m_serverSock.getInetAddress();
        if (port == lport && addr.equals(laddr)) {
          return;
        } else {
          try {
            m_serverSock.close();
          } catch (Throwable ex) {
            JMSUtils.warn("initializeSocket", ex);
          }
        }
      }

      try {

        // Created through the configured server socket factory with the library class loader and a
        // backlog of 256.
        m_serverSock =
          Server.createServerSocket(
            port, DEFAULT_BACKLOG, addr,
            m_appServer.getLibraryClassLoader(),
            m_config.getServerSocketFactory()
          );

      } catch (BindException bex) {
        // A port already in use becomes error 2512 naming the port; any other failure is reported
        // generically.
        JMSUtils.toInstantiationException(ErrorCodes.getMessage(2512, String.valueOf(port)), bex);
      } catch (Throwable ex) {
        JMSUtils.toInstantiationException("initializeSocket", ex);
      }

      JMSUtils.trace("JMSServer listening on port: " + port);

      final InetAddress naddr = JMSUtils.normalize(addr);

      JMSStats.state(m_dmsName, "address", "" + addr);
      JMSStats.state(m_dmsName, "host", "" + naddr);
      JMSStats.state(m_dmsName, "port", port);

      // For example, host hostA on port 9127 gives the name hostA:9127.
      m_name = naddr.getHostName() + ":" + port;
    }

    private void shutHandlers() {

      try {
        Set s = null;

        // Handlers are stopped from a copy taken under the lock, so handlers that remove
        // themselves through removeClient do not change the set being iterated.
        synchronized (m_handlers) {
          s = new HashSet(m_handlers);
        }

        final Iterator iter = s.iterator();
        while (iter.hasNext()) {
          ((JMSRequestHandler) iter.next()).die();
        }
      } catch (Throwable ex) {
          JMSUtils.reallyDoNothing(ex);
      }
    }

    private void saveState() {

      JMSUtils.gc();

      try {
          // Connections are closed before destinations so no client is still using a destination
          // when it closes.
          m_provider.closeAllConnections();
      } catch (Throwable ex) {
        JMSUtils.reallyDoNothing(ex);
      }

      try {
        saveDestinations();
      } catch (Throwable ex) {
        JMSUtils.reallyDoNothing(ex);
      }

      // Empties handlers, names, provider state and transaction tables.
      clearState();

      try {
        if (USE_PERSISTENCE && m_stateF != null) {
          // A clean shutdown leaves the state file empty, so the next recoverDestinations finds
          // length 0 and recovers nothing.
          m_stateF.setLength(0);
          m_stateF.getFD().sync();
          m_stateF.close();
        }
      } catch (Throwable ex) {
        JMSUtils.reallyDoNothing(ex);
      }
    }

    private void saveDestinations() throws Throwable {

      ServerDestination sdest = null;
      final List exList = new ArrayList();

      Map dest = m_provider.getDestinationMap();

      // Every destination is closed even if others fail; failures are collected and reported
      // together.
      for (Iterator iter = dest.entrySet().iterator(); iter.hasNext(); ) {
        sdest = (ServerDestination) ((Map.Entry) iter.next()).getValue();
        try {
          sdest.close();
        } catch (Throwable ex) {
          exList.add(JMSUtils.makeJMSException(sdest.toString(), ex));
        }
      }

      // A single JMSException carries all collected close failures.
      if (exList.size() > 0) JMSUtils.toJMSException("saveDestinations", exList);
    }

    private void clearState() {

      try {
        m_handlers.clear();
        m_ctx.clear();
        m_provider.clearState();
        m_txState.clear();
        m_txMap.clear();
      } catch (Throwable ex) {
          JMSUtils.reallyDoNothing(ex);
      }
    }

    private void bindConnectionFactories() throws InstantiationException, UnknownHostException {
      Iterator iter = null;

      // Plain, queue and topic factories are bound in that order; bind raises 2509 on any name
      // used twice.
      iter = m_config.getConnectionFactories().iterator();
      while (iter.hasNext()) {
        ConnectionFactoryConfig config = (ConnectionFactoryConfig) iter.next();
        bind(config.getLocation(), makeFactory(config));
      }

      iter = m_config.getQueueConnectionFactories().iterator();
      while (iter.hasNext()) {
        QueueConnectionFactoryConfig config = (QueueConnectionFactoryConfig) iter.next();
        bind(config.getLocation(), makeFactory(config));
      }

      iter = m_config.getTopicConnectionFactories().iterator();
      while (iter.hasNext()) {
        TopicConnectionFactoryConfig config = (TopicConnectionFactoryConfig) iter.next();
        bind(config.getLocation(), makeFactory(config));
      }
    }

    private void loadConnectionFactories() throws InstantiationException, UnknownHostException {
      // Configured factories are bound first, so the weak default bindings never replace a
      // configured name.
      bindConnectionFactories();
      createDefaultCF();
    }

    private void createDefaultCF() throws InstantiationException {
      final int port = getPort();
      final InetAddress addr = getAddress();

      // Each default factory points at the listening address and port and is bound only if its
      // name is still free.
      weakBind("jms/ConnectionFactory",
        new DorbevelConnectionFactory(addr, port, null, null, null, false, 2)
      );

      weakBind("jms/XAConnectionFactory",
        new DorbevelXAConnectionFactory(addr, port, null, null, null));

      weakBind("jms/QueueConnectionFactory",
        new DorbevelQueueConnectionFactory(addr, port, null, null, null, false));

      weakBind("jms/XAQueueConnectionFactory",
        new DorbevelXAQueueConnectionFactory(addr, port, null, null, null));

      weakBind("jms/TopicConnectionFactory",
        new DorbevelTopicConnectionFactory(addr, port, null, null, null, false));

      weakBind("jms/XATopicConnectionFactory",
        new DorbevelXATopicConnectionFactory(addr, port, null, null, null));
    }

    private void recoverState() throws InstantiationException {

      // Clears everything first so no state from an earlier configuration remains.
      clearState(); // make sure no stale state is left

      if (!USE_PERSISTENCE) return;

      try {

        final String stateF = m_pDir + "/" + STATE_FILE;
        final File f = new File(stateF);
        // Creates the persistence directory if needed; mode "rw" creates the file if it does not
        // exist.
        f.getParentFile().mkdirs();

        m_stateF = new RandomAccessFile(f.getAbsolutePath(), "rw");

        // Reads the previous run's header and slot bytes before loadDestinations rewrites the
        // header.
        recoverDestinations();

        f.deleteOnExit();

      } catch (Throwable ex) {
        // The extra false argument is passed through to toInstantiationException.
        JMSUtils.toInstantiationException("recoverState", ex, false);
      }

      // Clears again after recovery, which also empties the slot list just read from the file.
      clearState();
    }

    private void recoverDestinations() throws Throwable {

      // An empty file, as left by a clean shutdown, means nothing to recover.
      if (m_stateF.length() == 0) return;

      // The header starts with the byte length of the serialized destination list; zero or less
      // means no list.
      int nbytes = m_stateF.readInt();
      if (nbytes <= 0) return;

      byte data[] = new byte[nbytes];
      m_stateF.readFully(data);

      // The bytes deserialize to the list of persistent destinations saved by loadDestinations.
      List l = (List) JMSUtils.toSerializable(data);

      int nopen = 0;
      int ndone = 0;

      // Every remaining byte is one slot state; for example, the bytes 0xB, 0xD, 0x7 give one
      // open, one done and three slots in total.
      for (long i = m_stateF.getFilePointer(); i < m_stateF.length(); i++) {
        byte b = m_stateF.readByte();
        if (b == 0xB) nopen++;
        else if (b == 0xD) ndone++;
        m_txState.add(new Byte(b));
      }

      // Done slots are reported as commits and open slots as rollbacks.
      JMSUtils.warn(
          "JMSServer: recovering transactions " +
          " (commit " + ndone + ")" +
          " (rollback " + nopen + ")"
        );

      final List exList = new ArrayList();

      // For each saved destination a server-side destination is created and closed right away;
      // failures are collected so the rest are still tried.
      for (int i = 0; i < l.size(); i++) {
        try {
          DorbevelDestination d = (DorbevelDestination) l.get(i);
          JMSUtils.warn("JMSServer: recovering " + d);
          ServerDestination sdest = ServerDestination.createDestination(this, d);
          sdest.close();
        } catch (Throwable ex) {
          exList.add(ex);
        }
      }

      if (exList.size() != 0) JMSUtils.toInstantiationException("recoverDestinations", exList, false);
    }

    private void bindDestination(final DorbevelDestination d) throws InstantiationException {
      // A destination may be bound under several names; each must be unused or bind raises 2509.
      Iterator iter = d.getLocations().iterator();
      while (iter.hasNext()) {
        String loc = (String) iter.next();
        bind(loc, d);
      }
    }

    private void loadDestination(
        final DorbevelDestination d, final Map map, final List pList, final List exList
      ) {

      try {

        final Map dest = m_provider.getDestinationMap();
        final String name = JMSUtils.getName(d);

        // A destination name already loaded is error 2506, collected rather than thrown so the
        // remaining destinations still load.
        if (dest.containsKey(name)) {
          // fatal invalid configuration
          exList.add(JMSUtils.makeInstantiationException(ErrorCodes.getMessage(2506, this, d)));
          return;
        }

        final String file = d.getPersistenceFile();

        // Two destinations sharing one persistence file is error 2507; only non-empty file names
        // are recorded, so destinations without a file never collide here.
        if (map.containsKey(file)) {
          // fatal invalid configuration
          exList.add(JMSUtils.makeInstantiationException(ErrorCodes.getMessage(2507, this, file, map.get(file))));
          return;
        }

        // Gives the destination the default application's persistence location before it is
        // created.
        if (m_pURL != null) d.setPersistenceURL(m_pURL);

        // Names are bound before the server side is created, so a failed creation still leaves the
        // names in m_ctx.
        bindDestination(d);

        final ServerDestination sdest = ServerDestination.createDestination(this, d);

        // Only a fully created destination enters the provider's map, which saveDestinations later
        // closes.
        dest.put(name, sdest);

        if (!JMSUtils.isNull(file)) {
          map.put(file, d);
          pList.add(d);
        }

        // Remembered so saveExpired has a target.
        if (name.equals(JMSServer.EXCEPTION_QUEUE)) {
          m_eQueue = (DorbevelQueue) d;
          m_eDest = sdest;
        }

      } catch (Throwable ex) {
        exList.add(ex);
      }
    }

    private void loadDestinations() throws InstantiationException {

      final Map map = new HashMap(); // Map<String filename, DorbevelDestination>
      final List pList = new ArrayList(); // List<DorbevelDestination> persistent only
      final List exList = new ArrayList();

      // The exception queue is always loaded first and has a persistence file only when
      // persistence is on.
      loadDestination(
        new DorbevelQueue(
          EXCEPTION_QUEUE,
          EXCEPTION_QUEUE,
          USE_PERSISTENCE ? m_pDir + EXCEPTION_FILE : null
        ),
        map, pList, exList
      );

      Iterator iter = null;
      Map.Entry entry = null;

      // Queue mappings are loaded before topic mappings; each failure is collected.
      iter = m_config.getQueueMappings().entrySet().iterator();
      while (iter.hasNext()) {
        entry = (Map.Entry) iter.next();
        DorbevelQueue q = (DorbevelQueue) entry.getValue();
        loadDestination(q, map, pList, exList);
      }

      iter = m_config.getTopicMappings().entrySet().iterator();
      while (iter.hasNext()) {
        entry = (Map.Entry) iter.next();
        DorbevelTopic t = (DorbevelTopic) entry.getValue();
        loadDestination(t, map, pList, exList);
      }

      // All collected failures are raised together only after every destination has been tried.
      if (exList.size() != 0) JMSUtils.toInstantiationException("loadDestinations", exList, false);

      final Map dest = m_provider.getDestinationMap();
      for (iter = dest.entrySet().iterator(); iter.hasNext(); ) {
          final ServerDestination sdest = (ServerDestination) ((Map.Entry) iter.next()).getValue();
          // Durable consumers of every loaded destination, including the exception queue, are
          // registered with ConsumerInfo.
          ConsumerInfo.loadConsumers(sdest.listDurableConsumers());
      }

      // Warns (2508) when destinations name persistence files but persistence is off, unless the
      // IN_OPMN property is set.
      if (pList.size() != 0 && !USE_PERSISTENCE && !IN_OPMN) {
          JMSUtils.warn(ErrorCodes.getMessage(2508, this, new Integer(pList.size())));
      }

      if (USE_PERSISTENCE && m_stateF != null) {

        // state file layout:
        // int size | list(persistent dests) /serialized/
        // list(xa states) /bytes/ <one byte per transaction slot>

        try {
          // Header is written from offset 0 and forced to disk; m_tpos then records where slot
          // bytes start. For example, 200 serialized bytes plus the 4-byte length give m_tpos 204.
          byte data[] = JMSUtils.toBytes((Serializable) pList);
          m_stateF.seek(0);
          m_stateF.writeInt(data.length);
          m_stateF.write(data);
          m_stateF.getFD().sync();

          // Transaction Offset
          m_tpos = m_stateF.getFilePointer();

        } catch (Throwable ex) {
          JMSUtils.toInstantiationException("loadDestinations", ex);
        }
      }
    }

    private void bindDestinations() throws InstantiationException {

      final List exList = new ArrayList();

      Iterator iter = null;
      Map.Entry entry = null;

      try {

        // The try wraps both loops, so the first binding failure stops all further bindings.
        iter = m_config.getQueueMappings().entrySet().iterator();
        while (iter.hasNext()) {
          entry = (Map.Entry) iter.next();
          DorbevelQueue q = (DorbevelQueue) entry.getValue();
          bindDestination(q);
        }

        iter = m_config.getTopicMappings().entrySet().iterator();
        while (iter.hasNext()) {
          entry = (Map.Entry) iter.next();
          DorbevelTopic t = (DorbevelTopic) entry.getValue();
          bindDestination(t);
        }

      } catch (Throwable ex) {
        exList.add(ex);
      }

      // Raises the failure with the operation name bindDestinations.
      if (exList.size() != 0) JMSUtils.toInstantiationException("bindDestinations", exList);
    }

    private boolean isAnyDestinationPersistent() {

      Iterator iter = null;
      Map.Entry entry = null;

      // True at the first queue or topic mapping with a non-empty persistence file; the built-in
      // exception queue is not counted.
      iter = m_config.getQueueMappings().entrySet().iterator();
      while (iter.hasNext()) {
        entry = (Map.Entry) iter.next();
        final DorbevelQueue q = (DorbevelQueue) entry.getValue();
        if (!JMSUtils.isNull(q.getPersistenceFile())) return true;
      }

      iter = m_config.getTopicMappings().entrySet().iterator();
      while (iter.hasNext()) {
        entry = (Map.Entry) iter.next();
        DorbevelTopic t = (DorbevelTopic) entry.getValue();
        if (!JMSUtils.isNull(t.getPersistenceFile())) return true;
      }

      return false;
    }

    private void initDms() {

        // Registers the statistics noun and knob state under the server's statistics key.
        JMSStats.noun(m_dmsName, "JMSStats");
        Knobs.state(m_dmsName);
    }

    private void weakBind(String name, Object val) throws InstantiationException {
      // Keeps any existing binding, so configured factories win over defaults.
      if (!m_ctx.containsKey(name)) m_ctx.put(name, val);
    }

    private void bind(String name, Object val) throws InstantiationException {
      // error if m_ctx.contains already
      if (m_ctx.containsKey(name))
        JMSUtils.toInstantiationException(ErrorCodes.getMessage(2509, this, name, m_ctx.get(name), val));
      // Reached only after the duplicate check, which raises 2509 naming both the old and the new
      // object.
      m_ctx.put(name, val);
    }

}
