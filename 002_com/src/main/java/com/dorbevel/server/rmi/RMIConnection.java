package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.SingleReadBufferInputStream;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.net.http.HttpTunnelConnection;
import com.dorbevel.net.http.HttpTunnelProxyConnection;
import com.dorbevel.reflect.Proxy;
import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationContextClassLoader;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.http.HttpRequestHandler;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.LongHashMap;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.ReleasableResource;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.ThreadPoolThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.servlet.http.HttpSession;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import oracle.j2ee.util.RMIClassLoaderAction;
import oracle.ons.ONS;

/**
 * Implements Runnable so connect and specialConnect can hand the instance to the connection thread
 * pool when fork is true; with fork false the same run method executes on the calling thread and
 * only returns once the reader loop has ended.
 */
public class RMIConnection implements Runnable {
    /**
     * Sent by writeVersion during the client handshake; makeProtocolChecks refuses a peer whose
     * major version is below this one, replying with status 11 and a message.
     */
    public static final short PROTOCOL_MAJOR = (short) 1;
    /**
     * A peer sending a lower minor version, or a server where USE_ALT_CONVERT is off, gets
     * useAltConvert cleared, and writeVersion then announces minor 0 instead of this value.
     */
    public static final short PROTOCOL_MINOR = (short) 1;
    /**
     * The first handshake byte selects the mode: makeProtocolChecks continues with a normal
     * session only for this value, and the client handshake in connect rejects any server whose
     * first reply byte differs from it.
     */
    private static final byte PROTOCOL_VERIFICATION = (byte) -29;
    /**
     * Written by getServers as the first byte; makeProtocolChecks answers it through
     * doClusterAvailabilityLookup and starts no session.
     */
    private static final byte PROTOCOL_CLUSTERAVAILABILITYLOOKUP = (byte) -28;
    /**
     * As the first byte it sends the server into doClientCodebaseDownload, which returns one jar
     * object and closes the connection.
     */
    private static final byte PROTOCOL_CLIENTCODEBASEDOWNLOAD = (byte) -27;
    /**
     * These values match the transaction subcommands that follow command 26: transactionUpdate
     * sends 2, 4 and 6, and handleTransactionCommand treats 1 as activation and 3, 5 and 7 as
     * responses to a queued call.
     */
    protected static final int TRANSACTION_ACTIVATE = 1;
    protected static final int TRANSACTION_COMMIT = 2;
    protected static final int TRANSACTION_COMMIT_RESPONSE = 3;
    protected static final int TRANSACTION_PREPARE = 4;
    protected static final int TRANSACTION_PREPARE_RESPONSE = 5;
    protected static final int TRANSACTION_ROLLBACK = 6;
    protected static final int TRANSACTION_ROLLBACK_RESPONSE = 7;
    /**
     * One-element parameter list naming the InvocationHandler class, built in the static
     * initializer and used by addReceivedType to find the constructor of each generated proxy
     * class.
     */
    protected static final Class[] INVOCATIONHANDLER_ARG;
    private static final String ONS_ORACLE_HOME = "oracle.ons.oraclehome";
    private static final String ADMIN_ORACLE_HOME = "oracle.oc4j.localhome";
    /**
     * Initial capacity of every call map, used here and again when notifyQueuedThreads or
     * handleFailover replace the map.
     */
    public static final int RMI_CALL_MAP_SIZE = 2600;
    /**
     * Outgoing calls still waiting for an answer, keyed by the Integer call id; getQueuedCall
     * removes an entry when its response arrives, and a non-empty map keeps the idle timeout in
     * run from disconnecting.
     */
    private HashMap callMap = new HashMap(2600);
    /**
     * Transactions tracked for this connection; invokeMethod keys entries either by the called
     * object's Long id or by the calling Thread, and disconnect rolls back what remains on a
     * server once the peer goes away.
     */
    protected Map clientTransactions;
    /**
     * The client transaction last announced to the peer with command 37, so invokeMethod sends the
     * announcement again only when the transaction for the call differs.
     */
    protected RMIClientTransaction currentClientTransaction;
    protected int currentRemoteCommandID;
    /**
     * Id given to the next outgoing queued call by createQueuedCall; reset to zero by resetState,
     * by handleFailover and, on a client, by notifyQueuedThreads.
     */
    protected int currentCommandID;
    /**
     * User last sent to a cluster peer with command 24; invokeMethod compares against it so the
     * identity is rewritten only when the calling user changes or none was sent yet.
     */
    protected User currentCaller;
    /**
     * Context most recently announced to the peer with command 25; setRemoteDomain writes the
     * command only when the requested context differs from this one.
     */
    protected RMIContext currentDomain;
    /**
     * Context the peer most recently announced through receiveDomainSetting; incoming lookups,
     * binds, listings and class loading work in it, and response handlers swap it temporarily to
     * the call's own context while deserializing.
     */
    public RMIContext currentRemoteDomain;
    /**
     * Number of incoming requests handled so far; each handler takes the current value as the call
     * id of its reply. The peer's createQueuedCall gives its requests the same numbers in the same
     * order, which is why every incoming request advances this counter even when it fails.
     */
    protected int currentCallingCommandID;
    /**
     * Must be zero, together with an empty callMap and usedObjects, before an idle read timeout
     * disconnects; releaseObjects lowers it by the number of ids it sends.
     */
    protected int lockedRemoteObjects;
    protected RMIServer server;
    protected User user;
    protected NetworkConnection connection;
    protected RMIInputStream in;
    protected RMIOutputStream out;
    protected OutputStream connectionOut;
    protected BufferedOutputStream bufferOut;
    protected InputStream bufferIn;
    /**
     * Objects exported to the peer, keyed by object id; handleMethodInvocation finds the target
     * here and compares its checksum, handleObjectRelease removes entries, and restoreSessionState
     * swaps in the map kept in the HTTP session.
     */
    protected LongHashMap usedObjects = new LongHashMap();
    protected int reply;
    protected long replyID;
    protected InetAddress address;
    protected int port;
    protected String httpTunnelPath;
    protected String username;
    protected String password;
    protected boolean client;
    protected RMIContext domain;
    protected Application application;
    protected String disconnectMessage;
    protected boolean clusterConnection;
    /**
     * Incremented on each teardown in disconnect.
     */
    protected int currentConnectionID;
    /**
     * Method table indexed by the ids the peer assigns: addReceivedMethod appends, and a method
     * that fails to resolve still takes an index so later ids stay aligned with the sender's
     * numbering.
     */
    protected int receivedMethodsLength = 0;
    protected Method[] receivedMethods = new Method[10];
    /**
     * Throwables for method ids that could not be resolved, keyed by Integer id and created on the
     * first failure; later calls with such an id report the original error instead of
     * NoSuchMethodError.
     */
    protected Map badMethods;
    /**
     * Method to Integer id for methods already described to the peer; invokeMethod assigns ids
     * from sentMethodsLength the first time a method is sent over a non-tunnel connection.
     */
    protected Map sentMethods = new HashMap();
    protected int sentMethodsLength = 0;
    /**
     * Interface types this side has sent and received, indexed by type id; each array starts with
     * ten slots and doubles when full.
     */
    protected int sentTypesLength = 0;
    protected RMIInterfaceType[] sentTypes = new RMIInterfaceType[10];
    protected int receivedTypesLength = 0;
    protected RMIInterfaceType[] receivedTypes = new RMIInterfaceType[10];
    /**
     * Transactions activated by cluster peers, keyed by the ByteString of the global id and
     * created lazily by handleTransactionCommand; a new activation with an id already present is
     * refused.
     */
    protected Map activeTransactions;
    /**
     * Transaction under which incoming invocations run, set by the transaction commands 26 and 37
     * and passed to each RMICallHandler.
     */
    protected ApplicationServerTransaction currentTransaction;
    /**
     * Transaction last announced to a cluster peer; invokeMethod sends command 26 with subcommand
     * 1 only when the calling thread's transaction differs from it.
     */
    protected ApplicationServerTransaction currentRemoteTransaction;
    /**
     * When set, preferred over the remote context's class loader for resolving method classes,
     * argument types and remote interfaces; checkServletCaller sets it and disconnect clears it.
     */
    protected ClassLoader overridingLoader;
    /**
     * False while the reader thread waits for the next command code, true while it handles one.
     */
    protected boolean reading;
    /**
     * RMIClassLoader per context name, created on demand by getRMIClassLoader and disconnected and
     * cleared by disconnect.
     */
    protected Map dynamicLoaders;
    /**
     * Thread that runs the read loop; invokeMethod returns a default value instead of writing when
     * called from this thread, because answers are only delivered by that same loop.
     */
    protected Thread readerThread;
    protected boolean secure;
    protected boolean multithreaded;
    /**
     * Handshake flag between the reader thread and a caller thread handling a callback:
     * handleInvocationCallback waits until the caller has read the callback's arguments and set
     * it, then clears it.
     */
    protected boolean callbackReadDone;
    /**
     * Context class loader of the thread that forked the reader, kept only when that thread is an
     * ApplicationServerThread with an ApplicationContextClassLoader; addReceivedType prefers it to
     * every other loader.
     */
    protected ClassLoader ejb2ejbClassLoader;
    private boolean alive = false;
    /**
     * Read from the OPMN system property; together with the client's flag it decides whether
     * handleLookupObject refuses the server administrator lookup.
     */
    static final boolean _serverOPMNFlag = Boolean.getBoolean("OPMN");
    /**
     * Defaults to true when the rmi.alt.marshall system property is absent; copied into
     * useAltConvert for each connection.
     */
    public static final boolean USE_ALT_CONVERT = SystemUtils.getSystemBoolean("rmi.alt.marshall", true);
    public boolean useAltConvert = USE_ALT_CONVERT;
    /**
     * Client read timeout in milliseconds; zero leaves the connection's default, and connect
     * adopts the server's offered value when that is larger.
     */
    private int _timeout = 0;
    /**
     * Fallback client timeout in seconds from the system property, used by the client constructor
     * when the context environment sets none.
     */
    static int GLOBAL_TIMEOUT = Integer.parseInt(System.getProperty("rmi.client.connection.timeout", "0"));
    private int bdebug = 0;
    /**
     * Upper bound passed to ByteString.read for each optional extension block skipped in
     * makeProtocolChecks.
     */
    private static final int MAX_BYTE_STRING_SIZE = 10240;
    /**
     * Object ids waiting to be sent as release commands; releaseObject appends and releaseObjects
     * drains the list under the lock on out.
     */
    protected List releaseQueue = new ArrayList();
    /**
     * HTTP session of a tunnel request; makeProtocolChecks stores the credentials in it,
     * disconnect stores the call counter and a disconnect marker, and restoreSessionState reads
     * exported objects back from it.
     */
    private HttpSession hsession = null;
    /**
     * Marks a connection created per tunnel request: specialConnect skips the wire handshake,
     * credentials come from the session, and the special stream subclasses are used.
     */
    private boolean special = false;
    /**
     * Session attribute keys under which makeProtocolChecks keeps the credentials and domain of a
     * tunnel client so a later special connection of the same session can reuse them.
     */
    public static final String USERNAME = "__XYZ__";
    public static final String PASSWORD = "___ABC___";
    public static final String DOMAINNAME = "DomainName";
    /**
     * Resolved once by the static initializer through classForName.
     */
    static Class invocationHandlerClass;

    static {
        Class cls;
        Class[] clsArr = new Class[1];
        // The field is still null when this initializer runs, so the class is resolved by name and
        // cached.
        if (invocationHandlerClass == null) {
            cls = classForName("com.dorbevel.reflect.InvocationHandler");
            invocationHandlerClass = cls;
        } else {
            cls = invocationHandlerClass;
        }
        clsArr[0] = cls;
        INVOCATIONHANDLER_ARG = clsArr;
    }

    /**
     * Accepts a connection on the server side with the servlet caller check on, delegating to the
     * seven-argument constructor with no HTTP session and special off.
     */
    public RMIConnection(RMIServer server, NetworkConnection connection, boolean fork, boolean multithreaded) throws IOException, NamingException {
        this(server, connection, fork, multithreaded, true);
    }

    public RMIConnection(RMIServer server, NetworkConnection connection, boolean fork, boolean multithreaded, boolean checkServerCaller) throws IOException, NamingException {
        this(server, connection, fork, multithreaded, checkServerCaller, null, false);
    }

    /**
     * Server-side set-up: records the peer address, starts both context pointers at the server
     * default, applies the configured timeout and then runs either the normal or the special
     * stream set-up. With fork false the constructor does not return until the reader loop ends,
     * because connect and specialConnect then call run directly.
     */
    public RMIConnection(RMIServer server, NetworkConnection connection, boolean fork, boolean multithreaded, boolean checkServerCaller, HttpSession hsession, boolean special) throws IOException, NamingException {
        if (this.bdebug >= 1) {
            System.out.println(new StringBuffer().append(this).append(".<init>: 1").toString());
        }
        this.server = server;
        this.special = special;
        this.hsession = hsession;
        this.address = connection.getInetAddress();
        this.port = connection.getPort();
        this.currentDomain = server.defaultContext;
        this.currentRemoteDomain = server.defaultContext;
        this.multithreaded = multithreaded;
        if (checkServerCaller) {
            // Runs before connecting so an overriding class loader is already in place when the
            // first command is read.
            checkServletCaller();
        }
        setServerConnectionTimeout(server, connection);
        if (special) {
            specialConnect(connection, fork);
        } else {
            connect(connection, fork);
        }
    }

    /**
     * Client-side constructor: it only stores the target and credentials and opens no network
     * link; connect does that on first use. The timeout comes from the
     * rmi.client.connection.timeout entry of the context environment in seconds, else from
     * GLOBAL_TIMEOUT, so a value of 30 becomes 30000 ms.
     */
    public RMIConnection(RMIServer server, InetAddress address, int port, String username, String password, RMIContext domain, boolean clusterConnection, String httpTunnelPath, boolean secure, boolean multithreaded) {
        if (this.bdebug >= 1) {
            System.out.println(new StringBuffer().append(this).append(".<init>: 2").toString());
        }
        this.server = server;
        this.address = address;
        this.httpTunnelPath = httpTunnelPath;
        this.port = port;
        this.username = username;
        this.password = password;
        this.client = true;
        this.clusterConnection = clusterConnection;
        this.domain = domain;
        this.currentDomain = server.defaultContext;
        this.currentRemoteDomain = server.defaultContext;
        this.secure = secure;
        this.multithreaded = multithreaded;
        checkServletCaller();
        try {
            if (domain.getEnvironment().get("rmi.client.connection.timeout") != null) {
                // A non-numeric entry throws NumberFormatException out of the constructor, while a
                // NamingException from reading the environment is ignored and leaves the timeout
                // at zero.
                this._timeout = Integer.parseInt((String) domain.getEnvironment().get("rmi.client.connection.timeout")) * 1000;
            } else if (GLOBAL_TIMEOUT > 0) {
                this._timeout = GLOBAL_TIMEOUT * 1000;
            }
        } catch (NamingException e) {
        }
    }

    /**
     * Converts the configured server timeout from seconds to milliseconds, so 60 becomes 60000; a
     * missing config or a value of zero or less leaves the connection's own timeout untouched.
     */
    private void setServerConnectionTimeout(RMIServer server, NetworkConnection connection) throws IOException {
        if (server.getConfig() != null && server.getConfig().getServerConnectionTimeout() > 0) {
            connection.setTimeout(server.getConfig().getServerConnectionTimeout() * 1000);
        }
    }

    /**
     * Copies only the target, credentials and flags of another connection; streams, call map, id
     * counters and the method and type tables start fresh, so the copy has to connect before use.
     */
    public RMIConnection(RMIConnection con) {
        if (this.bdebug >= 1) {
            System.out.println(new StringBuffer().append(this).append(".<init>: 3").toString());
        }
        this.server = con.server;
        this.address = con.address;
        this.httpTunnelPath = con.httpTunnelPath;
        this.port = con.port;
        this.username = con.username;
        this.password = con.password;
        this.client = con.client;
        this.clusterConnection = con.clusterConnection;
        this.domain = con.domain;
        this.secure = con.secure;
        this.currentDomain = server.defaultContext;
        this.currentRemoteDomain = server.defaultContext;
        this.multithreaded = con.multithreaded;
        checkServletCaller();
    }

    public String getPassword() {
        return this.password;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean isClient() {
        return this.client;
    }

    /**
     * Answers a cluster availability probe outside a normal session: it writes the number of
     * entries as a compressed int, each known peer and then this server itself, so two known peers
     * give a count of 3. The buffered streams and the connection are then closed and their fields
     * nulled, after which makeProtocolChecks returns false and no session starts.
     */
    protected void doClusterAvailabilityLookup() throws IOException {
        ServerIdentification[] identifications = this.server.clusterManager == null ? null : this.server.clusterManager.getKnownPeers();
        // The extra entry counted here is this server, written after the peers; with no cluster
        // manager the count is 1.
        IOUtils.writeCompressedInt(this.bufferOut, identifications == null ? 1 : identifications.length + 1);
        if (identifications != null) {
            for (ServerIdentification serverIdentification : identifications) {
                serverIdentification.write(this.bufferOut);
            }
        }
        try {
            // Built from this server's configured address, port and cluster id; an
            // InstantiationException while building it is swallowed and the entry is not written.
            new ServerIdentification(this.server.getConfig().getAddress().getHostAddress(), this.server.getConfig().getPort(), this.server.getConfig().getClusterID()).write(this.bufferOut);
        } catch (InstantiationException e) {
        }
        this.bufferOut.flush();
        this.bufferOut.close();
        this.bufferIn.close();
        this.bufferIn.reset();
        this.connection.close();
        this.connection = null;
        this.bufferIn = null;
        this.bufferOut = null;
    }

    /**
     * Serves one jar to a client outside a normal session: it reads application name, jar name and
     * last-modified time, writes the object getJar returns, or null when no application server or
     * application is found, and closes the connection.
     */
    protected void doClientCodebaseDownload() throws IOException {
        // A fixed 15000 ms read timeout bounds this one-shot exchange.
        this.connection.setTimeout(15000);
        this.in = createInputStream(this.bufferIn);
        String applicationName = this.in.readUTF();
        String jarName = this.in.readUTF();
        long lastModified = this.in.readLong();
        try {
            Application a = this.server.getApplicationServer() == null ? null : this.server.getApplicationServer().getApplication(applicationName, null);
            this.out = createOutputStream(this.bufferOut);
            this.out.writeObject(a == null ? null : a.getJar(jarName, lastModified));
            this.out.flush();
        } catch (InstantiationException e) {
        }
        this.connection.close();
    }

    public boolean isAlive() {
        return this.alive;
    }

    /**
     * Thread entry point: names the thread for the duration of the session and restores the old
     * name afterwards. On the server side the current thread must be a ThreadPoolThread, since its
     * id goes into the name; any Throwable escaping the session is printed rather than rethrown.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        String threadName = currentThread.getName();
        try {
            if (this.client) {
                currentThread.setName("RMIConnectionThread");
            } else {
                currentThread.setName(new StringBuffer().append("RMIConnectionThread-").append(((ThreadPoolThread) currentThread).getId_2()).toString());
            }
            run(currentThread);
        } catch (Throwable t) {
            System.err.println(new StringBuffer().append("Uncaught exception RMIConnectionThread").append(t).toString());
        } finally {
            if (RMIServer.DEBUG) {
                System.err.println(new StringBuffer().append("RMIConnectionThread Done ").append(this.disconnectMessage != null ? this.disconnectMessage : "").toString());
            }
        }
        currentThread.setName(threadName);
    }

    /**
     * Read loop. It starts only when connect or specialConnect has created the connection and
     * buffered output; the server side first completes the handshake in makeProtocolChecks and
     * returns if that fails. Each command code selects a handler; an IOException or
     * RuntimeException from any handler disconnects with its message and ends the loop, and the
     * finally block marks the connection dead and removes it from the server.
     */
    public void run(Thread readerThread) {
        if (this.connection != null && this.bufferOut != null) {
            ThreadState threadState2 = ThreadState.getCurrentState();
            if (threadState2 != null) {
                threadState2.thread.setName("RMIConnectionThread");
                // Gives the reader thread's state a handler bound to this connection and the
                // application as context container; the same state object is where
                // handleCahngeUser stores the user and where inline invocations get their
                // transaction.
                threadState2.rmiHandler = new RMICallHandler(this, null, null, null, 0, this.user, null);
                threadState2.contextContainer = this.application;
                // Recorded so invokeMethod can recognize calls made from the reader thread itself.
                this.readerThread = threadState2.thread;
            }
            try {
                if (!this.client && !makeProtocolChecks()) {
                    return;
                }
                this.alive = true;
                // Registered only after the handshake succeeded; removeHandler in the finally
                // block undoes it.
                this.server.addHandlerToServerList(this);
                while (this.alive) {
                    int command = 0;
                    try {
                        // reading stays false while blocked on the next code, so isReading tells
                        // whether a command is being processed.
                        this.reading = false;
                        command = readCommand();
                        if (RMIServer.DEBUG) {
                            System.out.println(new StringBuffer().append("Read command: ").append(command).toString());
                        }
                        this.reading = true;
                        switch (command) {
                            case 1:
                                // Code 1 appears in this class as a reply status; arriving as a
                                // top-level command it ends the connection.
                                throw new IOException(new StringBuffer().append("Object Not Found: ").append(command).toString());
                            case 3:
                                handleLookupObject();
                                break;
                            case 4:
                                handleMethodInvocation(false, threadState2);
                                break;
                            case 8:
                                // The object id follows the command code and is read here before
                                // the handler runs.
                                handleObjectRelease(this.in.readLong());
                                break;
                            case 9:
                                handleLookupResponse();
                                break;
                            case 10:
                                handleMethodInvocationResponse();
                                break;
                            case 14:
                                handleBindObject();
                                break;
                            case 15:
                                handleBindResponse();
                                break;
                            case 17:
                                handleUnbindObject();
                                break;
                            case 18:
                                handleUnbindResponse();
                                break;
                            case 21:
                                throw new IOException(new StringBuffer().append("Invalid Command: ").append(command).toString());
                            case 22:
                                // The peer announced its own disconnect with a message; after the
                                // local teardown the throw leaves the loop through the IOException
                                // handler, whose second disconnect keeps the first message.
                                disconnect(IOUtils.readUTF(this.in), true);
                                throw new IOException(this.disconnectMessage);
                            case 24:
                                handleCahngeUser(threadState2, command);
                                break;
                            case 25:
                                receiveDomainSetting();
                                break;
                            case 26:
                                // Transaction subcommands are accepted only from peers that logged
                                // in with the cluster credentials.
                                if (!this.clusterConnection) {
                                    throw new IOException("Transaction command used from outside the cluster");
                                }
                                // The subcommand is encoded like a command code and read with
                                // readCommand.
                                handleTransactionCommand(readCommand(), threadState2);
                                break;
                            case 30:
                                handleListContext(this.in.readUTF());
                                break;
                            case 37:
                                // Client transaction changes are accepted from any peer; the
                                // subcommand follows as a command code.
                                handleClientTransactionCommand(readCommand(), threadState2);
                                break;
                            case 39:
                                handleListContextResponse();
                                break;
                            case 40:
                                handleGetClassData();
                                break;
                            case 41:
                                handleGetClassDataResponse();
                                break;
                            case 50:
                                handleInvocationCallback();
                                break;
                            // Acknowledgment that the peer released an object, as written by
                            // handleObjectRelease; the id is consumed and only logged.
                            case 52: {
                                long oid = this.in.readLong();
                                if (RMIServer.DEBUG) {
                                    System.out.println(new StringBuffer().append("Object ").append(oid).append(" released").toString());
                                }
                                break;
                            }
                            case 53:
                                handleFailover();
                                break;
                            case 60:
                                handleClusterAvailabilityLookup();
                                break;
                            case 61:
                                handleClusterAvailabilityLookupResponse();
                                break;
                            default:
                                throw new IOException(new StringBuffer().append("Unknown command: ").append(command).toString());
                        }
                    } catch (InterruptedIOException timeout) {
                        // An idle read timed out; only drop the connection when nothing is pending
                        synchronized (this) {
                            // Otherwise the timeout is ignored and the loop reads again, so a
                            // connection with outstanding calls, locked objects or exported
                            // objects survives idle periods.
                            if (this.lockedRemoteObjects == 0 && this.callMap.size() == 0 && this.usedObjects.size() == 0) {
                                disconnect("Timed out", false);
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                if (this.bdebug >= 1) {
                    ioe.printStackTrace();
                }
                // Handlers may end the connection with an exception that has no message; a fixed
                // text is used then so the disconnect message is not null.
                disconnect(ioe.getMessage() == null ? "RMIConnection Disconnected" : ioe.getMessage(), true);
                if (RMIServer.DEBUG) {
                    ioe.printStackTrace();
                }
                return;
            } catch (RuntimeException t2) {
                if (this.bdebug >= 1) {
                    System.out.println(new StringBuffer().append(this).append("Runtimeexception.").toString());
                    t2.printStackTrace();
                }
                disconnect(t2.getMessage() == null ? "RMIConnection Disconnected" : t2.getMessage(), true);
                if (RMIServer.DEBUG) {
                    t2.printStackTrace();
                }
                return;
            } finally {
                if (this.bdebug >= 1) {
                    System.out.println(new StringBuffer().append(this).append(" Exitting..").toString());
                }
                // Runs on every exit from the try, including the early return after a failed
                // handshake.
                this.alive = false;
                if (threadState2 != null) {
                    threadState2.reset(null);
                }
                this.server.removeHandler(this);
            }
        }
    }

    /**
     * Switches the identity for following invocations from a cluster peer: it reads the
     * application name and user name written by invokeMethod's command 24, stores the user in the
     * reader thread's state, and uses the server's anonymous user for an empty name. Any failure,
     * or this command on a non-cluster connection, throws IOException and ends the connection.
     */
    private void handleCahngeUser(ThreadState state, int command) throws IOException {
        if (this.clusterConnection) {
            User user;
            String domainName = this.in.readUTF();
            String userName = this.in.readUTF();
            if (userName.equals("")) {
                user = this.server.getApplicationServer().getAnonymousUser();
                if (user == null) {
                    throw new IOException("No anonymous user");
                }
                state.user = user;
                return;
            }
            try {
                Application app = this.server.getApplicationServer().getApplication(domainName, null);
                if (app == null) {
                    throw new IOException(new StringBuffer().append("No such application: ").append(domainName).toString());
                }
                user = app.getUserManager().getUser(userName);
                if (user == null) {
                    throw new IOException(new StringBuffer().append("No such user: ").append(userName).toString());
                }
                state.user = user;
                return;
            } catch (InstantiationException e) {
                throw new IOException(new StringBuffer().append("Error instantiating application ").append(domainName).append(": ").append(e.getMessage()).toString());
            }
        }
        throw new IOException(new StringBuffer().append("Illegal command: ").append(command).toString());
    }

    /**
     * Handles command 50, where the peer calls back into a thread that waits in invokeMethod for
     * call callID. Instead of reading the invocation itself, the reader hands the stream over:
     * response is set to this connection as a marker, the waiting thread wakes, sees the marker
     * and runs handleMethodInvocation with callback true.
     */
    private void handleInvocationCallback() throws IOException {
        int callID = IOUtils.readCompressedInt(this.in);
        RMICall call = getQueuedCall(callID);
        // The waiting caller reads the callback invocation itself
        call.response = this;
        synchronized (call) {
            call.responded = true;
            call.notify();
        }
        // Without this wait the reader would read the next command while the caller thread is
        // still consuming the callback's arguments from the same stream; handleMethodInvocation
        // sets the flag once the arguments are read.
        synchronized (this) {
            while (!this.callbackReadDone) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException("Interrupted");
                }
            }
            // Cleared so the next callback waits again.
            this.callbackReadDone = false;
        }
    }

    /**
     * Completes a bind call: reply 16 means success, 23 a missing permission and 7 another error,
     * the last two with a message, as written by handleBindObject. Any other code leaves the call
     * without exception; the finally block wakes the caller even when reading the reply fails.
     */
    protected void handleBindResponse() throws IOException {
        RMICall call = getQueuedCall(IOUtils.readCompressedInt(this.in));
        try {
            byte reply = (byte) readCommand();
            if (reply != (byte) 16) {
                if (reply == (byte) 23) {
                    call.exception = new NoPermissionException(this.in.readUTF());
                } else if (reply == (byte) 7) {
                    call.exception = new OrionRemoteException(this.in.readUTF());
                }
            }
        } finally {
            synchronized (call) {
                call.responded = true;
                call.notify();
            }
        }
    }

    /**
     * Same scheme as handleBindResponse for unbind, with 19 as the success code written by
     * handleUnbindObject.
     */
    protected void handleUnbindResponse() throws IOException {
        RMICall call = getQueuedCall(IOUtils.readCompressedInt(this.in));
        try {
            byte reply = (byte) readCommand();
            if (reply != (byte) 19) {
                if (reply == (byte) 23) {
                    call.exception = new NoPermissionException(this.in.readUTF());
                } else if (reply == (byte) 7) {
                    call.exception = new OrionRemoteException(this.in.readUTF());
                }
            }
        } finally {
            synchronized (call) {
                call.responded = true;
                call.notify();
            }
        }
    }

    /**
     * Answers a lookup request. The reply id is not on the wire: the handler takes the next value
     * of currentCallingCommandID, matching the id the peer's createQueuedCall gave the request.
     * Replies are command 9, the id and a status: 7 with a message for a naming error, 35 with a
     * message when access is refused, 1 when nothing is bound, 2 followed by the object. Each
     * reply is written under the lock on out and skipped when the connection is already gone.
     */
    protected void handleLookupObject() throws IOException {
        String name = this.in.readUTF();
        boolean clientOpmnFlag = this.in.readBoolean();
        int callID = this.currentCallingCommandID;
        this.currentCallingCommandID++;
        Object object;
        try {
            // The peer's announced context, or the server default if none has been received.
            RMIContext context = this.currentRemoteDomain == null ? this.server.defaultContext : this.currentRemoteDomain;
            // When the server's OPMN flag is set and the client's is not, the server administrator
            // name is refused with status 35.
            if (_serverOPMNFlag && !clientOpmnFlag && "java:comp/ServerAdministrator".equals(name)) {
                synchronized (this.out) {
                    if (this.connection == null) {
                        return;
                    }
                    // Brings currentDomain in line with the context used for this request;
                    // setRemoteDomain writes command 25 only if it changed.
                    setRemoteDomain(this.currentRemoteDomain);
                    writeCommand(9);
                    IOUtils.writeCompressedInt(this.out, callID);
                    writeCommand(35);
                    this.out.writeUTF("This operation was denied. The admin.jar utility can not be used to perform operations against OPMN managed OC4J instnaces. Please use Enterprise Manager or dcmctl instead. Refer to the Oracle Application Server 10g Admin Guide or the OC4J User's Guide for more details.");
                    this.out.flush();
                }
                return;
            }
            object = context.lookupLocalObject(name);
        } catch (NamingException e) {
            synchronized (this.out) {
                if (this.connection == null) {
                    return;
                }
                setRemoteDomain(this.currentRemoteDomain);
                writeCommand(9);
                IOUtils.writeCompressedInt(this.out, callID);
                writeCommand(7);
                this.out.writeUTF(e.getMessage() == null ? "Object binding problem, check server configuration" : e.getMessage());
                this.out.flush();
                return;
            }
        }
        synchronized (this.out) {
            if (this.connection == null) {
                return;
            }
            setRemoteDomain(this.currentRemoteDomain);
            // Cluster peers skip the namespace check; others need read access to the name for the
            // logged-in user.
            if (!this.clusterConnection && !this.currentRemoteDomain.getNamespaceAccessController().hasReadAccess(name, this.user, this.connection)) {
                writeCommand(9);
                IOUtils.writeCompressedInt(this.out, callID);
                writeCommand(35);
                this.out.writeUTF(new StringBuffer().append("Not allowed to look up ").append(name).append(", check the namespace-access tag setting in orion-application.xml for details").toString());
                this.out.flush();
            } else {
                writeCommand(9);
                IOUtils.writeCompressedInt(this.out, callID);
                if (object == null) {
                    writeCommand(1);
                    this.out.flush();
                } else {
                    writeCommand(2);
                    try {
                        // A NotSerializableException while writing the object is swallowed after
                        // status 2 has already been written, and the stream is still flushed and
                        // reset.
                        this.out.writeMainObject(object, name);
                    } catch (NotSerializableException e) {
                    }
                    this.out.flush();
                    // reset clears the object stream's table of already written objects, so the
                    // next reply serializes its objects afresh.
                    this.out.reset();
                }
            }
        }
    }

    /**
     * Binds an object sent by the peer in the peer's announced context. The object is read before
     * the permission check, since it has to be consumed from the stream either way; replies are
     * command 15, the id from currentCallingCommandID and status 16, 23 with a message, or 7 with
     * a message.
     */
    protected void handleBindObject() throws IOException {
        String name = this.in.readUTF();
        int callID = this.currentCallingCommandID;
        this.currentCallingCommandID++;
        try {
            Object obj = this.in.readObject();
            if (this.currentRemoteDomain.getNamespaceAccessController().hasWriteAccess(name, this.user, this.connection)) {
                this.currentRemoteDomain.putBinding(name, obj, 3);
                synchronized (this.out) {
                    if (this.connection == null) {
                        return;
                    }
                    writeCommand(15);
                    IOUtils.writeCompressedInt(this.out, callID);
                    writeCommand(16);
                    this.out.flush();
                    return;
                }
            }
            synchronized (this.out) {
                if (this.connection == null) {
                    return;
                }
                writeCommand(15);
                IOUtils.writeCompressedInt(this.out, callID);
                writeCommand(23);
                this.out.writeUTF(new StringBuffer().append("User does not have a bind-permission for ").append(name).toString());
                this.out.flush();
            }
        } catch (ClassNotFoundException e2) {
            // After reporting status 7 the handler also throws, so a class that cannot be loaded
            // ends the connection.
            synchronized (this.out) {
                if (this.connection == null) {
                    return;
                }
                writeCommand(15);
                IOUtils.writeCompressedInt(this.out, callID);
                writeCommand(7);
                this.out.writeUTF(new StringBuffer().append("Class not found: ").append(e2.getMessage()).toString());
                this.out.flush();
                throw new IOException(new StringBuffer().append("Class not found: ").append(e2.getMessage()).toString());
            }
        }
    }

    /**
     * Unbinds a name in the peer's announced context when the user has write access; replies with
     * command 18, the id and status 19, or 23 with a message.
     */
    protected void handleUnbindObject() throws IOException {
        String name = this.in.readUTF();
        int callID = this.currentCallingCommandID;
        this.currentCallingCommandID++;
        if (this.currentRemoteDomain.getNamespaceAccessController().hasWriteAccess(name, this.user, this.connection)) {
            this.currentRemoteDomain.removeBinding(name);
            synchronized (this.out) {
                if (this.connection == null) {
                    return;
                }
                writeCommand(18);
                IOUtils.writeCompressedInt(this.out, callID);
                writeCommand(19);
                this.out.flush();
            }
            return;
        }
        synchronized (this.out) {
            if (this.connection == null) {
                return;
            }
            writeCommand(18);
            IOUtils.writeCompressedInt(this.out, callID);
            writeCommand(23);
            this.out.writeUTF(new StringBuffer().append("User does not have a unbind-permission for ").append(name).toString());
            this.out.flush();
        }
    }

    /**
     * Reads and runs one invocation. The wire carries object id, checksum and a compressed method
     * reference, then the argument count and one value per parameter type. Unresolvable or unknown
     * method ids are answered with command 10 and status 7 after the arguments are drained,
     * unloadable argument classes with status 6, while an unknown object or a checksum mismatch
     * ends the connection. With callback true the thread is a waiting caller rather than the
     * reader, and it signals the reader once the arguments are read.
     */
    protected void handleMethodInvocation(boolean callback, ThreadState state) throws IOException {
        int callID = this.currentCallingCommandID;
        this.currentCallingCommandID++;
        long id = this.in.readLong();
        long checksum = this.in.readLong();
        // 0 announces a new method, -1 a one-off method, anything else a known method id
        int methodID = IOUtils.readCompressedInt(this.in) - 1;
        Method method;
        // Example: the sender's first new method gets id 0 in sentMethods but is sent as 0, so
        // methodID is -1 here and addReceivedMethod stores it at index 0; the next call to it
        // arrives as 1 and maps back to index 0. A tunnel sender writes -1, giving -2, and the
        // method is resolved but not stored.
        if (methodID < 0) {
            String methodClassName = this.in.readUTF();
            String methodName = this.in.readUTF();
            try {
                // Method classes and argument types resolve through overridingLoader when set,
                // otherwise through the class loader of the peer's announced context.
                Class methodClass = Class.forName(methodClassName, true, this.overridingLoader == null ? this.currentRemoteDomain.getClassLoader() : this.overridingLoader);
                int argLength = IOUtils.readCompressedInt(this.in);
                Class[] args = new Class[argLength];
                for (int i = 0; i < argLength; i++) {
                    ClassLoader findLoader = this.overridingLoader == null ? this.currentRemoteDomain.getClassLoader() : this.overridingLoader;
                    args[i] = ClassUtils.findClass(this.in.readUTF(), findLoader);
                }
                method = methodClass.getMethod(methodName, args);
                if (methodID == -1) {
                    addReceivedMethod(method);
                }
            } catch (Throwable t) {
                if (RMIServer.DEBUG) {
                    System.err.println(new StringBuffer().append("ERROR: Unable to find ").append(methodClassName).append(".").append(methodName).append("(...):").toString());
                    t.printStackTrace();
                }
                // The failed method still takes the next index, leaving a null slot, so ids the
                // sender assigns later keep matching; its throwable is kept under that index.
                int badID = this.receivedMethodsLength++;
                if (this.badMethods == null) {
                    this.badMethods = new HashMap();
                }
                this.badMethods.put(new Integer(badID), t);
                // Arguments are read and discarded so the stream is positioned at the next command
                // before the error reply is written.
                int argCount = IOUtils.readCompressedInt(this.in);
                for (int i = 0; i < argCount; i++) {
                    try {
                        this.in.readObject();
                    } catch (Throwable t2) {
                    }
                }
                synchronized (this.out) {
                    if (this.connection == null) {
                        return;
                    }
                    try {
                        writeCommand(10);
                        IOUtils.writeCompressedInt(this.out, callID);
                        writeCommand(7);
                        if (RMIServer.DEBUG) {
                            System.err.println("RMI Exception passing by to client");
                            t.printStackTrace(System.err);
                            t.printStackTrace();
                        }
                        // The resolution error itself travels back as status 7; if it cannot be
                        // serialized nothing more is written, but the finally block still flushes
                        // and resets.
                        this.out.writeException(t);
                    } catch (NotSerializableException e) {
                        if (RMIServer.DEBUG) {
                            e.printStackTrace();
                        }
                        return;
                    } finally {
                        this.out.flush();
                        this.out.reset();
                    }
                    return;
                }
            }
        } else {
            // An id beyond the table cannot match anything the peer announced, so the connection
            // is dropped.
            if (methodID >= this.receivedMethodsLength) {
                disconnect("Invalid method id", true);
                return;
            }
            method = this.receivedMethods[methodID];
            // A null slot is a method that failed to resolve when it was announced.
            if (method == null) {
                int argCount = IOUtils.readCompressedInt(this.in);
                for (int i = 0; i < argCount; i++) {
                    try {
                        this.in.readObject();
                    } catch (Throwable t2) {
                    }
                }
                synchronized (this.out) {
                    if (this.connection == null) {
                        return;
                    }
                    try {
                        writeCommand(10);
                        IOUtils.writeCompressedInt(this.out, callID);
                        writeCommand(7);
                        Throwable t = null;
                        if (this.badMethods != null) {
                            t = (Throwable) this.badMethods.get(new Integer(methodID));
                        }
                        if (t == null) {
                            t = new NoSuchMethodError();
                        }
                        if (RMIServer.DEBUG) {
                            System.err.println("RMI Exception passing by to client");
                            t.printStackTrace(System.err);
                            t.printStackTrace();
                        }
                        this.out.writeException(t);
                    } catch (NotSerializableException e) {
                    } finally {
                        this.out.flush();
                        this.out.reset();
                    }
                    return;
                }
            }
        }
        if (RMIServer.DEBUG) {
            System.out.println(new StringBuffer().append("Call: ").append(method).toString());
        }
        int argCount = IOUtils.readCompressedInt(this.in);
        BoundObject object;
        synchronized (this.usedObjects) {
            object = (BoundObject) this.usedObjects.get(id);
        }
        Class[] paramTypes = method.getParameterTypes();
        // On a special tunnel connection a missing object means the exported objects are not known
        // to this request; the arguments are consumed and command 53 tells the client to fail
        // over. Elsewhere it ends the connection.
        if (object == null) {
            if (this.special) {
                try {
                    for (int i = 0; i < argCount; i++) {
                        this.in.readType(paramTypes[i]);
                    }
                } catch (ClassNotFoundException e) {
                    if (RMIServer.DEBUG) {
                        System.out.println(new StringBuffer().append("Got ClassNotFoundException when reading parameters in rmi/http failover case").append(e.getMessage()).toString());
                    }
                    throw new IOException(e.getMessage());
                }
                sendFailoverMessage();
                return;
            }
            throw new IOException("Invalid/gc'ed object");
        }
        if (object == null) {
            synchronized (this.out) {
                if (this.connection == null) {
                    return;
                }
                writeCommand(10);
                IOUtils.writeCompressedInt(this.out, callID);
                writeCommand(1);
                this.out.flush();
                return;
            }
        }
        // The checksum sent with the call must equal the one stored with the exported object,
        // otherwise the connection is ended.
        if (object.checksum != checksum) {
            if (this.bdebug >= 1) {
                System.out.println(new StringBuffer().append("RMIConnection: checksum mismatch object.checksum = ").append(object.checksum).append(" object.object = ").append(object.object).append(" checksum = ").append(checksum).toString());
            }
            throw new IOException("Invalid checksum");
        }
        Object[] args = new Object[argCount];
        try {
            for (int i = 0; i < argCount; i++) {
                args[i] = this.in.readType(paramTypes[i]);
            }
        } catch (ClassNotFoundException e) {
            // An argument class that cannot be loaded is reported with status 6 and the
            // exception's message, or an empty string, without ending the connection.
            synchronized (this.out) {
                if (this.connection == null) {
                    return;
                }
                writeCommand(10);
                IOUtils.writeCompressedInt(this.out, callID);
                writeCommand(6);
                String message = e.getMessage();
                if (message == null) {
                    message = "";
                }
                this.out.writeUTF(message);
                this.out.flush();
                return;
            }
        }
        // Uses currentCaller when one has been set, otherwise the user authenticated at login.
        User caller = this.currentCaller;
        if (caller == null) {
            caller = this.user;
        }
        RMICallHandler handler = new RMICallHandler(this, method, object.object, args, callID, caller, this.currentTransaction);
        handler.objectId = new Long(object.id);
        // A callback runs on the caller thread that received it: the reader is released first,
        // since it waits in handleInvocationCallback for callbackReadDone, then the call runs
        // inline with the current transaction.
        if (callback) {
            synchronized (this) {
                this.callbackReadDone = true;
                notify();
            }
            state.transaction = this.currentTransaction;
            handler.run(state.thread);
            return;
        }
        // Multithreaded connections hand the call to the pool so the reader can go on reading;
        // otherwise it runs on the reader thread, which reads no further command until the call
        // finishes.
        if (this.multithreaded) {
            this.server.getThreadPool().launch(handler);
            return;
        }
        state.transaction = this.currentTransaction;
        handler.run(state.thread);
    }

    /**
     * Removes an exported object on the peer's request, releases it if it is a ReleasableResource
     * and acknowledges with command 52 and the id; an unknown id is acknowledged as well. A write
     * failure disconnects instead of throwing.
     */
    protected void handleObjectRelease(long objectID) {
        BoundObject e = null;
        synchronized (this.usedObjects) {
            Object removed = this.usedObjects.remove(objectID);
            if (removed != null) {
                e = (BoundObject) removed;
            }
        }
        if (!(e == null || e.object == null || !(e.object instanceof ReleasableResource))) {
            ((ReleasableResource) e.object).releaseResource();
        }
        try {
            synchronized (this.out) {
                writeCommand(52);
                this.out.writeLong(objectID);
                this.out.flush();
            }
        } catch (IOException ioe) {
            disconnect(new StringBuffer().append("Error while sending release objects response: ").append(ioe.getMessage()).toString(), true);
        }
    }

    /**
     * Releases every exported ReleasableResource before resetState discards the table; any
     * Throwable is logged to the application when one is known and otherwise dropped.
     */
    synchronized void releaseReleasableObjects() {
        try {
            Iterator e = this.usedObjects.values().iterator();
            while (e.hasNext()) {
                BoundObject wrapper = (BoundObject) e.next();
                if (wrapper.object != null && (wrapper.object instanceof ReleasableResource)) {
                    ((ReleasableResource) wrapper.object).releaseResource();
                }
            }
        } catch (Throwable t) {
            if (this.application != null) {
                this.application.log("Caught exception releasing the object when the connection is going down", t);
            }
        }
    }

    /**
     * Registers an outgoing call before its request is written, so a reply arriving at once
     * already finds it; ids come from currentCommandID under the callMap lock.
     */
    protected RMICall createQueuedCall() {
        RMICall call;
        synchronized (this.callMap) {
            call = new RMICall();
            call.responded = false;
            call.id = this.currentCommandID;
            this.currentCommandID++;
            this.callMap.put(new Integer(call.id), call);
        }
        return call;
    }

    /**
     * Blocks until the call is answered. responded is checked under the call's monitor, so a
     * notify delivered before this thread started waiting is not lost. Interruption is treated as
     * a broken connection: it disconnects and throws IOException carrying the disconnect message.
     */
    public void waitFor(RMICall call) throws IOException {
        try {
            synchronized (call) {
                if (call.responded) {
                    return;
                }
                call.wait();
            }
        } catch (InterruptedException e) {
            disconnect(new StringBuffer().append("Interrupted: ").append(e.getMessage()).toString(), true);
            throw new IOException(new StringBuffer().append("Disconnected: ").append(this.disconnectMessage).toString());
        }
    }

    /**
     * Sends one invocation and waits for its result. Under the lock on out it queues the call,
     * announces context, transaction and caller changes, then writes command 4, or 50 when the
     * current thread is itself serving a call from this connection, followed by the method
     * reference and arguments. It then waits, records transaction state returned with the answer
     * and either returns the value, rethrows the remote exception or, when the peer calls back,
     * handles that callback on this thread and waits again.
     */
    public Object invokeMethod(RMIContext context, long id, long checksum, Method method, Object[] args) throws Throwable {
        RMICall call = null;
        try {
            synchronized (this.out) {
                if (this.connection == null) {
                    // A connection without a network link fails at once with the first disconnect
                    // message, or a placeholder when there is none.
                    throw new RMIConnectionException(new StringBuffer().append("Disconnected: ").append(this.disconnectMessage == null ? "(No message)" : this.disconnectMessage).toString(), 1);
                }
                call = createQueuedCall();
                call.context = context;
                call.type = method.getReturnType();
                call.objectId = new Long(id);
                setRemoteDomain(context);
                try {
                    ThreadState state = ThreadState.getCurrentState();
                    if (this.clusterConnection) {
                        // The reader thread cannot wait for its own answer, so such a call returns
                        // the default ObjectUtils gives for the return type and sends nothing.
                        if (state.thread == this.readerThread) {
                            return ObjectUtils.getDefaultValue(method.getReturnType());
                        }
                        // Command 26 subcommand 1 tells the cluster peer which transaction
                        // following calls belong to: false for none, or the id, addRMIConnection's
                        // result, which the peer treats as marking a new transaction, and whether
                        // the status is 1, which the peer turns into setRollbackOnly when its own
                        // status is 0.
                        if (state.transaction != this.currentRemoteTransaction) {
                            writeCommand(26);
                            writeCommand(1);
                            if (state.transaction == null) {
                                this.out.writeBoolean(false);
                            } else {
                                this.out.writeBoolean(true);
                                writeTransactionID(state.transaction);
                                this.out.writeBoolean(state.transaction.addRMIConnection(this));
                                this.out.writeBoolean(state.transaction.getStatus() == 1);
                            }
                            this.currentRemoteTransaction = state.transaction;
                        }
                        User user = state.getUser();
                        if (user == null && !this.clusterConnection) {
                            throw new InternalError("Attempted call without user identity");
                        }
                        // Command 24 carries the application name and user name; an empty user
                        // name stands for the anonymous user, which handleCahngeUser maps to the
                        // peer's anonymous user.
                        if (user != this.currentCaller || this.currentCaller == null) {
                            this.currentCaller = user;
                            writeCommand(24);
                            String userDomain = state.contextContainer == null ? context.domain : state.contextContainer.getApplication().getName();
                            this.out.writeUTF(userDomain == null ? "" : userDomain);
                            if (this.server.server != null && (user == null || user == this.server.server.getAnonymousUser())) {
                                this.out.writeUTF("");
                            } else {
                                this.out.writeUTF(user.getName());
                            }
                        }
                    } else {
                        // Non-cluster connections track client transactions instead: the entry for
                        // the called object wins over the one for the calling thread, and a change
                        // is announced with command 37 subcommand 1 and the transaction's server
                        // id and id bytes.
                        if (this.clientTransactions != null || this.currentClientTransaction != null) {
                            RMIClientTransaction transaction;
                            synchronized (this.clientTransactions) {
                                transaction = (RMIClientTransaction) this.clientTransactions.get(call.objectId);
                                if (transaction == null) {
                                    transaction = (RMIClientTransaction) this.clientTransactions.get(Thread.currentThread());
                                }
                            }
                            if (transaction != this.currentClientTransaction) {
                                this.currentClientTransaction = transaction;
                                writeCommand(37);
                                writeCommand(1);
                                if (transaction == null) {
                                    this.out.writeBoolean(false);
                                } else {
                                    this.out.writeBoolean(true);
                                    this.out.writeLong(transaction.serverID);
                                    this.out.writeShort(transaction.id.length);
                                    this.out.write(transaction.id.data, transaction.id.offset, transaction.id.length);
                                }
                            }
                        }
                        if (state.thread == this.readerThread) {
                            return ObjectUtils.getDefaultValue(method.getReturnType());
                        }
                    }
                    // A thread already running an incoming call from this connection sends command
                    // 50 with that call's id, so the peer routes the request to its thread waiting
                    // for that call instead of handling it on its reader.
                    if (state.rmiHandler != null && state.rmiHandler.connection == this) {
                        writeCommand(50);
                        IOUtils.writeCompressedInt(this.out, state.rmiHandler.callID);
                    } else {
                        writeCommand(4);
                    }
                    this.out.writeLong(id);
                    this.out.writeLong(checksum);
                    // The first time a method is sent it is described by class name, method name
                    // and parameter type names. Over a non-tunnel connection it also gets the next
                    // id from sentMethodsLength, written as 0, and the peer stores it at the same
                    // index; over a tunnel it is written as -1 and described again on every call.
                    // Known methods go as id plus one.
                    Integer methodID = (Integer) this.sentMethods.get(method);
                    if (methodID == null) {
                        if (!isHttpTunnel()) {
                            methodID = new Integer(this.sentMethodsLength++);
                            this.sentMethods.put(method, methodID);
                            IOUtils.writeCompressedInt(this.out, 0);
                        } else {
                            IOUtils.writeCompressedInt(this.out, -1);
                        }
                        this.out.writeUTF(method.getDeclaringClass().getName());
                        this.out.writeUTF(method.getName());
                        Class[] methodArgs = method.getParameterTypes();
                        IOUtils.writeCompressedInt(this.out, methodArgs.length);
                        for (int i = 0; i < methodArgs.length; i++) {
                            this.out.writeUTF(methodArgs[i].getName());
                        }
                    } else {
                        IOUtils.writeCompressedInt(this.out, methodID.intValue() + 1);
                    }
                    // Arguments are written with the declared parameter types so the receiver
                    // reads each with readType for the same type; a null args array is sent as
                    // zero arguments.
                    if (args == null) {
                        IOUtils.writeCompressedInt(this.out, 0);
                    } else {
                        IOUtils.writeCompressedInt(this.out, args.length);
                        Class[] types = method.getParameterTypes();
                        for (int i = 0; i < args.length; i++) {
                            this.out.writeType(types[i], args[i]);
                        }
                    }
                } finally {
                    // In a finally block so the request is flushed even when writing failed
                    // partway. Over the proxy tunnel the flush becomes an HTTP post tracked by
                    // tunnelCall, and this thread waits for it before waiting for the actual
                    // answer.
                    if (isHttpTunnel() && this.connection != null && this.connection instanceof HttpTunnelProxyConnection) {
                        RMICall tunnelCall = new RMICall();
                        ((HttpTunnelProxyConnection) this.connection).setCurrentCall(tunnelCall);
                        synchronized (tunnelCall) {
                            this.out.flush();
                            this.out.reset();
                            waitFor(tunnelCall);
                        }
                        if (tunnelCall.exception != null) {
                            if (tunnelCall.exception instanceof NotSerializableException) {
                                throw new OrionRemoteException(new StringBuffer().append("Error marshalling objects: ").append(tunnelCall.exception).toString(), tunnelCall.exception);
                            }
                            if (tunnelCall.exception instanceof IOException) {
                                throw new RMIConnectionException(tunnelCall.exception.getMessage(), 1);
                            }
                        }
                    } else {
                        // reset after each request keeps the object stream from writing
                        // back-references to objects sent in earlier calls.
                        this.out.flush();
                        this.out.reset();
                    }
                }
            }
        } catch (IOException e) {
            // Serialization problems become OrionRemoteException; any other write failure becomes
            // RMIConnectionException with code 1.
            if (e instanceof NotSerializableException) {
                throw new OrionRemoteException(new StringBuffer().append("Error marshalling objects: ").append(e).toString(), e);
            }
            throw new RMIConnectionException(e.getMessage(), 1);
        }
        // Loops only for callbacks: each pass waits for the same call id, and a callback re-queues
        // it before this thread handles the incoming invocation.
        while (true) {
            waitFor(call);
            // An answer that carried transaction state updates it here: on a client the table
            // entry for the key is added, replaced or removed, on a server the marker clears the
            // thread's transaction; which branch applies depends on whether server.server is null.
            if (call.transaction != null) {
                ThreadState state = ThreadState.getCurrentState();
                // the transaction a UserTransaction call leaves stays with the calling thread, another one with the called object
                Object key = method.getDeclaringClass() == UserTransaction.class ? (Object) Thread.currentThread() : call.objectId;
                // "<no transaction>" is the marker set when the server ended the transaction
                if (call.transaction == "<no transaction>") {
                    if (this.server.server == null) {
                        synchronized (this) {
                            if (this.clientTransactions != null) {
                                this.clientTransactions.remove(key);
                            }
                        }
                    } else {
                        state.transaction = null;
                    }
                } else if (this.server.server == null) {
                    synchronized (this) {
                        if (this.clientTransactions == null) {
                            this.clientTransactions = new HashMap();
                        }
                        this.clientTransactions.put(key, call.transaction);
                    }
                }
            }
            if (call.exception != null) {
                if (RMIServer.DEBUG) {
                    System.err.println("Prewritten trace: ");
                    call.exception.printStackTrace(System.err);
                }
                EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
                // Checked exceptions the method declares are rethrown as they are and undeclared
                // checked ones are wrapped in OrionRemoteException, while runtime exceptions,
                // errors and RMIConnectionException pass unchanged.
                if (!(call.exception instanceof RuntimeException) && !(call.exception instanceof Error) && !(call.exception instanceof RMIConnectionException)) {
                    Class[] exceptionTypes = method.getExceptionTypes();
                    if (exceptionTypes != null) {
                        for (int i = 0; i < exceptionTypes.length; i++) {
                            if (exceptionTypes[i].isAssignableFrom(call.exception.getClass())) {
                                throw call.exception;
                            }
                        }
                    }
                    throw new OrionRemoteException(new StringBuffer().append("Invocation error: ").append(call.exception).toString(), call.exception);
                }
                throw call.exception;
            }
            Object response = call.response;
            // Any value other than this connection is the real answer, including null.
            if (response != this) {
                return call.response;
            }
            // The remote side called back into this client before answering
            response = null;
            // The call goes back into callMap under its old id, because the peer answers it with
            // that id once the callback is done.
            call.responded = false;
            synchronized (this.callMap) {
                this.callMap.put(new Integer(call.id), call);
            }
            handleMethodInvocation(true, ThreadState.getCurrentState());
        }
    }

    /**
     * Replaces the exception's stack trace with the current local one through fillInStackTrace, so
     * it points at the place where the remote failure surfaces here; with debug on it also logs
     * the exception.
     */
    public void EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(Throwable exception) {
        if (RMIServer.DEBUG) {
            System.out.println(new StringBuffer().append("Exception passing by from remote server: ").append(exception).toString());
        }
        exception.fillInStackTrace();
    }

    /**
     * Takes a pending call out of callMap by id. A missing entry throws IOException naming the id,
     * which ends the reader loop when called from a response handler.
     */
    protected RMICall getQueuedCall(int callID) throws IOException {
        synchronized (this.callMap) {
            Integer key = new Integer(callID);
            RMICall call = (RMICall) this.callMap.get(key);
            if (call != null && call.id == callID) {
                this.callMap.remove(key);
                return call;
            }
            if (call != null) {
                throw new IOException("Id does not match!!");
            }
        }
        throw new IOException(new StringBuffer().append("No such queue item: ").append(callID).toString());
    }

    /**
     * Completes an invocation. An optional status 51 comes first with the transaction the peer
     * left active: true plus server id and id bytes creates an RMIClientTransaction, false removes
     * the object's entry and marks the call with the no-transaction text. Then status 5 carries
     * the return value, read for the method's return type, 7 a thrown exception, and any other
     * status a message. The waiting caller is notified in every case.
     */
    protected void handleMethodInvocationResponse() throws IOException {
        RMICall call = getQueuedCall(IOUtils.readCompressedInt(this.in));
        try {
            byte reply = (byte) readCommand();
            if (reply == (byte) 51) {
                if (this.in.readBoolean()) {
                    long serverID = this.in.readLong();
                    int size = this.in.readShort();
                    byte[] data = new byte[size];
                    this.in.readFully(data);
                    ByteString str = new ByteString(data);
                    if (this.clientTransactions == null) {
                        this.clientTransactions = new HashMap();
                    }
                    call.transaction = new RMIClientTransaction(this, serverID, str, true);
                } else {
                    synchronized (this) {
                        if (this.clientTransactions != null) {
                            // An object id of -1 is only printed; no entry is removed for it.
                            if (call.objectId.longValue() != -1) {
                                this.clientTransactions.remove(call.objectId);
                            } else {
                                System.out.println("call.objectId = -1");
                            }
                        }
                    }
                    call.transaction = "<no transaction>";
                }
                reply = (byte) readCommand();
            }
            if (reply == (byte) 5) {
                try {
                    // The return value is deserialized in the context the call was made in, and
                    // the previous remote context is restored afterwards even on failure.
                    RMIContext contextToRestore = this.currentRemoteDomain;
                    try {
                        this.currentRemoteDomain = call.context;
                        try {
                            call.response = this.in.readType(call.type);
                        } catch (InvalidClassException e) {
                            call.exception = new UnmarshalException(new StringBuffer().append("Error deserializing return-value: ").append(e).toString());
                        } catch (NotSerializableException e) {
                            call.exception = new UnmarshalException(new StringBuffer().append("Error deserializing return-value: ").append(e).toString());
                        }
                    } finally {
                        this.currentRemoteDomain = contextToRestore;
                    }
                } catch (ObjectStreamException e1) {
                    // Besides failing this call, a stream or class-loading error here drops the
                    // connection; throwException false leaves other pending callers without an
                    // exception.
                    call.exception = new UnmarshalException(new StringBuffer().append("Error deserializing return-value: ").append(e1.getMessage()).toString(), e1);
                    disconnect(new StringBuffer().append("Error deserializing return-value: ").append(e1.getMessage()).toString(), false);
                } catch (ClassNotFoundException e) {
                    call.exception = new UnmarshalException(new StringBuffer().append("Error deserializing return-value: ").append(e.getMessage()).toString(), e);
                    disconnect(new StringBuffer().append("Error deserializing return-value: ").append(e.getMessage()).toString(), false);
                }
            } else if (reply == (byte) 7) {
                RMIContext contextToRestore2 = this.currentRemoteDomain;
                try {
                    this.currentRemoteDomain = call.context;
                    try {
                        call.exception = (Throwable) this.in.readObject();
                        // Exceptions of this type are passed the peer's address and this
                        // connection's user name through receive.
                        if (call.exception instanceof OrionRemoteException) {
                            ((OrionRemoteException) call.exception).receive(this.connection.getInetAddress(), this.username);
                        }
                    } catch (ClassNotFoundException e5) {
                        call.exception = new OrionRemoteException(new StringBuffer().append("Class not found: ").append(e5.getMessage()).toString(), e5);
                    } catch (NotSerializableException e6) {
                        call.exception = new OrionRemoteException(new StringBuffer().append("Error marshalling objects: ").append(e6).toString(), e6);
                    } catch (ObjectStreamException e7) {
                        call.exception = new UnmarshalException(new StringBuffer().append("Error deserializing exception-value: ").append(e7.getMessage()).toString(), e7);
                    } catch (IOException e8) {
                        call.exception = new OrionRemoteException(new StringBuffer().append("Error reading exception: ").append(e8).toString(), e8);
                    }
                } finally {
                    this.currentRemoteDomain = contextToRestore2;
                }
            } else {
                // Any other status is followed by a message that becomes part of the error text.
                String s = this.in.readUTF();
                call.exception = new OrionRemoteException(new StringBuffer().append("Method invocation failed (Invalid return command: ").append(reply).append(") ").append(s).toString());
            }
        } finally {
            synchronized (call) {
                call.responded = true;
                call.notify();
            }
        }
    }

    /**
     * Looks up a name on the server: connects if necessary, writes command 3 with the name and the
     * context's OPMN flag, and waits. Status 1 leaves the response null, which is returned as is
     * unless the connection has meanwhile been dropped with a message.
     */
    public Object lookup(RMIContext domain, String name) throws IOException, NamingException {
        boolean opmnFlag = domain.getOpmnFlag();
        connect();
        if (RMIServer.DEBUG) {
            System.out.println(new StringBuffer().append("User ").append(this.user).append(" is looking up ").append(name).append(" in ").append(domain).append(" (").append(domain.getApplicationContext()).append(")").toString());
        }
        RMICall call;
        synchronized (this.out) {
            call = createQueuedCall();
            call.context = domain;
            setRemoteDomain(domain);
            writeCommand(3);
            this.out.writeUTF(name);
            this.out.writeBoolean(opmnFlag);
            // Over the proxy tunnel the flush is a post tracked by tunnelCall; its failure is
            // rethrown as IOException before waiting for the lookup answer.
            if (isHttpTunnel() && this.connection != null && this.connection instanceof HttpTunnelProxyConnection) {
                RMICall tunnelCall = new RMICall();
                ((HttpTunnelProxyConnection) this.connection).setCurrentCall(tunnelCall);
                synchronized (tunnelCall) {
                    this.out.flush();
                    waitFor(tunnelCall);
                }
                if (tunnelCall.exception != null) {
                    if (tunnelCall.exception instanceof IOException) {
                        throw (IOException) tunnelCall.exception;
                    }
                    throw new IOException(tunnelCall.exception.getMessage());
                }
            } else {
                this.out.flush();
            }
        }
        // Waiting happens outside the lock on out so other threads can send while this one blocks.
        waitFor(call);
        if (call.exception != null) {
            EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
            if (call.exception instanceof IOException) {
                throw (IOException) call.exception;
            }
            if (call.exception instanceof NoPermissionException) {
                throw (NoPermissionException) call.exception;
            }
            throw (RuntimeException) call.exception;
        }
        if (call.response == null && this.disconnectMessage != null) {
            throw new OrionRemoteException(new StringBuffer().append("Disconnected: ").append(this.disconnectMessage).toString());
        }
        return call.response;
    }

    /** Flushes a call's command; over the HTTP tunnel the post is registered first, as lookup does. */
    private void flushCall() throws IOException {
        if (isHttpTunnel() && this.connection instanceof HttpTunnelProxyConnection) {
            RMICall tunnelCall = new RMICall();
            ((HttpTunnelProxyConnection) this.connection).setCurrentCall(tunnelCall);
            // Holding tunnelCall's monitor across the flush and waitFor means a notify issued
            // under that monitor can only arrive once wait has released it.
            synchronized (tunnelCall) {
                this.out.flush();
                waitFor(tunnelCall);
            }
            // A failure of the post that is not an IOException is converted to one with the same
            // message.
            if (tunnelCall.exception != null) {
                throw tunnelCall.exception instanceof IOException ? (IOException) tunnelCall.exception : new IOException(tunnelCall.exception.getMessage());
            }
        } else {
            this.out.flush();
        }
    }

    /**
     * Completes a lookup: status 35 is a refusal and 7 a naming error, both with a message; 2 is
     * followed by the object, deserialized in the call's context; status 1 leaves the response
     * null. An IOException while reading the object is stored for the caller and also rethrown,
     * ending the reader loop.
     */
    public void handleLookupResponse() throws IOException {
        RMICall call = getQueuedCall(IOUtils.readCompressedInt(this.in));
        try {
            byte reply = (byte) readCommand();
            if (reply == (byte) 35) {
                call.exception = new NoPermissionException(this.in.readUTF());
            } else if (reply == (byte) 2) {
                try {
                    RMIContext contextToRestore = this.currentRemoteDomain;
                    this.currentRemoteDomain = call.context;
                    try {
                        call.response = this.in.readObject();
                    } finally {
                        this.currentRemoteDomain = contextToRestore;
                    }
                } catch (ClassNotFoundException e2) {
                    call.exception = new OrionRemoteException(new StringBuffer().append("ClassNotFoundException: ").append(e2.getMessage()).toString());
                } catch (IOException e) {
                    call.exception = e;
                    throw e;
                }
            } else if (reply == (byte) 7) {
                call.exception = new RemoteException(this.in.readUTF());
            }
        } finally {
            synchronized (call) {
                call.responded = true;
                call.notify();
            }
        }
    }

    /**
     * Sends command 17 with the name and waits for handleUnbindResponse. A connect failure becomes
     * OrionRemoteException naming host and port; a write failure other than
     * NotSerializableException disconnects first.
     */
    public void unbind(RMIContext context, String name) throws IOException, NamingException {
        if (this.out == null) {
            try {
                connect();
            } catch (IOException e) {
                RemoteException re = new OrionRemoteException(new StringBuffer().append("Unable to connect to ").append(this.address).append(":").append(this.port).append(": ").append(e.getMessage()).toString(), e);
                throw re;
            }
        }
        RMICall call;
        try {
            synchronized (this.out) {
                call = createQueuedCall();
                call.context = context;
                setRemoteDomain(context);
                writeCommand(17);
                this.out.writeUTF(name);
                flushCall();
            }
        } catch (IOException e) {
            if (e instanceof NotSerializableException) {
                throw e;
            }
            disconnect(new StringBuffer().append("RMIConnection.unbind IO Error: ").append(e.getMessage()).toString(), true);
            RemoteException re = new OrionRemoteException(new StringBuffer().append("IO Error: ").append(e.getMessage()).toString(), e);
            throw re;
        }
        waitFor(call);
        if (call.exception != null) {
            EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
            if (call.exception instanceof IOException) {
                throw (IOException) call.exception;
            }
            throw (RuntimeException) call.exception;
        }
    }

    /**
     * Like unbind, with command 14 and the value written by writeMainObject; flush and reset run
     * in finally, so a value that fails to serialize still leaves the request flushed and the
     * stream reset, and its NotSerializableException reaches the caller without a disconnect.
     */
    public void bind(RMIContext context, String name, Object value) throws IOException, NamingException {
        if (this.out == null) {
            try {
                connect();
            } catch (IOException e) {
                RemoteException re = new OrionRemoteException(new StringBuffer().append("Unable to connect to ").append(this.address).append(":").append(this.port).append(": ").append(e.getMessage()).toString(), e);
                throw re;
            }
        }
        RMICall call;
        try {
            synchronized (this.out) {
                call = createQueuedCall();
                call.context = context;
                setRemoteDomain(context);
                writeCommand(14);
                this.out.writeUTF(name);
                try {
                    this.out.writeMainObject(value, name);
                } finally {
                    flushCall();
                    this.out.reset();
                }
            }
        } catch (IOException e) {
            if (e instanceof NotSerializableException) {
                throw e;
            }
            disconnect(new StringBuffer().append("RMIConnection.bind IO Error: ").append(e.getMessage()).toString(), true);
            RemoteException re = new OrionRemoteException(new StringBuffer().append("IO Error: ").append(e.getMessage()).toString(), e);
            throw re;
        }
        waitFor(call);
        if (call.exception != null) {
            EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
            if (call.exception instanceof IOException) {
                throw (IOException) call.exception;
            }
            throw (RuntimeException) call.exception;
        }
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Tears the connection down once; later calls only keep the first message. If streams are
     * still open it sends command 22 with the message, closes output, connection and input,
     * unbinds objects bound through this connection, saves the call counter for a special session,
     * resets every table and counter and disconnects the dynamic class loaders. Pending callers
     * are woken before the teardown on a server and after it on a client; with throwException
     * false they wake without an exception.
     */
    public void disconnect(String message, boolean throwException) {
        if (this.bdebug >= 1) {
            System.out.println(new StringBuffer().append(this).append(". disconnect(). dumping stack trace..").toString());
            Thread.dumpStack();
        }
        if (SystemUtils.getSystemBoolean("rmi.verbose", false)) {
            System.out.println(new StringBuffer().append("Disconnected: ").append(message).toString());
        }
        if (this.disconnectMessage == null) {
            this.disconnectMessage = message;
        }
        // Copied before resetState clears clientTransactions, so the rollback loop at the end
        // still sees the transactions that were open.
        Map openTransactions = this.clientTransactions;
        if (this.bufferOut != null && this.connection != null) {
            if (this.connection == null) {
                return;
            }
            this.currentConnectionID++;
            // On a server, pending callers are released before closing; a client does it at the
            // end, also when the connection was already gone.
            if (!this.client) {
                notifyQueuedThreads(message, throwException);
            }
            if (this.bufferOut != null) {
                synchronized (this.bufferOut) {
                    try {
                        // Writes through out when the object stream exists, otherwise straight to
                        // the buffer, which happens when the handshake never created out.
                        OutputStream writeOut = this.out == null ? this.bufferOut : this.out;
                        // 22 is the command the peer's read loop dispatches to its own disconnect.
                        IOUtils.writeCompressedInt(writeOut, 22);
                        IOUtils.writeUTF(writeOut, message);
                        writeOut.flush();
                    } catch (IOException ioe) {
                        if (RMIServer.DEBUG) {
                            ioe.printStackTrace();
                        }
                    }
                    try {
                        if (this.out != null) {
                            this.out.close();
                        }
                    } catch (IOException ioe) {
                        if (RMIServer.DEBUG) {
                            ioe.printStackTrace();
                        }
                    }
                    try {
                        if (this.connection != null) {
                            this.connection.close();
                            this.connection = null;
                        }
                    } catch (IOException ioe) {
                        if (RMIServer.DEBUG) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
            try {
                if (this.in != null) {
                    this.in.close();
                }
            } catch (IOException ioe) {
                if (RMIServer.DEBUG) {
                    ioe.printStackTrace();
                }
            }
            this.connectionOut = null;
            this.bufferOut = null;
            this.bufferIn = null;
            this.server.unbindAll(this);
            // A special tunnel connection ends with each request, so its call counter goes into
            // the session for restoreSessionState to pick up.
            if (this.special && this.hsession != null) {
                try {
                    this.hsession.setAttribute("rmi.calls", new Integer(this.currentCallingCommandID));
                } catch (Throwable th2) {
                }
            }
            // resetState also releases exported ReleasableResource objects unless the connection
            // is special.
            resetState();
            if (this.hsession != null) {
                try {
                    this.hsession.setAttribute("disconnect", "true");
                } catch (Throwable th2) {
                }
            }
            if (this.dynamicLoaders != null) {
                synchronized (this.dynamicLoaders) {
                    Collection collection = this.dynamicLoaders.values();
                    Iterator it = collection.iterator();
                    while (it.hasNext()) {
                        Object loader = it.next();
                        if (loader instanceof RMIClassLoader) {
                            ((RMIClassLoader) loader).disconnect();
                        }
                    }
                    this.dynamicLoaders.clear();
                }
            }
            this.overridingLoader = null;
        }
        if (this.client) {
            notifyQueuedThreads(message, throwException);
        }
        // On a server, transactions still open for the departed peer are rolled back unless their
        // status is 3 or 4; a rollback failure is logged and its entry removed when an application
        // is known.
        if (this.server.server != null) {
            synchronized (this) {
                if (openTransactions != null) {
                    Iterator iterator = openTransactions.values().iterator();
                    while (iterator.hasNext()) {
                        ApplicationServerTransaction tx = (ApplicationServerTransaction) iterator.next();
                        try {
                            if (tx != null && (tx.getStatus() != 4 && tx.getStatus() != 3)) {
                                tx.rollback(true, new StringBuffer().append("RMI client disconnected Rollback: tx=").append(tx).toString());
                            }
                        } catch (Throwable t) {
                            if (this.application != null) {
                                this.application.log(new LogEvent("Error rolling back transaction after RMI client disconnect", t));
                                if (RMIServer.DEBUG) {
                                    System.err.println(new StringBuffer().append("Error rolling back transaction after RMI client disconnect").append(tx).append(" ").append(t).toString());
                                }
                                t.printStackTrace(System.err);
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wakes every pending caller, failing each with a disconnect exception when throwException is
     * true. A client first swaps in an empty call map and restarts ids at zero, so calls after a
     * reconnect number from zero like the new server's counter, while the old map is drained under
     * its own lock.
     */
    private void notifyQueuedThreads(String message, boolean throwException) {
        HashMap localMap = this.callMap;
        synchronized (localMap) {
            if (this.client) {
                this.callMap = new HashMap(2600);
                this.currentCommandID = 0;
            }
            Iterator i = localMap.values().iterator();
            while (i.hasNext()) {
                RMICall call = (RMICall) i.next();
                synchronized (call) {
                    if (throwException) {
                        call.exception = new OrionRemoteException(new StringBuffer().append("Disconnected: ").append(message).toString());
                    }
                    call.responded = true;
                    call.notify();
                }
            }
        }
    }

    /**
     * Two connections are equal when they target the same address and port with the same user name
     * and password, where null matches only null.
     */
    public boolean equals(Object o) {
        try {
            if (!(o instanceof RMIConnection)) {
                return false;
            }
            RMIConnection con = (RMIConnection) o;
            if (con.port != this.port || !con.address.equals(this.address)) {
                return false;
            }
            if (con.username != null) {
                if (!con.username.equals(this.username)) {
                    return false;
                }
            } else if (this.username != null) {
                return false;
            }
            if (con.password != null) {
                return con.password.equals(this.password);
            }
            return this.password == null;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Queues a released proxy's object id. Unless the server releases objects in the background,
     * the queue is sent once it holds more than ten ids, so the eleventh release sends all eleven;
     * a disconnected connection drops the id.
     */
    void releaseObject(long objectID) {
        synchronized (this.out) {
            if (this.connection == null) {
            } else {
                this.releaseQueue.add(new Long(objectID));
                if (!(this.server.isObjectReleaseInBackground() || this.releaseQueue.size() <= 10)) {
                    releaseObjects();
                }
            }
        }
    }

    /**
     * Sends command 8 with each queued id in one flush and lowers lockedRemoteObjects by the
     * number sent; a write failure disconnects instead of throwing.
     */
    public void releaseObjects() {
        if (this.out != null) {
            try {
                synchronized (this.out) {
                    if (this.connection == null) {
                        return;
                    }
                    if (this.releaseQueue.size() > 0) {
                        for (int i = 0; i < this.releaseQueue.size(); i++) {
                            writeCommand(8);
                            this.out.writeLong(((Number) this.releaseQueue.get(i)).longValue());
                        }
                        this.out.flush();
                        this.lockedRemoteObjects -= this.releaseQueue.size();
                        this.releaseQueue.clear();
                    }
                }
            } catch (IOException ioe) {
                disconnect(new StringBuffer().append("Error while releasing objects: ").append(ioe.getMessage()).toString(), true);
            }
        }
    }

    /**
     * Opens the network link on first use, from a plain socket with TCP_NODELAY or one of two HTTP
     * tunnel types chosen by RMIInitialContextFactory.usingProperTunneling, then runs the client
     * handshake and forks the reader thread. Being synchronized, concurrent first calls connect
     * once.
     */
    public synchronized void connect() throws IOException, NamingException {
        if (this.connection == null) {
            this.client = true;
            NetworkConnection connection;
            if (this.httpTunnelPath == null) {
                Socket s = new Socket(this.address, this.port);
                if (s != null) {
                    s.setTcpNoDelay(true);
                }
                connection = new SocketNetworkConnection(s);
            } else if (!RMIInitialContextFactory.usingProperTunneling()) {
                connection = new HttpTunnelConnection(this.address, this.port, this.httpTunnelPath, this.secure);
            } else {
                connection = new HttpTunnelProxyConnection(this.address, this.port, this.httpTunnelPath, this.secure);
            }
            connect(connection, true);
        }
    }

    /**
     * Returns all per-session state to initial values, so a new connection on this object numbers
     * calls, methods and types from zero just like the fresh peer it will talk to.
     */
    protected void resetState() {
        if (!this.special) {
            releaseReleasableObjects();
        }
        this.clientTransactions = null;
        this.currentClientTransaction = null;
        this.currentRemoteCommandID = 0;
        this.currentCommandID = 0;
        this.currentCaller = null;
        this.currentCallingCommandID = 0;
        this.usedObjects = new LongHashMap();
        this.currentRemoteDomain = this.server.defaultContext;
        this.currentDomain = this.server.defaultContext;
        this.reply = 0;
        this.replyID = 0;
        this.receivedMethodsLength = 0;
        this.receivedMethods = new Method[10];
        this.sentMethods = new HashMap();
        this.sentMethodsLength = 0;
        this.sentTypesLength = 0;
        this.sentTypes = new RMIInterfaceType[10];
        this.receivedTypesLength = 0;
        this.receivedTypes = new RMIInterfaceType[10];
        this.lockedRemoteObjects = 0;
    }

    /**
     * With a security manager the stream is built inside doPrivileged by
     * CreateRMIStreamPrivilegedAction, an IOException from it is unwrapped and anything else
     * wrapped in OrionRemoteException; without one, special connections get the
     * SpecialRMIInputStream subclass.
     */
    protected RMIInputStream createInputStream(InputStream in) throws IOException {
        if (System.getSecurityManager() == null) {
            return this.special ? new SpecialRMIInputStream(in, this) : new RMIInputStream(in, this);
        } else {
            try {
                return (RMIInputStream) AccessController.doPrivileged(new CreateRMIStreamPrivilegedAction(in, this));
            } catch (PrivilegedActionException pae) {
                Exception e = pae.getException();
                if (e instanceof IOException) {
                    throw ((IOException) pae.getException());
                }
                throw new OrionRemoteException("Error creating stream", e);
            }
        }
    }

    /**
     * Output counterpart of createInputStream, with SpecialRMIOutputStream for special
     * connections.
     */
    protected RMIOutputStream createOutputStream(OutputStream out) throws IOException {
        if (System.getSecurityManager() == null) {
            return this.special ? new SpecialRMIOutputStream(out, this) : new RMIOutputStream(out, this);
        } else {
            try {
                return (RMIOutputStream) AccessController.doPrivileged(new CreateRMIStreamPrivilegedAction(out, this));
            } catch (PrivilegedActionException pae) {
                Exception e = pae.getException();
                if (e instanceof IOException) {
                    throw ((IOException) pae.getException());
                }
                throw new OrionRemoteException("Error creating stream", e);
            }
        }
    }

    /**
     * Two shorts: the major version, then minor 1 or 0 depending on useAltConvert.
     */
    private void writeVersion(OutputStream out) throws IOException {
        IOUtils.writeShort(out, PROTOCOL_MAJOR);
        IOUtils.writeShort(out, this.useAltConvert ? PROTOCOL_MINOR : (short) 0);
    }

    /**
     * Installs a network link and, on the client, runs the handshake before any command is sent.
     * The client writes the verification byte, four separator bytes and its version, false for no
     * extension blocks, then user name, password and domain name. It expects the verification
     * byte, four more bytes, the server version, login status 12, a timeout and serialization type
     * 1, which it echoes back. On the server side only the streams are set up here; the reader
     * thread reads the handshake in makeProtocolChecks.
     */
    public synchronized void connect(NetworkConnection connection, boolean fork) throws IOException, NamingException {
        this.connection = connection;
        this.disconnectMessage = null;
        this.connectionOut = connection.getOutputStream();
        this.bufferOut = new BufferedOutputStream(this.connectionOut);
        this.bufferIn = new BufferedInputStream(connection.getInputStream());
        // Handshake: verification byte followed by CR LF CR LF and the protocol version
        this.bufferOut.write(PROTOCOL_VERIFICATION);
        this.bufferOut.write(13);
        this.bufferOut.write(10);
        this.bufferOut.write(13);
        this.bufferOut.write(10);
        writeVersion(this.bufferOut);
        if (this.client) {
            // false ends the list of optional extension blocks that makeProtocolChecks skips
            // before the credentials.
            IOUtils.writeBoolean(this.bufferOut, false);
            if (this.username == null) {
                this.username = "";
            }
            if (this.password == null) {
                this.password = "";
            }
            IOUtils.writeUTF(this.bufferOut, this.username);
            IOUtils.writeUTF(this.bufferOut, this.password);
            // An empty domain name selects the server's default context on the other side.
            IOUtils.writeUTF(this.bufferOut, this.domain == this.server.defaultContext ? "" : this.domain.domain);
            if (isHttpTunnel() && this.connection != null && this.connection instanceof HttpTunnelProxyConnection) {
                RMICall tunnelCall = new RMICall();
                ((HttpTunnelProxyConnection) connection).setCurrentCall(tunnelCall);
                synchronized (tunnelCall) {
                    this.bufferOut.flush();
                    waitFor(tunnelCall);
                }
                if (tunnelCall.exception != null && (tunnelCall.exception instanceof IOException)) {
                    throw (IOException) tunnelCall.exception;
                }
            } else {
                this.bufferOut.flush();
            }
            int verification = this.bufferIn.read();
            if (verification < 0) {
                throw new EOFException("Disconnected");
            }
            // read returns 0 to 255, so the value is narrowed to a signed byte before comparing it
            // with the negative constant.
            verification = (byte) verification;
            if (verification != PROTOCOL_VERIFICATION) {
                String message = "Server protocol was not ORMI";
                // Ports 80, 8080 and 8000 add a hint that the peer probably speaks HTTP, and any
                // port other than 23791 a hint to try that default.
                if (connection.getPort() == 80 || connection.getPort() == 8080 || connection.getPort() == 8000) {
                    message = new StringBuffer().append(message).append(", given the server port used the most likely protocol encountered is HTTP").toString();
                }
                if (connection.getPort() != 23791) {
                    message = new StringBuffer().append(message).append(", if uncertain about the port your server uses for ORMI then use the default, 23791").toString();
                }
                disconnect("Not an ORMI host", true);
                throw new IOException(message);
            }
            // The four separator bytes after the server's verification byte are skipped unchecked.
            this.bufferIn.read();
            this.bufferIn.read();
            this.bufferIn.read();
            this.bufferIn.read();
            short MAJOR = (short) IOUtils.readShort(this.bufferIn);
            short MINOR = (short) IOUtils.readShort(this.bufferIn);
            // Any status other than 12 is followed by the reason, which becomes an
            // AuthenticationException after the connection is dropped.
            int loginResponse = IOUtils.readCompressedInt(this.bufferIn);
            if (loginResponse != 12) {
                String reason = IOUtils.readUTF(this.bufferIn);
                disconnect("Login failed", true);
                this.connection = null;
                throw new AuthenticationException(reason);
            }
            int timeout = IOUtils.readCompressedInt(this.bufferIn);
            int serializationType = IOUtils.readCompressedInt(this.bufferIn);
            if (serializationType != 1) {
                throw new IOException(new StringBuffer().append("Unsupported serialization type (").append(serializationType).append(")").toString());
            }
            this.in = createInputStream(this.bufferIn);
            // The server's offered timeout replaces the local one only when it is larger, and the
            // result is applied only when positive.
            if (timeout > 0 && timeout > this._timeout) {
                this._timeout = timeout;
            }
            if (RMIServer.DEBUG) {
                System.out.println(new StringBuffer().append("RMIClientConnection::timeout(sec): ").append(this._timeout > 0 ? this._timeout / 1000 : 0).toString());
            }
            if (this._timeout > 0) {
                connection.setTimeout(this._timeout);
            }
            IOUtils.writeCompressedInt(this.bufferOut, serializationType);
            this.out = createOutputStream(this.bufferOut);
        }
        // fork runs the reader on the connection thread pool and captures the forking thread's
        // application loader for addReceivedType; without fork the reader loop runs on this thread
        // and this call returns only when the session ends.
        if (fork) {
            if ((Thread.currentThread() instanceof ApplicationServerThread) && (Thread.currentThread().getContextClassLoader() instanceof ApplicationContextClassLoader)) {
                this.ejb2ejbClassLoader = Thread.currentThread().getContextClassLoader();
            }
            this.server.getConnectionThreadPool().launch(this);
        } else {
            run();
        }
    }

    /**
     * Searches the sent types newest first and returns the index whose objectType is the same
     * Class, or -1; any failure is rethrown with the table sizes in the message.
     */
    int getSentTypeID(Class objectType) {
        try {
            for (int i = this.sentTypesLength - 1; i >= 0; i--) {
                RMIInterfaceType interfaceType = this.sentTypes[i];
                if (interfaceType.objectType == objectType) {
                    return i;
                }
            }
            return -1;
        } catch (Throwable t) {
            throw new RuntimeException(new StringBuffer().append("Error in getSentTypeID: ").append(t).append(", type: ").append(objectType).append(", sentTypes: ").append(this.sentTypes).append(" sentTypesLength: ").append(this.sentTypes == null ? 0 : this.sentTypes.length).append(", sentLength II: ").append(this.sentTypesLength).toString());
        }
    }

    /**
     * Appends at the next index, doubling the array when full, so the eleventh method grows it
     * from 10 to 20 slots; the index has to match the id the peer assigned, so methods are added
     * in arrival order.
     */
    synchronized void addReceivedMethod(Method method) {
        if (this.receivedMethodsLength >= this.receivedMethods.length) {
            Method[] newTypes = new Method[(this.receivedMethods.length * 2)];
            System.arraycopy(this.receivedMethods, 0, newTypes, 0, this.receivedMethods.length);
            this.receivedMethods = newTypes;
        }
        Method[] methodArr = this.receivedMethods;
        int i = this.receivedMethodsLength;
        this.receivedMethodsLength = i + 1;
        methodArr[i] = method;
    }

    /**
     * Appends a type carrying the server's factory for the class and returns it; its index is the
     * type id that getSentTypeID finds again.
     */
    RMIInterfaceType addSentType(Class objectType) {
        if (this.sentTypesLength >= this.sentTypes.length) {
            RMIInterfaceType[] newTypes = new RMIInterfaceType[(this.sentTypes.length * 2)];
            System.arraycopy(this.sentTypes, 0, newTypes, 0, this.sentTypes.length);
            this.sentTypes = newTypes;
        }
        RMIInterfaceType type = new RMIInterfaceType();
        type.factory = this.server.getFactory(objectType);
        type.objectType = objectType;
        RMIInterfaceType[] rMIInterfaceTypeArr = this.sentTypes;
        int i = this.sentTypesLength;
        this.sentTypesLength = i + 1;
        rMIInterfaceTypeArr[i] = type;
        return type;
    }

    /**
     * Turns interface names received from the peer into a proxy type and returns its id. If
     * matchType finds an existing type its id is returned; otherwise each name is loaded and a
     * proxy class implementing the interfaces plus
     * RMIServer.COM_DORBEVEL_SERVER_RMI_EVERMINDREMOTE is created, its constructor cached and the
     * type appended at the next id.
     */
    synchronized int addReceivedType(String[] interfaceNames, ObjectInfo info) throws ClassNotFoundException, RemoteException {
        if (this.receivedTypesLength >= this.receivedTypes.length) {
            RMIInterfaceType[] newTypes = new RMIInterfaceType[(this.receivedTypes.length * 2)];
            System.arraycopy(this.receivedTypes, 0, newTypes, 0, this.receivedTypes.length);
            this.receivedTypes = newTypes;
        }
        int typeId = matchType(interfaceNames);
        if (typeId >= 0) {
            return typeId;
        }
        int length = interfaceNames.length;
        Class[] interfaces = new Class[length + 1];
        RemoteInvocationHandlerFactory factory = this.server.getFactory(info);
        // Loader order: the forking thread's application loader, then overridingLoader, then the
        // remote context's loader, then the thread context loader, and last this class's own
        // loader.
        ClassLoader loaderInUse = this.ejb2ejbClassLoader != null ? this.ejb2ejbClassLoader : this.overridingLoader == null ? this.currentRemoteDomain.getClassLoader() : this.overridingLoader;
        if (RMIServer.DEBUG) {
            System.out.println(new StringBuffer().append("Loader in use (").append(this.currentRemoteDomain).append("): ").append(loaderInUse).append(" (overriding: ").append(this.overridingLoader).append(")").toString());
        }
        if (loaderInUse == null) {
            loaderInUse = Thread.currentThread().getContextClassLoader();
        }
        if (loaderInUse == null) {
            loaderInUse = getClass().getClassLoader();
        } else {
            // Fall back to this class's loader when the chosen one cannot see the server classes
            try {
                // The chosen loader must also see the server's administration class; if it cannot,
                // this class's own loader is used for all interfaces.
                Class.forName("com.dorbevel.server.administration.ApplicationServerAdministrator", true, loaderInUse);
            } catch (ClassNotFoundException e) {
                loaderInUse = getClass().getClassLoader();
            }
        }
        for (int i = 0; i < interfaceNames.length; i++) {
            String interfaceName = interfaceNames[i];
            try {
                if (RMIServer.DEBUG) {
                    System.out.println(new StringBuffer().append("RMI: Finding Interface '").append(interfaceName).append("'").toString());
                }
                interfaces[i] = Class.forName(interfaceName, true, loaderInUse);
            } catch (ClassNotFoundException e) {
                if (RMIServer.DEBUG) {
                    System.out.println(new StringBuffer().append("Interface ").append(interfaceName).append(" not found with loader ").append(loaderInUse).append("...").toString());
                }
                // A name the loader cannot find is retried through the RMIClassLoader for the
                // current context with the failed loader as parent, and that loader is then used
                // for the remaining names and the proxy class; if it already is an RMIClassLoader
                // the exception is rethrown.
                if (!(loaderInUse instanceof RMIClassLoader)) {
                    loaderInUse = getRMIClassLoader(loaderInUse);
                    interfaces[i] = Class.forName(interfaceName, true, loaderInUse);
                }
                if (interfaces[i] == null) {
                    throw e;
                }
            }
        }
        interfaces[length] = RMIServer.COM_DORBEVEL_SERVER_RMI_EVERMINDREMOTE;
        RMIInterfaceType newType = new RMIInterfaceType();
        try {
            newType.proxyConstructor = Proxy.getProxyClass(loaderInUse, interfaces).getConstructor(INVOCATIONHANDLER_ARG);
            newType.interfaces = interfaces;
            newType.factory = factory;
        } catch (NoSuchMethodException e) {
            throw new OrionRemoteException(new StringBuffer().append("Unable to create InterfaceType: ").append(e.getMessage()).toString());
        }
        // getRemoteInvocationHandler later indexes receivedTypes with the id returned here.
        this.receivedTypes[this.receivedTypesLength] = newType;
        return this.receivedTypesLength++;
    }

    /**
     * Builds the local proxy for a remote object: the type id must be below the number of received
     * types, the handler is chosen by the info's kind or the type's factory, given the object id
     * and checksum that invocations send back, and wrapped in a new proxy instance.
     */
    public RemoteInvocationHandler getRemoteInvocationHandler(ObjectInfo info) throws RemoteException {
        int type = info.type;
        long id = info.id;
        long checksum = info.checksum;
        if (this.receivedTypesLength <= type) {
            throw new OrionRemoteException("Unknown type id");
        }
        RemoteInvocationHandler handler;
        if (info instanceof NamedObjectInfo) {
            handler = new NamedObjectRemoteInvocationHandler(this, this.currentRemoteDomain, ((NamedObjectInfo) info).contextName);
        } else if (this.receivedTypes[type].factory != null) {
            handler = this.receivedTypes[type].factory.getHandler(this, info);
        } else {
            handler = new RemoteInvocationHandler(this);
        }
        handler.id = id;
        handler.checksum = checksum;
        try {
            handler.type = this.receivedTypes[type];
            handler.object = handler.type.proxyConstructor.newInstance(new Object[]{handler});
            return handler;
        } catch (Throwable e) {
            RemoteException remoteException = new OrionRemoteException(new StringBuffer().append("Unable to instantiate proxy object: ").append(e.getMessage()).toString(), e);
            throw remoteException;
        }
    }

    public static final void debugPrint(String message) {
    }

    /**
     * A connection logged into the default context serves any context; otherwise only its own.
     */
    public boolean impliesDomain(RMIContext context) {
        return this.domain == this.server.defaultContext ? true : this.domain == context;
    }

    /**
     * Handles command 25: an empty name restores the default context, any other name is resolved
     * through server.getContext.
     */
    protected void receiveDomainSetting() throws IOException {
        String domainName = this.in.readUTF();
        if (domainName.equals("")) {
            this.currentRemoteDomain = this.server.defaultContext;
        } else {
            this.currentRemoteDomain = this.server.getContext(domainName, null, null, false, false);
        }
    }

    /**
     * Writes command 25 only when the context changes, with an empty name for the default. Callers
     * in this class invoke it while holding the lock on out, which keeps the command next to the
     * request it belongs to.
     */
    protected void setRemoteDomain(RMIContext context) throws IOException {
        if (this.currentDomain != context) {
            // currentDomain is updated before the stream check, so a failed write still counts the
            // context as announced.
            this.currentDomain = context;
            if (this.out == null) {
                throw new IOException("Disconnected");
            }
            writeCommand(25);
            this.out.writeUTF(context == this.server.defaultContext ? "" : context.domain);
        }
    }

    public RMIServer getServer() {
        return this.server;
    }

    /**
     * Handles command 37 from a non-cluster peer. Subcommand 1 with false clears
     * currentTransaction; otherwise a server id and id bytes follow and the matching entry of
     * clientTransactions becomes the transaction for following calls, while an id with no match
     * disconnects.
     */
    public void handleClientTransactionCommand(int cmd, ThreadState threadState) throws IOException {
        if (cmd != 1 || this.in.readBoolean()) {
            long id = this.in.readLong();
            int idSize = this.in.readShort();
            byte[] idData = new byte[idSize];
            this.in.readFully(idData);
            new ByteString(idData);
            synchronized (this) {
                ApplicationServerTransaction tx = null;
                if (this.clientTransactions != null) {
                    Iterator i = this.clientTransactions.values().iterator();
                    while (i.hasNext()) {
                        tx = (ApplicationServerTransaction) i.next();
                        if (tx.equals(id, idData)) {
                            break;
                        }
                        tx = null;
                    }
                }
                if (tx == null) {
                    disconnect("Invalid transaction", true);
                } else {
                    this.currentTransaction = tx;
                }
            }
            return;
        }
        this.currentTransaction = null;
    }

    /**
     * Handles command 26 from a cluster peer. Subcommand 1 activates or clears the transaction
     * that following calls run under; 3, 5 and 7 are the responses named by the
     * TRANSACTION_*_RESPONSE constants and store TRUE or the peer's exception in the queued call;
     * 2, 4 and 6 carry a request, which runs on the connection thread pool so the reader keeps
     * reading.
     */
    public void handleTransactionCommand(int cmd, ThreadState threadState) throws IOException {
        if (this.activeTransactions == null) {
            this.activeTransactions = new HashMap();
        }
        if (cmd == 1) {
            if (!this.in.readBoolean()) {
                threadState.transaction = null;
                this.currentTransaction = null;
                return;
            }
        } else if (cmd == 5 || cmd == 3 || cmd == 7) {
            // The response layout is the call id, true for success, or false followed by a
            // serialized exception, as writeTransactionResponse writes it.
            RMICall call = getQueuedCall(IOUtils.readCompressedInt(this.in));
            if (this.in.readBoolean()) {
                call.response = Boolean.TRUE;
            } else {
                try {
                    call.exception = (Throwable) this.in.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(new StringBuffer().append("Throwable class not found: ").append(e.getMessage()).toString());
                }
            }
            synchronized (call) {
                call.responded = true;
                call.notify();
            }
            return;
        }
        long id = this.in.readLong();
        int idSize = this.in.readShort();
        byte[] idData = new byte[idSize];
        this.in.readFully(idData);
        ByteString idString = new ByteString(idData);
        switch (cmd) {
            case 1: {
                boolean isNew = this.in.readBoolean();
                boolean rollbackOnly = this.in.readBoolean();
                try {
                    // Looked up in the transaction manager by creator id and global id bytes.
                    this.currentTransaction = this.server.getApplicationServer().getTransactionManager().getTransaction(id, idData, true);
                } catch (NotSupportedException e2) {
                    disconnect(new StringBuffer().append("Distributed transactions not supported by this TransactionManager: ").append(e2).toString(), true);
                    return;
                } catch (SystemException e3) {
                    disconnect(new StringBuffer().append("Error activating transaction: ").append(e3).toString(), true);
                }
                // A new activation is recorded in activeTransactions, and a transaction created by
                // another node gets this connection as master. Reactivating requires an earlier
                // activation; both rule violations throw RemoteException, which is an IOException
                // and ends the connection.
                if (isNew) {
                    if (id != this.server.getApplicationServer().getConfig().getNodeID()) {
                        this.currentTransaction.setMasterConnection(this);
                    }
                    if (this.activeTransactions.containsKey(idString)) {
                        throw new RemoteException("Transaction id was already present");
                    }
                    this.activeTransactions.put(idString, this.currentTransaction);
                } else if (!this.activeTransactions.containsKey(idString)) {
                    throw new RemoteException("No such transaction");
                }
                try {
                    // The peer's rollback-only flag is applied only while the local status is 0.
                    if (rollbackOnly && this.currentTransaction.getStatus() == 0) {
                        this.currentTransaction.setRollbackOnly();
                    }
                } catch (SystemException e4) {
                    this.server.getApplicationServer().log("Error in transaction", e4);
                }
                return;
            }
            case 2:
            case 4:
            case 6: {
                boolean success = this.in.readBoolean();
                // The handler gets the next incoming call number as its id.
                TransactionCommandHandler handler = new TransactionCommandHandler(this, this.currentCallingCommandID++, cmd, success, idData, id);
                this.server.getConnectionThreadPool().launch(handler);
                return;
            }
            default:
                throw new IOException(new StringBuffer().append("Invalid transaction command: ").append(cmd).toString());
        }
    }

    /**
     * Lists a remote context with command 30, the name and whether bindings are wanted, and waits
     * for handleListContextResponse; exceptions stored by the response handler are rethrown by
     * type.
     */
    public Map list(RMIContext context, String name, boolean bindings) throws NamingException, IOException, ClassNotFoundException {
        connect();
        RMICall call;
        synchronized (this.out) {
            setRemoteDomain(context);
            call = createQueuedCall();
            call.context = context;
            if (this.connection == null) {
                throw new OrionRemoteException(new StringBuffer().append("Disconnected: ").append(this.disconnectMessage).toString());
            }
            writeCommand(30);
            this.out.writeUTF(name);
            this.out.writeBoolean(bindings);
            flushCall();
        }
        waitFor(call);
        if (call.exception != null) {
            EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
            if (call.exception instanceof IOException) {
                throw ((IOException) call.exception);
            } else if (call.exception instanceof NamingException) {
                throw ((NamingException) call.exception);
            } else if (call.exception instanceof ClassNotFoundException) {
                throw ((ClassNotFoundException) call.exception);
            } else {
                throw ((RuntimeException) call.exception);
            }
        }
        return (Map) call.response;
    }

    /**
     * Status 34 carries the result map; any other status carries a message that becomes a
     * NamingException.
     */
    public void handleListContextResponse() throws IOException {
        RMICall call = getQueuedCall(IOUtils.readCompressedInt(this.in));
        try {
            int response = readCommand();
            if (response == 34) {
                try {
                    call.response = (Map) this.in.readObject();
                } catch (ClassNotFoundException e) {
                    call.exception = e;
                } catch (NotSerializableException e2) {
                    call.exception = new OrionRemoteException(new StringBuffer().append("Not serializable: ").append(e2.getMessage()).toString());
                }
            } else {
                String str = this.in.readUTF();
                call.exception = new NamingException(str);
            }
        } finally {
            synchronized (call) {
                call.responded = true;
                call.notify();
            }
        }
    }

    /**
     * Answers command 30: the listing comes from listLocalContext in the peer's context with the
     * logged-in user and connection, and is sent as command 39, the call id, status 34 and the
     * map, after which the object stream is reset.
     */
    public void handleListContext(String name) throws IOException {
        int callID = this.currentCallingCommandID;
        this.currentCallingCommandID++;
        boolean includeBindings = this.in.readBoolean();
        Map results = this.currentRemoteDomain.listLocalContext(name, includeBindings, this.user, this.connection);
        synchronized (this.out) {
            if (this.connection == null) {
                return;
            }
            setRemoteDomain(this.currentRemoteDomain);
            writeCommand(39);
            IOUtils.writeCompressedInt(this.out, callID);
            writeCommand(34);
            this.out.writeObject(results);
            this.out.flush();
            this.out.reset();
        }
    }

    public boolean isReading() {
        return this.reading;
    }

    public void setOverridingLoader(ClassLoader loader) {
        this.overridingLoader = loader;
    }

    /**
     * Answers command 40 with a jar's class data from the ApplicationClientConnector bound in the
     * peer's context. Any failure of getClassData yields false; otherwise true, the last-modified
     * time and the bytes with their length, or -1 when there are none. A missing connector binding
     * ends the connection with IOException.
     */
    public void handleGetClassData() throws IOException {
        int callID = this.currentCallingCommandID;
        this.currentCallingCommandID++;
        String jarName = this.in.readUTF();
        long lastModified = this.in.readLong();
        try {
            ApplicationClientConnector connector = (ApplicationClientConnector) this.currentRemoteDomain.lookupLocalObject("java:comp/ApplicationClientConnector");
            RemoteData data = null;
            try {
                data = connector.getClassData(jarName, lastModified);
            } catch (Throwable th) {
            }
            synchronized (this.out) {
                writeCommand(41);
                IOUtils.writeCompressedInt(this.out, callID);
                if (data == null) {
                    this.out.writeBoolean(false);
                    this.out.flush();
                    return;
                }
                this.out.writeBoolean(true);
                this.out.writeLong(data.getLastModified());
                if (data.getData() != null) {
                    IOUtils.writeCompressedInt(this.out, data.getData().length);
                    this.out.write(data.getData());
                } else {
                    IOUtils.writeCompressedInt(this.out, -1);
                }
                this.out.flush();
            }
        } catch (NamingException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Mirrors handleGetClassData: false leaves the response null, and a length of -1 gives
     * RemoteData with null data.
     */
    public void handleGetClassDataResponse() throws IOException {
        RMICall call = getQueuedCall(IOUtils.readCompressedInt(this.in));
        try {
            if (this.in.readBoolean()) {
                long lastModified = this.in.readLong();
                int dataSize = IOUtils.readCompressedInt(this.in);
                byte[] data = null;
                if (dataSize >= 0) {
                    data = new byte[dataSize];
                    this.in.readFully(data);
                }
                call.response = new RemoteData(data, lastModified);
            }
        } finally {
            synchronized (call) {
                call.responded = true;
                call.notify();
            }
        }
    }

    /**
     * Requests a jar's class data with command 40 and waits; an IOException disconnects and is
     * rethrown.
     */
    public RemoteData getServerClass(RMIContext context, String jar, long lastModified) throws IOException, NamingException {
        connect();
        try {
            RMICall call;
            synchronized (this.out) {
                call = createQueuedCall();
                setRemoteDomain(context);
                writeCommand(40);
                this.out.writeUTF(jar);
                this.out.writeLong(lastModified);
                this.out.flush();
            }
            waitFor(call);
            return (RemoteData) call.response;
        } catch (IOException ioe) {
            disconnect(new StringBuffer().append("RMIConnection.getServerClass IO error: ").append(ioe).toString(), true);
            throw ioe;
        }
    }

    /**
     * Returns the RMIClassLoader for the peer's context, or for the last announced context when
     * the peer's is the default, creating one per context name with the given parent inside a
     * privileged action; disconnect discards them.
     */
    public RMIClassLoader getRMIClassLoader(ClassLoader parent) {
        RMIContext context = this.currentRemoteDomain;
        if (this.currentDomain != null && context == this.server.defaultContext) {
            context = this.currentDomain;
        }
        if (this.dynamicLoaders == null) {
            this.dynamicLoaders = new HashMap();
        }
        RMIClassLoader loader;
        synchronized (this.dynamicLoaders) {
            loader = (RMIClassLoader) this.dynamicLoaders.get(context.getName());
            if (loader == null) {
                loader = (RMIClassLoader) AccessController.doPrivileged(new RMIClassLoaderAction(parent, this, context.getName(), null));
                this.dynamicLoaders.put(context.getName(), loader);
            }
        }
        return loader;
    }

    public NetworkConnection getConnection() {
        return this.connection;
    }

    /**
     * Shows the live network connection when there is one, otherwise the configured address and
     * port.
     */
    public String toString() {
        if (this.connection != null) {
            return new StringBuffer().append("RMIConnection to ").append(this.connection).toString();
        }
        return new StringBuffer().append("RMIConnection to ").append(this.address).append(":").append(this.port).toString();
    }

    /**
     * Prepare, commit and rollback share transactionUpdate with the subcommands 4, 2 and 6.
     */
    public void transactionPrepare(ApplicationServerTransaction transaction, boolean hasProcessed) throws Throwable {
        transactionUpdate(transaction, 4, hasProcessed);
    }

    public void transactionCommit(ApplicationServerTransaction transaction, boolean hasProcessed) throws Throwable {
        transactionUpdate(transaction, 2, hasProcessed);
    }

    public void transactionRollback(ApplicationServerTransaction transaction, boolean hasProcessed) throws Throwable {
        transactionUpdate(transaction, 6, hasProcessed);
    }

    /**
     * Sends a prepare, commit or rollback for a transaction to the cluster peer and waits: command
     * 26, the subcommand, the transaction id and hasProcessed. Only a response of exactly
     * Boolean.TRUE counts as success; a returned exception is rethrown and anything else becomes
     * SystemException. Other subcommands are refused with IllegalArgumentException.
     */
    public void transactionUpdate(ApplicationServerTransaction transaction, int command, boolean hasProcessed) throws Throwable {
        if (command == 4 || command == 2 || command == 6) {
            if (this.out == null) {
                throw new IOException("Disconnected");
            }
            RMICall call;
            try {
                synchronized (this.out) {
                    call = createQueuedCall();
                    writeCommand(26);
                    writeCommand(command);
                    writeTransactionID(transaction);
                    this.out.writeBoolean(hasProcessed);
                    this.out.flush();
                }
            } catch (IOException e) {
                disconnect(e.getMessage(), true);
                throw e;
            }
            waitFor(call);
            if (call.exception != null) {
                throw call.exception;
            } else if (call.response != Boolean.TRUE) {
                throw new SystemException(call.response instanceof String ? (String) call.response : "Distributed prepare failed");
            }
        } else {
            throw new IllegalArgumentException(new StringBuffer().append("Invalid command: ").append(command).toString());
        }
    }

    /**
     * Creator id as a long, then the global id length as a short and its bytes, the layout
     * handleTransactionCommand and handleClientTransactionCommand read back.
     */
    public void writeTransactionID(ApplicationServerTransaction transaction) throws IOException {
        this.out.writeLong(transaction.getCreatorID());
        byte[] id = transaction.getGlobalID();
        this.out.writeShort(id.length);
        this.out.write(id);
    }

    /**
     * Answers a transaction request from the peer: command 26, the response subcommand, the
     * request's id and success flag, plus the exception on failure. A write failure disconnects
     * instead of throwing, and nothing is written when out was never created.
     */
    public void writeTransactionResponse(int commandID, Throwable exception, int command) {
        ObjectOutputStream out = this.out;
        if (out != null) {
            try {
                synchronized (out) {
                    writeCommand(26);
                    writeCommand(command);
                    IOUtils.writeCompressedInt(out, commandID);
                    out.writeBoolean(exception == null);
                    if (exception != null) {
                        out.writeObject(exception);
                    }
                    out.flush();
                }
            } catch (IOException ioe) {
                disconnect(ioe.getMessage(), true);
            }
        }
    }

    public void writeCommand(int command) throws IOException {
        if (RMIServer.DEBUG) {
            System.out.println(new StringBuffer().append("Writing command: ").append(command).toString());
        }
        // Commands of 128 and above take two bytes, low seven bits first
        if (command < 128) {
            this.out.write(command);
            return;
        }
        // For 200 the bytes are 200, which is 72 with the high bit set, and then 1.
        this.out.write((command & 127) | 128);
        this.out.write(command >>> 7);
    }

    /**
     * Reads a command code with readByte; a negative first or second byte is treated as end of
     * stream.
     */
    public int readCommand() throws IOException {
        int lower = this.in.readByte();
        if (lower < 0) {
            throw new EOFException();
        } else if (lower < 128) {
            return lower;
        } else {
            int higher = this.in.readByte();
            if (higher < 0) {
                throw new EOFException();
            }
            return lower | (higher << 7);
        }
    }

    /**
     * Answers command 60: the two strings sent by clusterAvailabilityLookup are read and ignored,
     * and the reply is command 61, the call id, an int count of known peers plus one, the peers
     * and this server itself.
     */
    protected void handleClusterAvailabilityLookup() throws IOException {
        this.in.readUTF();
        this.in.readUTF();
        int callID = this.currentCallingCommandID;
        this.currentCallingCommandID++;
        ServerIdentification[] identifications = this.server.clusterManager == null ? null : this.server.clusterManager.getKnownPeers();
        synchronized (this.out) {
            writeCommand(61);
            IOUtils.writeCompressedInt(this.out, callID);
            this.out.writeInt(identifications == null ? 1 : identifications.length + 1);
            if (identifications != null) {
                for (ServerIdentification serverIdentification : identifications) {
                    serverIdentification.write(this.out);
                }
            }
            try {
                new ServerIdentification(this.server.getConfig().getAddress().getHostAddress(), this.server.getConfig().getPort(), this.server.getConfig().getClusterID()).write(this.out);
            } catch (InstantiationException e) {
            }
            this.out.flush();
            this.out.reset();
        }
    }

    /**
     * Reads the int count and that many ServerIdentification entries into a list for the waiting
     * caller.
     */
    public void handleClusterAvailabilityLookupResponse() throws IOException {
        RMICall call = getQueuedCall(IOUtils.readCompressedInt(this.in));
        try {
            int count = this.in.readInt();
            ArrayList l = new ArrayList(count);
            for (int i = 0; i < count; i++) {
                l.add(ServerIdentification.read(this.in));
            }
            call.response = l;
        } finally {
            synchronized (call) {
                call.responded = true;
                call.notify();
            }
        }
    }

    /**
     * Asks a connected server for cluster members with command 60, the configured island id or a
     * default string, and the application id or an empty string, then copies the returned list
     * into an array.
     */
    public ServerIdentification[] clusterAvailabilityLookup(String applicationID) throws IOException, NamingException {
        this.domain.getOpmnFlag();
        connect();
        if (RMIServer.DEBUG) {
            System.out.println(new StringBuffer().append("User ").append(this.user).append(" clusterAvailabilityLookup ").append(applicationID).toString());
        }
        RMICall call;
        synchronized (this.out) {
            call = createQueuedCall();
            call.context = this.domain;
            setRemoteDomain(this.domain);
            writeCommand(60);
            if (XMLRMIServerConfig.islandId != null) {
                this.out.writeUTF(XMLRMIServerConfig.islandId);
            } else {
                this.out.writeUTF("1080");
            }
            this.out.writeUTF(applicationID == null ? "" : applicationID);
            this.out.flush();
            this.out.reset();
        }
        waitFor(call);
        if (call.exception != null) {
            EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
            if (call.exception instanceof IOException) {
                throw ((IOException) call.exception);
            }
            throw ((RuntimeException) call.exception);
        } else if (call.response != null || this.disconnectMessage == null) {
            ArrayList l = (ArrayList) call.response;
            int count = l.size();
            ServerIdentification[] ids = new ServerIdentification[count];
            for (int i = 0; i < count; i++) {
                ids[i] = (ServerIdentification) l.get(i);
            }
            return ids;
        } else {
            throw new OrionRemoteException(new StringBuffer().append("Disconnected: ").append(this.disconnectMessage).toString());
        }
    }

    /**
     * Probes a server outside any session: it sends the cluster lookup verification byte and four
     * separator bytes, skips five bytes and two shorts of the reply, then reads a compressed count
     * and that many entries. An IOException is printed and the array built so far is returned,
     * null when the failure came before the count and with null slots when it came while reading
     * entries.
     */
    public static ServerIdentification[] getServers(String host, int port, String island) throws IOException {
        ServerIdentification[] identifications = null;
        try {
            Socket nsocket = new Socket(host, port);
            OutputStream sout = nsocket.getOutputStream();
            sout.write(PROTOCOL_CLUSTERAVAILABILITYLOOKUP);
            sout.write(13);
            sout.write(10);
            sout.write(13);
            sout.write(10);
            sout.flush();
            InputStream sin = nsocket.getInputStream();
            sin.skip(5);
            IOUtils.readShort(sin);
            IOUtils.readShort(sin);
            int count = IOUtils.readCompressedInt(sin);
            identifications = new ServerIdentification[count];
            for (int i = 0; i < count; i++) {
                identifications[i] = ServerIdentification.read(sin);
            }
            sout.close();
            sin.close();
            nsocket.close();
        } catch (IOException e) {
            System.err.println(e);
            e.printStackTrace();
        } finally {
            if (identifications == null || identifications.length == 0) {
                System.err.println(new StringBuffer().append("No ids ").append(identifications).toString());
            }
        }
        return identifications;
    }

    /**
     * Number of incoming requests numbered since the last reset.
     */
    public int getCallsMade() {
        return this.currentCallingCommandID;
    }

    public String getUser() {
        return this.user == null ? null : this.user.getName();
    }

    public InetAddress getRemoteAddress() {
        return this.connection == null ? null : this.connection.getInetAddress();
    }

    public String getConnectionType() {
        return this.connection == null ? "Disconnected" : this.connection.getTypeDescription();
    }

    public boolean isCluster() {
        return this.clusterConnection;
    }

    public String getLastUsedApplication() {
        return this.currentRemoteDomain == null ? null : this.currentRemoteDomain.getName();
    }

    /**
     * When called on an application thread whose HTTP handler serves a servlet path other than
     * /servlet/rmi, /servlet/rmip or the tunnel path, the thread's context loader becomes the
     * overriding loader, so classes sent by the peer resolve as the calling application sees them.
     */
    public void checkServletCaller() {
        ThreadState ts = ThreadState.getCurrentState();
        if (ts.applicationThread != null) {
            HttpRequestHandler hrh2 = ThreadState.getCurrentState().applicationThread.httpHandler;
            if (hrh2 == null || hrh2.request == null || hrh2.request.getServletPath() == null || !(hrh2.request.getServletPath().equals("/servlet/rmi") || hrh2.request.getServletPath().equals("/servlet/rmip") || hrh2.request.getServletPath().equals(this.httpTunnelPath))) {
                if (hrh2 != null) {
                    setOverridingLoader(Thread.currentThread().getContextClassLoader());
                }
            }
        }
    }

    /**
     * Decides whether a login skips normal authentication: only with localhostIsAdmin configured,
     * when both ends of the connection have the same address and it equals RMIServer.LOCAL_ADDRESS
     * or IPV6_LOCAL_ADDRESS, a home directory property is set, the user name is admin and the
     * password equals what readFormFactor returns. Any exception is printed and yields false.
     */
    private boolean isSpecialConnection(String username, String password) {
        if (username == null || password == null) {
            return false;
        }
        boolean specialConnection = false;
        boolean localhostIsAdmin = ((XMLApplicationServerConfig) this.server.getApplicationServer().getConfig()).isLocalhostIsAdmin();
        if (localhostIsAdmin) {
            try {
                InetAddress remoteEndOfThisConnection;
                InetAddress thisServer = null;
                try {
                    // Socket connections give the local address directly; other connection types
                    // raise ClassCastException and fall back to the local host address.
                    SocketNetworkConnection con = (SocketNetworkConnection) this.connection;
                    thisServer = con.getLocalAddress();
                    remoteEndOfThisConnection = con.getInetAddress();
                } catch (ClassCastException e) {
                    remoteEndOfThisConnection = this.connection.getInetAddress();
                    thisServer = InetAddress.getLocalHost();
                }
                if (!thisServer.equals(remoteEndOfThisConnection)) {
                    return false;
                }
                if (localhostIsAdmin || _serverOPMNFlag) {
                    // The first property is used when set, the second is its fallback.
                    String home = System.getProperty(ADMIN_ORACLE_HOME, System.getProperty(ONS_ORACLE_HOME));
                    String formfactor;
                    if (home != null && (thisServer.equals(RMIServer.LOCAL_ADDRESS) || thisServer.equals(RMIServer.IPV6_LOCAL_ADDRESS))) {
                        if (username.equals("admin")) {
                            formfactor = readFormFactor(home);
                            if (password.equals(formfactor)) {
                                specialConnection = true;
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace(new PrintWriter(System.err));
            }
        }
        return specialConnection;
    }

    /**
     * Gets the value from ONS.readFormFactor, or when that class is missing from the .formfactor
     * file under opmn/conf in the given home, taking at most 48 bytes decoded with the platform
     * charset. An empty file, an unopenable file or a read error becomes IOException, as does an
     * ONSException from the library.
     */
    private static String readFormFactor(String oraclehome) throws IOException {
        try {
            return ONS.readFormFactor(oraclehome);
        } catch (NoClassDefFoundError err) {
            FileInputStream fis = null;
            String formfactor = null;
            String fname = new StringBuffer().append(oraclehome).append(File.separator).append("opmn").append(File.separator).append("conf").append(File.separator).append(".formfactor").toString();
            try {
                fis = new FileInputStream(fname);
            } catch (Exception e4) {
                throw new IOException(new StringBuffer().append("Unable to open formfactor file ").append(fname).toString());
            }
            int len;
            try {
                byte[] buffer = new byte[48];
                len = fis.read(buffer);
                if (len > 0) {
                    formfactor = new String(buffer, 0, len);
                }
                fis.close();
            } catch (IOException ioe) {
                if (ioe.getMessage().equals("End of stream encountered")) {
                    throw new IOException(new StringBuffer().append("No entry found in formfactor file ").append(fname).toString());
                }
                throw new IOException(new StringBuffer().append("I/O error encountered reading formfactor file ").append(fname).toString());
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (len <= 0) {
                throw new IOException(new StringBuffer().append("No entry found in formfactor file ").append(fname).toString());
            }
            return formfactor;
        } catch (RuntimeException ex) {
            if (ex.getClass().getName().equals("oracle.ons.ONSException")) {
                throw new IOException(new StringBuffer().append("ONS reports: ").append(ex.getMessage()).toString());
            }
            throw ex;
        }
    }

    /**
     * Installs a tunnel request's streams without any wire handshake; the session supplies the
     * credentials later in makeProtocolChecks, and fork chooses between pool thread and inline run
     * as in connect.
     */
    public synchronized void specialConnect(NetworkConnection connection, boolean fork) throws IOException, NamingException {
        this.connection = connection;
        this.disconnectMessage = null;
        this.connectionOut = connection.getOutputStream();
        this.bufferOut = new BufferedOutputStream(this.connectionOut);
        this.bufferIn = new SingleReadBufferInputStream(connection.getInputStream());
        if (fork) {
            if ((Thread.currentThread() instanceof ApplicationServerThread) && (Thread.currentThread().getContextClassLoader() instanceof ApplicationContextClassLoader)) {
                this.ejb2ejbClassLoader = Thread.currentThread().getContextClassLoader();
            }
            this.server.getConnectionThreadPool().launch(this);
        } else {
            run();
        }
    }

    /**
     * Server side of the handshake, run on the reader thread; it returns false after answering
     * with status 11 and a message and disconnecting when anything is wrong. It checks the
     * verification byte and version, skips extension blocks, reads credentials, resolves the
     * domain and its application and authenticates the user, then answers 12, the idle timeout and
     * serialization type 1 and expects the client to echo 1. Special connections take the
     * credentials from the session and skip the wire exchange.
     */
    private boolean makeProtocolChecks() throws IOException, EOFException {
        String username = null;
        String password = null;
        String domainName = null;
        ThreadState threadState = ThreadState.getCurrentState();
        if (!this.special) {
            // Reads the verification byte and the four separator bytes before checking either.
            int verification = this.bufferIn.read();
            this.bufferIn.read();
            this.bufferIn.read();
            this.bufferIn.read();
            this.bufferIn.read();
            // -1 from the first read means the peer closed before sending anything.
            if (verification == -1) {
                throw new EOFException("Disconnected");
            }
            verification = (byte) verification;
            if (verification != PROTOCOL_VERIFICATION) {
                // The two other first bytes start one-shot exchanges that close the connection
                // themselves.
                if (verification == PROTOCOL_CLUSTERAVAILABILITYLOOKUP) {
                    doClusterAvailabilityLookup();
                } else if (verification == PROTOCOL_CLIENTCODEBASEDOWNLOAD) {
                    doClientCodebaseDownload();
                } else {
                    // An unknown first byte gets a plain message, then disconnect closes the link.
                    IOUtils.writeUTF(this.bufferOut, "Invalid protocol verification, illegal ORMI request or request performed with an incompatible version of this protocol");
                    disconnect("Invalid protocol verification, illegal ORMI request or request performed with an incompatible version of this protocol", false);
                }
                return false;
            } else {
                short major = (short) IOUtils.readShort(this.bufferIn);
                short minor = (short) IOUtils.readShort(this.bufferIn);
                // Only a lower major version is refused; a higher one is accepted.
                if (major < PROTOCOL_MAJOR) {
                    String message = new StringBuffer().append("Invalid protocol version: ").append(major).append('.').append(minor).append(" cannot communicate with ").append(PROTOCOL_MAJOR).append('.').append(PROTOCOL_MINOR).toString();
                    IOUtils.writeCompressedInt(this.bufferOut, 11);
                    IOUtils.writeUTF(this.bufferOut, message);
                    this.bufferOut.flush();
                    disconnect(message, false);
                    return false;
                }
                // A 1.0 client, for example, turns off the alternate conversion for this
                // connection, so this side matches the client's older marshalling.
                if (minor < PROTOCOL_MINOR || !USE_ALT_CONVERT) {
                    this.useAltConvert = false;
                }
                if (minor != PROTOCOL_MINOR) {
                    System.out.println(new StringBuffer().append("Warning a client is using a different version of the ormi protocol ").append(major).append(".").append(minor).append(" != ").append(PROTOCOL_MAJOR).append(".").append(PROTOCOL_MINOR).toString());
                }
                // Skip any optional extension blocks sent ahead of the credentials
                while (IOUtils.readBoolean(this.bufferIn)) {
                    ByteString.read(this.bufferIn, MAX_BYTE_STRING_SIZE);
                }
                username = IOUtils.readUTF(this.bufferIn);
                password = IOUtils.readUTF(this.bufferIn);
                domainName = IOUtils.readUTF(this.bufferIn);
                // Credentials are kept in the HTTP session so later special connections of the
                // same session can log in without a handshake.
                if (this.hsession != null) {
                    this.hsession.setAttribute(USERNAME, username);
                    this.hsession.setAttribute(PASSWORD, password);
                    this.hsession.setAttribute(DOMAINNAME, domainName);
                }
            }
        } else if (this.hsession != null) {
            username = (String) this.hsession.getAttribute(USERNAME);
            password = (String) this.hsession.getAttribute(PASSWORD);
            domainName = (String) this.hsession.getAttribute(DOMAINNAME);
        }
        if (domainName.equals("")) {
            this.domain = this.server.defaultContext;
        } else {
            this.domain = this.server.getContext(domainName, null, null, false, false);
        }
        if (this.domain == null) {
            IOUtils.writeCompressedInt(this.bufferOut, 11);
            IOUtils.writeUTF(this.bufferOut, new StringBuffer().append("No such domain/application: ").append(domainName).toString());
            this.bufferOut.flush();
            disconnect(new StringBuffer().append("No such domain/application: ").append(domainName).toString(), false);
            return false;
        }
        if (this.special) {
            this.currentRemoteDomain = this.domain;
        }
        // The cluster credentials from the server config make this a cluster connection running as
        // the admin user, with no application lookup.
        if (username.equals(this.server.config.getClusterUsername()) && password.equals(this.server.config.getClusterPassword())) {
            this.clusterConnection = true;
            this.user = this.server.getUserManager().getAdminUser();
            threadState.user = this.user;
        } else {
            try {
                if (this.domain == this.server.defaultContext) {
                    this.application = this.server.getApplicationServer().getDefaultApplication();
                } else {
                    this.application = this.server.getApplicationServer().getApplication(this.domain.domain, null);
                }
                if (this.application == null) {
                    IOUtils.writeCompressedInt(this.bufferOut, 11);
                    IOUtils.writeUTF(this.bufferOut, new StringBuffer().append("No such domain/application: ").append(this.domain).toString());
                    this.bufferOut.flush();
                    disconnect(new StringBuffer().append("No such domain/application: ").append(this.domain).toString(), false);
                    return false;
                }
            } catch (InstantiationException e) {
                IOUtils.writeCompressedInt(this.bufferOut, 11);
                IOUtils.writeUTF(this.bufferOut, new StringBuffer().append("Error instantiating application ").append(this.domain).append(": ").append(e.getMessage()).toString());
                this.bufferOut.flush();
                disconnect(new StringBuffer().append("Error instantiating application ").append(this.domain).append(": ").append(e.getMessage()).toString(), false);
                return false;
            }
            threadState.contextContainer = this.application;
            this.user = this.application.getUserManager().getUser(username);
            threadState.user = this.user;
            // A special local admin login skips the password and permission checks; everyone else
            // needs an existing user, a matching password and the RMIPermission login.
            boolean specialConnection = isSpecialConnection(username, password);
            if (!specialConnection) {
                if (this.user == null || !this.user.authenticate(password) || !this.user.hasPermission(new RMIPermission("login"))) {
                    IOUtils.writeCompressedInt(this.bufferOut, 11);
                    IOUtils.writeUTF(this.bufferOut, new StringBuffer().append("Invalid username/password for ").append(this.application.getName()).append(" (").append(username).append(")").toString());
                    this.bufferOut.flush();
                    disconnect(new StringBuffer().append("Invalid username/password for ").append(this.application.getName()).append(" (").append(username).append(")").toString(), false);
                    return false;
                }
            }
        }
        // 12 confirms the login, followed by the idle timeout the client may adopt and
        // serialization type 1; special connections send none of this.
        if (!this.special) {
            IOUtils.writeCompressedInt(this.bufferOut, 12);
            IOUtils.writeCompressedInt(this.bufferOut, this.server.idleTimeout);
            IOUtils.writeCompressedInt(this.bufferOut, 1);
        }
        this.out = createOutputStream(this.bufferOut);
        if (!this.special) {
            this.out.flush();
            // The client echoes the serialization type before any command; anything but 1 ends the
            // connection.
            int serializationType = IOUtils.readCompressedInt(this.bufferIn);
            if (serializationType != 1) {
                throw new IOException(new StringBuffer().append("Unsupported serialization type: ").append(serializationType).toString());
            }
        }
        this.in = createInputStream(this.bufferIn);
        return true;
    }

    /**
     * Handles command 53: every pending call fails with RMIConnectionException, the call map is
     * replaced and ids restart at zero to match the peer, which reset its incoming counter when it
     * sent the message, and objects bound through this connection are unbound.
     */
    public void handleFailover() throws IOException {
        String msg = this.in.readUTF();
        if (SystemUtils.getSystemBoolean("rmi.verbose", false)) {
            System.out.println(new StringBuffer().append("Handling failover: ").append(msg).toString());
        }
        synchronized (this.callMap) {
            Iterator iter = this.callMap.values().iterator();
            while (iter.hasNext()) {
                RMICall c = (RMICall) iter.next();
                synchronized (c) {
                    c.exception = new RMIConnectionException("Failing over - buckle your seat belts: ", 1);
                    c.responded = true;
                    c.notify();
                }
            }
            this.callMap = new HashMap(2600);
            this.currentCommandID = 0;
        }
        this.server.unbindAll(this);
    }

    /**
     * Tells the client to fail over and restarts incoming numbering at zero, mirroring the
     * client's reset of currentCommandID in handleFailover.
     */
    private void sendFailoverMessage() throws IOException {
        synchronized (this.out) {
            writeCommand(53);
            this.out.writeUTF("Connection must have been failed over when using HTTP tunnelling");
            this.out.flush();
            this.currentCallingCommandID = 0;
        }
    }

    /**
     * Returns the first received type whose interface array has as many entries as there are names
     * and contains a class for each name, or -1.
     */
    private int matchType(String[] interfaceNames) {
        int typeId = -1;
        int matchedLength = 0;
        for (int i = 0; i < this.receivedTypesLength; i++) {
            Class[] existingInterfaceClasses = this.receivedTypes[i].interfaces;
            if (interfaceNames.length == existingInterfaceClasses.length) {
                for (int k = 0; k < interfaceNames.length; k++) {
                    for (int j = 0; j < existingInterfaceClasses.length; j++) {
                        if (interfaceNames[k].equals(existingInterfaceClasses[j].getName())) {
                            matchedLength++;
                            break;
                        }
                    }
                }
                if (matchedLength == interfaceNames.length) {
                    typeId = i;
                    return typeId;
                }
                matchedLength = 0;
            }
        }
        return typeId;
    }

    boolean isSpecial() {
        return this.special;
    }

    /**
     * Over a proxy HTTP tunnel each request is served by a new connection: the exported objects and
     * the call counter live in the HTTP session from one request to the next.
     */
    void restoreSessionState() {
        // A session seen for the first time gets a new map stored under rmi.usedObjects, so later
        // requests of that session find the same entry; the call counter comes from rmi.calls,
        // which disconnect writes, or starts at zero.
        LongHashMap map = (LongHashMap) this.hsession.getAttribute("rmi.usedObjects");
        if (map == null) {
            map = new LongHashMap();
            this.hsession.setAttribute("rmi.usedObjects", map);
        }
        this.usedObjects = map;
        Integer calls = (Integer) this.hsession.getAttribute("rmi.calls");
        this.currentCallingCommandID = calls == null ? 0 : calls.intValue();
    }

    /**
     * True for both tunnel connection types connect can create, since only the path is checked.
     */
    public boolean isHttpTunnel() {
        return this.httpTunnelPath != null;
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError so the static initializer can call it
     * without handling a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError noClassDefFoundError = new NoClassDefFoundError(e.getMessage());
            throw noClassDefFoundError;
        }
    }
}
