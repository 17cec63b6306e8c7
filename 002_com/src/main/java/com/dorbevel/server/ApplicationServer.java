/*
 * Boots and runs the whole server process. launchCommandline parses switches, redirects the
 * standard streams and loads property files, then either runs the interactive install that sets
 * the admin password or starts an ApplicationServerLauncher thread and waits for it to build a
 * server. The constructor wires the thread pools, per-thread standard streams, security manager,
 * MBeans and shutdown hook, and setConfig applies a configuration in a fixed order: task manager,
 * transaction log, class loaders, JMS, RMI, startup classes, applications, log recovery, HTTP and
 * server bindings. The applications map holds deployed Application objects next to lazy
 * ApplicationConfigReference entries, which getApplication turns into applications on first
 * lookup; checkForUpdates re-applies changed configurations, and destroy tears everything down
 * roughly in reverse. Static helpers compute serial version uids, encode simple values with
 * one-byte type tags and hand out the DMS monitoring factories.
 */
package com.dorbevel.server;

import com.dorbevel.client.httpbench.HttpBenchmark;
import com.dorbevel.client.textcleaner.TextCleaner;
import com.dorbevel.compiler.CompilerFactory;
import com.dorbevel.compiler.Javac;
import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.compiler.NativeFileLinkedCompiler;
import com.dorbevel.io.IOUtils;
import com.dorbevel.io.OutputStreamLogger;
import com.dorbevel.io.ThreadsPrintStream;
import com.dorbevel.io.TimestampedPrintStream;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.net.socket.MemorySocketImplFactory;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.auth.ConsoleCallbackHandler;
import com.dorbevel.server.auth.OrionClientConfiguration;
import com.dorbevel.server.cluster.ClusterListener;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;
import com.dorbevel.server.ejb.cache.EntityCacheManager;
import com.dorbevel.server.http.HttpApplicationReference;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.http.HttpServerConfig;
import com.dorbevel.server.jms.JMSServer;
import com.dorbevel.server.jms.JMSServerConfig;
import com.dorbevel.server.license.XMLLicense;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ByteStringCache;
import com.dorbevel.util.ClassDescriptor;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.util.ExtendedFile;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.PrintWriterErrorHandler;
import com.dorbevel.util.SystemStreamRotater;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.TaskManager;
import com.dorbevel.xml.XMLConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImplFactory;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;

import oracle.core.ojdl.logging.LoggingConfiguration;
import oracle.core.ojdl.logging.LoggingConfigurationException;
import oracle.dms.console.DMSConsole;
import oracle.dms.console.EventFactoryIntf;
import oracle.dms.console.NounFactoryIntf;
import oracle.dms.console.PhaseEventFactoryIntf;
import oracle.dms.console.SensorFactoryIntf;
import oracle.dms.console.StateFactoryIntf;
import oracle.j2ee.util.SetContextClassLoaderAction;
import oracle.j2ee.util.URLClassLoaderAction;
import oracle.j2ee.util.UUID;
import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.jmx.server.mbeans.deploy.Deployer;
import oracle.oc4j.admin.jmx.server.mbeans.deploy.Uploader;
import oracle.oc4j.admin.jmx.shared.deploy.Constants;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEServerCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.JVMCallBackIf;
import oracle.oc4j.admin.management.mbeans.J2EEServer;
import oracle.oc4j.admin.management.mbeans.JVM;
import oracle.oc4j.admin.management.util.CollectionModificationEvent;
import oracle.oc4j.admin.management.util.CollectionModificationListener;
import oracle.oc4j.admin.management.util.NotifyingMap;
import oracle.oc4j.security.PrintingSecurityManager;
import oracle.security.jazn.JAZNConfig;

import org.xml.sax.SAXException;

/**
 * The main application server class.
 */
public class ApplicationServer extends Server implements CollectionModificationListener, J2EEServerCallBackIf, JVMCallBackIf
{
	/**
	 * User carrying only the container actions role.
	 */
    public static final User NO_PERMISSIONS_USER = new RoleUser(new SecurityRole("container actions"));

    public static final boolean CTS_COMPABILITY_MODE = true;

    /**
     * Optional extension providers, notified around initialization and destruction of the server
     */
    public static ServerExtensionProvider[] serverExtensionProviders;

    /**
     * Interval for polling files
     */
    public static final int FILE_POLL_INTERVAL = 1;

    /**
     * Handler for reported errors, by default writes to System.err
     */
    private static ErrorHandler defaultErrorHandler;

    /**
     * Whether the server was started in secure mode
     */
    private boolean secure;

    /**
     * Directory of the server configuration, set from the -config switch
     */
    static String ejbSecPropPath = "config";

    /**
     * Result of the license check
     */
    private static boolean licensed;
    
    /**
     * In embedded mode fatal startup errors are thrown as InstantiationException instead of exiting the VM
     */
    protected static boolean embeddedMode = false;

    /**
     * Restricted server packages
     */
    public static final ByteString[] RESTRICTED_ORION_PACKAGES = { new ByteString("com/dorbevel/") };

	/**
	 * Shared cache of byte strings
	 */
    public ByteStringCache byteStringCache = new ByteStringCache();

    public static final boolean USE_MEMORY_JARS = true;

    /**
     * Set when the oc4j.userThreads property is enabled, otherwise null
     */
    public static ApplicationServerThreadLocal threadContextContainer;

    /**
     * The running server instance
     */
    static ApplicationServer instance;

    /**
     * Set from the KeepWrapperCode system property
     */
    public static final boolean WRAPPER_DEBUG = System.getProperty("KeepWrapperCode", "false").equalsIgnoreCase("true");

    /**
     * Enables debug output
     */
    public static final boolean DEBUG = System.getProperty("ApplicationServerDebug", "false").equalsIgnoreCase("true");
    
    /**
     * JDBC Debugging, sets the DriverManager log writer to System.out
     */
    public static final boolean JDBC_DEBUG = System.getProperty("NativeJDBCDebug", "false").equalsIgnoreCase("true");

    /**
     * Both flags are read once from system properties when the class loads, so setting
     * QueryTimeOut or ExecuteTimeOut later in the run has no effect; any value other than a
     * case-insensitive true leaves them false.
     */
    public static final boolean QUERY_TIMEOUT = System.getProperty("QueryTimeOut", "false").equalsIgnoreCase("true");
    public static final boolean EXECUTE_TIMEOUT = System.getProperty("ExecuteTimeOut", "false").equalsIgnoreCase("true");

    /**
     * Java cache support
     */
    public static final boolean ENABLE_JCACHE = System.getProperty("oracle.ias.jcache", "false").equalsIgnoreCase("true");

    /**
     * Set from the ejb.assert system property
     */
    public static final boolean EJB_ASSERT = System.getProperty("ejb.assert", "false").equalsIgnoreCase("true");

		/**
		 * Appended into INFO and also written as a literal in launchCommandline and getVersion, so
		 * a version change has to touch all three places.
		 */
		public static final String VERSION = "10.1.2.0.2";
    /**
     * Stored as the container name system property at launch and printed by the -version switch,
     * followed by the build number when the buildnumber resource can be read.
     */
    public static final String INFO    = "Oracle Application Server Containers for J2EE 10g (" 
                                           + VERSION + ")";
    
    /**
     * The current configuration
     */
    ApplicationServerConfig config;

    /**
     * The security manager of the server
     */
    protected ApplicationServerSecurityManager securityManager;

    /**
     * The security manager in place before the server replaced it
     */
    protected SecurityManager originalSecurityManager;

    /**
     * Count of active security layers
     */
    protected int securityLayers;

    /**
     * The node id of this server
     */
    public long clusterID;

    /**
     * The port used for clustering
     */
    public int clusterPort;

    /**
     * The configured transaction timeout
     */
    public long transactionTimeout;

    /**
     * The installation directory, resolved by getOrionPath
     */
    public String orionDirectory;

    /**
     * Whether this server wrote the transaction log
     */
    protected boolean transactionLogWritten;

    /**
     * Created lazily by getCompiler and reused by later calls; every read and write of it happens
     * while holding compilerLock.
     */
    private LinkedCompiler compiler;
    /**
     * Separate monitor for compiler creation, so getCompiler doesn't block on or block the
     * synchronized methods that lock the server itself.
     */
    private Object compilerLock = new Object();

    /**
     * Active cluster listeners
     */
    protected ClusterListener[] clusterListeners;

    /**
     * False once the server has been destroyed
     */
    protected boolean alive = true;

    protected boolean adminBound;

    /**
     * The threadgroup for server threads
     */
    protected ThreadGroup threadGroup = new ApplicationServerThreadGroup("ApplicationServerThreadGroup", this);

    /**
     * The threadgroup for connection threads
     */
    protected ThreadGroup cxthreadGroup = new ApplicationServerThreadGroup("ConnectionThreadGroup", this);

    /**
     * Threadpool for reusing server threads
     */
    protected ApplicationServerThreadPool threadPool = new ApplicationServerThreadPool(this, threadGroup);

    /**
     * Threadpool for connection threads
     */
    protected ApplicationServerThreadPool cxthreadPool = new ConnectionThreadPool(this, cxthreadGroup);
    
    /**
     * Runs the periodic tasks, created in setConfig
     */
    protected TaskManager taskManager = null;

    /**
     * The default application
     */
    protected Application defaultApplication;

    /**
     * Deployed applications and lazily loaded application references, keyed by name
     */
    private NotifyingMap applications = new NotifyingMap();

    /**
     * Memory usage samples
     */
    public int[] memoryUsage = new int[1200];
    public int memoryUsagePos;
    public int memoryUsageLength;

    /**
     * Verbosity level from the command line
     */
    private int verbosityLevel;

    /**
     * Whether the configuration is in development mode
     */
    protected boolean development;

    /**
     * The original standard output, and the per-thread print streams
     */
    protected static PrintStream coreOut = System.out;
    /**
     * Maps a Thread to the PrintStream that thread should use; systemOut and systemErr are built
     * over it, and pushSystemStream and popSystemStream edit the entry of the calling thread.
     */
    protected static Map systemPrintStreams = new HashMap();

    /**
     * Built once by initSystemStreams over the timestamped standard streams; the constructor
     * installs them as System.out and System.err.
     */
    protected static ThreadsPrintStream systemOut;
    protected static ThreadsPrintStream systemErr;
    
    protected static ApplicationServerPolicy policy;

    /**
     * Class loader for the configured server libraries
     */
    protected ClassLoader libraryClassLoader;
    /**
     * Set by every setConfig call, to an empty array when nothing is configured, so after the
     * first setConfig neither array is null.
     */
    protected URL[] libraryURLs;
    protected URL[] localLibraryURLs;

    /**
     * The server transaction manager
     */
    protected ApplicationServerTransactionManager transactionManager = new ApplicationServerTransactionManager(this);

    /**
     * The HTTP server
     */
    protected HttpServer httpServer;

    /**
     * The JMS server
     */
    protected JMSServer jmsServer;
    /**
     * Reference to the RMI server
     */
    protected RMIServer rmiServer;
    /**
     * Second RMI server, created by initializeRMI only while the OPMN system property is true;
     * every use in this class checks it for null first.
     */
    protected RMIServer localRmiServer;

    /**
     * The JVM shutdown hook
     */
    private Thread shutdownHook;

    /**
     * Turns true at the end of setConfig, just before the RMI servers are told they are ready;
     * nothing in this class sets it back.
     */
    protected boolean initialized;

    /**
     * Whether the startup classes have been executed
     */
    protected boolean executedStartupClasses = false;

    /**
     * Directory applications are auto-deployed from
     */
    public File autoDeploymentDirectory;

    /**
     * System property naming the Dynamic Monitoring console class
     */
    public static final String DMS_CONSOLE_KEY = "oracle.dms.console.DMSConsole";
    
    /**
     * DMS Gate Flag
     */
    public static boolean DMS_GATE = System.getProperty("oracle.dms.gate",
	"true").equalsIgnoreCase("true");

    /**
     * System property holding the DMS sensor level
     */
    public static final String DMS_SENSORS_KEY = "oracle.dms.sensors";

    /**
     * The DMS console and its factories are static: initConsole fills dmsConsole, and each factory
     * method below fills the matching field on its first call while the gate is on.
     */
    public static DMSConsole dmsConsole = null;
    protected static EventFactoryIntf eventFactory = null;
    protected static NounFactoryIntf nounFactory = null;
    protected static PhaseEventFactoryIntf phaseFactory = null;
    protected static SensorFactoryIntf sensorFactory = null;
    protected static StateFactoryIntf stateFactory = null;


    /**
     * Whether the OPMN monitor thread still has to be started
     */
    private boolean monitorThrNotInitialized_ = true;

    /**
     * Prefix of system properties that are copied into the security properties
     */
    private static final String SECURITY_PROPERTY_PREFIX =
        "oracle.oc4j.security.property.";


    /**
     * Length of the security property prefix
     */
    private static final int SECURITY_PROPERTY_PREFIX_LENGTH =
        SECURITY_PROPERTY_PREFIX.length();

    /**
     * Nesting count kept by enterDeploymentArea and exitDeploymentArea; while it is positive
     * doCheckForUpdates does nothing.
     */
    protected int deploymentLayers;

    /**
     * taskManager only exists after setConfig has run, so calling this earlier hands the checker a
     * null task manager.
     */
    protected void launchEventThreadChecker()
    {
        EventThreadChecker echeck = new EventThreadChecker(this, taskManager);
        threadPool.launch(echeck);
    }

	/**
	 * Given a classname, compute a serial version uid
	 * @param className	the classname to inspect
	 * @return	the resulting uid, or the hash code of the class name if the class can't be loaded
	 */
    public static long computeSerialVersionUID(final String className)
    {
        long retCode = 0;
        try
        {
            // Class.forName resolves through the loader of this class, so a class visible only to
            // an application loader ends in the catch and gets the name-hash fallback.
            Class cl = Class.forName(className);
            retCode = computeSerialVersionUID(cl);
        }
        catch (ClassNotFoundException ex)
        {
            // Example: a class named a.B that can't be loaded yields "a.B".hashCode() widened to
            // long, so the result always lies in the int range.
            retCode = className.hashCode();
            if (ApplicationServer.DEBUG)
            {
                System.err.println("computeSerialVersionUID " + ex + " setting uid to id:" + retCode);
            }
        }
        return retCode;
    }

	/**
	 * Given any class, compute its serial version uid if possible
	 * @param cl	the class to inspect
	 * @return		the uid, or the hash code of the class name if the class isn't serializable
	 */
    public static long computeSerialVersionUID(final Class cl)
    {
        long retCode = 0;
        // ObjectStreamClass.lookup returns null for classes that don't implement Serializable;
        // those get their name's hash, while serializable classes get their declared
        // serialVersionUID or the computed default.
        ObjectStreamClass osc = ObjectStreamClass.lookup(cl);
        if (osc==null) retCode=cl.getName().hashCode(); else retCode=osc.getSerialVersionUID();
        return retCode;
    }

	/**
	 * @return	the default error handler
	 */
    public static ErrorHandler getDefaultErrorHandler()
    {
        // Created on first use unless setDefaultErrorHandler ran earlier; the PrintWriter
        // autoflushes, so each reported event reaches System.err at once.
        if (defaultErrorHandler == null)
        {
            defaultErrorHandler = new PrintWriterErrorHandler(new PrintWriter(System.err, true));
        }
        return defaultErrorHandler;
    }

	/**
	 * @return		the verbosity level of the container
	 */
    public int getVerbosityLevel()
    {
        return verbosityLevel;
    }

	/**
	 * Forcibly set the error handler
	 * @param handler		the error handler to use going forward
	 */
    public static void setDefaultErrorHandler(final ErrorHandler handler)
    {
        defaultErrorHandler = handler;
    }

    // Cache and reuse
    private static Class servletClass;
    private static Class jspPageClass;
    
	/**
	 * Checks the servlet and JSP API versions
	 * @return		always true
	 */
    public static boolean checkDependencies()
    {
        // Each Class is looked up once and kept in a static field; if the servlet or JSP API is
        // absent, classForName throws NoClassDefFoundError instead of returning.
        Package servlet = (servletClass==null?(servletClass=ApplicationServer.classForName("javax.servlet.Servlet")):servletClass).getPackage();
        Package jsp = (jspPageClass==null?(jspPageClass=ApplicationServer.classForName ("javax.servlet.jsp.JspPage")):jspPageClass).getPackage();
        boolean servletPassed = false;
        boolean jspPassed = false;
        try { servletPassed = servlet.isCompatibleWith("2.3"); } catch(Throwable t) { }
        try { jspPassed = jsp.isCompatibleWith("1.1"); } catch(Throwable t) { }
        
        return true;
    }

    /**
     * @return		the cluster node id of this server
     */
    public long getClusterID()
    {
        return clusterID;
    }

    /**
     * @return		whether passivation of stateful session beans is enabled
     */
    public boolean getSFSBEnablePassivation()
    {
        // Reads straight from the current config, so the answer follows whatever configuration
        // setConfig last installed.
        return config.getSFSBEnablePassivation();
    }

    /**
     * Reads license.xml, exits the VM if the license is invalid or can't be read
     * 
     * @return		<code>false</code> if there is no license file
     */
    public static boolean checkLicense()
    {
        try
        {
            // The file is resolved against the working directory of the process; when it is absent
            // the method returns false without printing, and launchCommandline stores that result
            // in licensed.
            File file = new File("license.xml");
            if (!file.exists()) return false;
            XMLLicense license = new XMLLicense();
            license.init(file.toURL());
            // An invalid license ends the VM with status 1; a valid one prints the licensee and
            // falls through to return true.
            if (!license.isValid())
            {
                System.err.println("*** ERROR: INVALID LICENSE DETECTED, CONTACT support@vendor.example ***");
                System.exit(1);
            }
            else
            {
                System.out.println("Licensed to " + license.getLicensee());
            }
        }
        catch (IllegalArgumentException e)
        {
            // Each of the three read failures prints the cause and ends the VM with status 1, so a
            // present but unreadable license never lets startup continue.
            System.err.println("*** ERROR: ERROR READING LICENSE FILE (license.xml), CONTACT support@vendor.example ***: " + e.getMessage());
            System.exit(1);
        }
        catch (IOException e)
        {
            System.err.println("*** ERROR: ERROR READING LICENSE FILE (license.xml), CONTACT support@vendor.example ***: " + e.getMessage());
            System.exit(1);
        }
        catch (InstantiationException e)
        {
            System.err.println("*** ERROR: ERROR READING LICENSE FILE (license.xml), CONTACT support@vendor.example ***: " + e.getMessage());
            System.exit(1);
        }
        return true;
    }

	/**
	 * Prints the usage information to System.out
	 */
    public static void printUsage()
    {
        PrintStream out = System.out;
        out.println(usage().toString());
    }

	/**
	 * Test method to verify that the login a user works with the application server;
	 */
    public static void testLogin()
    {
        // The client login configuration is installed process-wide before the LoginContext is
        // built, so the Orion entry name resolves through it; credentials are collected by
        // ConsoleCallbackHandler.
        Configuration.setConfiguration(new OrionClientConfiguration());
        try
        {
            LoginContext loginContext = new LoginContext("Orion", new ConsoleCallbackHandler());
            loginContext.login();
            System.out.println("Subject: " + loginContext.getSubject());
        }
        catch (LoginException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Main entry
     * @param args		the command line arguments
     * @throws MalformedURLException		when the configuration path is not valid
     * @throws InstantiationException		when the server can't be instantiated
     */
    public static void main(final String[] args) throws MalformedURLException, InstantiationException
    {
        // DMS setup failures are printed and ignored so startup still proceeds; it runs before
        // launchCommandline so DMS_GATE and dmsConsole are settled before any startup code asks
        // for a factory.
        try { initConsole(); } catch(Exception e) { System.out.println("Unable to initialize DMS:" + e.getMessage()); }
        ApplicationServer.launchCommandline(args);
    }

    /**
     * Parses the command line and launches (or installs) the server.
     *
     * @param args	arguments from the command line
     * @return	The actual server started if started properly.
     * @exception MalformedURLException		when the configuration path is not valid
     * @throws InstantiationException		when the server can't be instantiated in embedded mode
     */
    public static ApplicationServer launchCommandline(final String[] args) throws MalformedURLException, InstantiationException
    {
        // Registers the server's URL protocol handler package before any URL is built from
        // configuration paths.
        initProtocolHandlers();

        // Default verbosity, used when -verbosity is absent or its value isn't a number.
        int verbosity = 3;
        Class theClass = ApplicationServer.applicationServerClass==null?(ApplicationServer.applicationServerClass=ApplicationServer.classForName("com.dorbevel.server.ApplicationServer")):ApplicationServer.applicationServerClass;
        PrintStream otherOut;
        boolean userThreads = false;
        boolean install = false;
        boolean secure = false;
        boolean launchConsole = false;
        boolean monitorEventThread = false;
        String clusterIDString = null;
        InetAddress defaultHost = null;

        if (!ApplicationServer.checkDependencies()) return null;

        // Relative to the working directory; -config replaces it, and a default -p properties file
        // is later looked up beside whichever path is in effect.
        String configPath = "config" + File.separator + "server.xml";
        String propPath = null;

        String outPath, errPath;

        // Remembers the last path given to -out or -err, so when both switches name the same file
        // the second reuses the stream opened by the first instead of opening the file again.
        String otherOutPath = null;
        otherOut = null;
        try
        {
            System.setProperty ("oracle.j2ee.container.name", ApplicationServer.INFO);

            System.setProperty ("oracle.j2ee.container.version", "10.1.2.0.2");
            
            // Switches that take a value advance i themselves with args[++i]; a missing value
            // shows up as ArrayIndexOutOfBoundsException, which each such branch turns into a
            // message and a null return.
            for (int i = 0; i < args.length; i++)
            {
                if (args[i].equals("-install"))
                {
                    install = true;
                }
                else if (args[i].equals("-validateXML"))
                {
                    System.setProperty("xml.validate", "true");
                }
                else if (args[i].equals("-rewriteXML"))
                {
                    System.setProperty("xml.rewrite", "true");
                }
                else if (args[i].equals("-secure"))
                {
                    secure = true;
                }
                else if (args[i].equals("-version"))
                {
                    String buildNumber = ApplicationServer.getBuildNumber();
                    System.out.println(INFO + (buildNumber != null ? " (build " + buildNumber + ")" : ""));
                    return null;
                }
                else if (args[i].equals("-config"))
                {
                    try
                    {
                        // Besides the path, -config moves ejbSecPropPath to the file's parent
                        // directory and points the JAZN configuration there; for conf/server.xml
                        // both become conf, while a bare server.xml has no parent and
                        // ejbSecPropPath becomes null.
                        configPath=args[++i];
                        File configFile = new File(configPath);
                        if (configFile == null)
                        {
                            System.err.println("-config has an invalid path parameter: " + configPath);
                            return null;
                        }
                        ejbSecPropPath = configFile.getParent();

                        JAZNConfig.setJAZNConfigSystemProperty(configFile.getParentFile());
                        
                    } 
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        System.err.println("-config must have a path parameter");
                        return null;
                    }
                }
                else if (args[i].equals("-quiet"))
                {
                    // Standard output is captured in an in-memory buffer that is never read; a
                    // later -out switch replaces it, since switches take effect in command line
                    // order.
                    System.setOut(new PrintStream(new ByteArrayOutputStream()));
                }
                else if (args[i].equals("-monitorResourceThreads"))
                {
                    monitorEventThread = true;
                }
                else if (args[i].equalsIgnoreCase("-defaultHost"))
                {
                    try
                    {
                        // The host name is resolved at once; an unknown name throws
                        // UnknownHostException, an IOException, which the outer handler prints
                        // before returning null.
                        defaultHost = InetAddress.getByName(args[++i]);
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        System.err.println("-defaultHost must have a hostname parameter");
                        return null;
                    }
                }
                else if (args[i].equalsIgnoreCase("-clusterID"))
                {
                    try
                    {
                        // Kept as text here and handed unparsed to ApplicationServerLauncher.
                        clusterIDString = args[++i];
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        System.err.println("-clusterID must have a cluster ID (number) parameter");
                        return null;
                    }
                }
                else if (args[i].equals("-verbosity"))
                {
                    try
                    {
                        // A non-numeric value only prints a message and parsing continues with the
                        // default; the message shows args[i], which is the bad value because i was
                        // already advanced.
                        verbosity = Integer.parseInt(args[++i]);
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        System.err.println("-verbosity must have an integer parameter (0 to 10)");
                        return null;
                    }
                    catch (NumberFormatException e)
                    {
                        System.err.println("Illegal -verbosity argument, must be a number: " + args[i]);
                    }
                }
                else if (args[i].equals("-out"))
                {
                    // The value counts as missing when -out is the last argument or the next one
                    // starts with a dash; usage is printed and startup stops.
                    if (i + 1 >= args.length || args[i + 1].startsWith("-"))
                    {
                        printUsage();
                        return null;
                    }

                    // When an earlier -err named this same file, otherOut still holds that stream,
                    // so it is reused and the rotater is marked shared when rotation is possible.
                    if (otherOutPath != null && otherOutPath.equals(args[i + 1]))
                    {
                        outPath = args[++i];
                        if (SystemStreamRotater.isRotatable)
                            SystemStreamRotater.setShared(true);
                    }
                    else
                    {
                        outPath = args[++i];
                        otherOutPath = outPath;
                        // With an instance id the path is rewritten by IOUtils.getInstancePath,
                        // but otherOutPath keeps the path as typed, so sharing is detected on the
                        // raw argument.
                        if (OC4JServer.getInstanceId() != null)
                            outPath = IOUtils.getInstancePath(outPath, OC4JServer.getInstanceId(), true);
    
                        SystemStreamRotater.setOutFile(outPath);
                        otherOut = SystemStreamRotater.getNewOutPS();
                    }
                    
                    System.setOut(otherOut);
                }
                else if (args[i].equals("-userThreads"))
                {
                    // Only the property is set here; the thread-local container is created later
                    // from that property, after -p files are loaded, so a properties file can
                    // enable it too.
                    System.setProperty("oc4j.userThreads", "true");
                }
                else if (args[i].equals("-err"))
                {
                    if (i + 1 >= args.length || args[i + 1].startsWith("-"))
                    {
                        printUsage();
                        return null;
                    }

                    // Example: -out log.txt -err log.txt. The -out branch opens the stream and
                    // records log.txt; this branch matches it, keeps otherOut as that stream and
                    // marks the rotater shared, so System.out and System.err both write through
                    // one stream.
                    if (otherOutPath != null && otherOutPath.equals(args[i + 1]))
                    {
                        errPath = args[++i];
                        if (SystemStreamRotater.isRotatable)
                            SystemStreamRotater.setShared(true);
                    }
                    else
                    {
                        errPath = args[++i];
                        otherOutPath = errPath;
                        if (OC4JServer.getInstanceId() != null)
                            errPath = IOUtils.getInstancePath(errPath, OC4JServer.getInstanceId(), true);
    
                        SystemStreamRotater.setErrFile(errPath);
                        otherOut = SystemStreamRotater.getNewErrPS();
                    }
                    
                    System.setErr(otherOut);
                }
                else if (args[i].equals("-bench"))
                {
                    // Installs in-memory socket factories for the whole VM and starts an
                    // HttpBenchmark thread against localhost port 80; Socket.setSocketImplFactory
                    // can be set only once per VM, so a second -bench gets an exception, which is
                    // printed.
                    ApplicationServer.rigBenchmark(args[++i]);
                }
                else if (args[i].equals("-?") || args[i].equals("-help"))
                {
                    printUsage();
                    return null;
                }
                else if (args[i].equals("-p") || args[i].equals("-properties"))
                {
                    propPath = "default";

                    // -p with no value, or followed by another switch, keeps default, which is
                    // resolved after parsing to oc4j.properties beside the server configuration.
                    if (i == args.length - 1 || args[i+1].substring(0,1).equals("-"))
                        continue;

                    propPath = args[++i];
                }
                else
                {
                    System.err.println("Unknown switch: " + args[i] + ", type java -jar oc4j.jar -? for help");
                    return null;
                }
            }
        } catch (IOException e)
        {
            System.err.println("IO Error: " + e.getMessage());
            return null;
        }
        
        if (propPath != null)
        {
            if (propPath.equalsIgnoreCase("default"))
            {
                File configFile = new File(configPath);
                if (configFile == null)
                {
                    System.err.println("Invalid path parameter to oc4j.properties: " + configPath);
                    return null;
                }

                // Example: with configPath config/server.xml this yields config/oc4j.properties.
                propPath = configFile.getParent() + File.separator + "oc4j.properties";
            }

            //	Ensure these properties are set before the property load.
            Security.setProperty("auth.policy.provider",
                                 "oracle.security.jazn.spi.PolicyProvider");
            Security.setProperty("login.configuration.provider",
                                 "oracle.security.jazn.spi.LoginConfigProvider");
            
            try 
            {
                Properties properties = new Properties();
                properties.load(new FileInputStream(propPath));
                // Loaded entries overwrite system properties with the same key, so a properties
                // file can override -D settings from the command line.
                System.getProperties().putAll(properties);
            } 
            catch (IOException e)
            { 
                System.err.println("Unable to read properties at " + propPath + 
                                   ", exiting");
                return null;
            }
        }

        //put JAZN property into system Security properties
        //after all -p property file load.
        setSecurityProperties();
        // The security provider properties just changed, so the installed Policy is told to reread
        // its sources.
        Policy policy = java.security.Policy.getPolicy();
        if (policy != null) {
            policy.refresh();
        }
        
        // checkLicense exits the VM on an invalid or unreadable license; otherwise its result
        // becomes the static licensed flag read by isLicensed.
        licensed = checkLicense();
		
        if (!install)
        {
            // The thread-local container is created and seeded for the launching thread whenever
            // oc4j.userThreads is true, whether it came from -userThreads, -D or a -p file.
            if(SystemUtils.getSystemBoolean("oc4j.userThreads", false)) {
              threadContextContainer = new ApplicationServerThreadLocal();
              threadContextContainer.set(new Object());
            }
            
            // From here on output passes through the TimestampedPrintStream and per-thread
            // ThreadsPrintStream wrappers built by initSystemStreams.
            ApplicationServer.initSystemStreams();
            
            if (ApplicationServer.JDBC_DEBUG)
            {
                PrintWriter w = new PrintWriter(new OutputStreamWriter(System.out), true);
                java.sql.DriverManager.setLogWriter(w);
            }
            
            // The secure random source is created eagerly during startup unless
            // oc4j.developer.lazySecureRandomCreation is true.
            if (!SystemUtils.getSystemBoolean("oc4j.developer.lazySecureRandomCreation", false))
              UUID.createSecureRandom();

            // These compatibility properties are set unless oracle.cts.useCtsFlags is false, and
            // they overwrite values already present in the system properties.
            if (SystemUtils.getSystemBoolean("oracle.cts.useCtsFlags", true)) {
                System.setProperty("oracle.jdbc.J2EE13Compliant",    "true");
                System.setProperty("oracle.jms.stronglyTypedSelectors",   "true");
                System.setProperty("oracle.jms.j2eeCompliant",          "true");
                System.setProperty("oracle.xdkjava.compatibility.version", "9.0.3");
               System.setProperty("oracle.vector.deepCopy"           , "false");
            }

            // The server is built on a separate ApplicationServerThread while this thread waits;
            // success is judged only afterwards, by the launcher having left a static instance
            // whose startTime setConfig made positive.
            ApplicationServerLauncher launcher = new ApplicationServerLauncher(configPath, secure, verbosity, monitorEventThread, defaultHost, clusterIDString);
            ApplicationServerThread thread = new ApplicationServerThread(null, launcher, "Orion Launcher");
            thread.start();
            try {
            thread.join();
                // A failed start throws InstantiationException in embedded mode and otherwise
                // exits with status 1, so the return after System.exit is not reached.
                if(instance == null || ((ApplicationServer)instance).startTime <= 0) {
    				if(ApplicationServer.embeddedMode) {
    	                throw new InstantiationException("Fatal error: Cannot instantiate ApplicationServerThread!");
    				}
    				System.exit(1);
                	return null;
                };
                
                try 
                {
	                // A missing or unusable compiler only prints a warning because the server is
	                // already running; later compile requests run into the same check inside
	                // getCompiler.
	                LinkedCompiler javaCompiler = instance.getCompiler();
	                javaCompiler.checkIfValid();
                }
                catch (InstantiationException e)
                {
                	System.err.println("!!! No valid java compiler found !!!");
                	System.err.println(e.getMessage());
                }
            }catch (InterruptedException e) {}
//          INSTALL
        } else {
            try {
            PrintStream out = System.out;

            // The install path reads server.xml directly and never starts the server, so the
            // method ends by returning whatever static instance exists.
            XMLApplicationServerConfig config = new XMLApplicationServerConfig();
            config.init(new File(configPath).toURL());

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            out.print("To enable in-process JSP compilation (which can be faster in some cases),\n");
            out.print("please add the path to your tools.jar in application.xml\n");
            out.print("Example:  <library path=\"../../../jdk/lib/tools.jar\" />\n");
            out.print("\n");

                out.print("Enter an admin password to use: ");
                String password = in.readLine();

                out.print("Confirm admin password: ");
                // A mismatch prints an error and nothing is changed or stored.
                if(!password.equals(in.readLine())) {
                    System.err.println("Error: Password mismatch");
                } else {
                    // The admin user is looked up in the default application's user manager but
                    // created through the server config's user manager; either way the password is
                    // set, an ApplicationServerUser is reactivated and the default application's
                    // user manager is stored.
                    User user = config.getDefaultApplicationConfig().getUserManager().getUser("admin");
                    if(user == null) {
                        user = config.getUserManager().createUser("admin", password);
                    }

                    user.setPassword(password);
                    if (user instanceof ApplicationServerUser)
                       ((ApplicationServerUser)user).setDeactivated (false);
                    config.getDefaultApplicationConfig().getUserManager().store();

                    // Runs TextCleaner over the working directory for .xml, .html, .txt and .tld
                    // files with the platform line separator, matching the -install description in
                    // usage.
                    new TextCleaner(
                        new File("."),
                        System.getProperty("line.separator"),
                        false,
                        Arrays.asList(new String[] { ".xml", ".html", ".txt", ".tld" })
                    ).clean();

                    out.println("If you are using J2SE 1.4 or higher, please ensure that all your imported classes are within packages, as required by the Java Language Specification.");
                    out.println("Installation done");
                }
            } catch(IOException ee) {
                System.err.println("IO error: " + ee.getMessage());
            } catch (InstantiationException e)
            {
                try
                {
                    // Install errors go to the default error handler; a RemoteException thrown by
                    // the handler itself is ignored, as in the two catches below.
                    ApplicationServer.getDefaultErrorHandler().handleEvent("Error reading config: " + e.getMessage(), 3);
                }
                catch (RemoteException re)
                {
                }
            }
            catch (UserAlreadyExistsException e)
            {
                try
                {
                    ApplicationServer.getDefaultErrorHandler().handleEvent("User exists error: " + e.getMessage(), 3);
                }
                catch (RemoteException re)
                {
                }
            }
            catch (SAXException e)
            {
                try
                {
                    ApplicationServer.getDefaultErrorHandler().handleEvent("Error parsing config: " + e.getMessage(), 3);
                }
                catch (RemoteException re)
                {
                }
            }
        }
        // Null after a failed launch or a plain install run; otherwise the instance the launcher
        // thread registered.
        return instance;
    }
    
    /**
     * Sets the JAZN providers and copies the system properties starting
     * with the security property prefix into the Security properties.
     */
    private static void setSecurityProperties() 
    {
        // The copy loop below runs after these two settings, so a prefixed system property such as
        // oracle.oc4j.security.property.login.configuration.provider replaces the provider set
        // here.
        Security.setProperty("auth.policy.provider",
                             "oracle.security.jazn.spi.PolicyProvider");
        Security.setProperty("login.configuration.provider",
                             "oracle.security.jazn.spi.LoginConfigProvider");

        Enumeration names = System.getProperties().propertyNames();
        while (names.hasMoreElements()) {
            String name = ((String) names.nextElement());
            // Example: oracle.oc4j.security.property.foo.bar=x becomes the security property
            // foo.bar with value x, after stripping the 30-character prefix.
            if (name.startsWith(ApplicationServer.SECURITY_PROPERTY_PREFIX)) {
                String secProp = 
                    name.substring(ApplicationServer.SECURITY_PROPERTY_PREFIX_LENGTH);
                String value = System.getProperty(name);
                Security.setProperty(secProp, value);
            }
        }
    }
    
	/**
	 * Asks the user to confirm the given message in a dialog
	 * @param message	the message to show
	 * @return	true if the user chose yes
	 */
    public static boolean checkBeta(final String message) {
            // Blocks on a modal Swing dialog, so it needs a display; in a headless VM
            // showConfirmDialog throws HeadlessException.
            int result = JOptionPane.showConfirmDialog(
              null,
              message,
              "Warning",
              JOptionPane.YES_NO_OPTION,
              JOptionPane.QUESTION_MESSAGE
            );

        return result == JOptionPane.YES_OPTION;
    }

    private static void initSystemStreams()
    {
    	// Runs once per VM: later calls, such as the one in the constructor after
    	// launchCommandline, find systemOut set and change nothing.
    	if(systemOut == null)
        {
            // System.out and System.err are wrapped first, so the per-thread streams built over
            // them still write through the timestamped streams; the ThreadsPrintStreams are only
            // created here and installed by the constructor.
            System.setOut(new TimestampedPrintStream(System.out));
            System.setErr(new TimestampedPrintStream(System.err));

            systemOut = new ThreadsPrintStream(systemPrintStreams, System.out);
            systemErr = new ThreadsPrintStream(systemPrintStreams, System.err);
        }
    }

    /**
     * Replaces the underlying standard streams at run time while keeping the same per-thread map;
     * a null argument leaves that stream alone, and systemOut and systemErr keep pointing at the
     * earlier streams.
     */
    public static void resetCoreSystemStream(PrintStream out, PrintStream err)
    {
 		if (out != null)
        {
            out = new ThreadsPrintStream(systemPrintStreams, new TimestampedPrintStream(out));
            System.setOut(out);
        }
		if (err != null)
        {
			err = new ThreadsPrintStream(systemPrintStreams, new TimestampedPrintStream(err));
            System.setErr(err);
        }
    }
    
    private static void initProtocolHandlers()
    {
        // Example: unset becomes com.dorbevel.protocol, and a.handlers becomes
        // a.handlers|com.dorbevel.protocol; if the package already appears anywhere in the value
        // nothing changes, so the calls from launchCommandline and the constructor don't add it
        // twice.
        String protocolHandlerProperty = System.getProperty("java.protocol.handler.pkgs");

        if (protocolHandlerProperty == null)
        {
            protocolHandlerProperty = "com.dorbevel.protocol";
            System.setProperty("java.protocol.handler.pkgs", protocolHandlerProperty);
        }
        else if (protocolHandlerProperty.indexOf("com.dorbevel.protocol") < 0)
        {
            protocolHandlerProperty = protocolHandlerProperty + "|" + "com.dorbevel.protocol";
            System.setProperty("java.protocol.handler.pkgs", protocolHandlerProperty);
        }
    }


    /**
     * @param secure	whether to run in secure mode
     * @param verbosity	the verbosity level
     * @param config	the server configuration
     * @throws InstantiationException if the server MBean can't be registered
     */
    ApplicationServer(boolean secure, int verbosity, ApplicationServerConfig config) throws InstantiationException {
        
    	// config is assigned first because initJ2eeLogging reads the logging configuration path
    	// from it.
    	this.config = config;
        
        initJ2eeLogging();
        
        threadPool.init();
        
        // With connection pooling disabled both pool fields refer to one pool, which is why
        // destroy only destroys cxthreadPool when pooling is enabled.
        if (config.isConnectionPoolEnabled())
        {
            cxthreadPool.init();
        }
        else
        {
            cxthreadPool = this.threadPool;
        }

        ApplicationServer.initSystemStreams();
        initProtocolHandlers();

        this.verbosityLevel = verbosity;

        try {
            // Climbs to the outermost ApplicationServerThreadGroup ancestor, pointing each parent
            // it passes at this server and moving the thread pool onto it; any failure, such as a
            // SecurityException from getParent, is ignored.
            while (threadGroup.getParent() instanceof ApplicationServerThreadGroup) {
              threadGroup = (ApplicationServerThreadGroup) threadGroup.getParent();
              ((ApplicationServerThreadGroup)threadGroup).server = this;
              threadPool.setThreadGroup(threadGroup);
            }
        } catch (Throwable t) {}

        this.secure = secure;

		try
        {
            // With -Dtransaction.log=console, transaction log output goes to System.out through an
            // OutputStreamLogger; an IOException from building it is ignored.
            if ("console".equalsIgnoreCase(System.getProperty("transaction.log")))
            {
                transactionManager.logger = new OutputStreamLogger(System.out);
                System.out.println("Transaction log activated...");
            }
            
        } 
        catch (IOException e)
        {
        }

        // Let ApplicationThreads find their container
        ApplicationServer.instance = this;
        // instance is set before the MBeans are registered, so application threads and code run
        // during registration can already find this server; each MBean replaces an earlier
        // registration under the same name.
        addJ2EEServerMBean();
        addJVMMBean();

        try
        {
            // The initial context factory is set for the whole VM, then the system properties are
            // swapped for an ApplicationServerSystemProperties copy, which getOrionPath uses to
            // reach the core class path value.
            System.setProperty("java.naming.factory.initial", "com.dorbevel.server.ApplicationInitialContextFactory");

            ApplicationServerSystemProperties serverProperties = new ApplicationServerSystemProperties();
            serverProperties.putAll(System.getProperties());
            System.setProperties(serverProperties);
        }
        catch (SecurityException e)
        {
        }

        try
        {
            // coreOut keeps the stream in place before the per-thread streams are installed, so
            // getCoreOut offers a way past the per-thread routing.
            coreOut = System.out;
			if(systemOut == null || systemErr == null) throw new NullPointerException("System.out was null!");
			
            System.setOut(ApplicationServer.systemOut);
            System.setErr(ApplicationServer.systemErr);
            originalSecurityManager = System.getSecurityManager();

            // The server's security manager is only built here; it becomes active through
            // addSecurityLayer, which setConfig calls in secure mode.
            securityManager = new ApplicationServerSecurityManager(secure);
        }
        catch (SecurityException e) {
        }

        try {
          // Setting oracle.skiphooks to true leaves the VM without this server's shutdown hook, so
          // nothing registered here runs when the VM exits.
          if ("true".equals(System.getProperty("oracle.skiphooks"))) {
            System.out.println("**      Skipping shutdown hooks      **\n" +
                               "** NOT A SUPPORTED MODE OF OPERATION **");
          } else {
            addShutdownHandler();
          }
        } catch (Throwable t) {}

        if (instance == null) {
          instance = this;
          addJ2EEServerMBean();
        }

        // Registering last means removals from applications reach notifyRemove, which unregisters
        // that application's MBean.
        applications.addCollectionModificationListener(this);        
    }

	/**
	 * Reads the build number from the "buildnumber" resource
	 * @return the build number, or null if it can't be read
	 */
    public static String getBuildNumber() {
        try {
            Class theClass = ApplicationServer.applicationServerClass==null?(ApplicationServer.applicationServerClass=ApplicationServer.classForName("com.dorbevel.server.ApplicationServer")):ApplicationServer.applicationServerClass;
            // Reads a resource named buildnumber through the server class's loader; any failure,
            // including a missing resource, yields null, and -version then prints no build suffix.
            return new String(IOUtils.getContent(theClass.getClassLoader().getResource("buildnumber"))).trim();
        } catch(Throwable t) {
            return null;
        }
    }

    protected void addShutdownHandler() {
      // The handler gets its own thread; destroy compares the current thread with shutdownHook to
      // tell whether it is running inside the hook.
      ApplicationServerShutdownHandler handler = new ApplicationServerShutdownHandler(this, "JVM termination");
      this.shutdownHook = new Thread(handler);
      handler.setThread(this.shutdownHook);

      Runtime.getRuntime().addShutdownHook(this.shutdownHook);
    }

    /**
     * Applies the configuration and starts the server services.
     */
    public void setConfig(ApplicationServerConfig config) throws InstantiationException {
        // Runs at first start and again from doCheckForUpdates whenever server.xml changes, so
        // most steps either reuse what an earlier call created or replace it.
        super.setConfig(config);
        this.config = config;

        // The cache library is reached by reflection, so it stays optional: Cache.open(String)
        // with the configured path, or Cache.open() when none is set; a missing class is only
        // logged.
        if (ENABLE_JCACHE)
        {
           String cacheConfig = config.getJavacachePath();
          // check oracle.ias.cache.Cache class is available.
          try {
            Class cacheClass = Class.forName("oracle.ias.cache.Cache");
            if(cacheConfig != null) {
              Method cacheClose = cacheClass.getMethod("open", new Class[] {ApplicationServer.stringClass==null?(ApplicationServer.stringClass=ApplicationServer.classForName("java.lang.String")):ApplicationServer.stringClass});
              cacheClose.invoke(cacheClass, new Object[] {cacheConfig});
            } else {
              Method cacheClose = cacheClass.getMethod("open", new Class[0]);
              cacheClose.invoke(cacheClass, new Object[0]);
            }
            
            log("JAVACACHE started.");
          } catch (ClassNotFoundException ne) {
            log("JAVACACHE is not available (ClassNotFound).");
          } catch (Exception e) {
            log("Unable to start JAVACACHE", e);
          }
        }

        // A previous TaskManager is stopped before being replaced, so a reconfiguration never
        // leaves two managers behind.
        if(this.taskManager != null) this.taskManager.stop();

        // The new manager is given both thread pools and the server's own ApplicationServerTask at
        // the configured interval.
        taskManager = new TaskManager(config.getTaskManagerGranularity(), threadPool, cxthreadPool);

        taskManager.addTask(new ApplicationServerTask(this), config.getTaskManagerInterval());

        // Extension providers get a pre-init call here and a post-init call as the last step; both
        // receive the config cast to AttributeContainer, so a config not implementing it throws
        // ClassCastException.
        if (serverExtensionProviders !=null) {
        	for (int i=0; i<serverExtensionProviders.length; i++) {
        	  serverExtensionProviders[i].preInitApplicationServer((AttributeContainer)config, this);
        	}
        }

        if (config.getTransactionManagerConnector() != null)
        {
            TransactionManagerConnectorDescriptor descriptor = config.getTransactionManagerConnector();
            Object instance;
            try
            {
                // The connector class is loaded with the library class loader as it stands before
                // this call rebuilds it further down; each failure becomes an
                // InstantiationException naming the class.
                instance = Class.forName(descriptor.getName(), true, getLibraryClassLoader()).newInstance();
            }
            catch (ClassNotFoundException e)
            {
                throw new InstantiationException("transaction-manager-connector class '" + descriptor.getName() + "' not found");
            }
            catch (InstantiationException e)
            {
                throw new InstantiationException("Error instantiating transaction-manager-connector '" + descriptor.getName() + "': " + e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                throw new InstantiationException("Error instantiationg transaction-manager-connector '" + descriptor.getName() + "', illegal access modifier on type");
            }
            try
            {
                // A class that loads but doesn't implement TransactionManagerConnector fails the
                // cast and is reported the same way.
                transactionManager.externalConnector = (TransactionManagerConnector) instance;
            }
            catch (ClassCastException e)
            {
                throw new InstantiationException("transaction-manager-connector class '" + descriptor.getName() + "' did not implement com.dorbevel.server.TransactionManagerConnector");
            }
        }

        try
        {
            // An unreadable auto-deploy setting is ignored and leaves autoDeploymentDirectory as
            // it was.
            String directory = ((XMLApplicationServerConfig) config).getAutoDeployApplicationDirectory();
            this.autoDeploymentDirectory = directory == null ? null : new File(directory);
        }
        catch (IOException e)
        {
        }

        try
        {
            // An invalid transaction-log path is fatal: InstantiationException in embedded mode,
            // exit status -1 otherwise.
            transactionManager.transactionLogOutPath = ((XMLApplicationServerConfig) config).getTransactionLogFile();
        }
        catch (IOException e)
        {
            System.err.println("Fatal error: Invalid configured transaction-log path: " + e.getMessage());
            if(ApplicationServer.embeddedMode) throw new InstantiationException("Fatal error: Invalid configured transaction-log path: " + e.getMessage());
            System.exit(-1);
        }

        // The node id is split into 8 bytes, most significant first; example: node id 258 gives 0,
        // 0, 0, 0, 0, 0, 1, 2.
        long serverID = config.getNodeID();
        transactionManager.serverIDBytes = new byte[] { 
                (byte) (serverID >> 56),  (byte) (serverID >> 48), 
                (byte) (serverID >> 40),  (byte) (serverID >> 32),
                (byte) (serverID >> 24),  (byte) (serverID >> 16), 
                (byte) (serverID >> 8),   (byte) serverID};

        boolean recoveryNeeded = false;

        // Only when no log stream has been opened yet, so later setConfig calls skip this block;
        // an existing file means a previous run didn't delete it, and recovery is scheduled.
        if (transactionManager.transactionLogOut == null)
        {
            if (new File(transactionManager.transactionLogOutPath).exists())
            {
                try
                {
                    // Renaming the file away and back fails when it can't be changed, which the
                    // message below reports as missing permission or another server using this
                    // configuration; then one zero byte is appended and the file closed.
                    if (!new File(transactionManager.transactionLogOutPath).renameTo(
                            new File(transactionManager.transactionLogOutPath + ".temp")))
                        throw new IOException("Unable to alter transaction log");
                    new File(transactionManager.transactionLogOutPath + ".temp").renameTo(new File(transactionManager.transactionLogOutPath));
                    transactionManager.transactionLogOut = new FileOutputStream(transactionManager.transactionLogOutPath, true);
                    transactionLogWritten = true;
                    transactionManager.transactionLogOut.write(0);
                    transactionManager.transactionLogOut.flush();
                    transactionManager.transactionLogOut.close();
                    recoveryNeeded = true;
                }
                catch (IOException e)
                {
                    String emsg = "Fatal Error: Unable to write to the transaction log ("+transactionManager.transactionLogOutPath+")," +
                    " possible reasons for this are that Orion lacks permission to write to the file, " +
                    "or that another instance of the server is already running with this configuration (most common): " + e.getMessage();
                	System.err.println(emsg);
                    if(ApplicationServer.embeddedMode) throw new InstantiationException(emsg);
                    System.exit(1);
                }
            }
            else
            {
                try
                {
                    // New log layout: two bytes holding the id length, high byte first, then the
                    // id bytes; with 8 id bytes that is 0, 8 and the 8 bytes, 10 bytes in all.
                    transactionManager.transactionLogOut = new FileOutputStream(transactionManager.transactionLogOutPath);
                    transactionLogWritten = true;
                    transactionManager.transactionLogOut.write((byte) (transactionManager.serverIDBytes.length >> 8));
                    transactionManager.transactionLogOut.write((byte) transactionManager.serverIDBytes.length);
                    transactionManager.transactionLogOut.write(transactionManager.serverIDBytes);
                    transactionManager.transactionLogOut.flush();
                    transactionManager.transactionLogOut.close();
                }
                catch (IOException e)
                {
                	String emsg = "Fatal Error: Transaction log file (" + transactionManager.transactionLogOutPath + ") did not exist and was not possible to create," +
                    " the most common reason for this is an invalid path or Orion lacking security to write to that path: " + e.getMessage();
                	System.err.println(emsg);
                    if(ApplicationServer.embeddedMode) throw new InstantiationException(emsg); 
                    System.exit(1);
                }
            }
        }

        // startTime turning positive is the success signal launchCommandline checks after the
        // launcher thread ends.
        startTime = System.currentTimeMillis();

        // Stopped here and started again only near the end of this method, after applications,
        // recovery and HTTP are set up.
        taskManager.stop();

        this.clusterID = config.getNodeID();
        this.clusterPort = config.getClusterPort();

        this.transactionTimeout = config.getTransactionTimeout();

        // Secure mode adds one security layer per setConfig call and none is removed here, so each
        // reconfiguration raises securityLayers by one.
        if (secure)
        {
            addSecurityLayer();
        }

        // When oracle.oc4j.security.manager.printing has any value, a PrintingSecurityManager
        // replaces whatever manager is installed, including one addSecurityLayer just activated.
        if (System.getProperty("oracle.oc4j.security.manager.printing") != null) {
            SecurityManager p = new PrintingSecurityManager();
            System.setSecurityManager(p);
        }
        // Read on every setConfig, so isInDevelopmentMode follows configuration changes.
        this.development = config.isDevelopment();
        
        // Class loader chain: local library URLs get a loader parented by the server class's
        // loader, and configured library URLs get one parented by that; a level with no URLs is
        // skipped, so with both set the order is library loader, local library loader, server
        // loader.
        URL[] localLibURLs = ((XMLApplicationServerConfig)config).getLocalLibraryURLs();
        
        if(localLibURLs!=null && localLibURLs.length!=0)
        {
          this.localLibraryURLs = localLibURLs;
          
          this.libraryClassLoader = (ClassLoader) AccessController.doPrivileged(
                                    new URLClassLoaderAction(this.localLibraryURLs, (ApplicationServer.applicationServerClass==null?(ApplicationServer.applicationServerClass=ApplicationServer.classForName("com.dorbevel.server.ApplicationServer")):ApplicationServer.applicationServerClass).getClassLoader(), true));
        } else {
          this.localLibraryURLs = new URL[0];
          
          this.libraryClassLoader = getClass().getClassLoader();
        }
        
        URL[] libURLs = config.getLibraryURLs();
        if(libURLs!=null && libURLs.length!=0) {
          this.libraryURLs = libURLs;
          this.libraryClassLoader = (ClassLoader) AccessController.doPrivileged(new URLClassLoaderAction(this.libraryURLs, this.libraryClassLoader));
        } else {
          this.libraryURLs = new URL[0];
        }

        // Each pool's class loader, when set, becomes the current thread's context class loader in
        // turn, so the connection pool's loader wins when both exist.
        if(this.threadPool.getClassLoader() != null)
          AccessController.doPrivileged(new SetContextClassLoaderAction(Thread.currentThread(), this.threadPool.getClassLoader()));

        if(this.cxthreadPool.getClassLoader() != null)
          AccessController.doPrivileged(new SetContextClassLoaderAction(Thread.currentThread(), this.cxthreadPool.getClassLoader()));

        // Init dynamic loggers with the library class loader
        if(config instanceof XMLServerConfig) 
          ((XMLServerConfig)config).initDynamicLoggers(this.libraryClassLoader, false, false, null);

            try {
              // JMS problems are printed as warnings and don't stop configuration; RMI is set up
              // next so its root context exists for the startup classes below.
              initializeJMS();
            } catch(InstantiationException iex) {
            	System.err.println("Warning initialize JMS config file: "+iex.getMessage());
            }

        initializeRMI();
        
        if (rmiServer!= null) rmiServer.initCluster();

        // Run the startup classes with the library class loader
        if(!executedStartupClasses&(((XMLServerConfig)this.config).startupClasses!=null)) {
          // First pass over the startup classes, before applications exist, with the library class
          // loader and the RMI root context or null. executedStartupClasses is set only in the
          // second pass, so both passes run on the first call and neither on later ones; any
          // exception prints and calls stop().
          try {
            Context context = rmiServer != null ? rmiServer.getContext(null, null, null, true, false) : null;

              for(Iterator it = ((XMLServerConfig)this.config).startupClasses.iterator(); it.hasNext();) {
                ClassDescriptor classDescriptor = (ClassDescriptor)it.next();
                classDescriptor.executeStartupClass(context, getLibraryClassLoader());
              }

          } catch(Exception e) {
            e.printStackTrace();
            stop();
          }
        }
		
		// Registered on each call because each setConfig builds a fresh task manager.
		EntityCacheManager.instance().registerCacheManagerTask(taskManager);

        try
        {
            // Application failures are printed and logged but don't stop configuration.
            initializeApplications();
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            logAndPrint("Exception occured during Applications initialization: " + e.getMessage());
        }

		// Recovery runs only after applications are initialized: the old log is read, a new log
		// holding just the header is written, then recover runs. A read error is only a warning,
		// while failing to rewrite the log exits with status 1 even in embedded mode.
		if(recoveryNeeded) {
		  TransactionRecovery recovery = new TransactionRecovery(this);
		  try
		  {
		      InputStream transactionLogIn = new FileInputStream(transactionManager.transactionLogOutPath);
		      try
		      {
		          recovery.readLog(transactionLogIn);
		      } catch (IOException e)
		      {
		          System.err.println("Warning: Error reading transaction-log file (" + transactionManager.transactionLogOutPath  + ") for recovery: " + (e instanceof EOFException ? "premature end of file" : e.getMessage()));
		      }
		      finally
		      {
		          try
                  {
                      transactionLogIn.close();
                  }
                  catch (IOException e2)
                  {
                      // Ok
                  }
		      }
		  } 
		  catch (IOException e)
		  {
		      System.err.println("Warning: Error reading transaction-log file: " + e.getMessage());
		  }
		  finally
		  {
		     try
            {
                transactionManager.transactionLogOut = new FileOutputStream(transactionManager.transactionLogOutPath);
                transactionLogWritten = true;
                transactionManager.transactionLogOut.write((byte) (transactionManager.serverIDBytes.length >> 8));
                transactionManager.transactionLogOut.write((byte) transactionManager.serverIDBytes.length);
                transactionManager.transactionLogOut.write(transactionManager.serverIDBytes);
                transactionManager.transactionLogOut.flush();
                transactionManager.transactionLogOut.close();
            }
            catch (IOException e)
            {
            	System.err.println("Fatal Error: Transaction log file (" + transactionManager.transactionLogOutPath + ") did not exist and was not possible to create," +
              " the most common reason for this is an invalid path or Orion lacking security to write to that path: "+e.getMessage());
                System.exit(1);
		     }
		  }
          recovery.recover();
		}

        try
        {
            initializeHttp();
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            logAndPrint("Exception occured during initialization of Http: " + e.getMessage() );
        }

        // Binds the administrator and the transaction manager into the default application's
        // context and registers the uploader and deployer MBeans; it relies on
        // initializeApplications having created defaultApplication.
        bindServerObjects(defaultApplication.getContext());

		// Second pass, after HTTP and the server bindings, with a null class loader and the
		// default application's context when there is no RMI server; the flag is set before the
		// classes run, so a failure here doesn't make a later setConfig repeat them.
		if(!this.executedStartupClasses&(((XMLServerConfig)this.config).startupClasses!=null)) {
		  this.executedStartupClasses = true;
		  try {
            Context context = rmiServer != null ? rmiServer.getContext(null, null, null, true, false) : defaultApplication.getContext();

            for(Iterator it = ((XMLServerConfig)this.config).startupClasses.iterator(); it.hasNext();) {
              ClassDescriptor classDescriptor = (ClassDescriptor)it.next();
              classDescriptor.executeStartupClass(context, null);
            }
			
          } catch(Exception e) {
            e.printStackTrace();
            stop();
          }
		}

        this.taskManager.start();

        // The monitor thread is started at most once per server, on the first setConfig that finds
        // OPMN enabled.
        if (monitorThrNotInitialized_) {
           if(OC4JServer.getOPMNEnabled()) {
            OC4JMonitorThread.start(this);
            monitorThrNotInitialized_=false;
          }
        }

        // initialized is set before the RMI servers' ready calls, so anything they trigger already
        // sees a configured server.
        this.initialized = true;
        if(this.rmiServer!=null) rmiServer.ready();
        if(this.localRmiServer!=null) localRmiServer.ready();

        if (serverExtensionProviders !=null) {
        	for (int i=0; i<serverExtensionProviders.length; i++) {
        	  serverExtensionProviders[i].postInitApplicationServer((AttributeContainer)config, this);
        	}
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isAlive() {
        return this.alive;
    }


    /**
     * ApplicationContext and RMIContext both get the three-argument rebind with 4; any other
     * context uses the standard rebind. Naming failures become InstantiationException.
     */
    public static void bindLocal(Context context, String name, Object value) throws InstantiationException
    {
        try
        {
            if (context instanceof ApplicationContext)
            {
                ((ApplicationContext) context).rebind(name, value, 4);
            }
            else
            {
                if (context instanceof RMIContext)
                {
                    ((RMIContext) context).rebind(name, value, 4);
                } 
                else
                {
                    context.rebind(name, value);
                }
            }
        }
        catch (NamingException e)
        {
            throw new InstantiationException("Error binding server object: " + e.getMessage());
        }
    }

    /**
     * MBeans are registered only when their names are free, so repeated calls from each setConfig
     * leave the first Uploader and Deployer in place; any MBean failure becomes
     * InstantiationException.
     */
    public void bindServerObjects(Context context) throws InstantiationException
    {
        DefaultApplicationServerAdministrator administrator = new DefaultApplicationServerAdministrator(this);
        bindLocal(context, "java:comp/ServerAdministrator", administrator);
        bindLocal(context, "java:comp/UserTransaction", transactionManager);

       try 
       {
           MBeanServer mbeanServer = Oc4jMBeanServerFactory.getMBeanServer();
           //Register the Uploader  
           Uploader uploader = new Uploader();
           if (!mbeanServer.isRegistered(Constants.UPLOADER_OBJECT_NAME))
           {
                mbeanServer.registerMBean(uploader, Constants.UPLOADER_OBJECT_NAME);
           }
           //Register the Deployer  
           Deployer deployer = new Deployer(this);
           if (!mbeanServer.isRegistered(Constants.DEPLOYER_OBJECT_NAME))
           {
               mbeanServer.registerMBean(deployer, Constants.DEPLOYER_OBJECT_NAME);
           }

       }
       catch (Exception e)
       {
           throw new InstantiationException(e.getMessage());
       }
    }

    private void initJ2eeLogging()
    {
        // Only LoggingConfigurationException is caught, and it is logged to an anonymous
        // java.util.logging logger; with no configured path nothing happens.
        try
        {
            String j2eeLoggingConfigurationPath = config.getJ2EELoggingConfigurationPath();
            
            if (j2eeLoggingConfigurationPath != null)
                LoggingConfiguration.readConfiguration(j2eeLoggingConfigurationPath);
            
        }
        catch (LoggingConfigurationException e)
        {
           java.util.logging.Logger.getAnonymousLogger().log(java.util.logging.Level.SEVERE, "Unable to read logging configuration", e);
        } 
    }
    
    private Map getSystemPrintStreams() {
      return systemPrintStreams;
    }

    public URL[] getLibraryURLs()
    {
    	return this.libraryURLs;
    }
    
    public TaskManager getTaskManager()
    {
    	return this.taskManager;
    }

    /**
     * Reconciles the applications map with the configured list: rebuilds the default application
     * when its configuration changed, drops deployed applications no longer listed and adds newly
     * listed ones. Example: deployed a and b with configured b and c uninstalls a, keeps b and
     * adds c, and a is destroyed only after c is installed.
     */
    public void initializeApplications() throws InstantiationException
    {
        // firstTime suppresses the Installed messages during the initial start.
        boolean firstTime = this.defaultApplication == null;
        List oldApplications = new ArrayList();
    	
        // equals decides whether the default application's configuration changed; if so the old
        // one is destroyed and rebuilt below with the new configuration.
        if (this.defaultApplication != null && !this.defaultApplication.getConfig().equals(config.getDefaultApplicationConfig()))
        {
        	this.defaultApplication.destroy("Deployment updated");
        	this.defaultApplication = null;
        }

        if (this.defaultApplication == null)
        {
            if (DEBUG) System.out.println("com.dorbevel.server.ApplicationServer.initializeApplications: Adding default application");
            // The new default application is linked with the RMI root contexts in both directions
            // before data sources, JMS and mail sessions are bound into it.
            this.defaultApplication = new Application(this, null, secure, null, null);
            if (rmiServer!=null) rmiServer.getContext(null, null, this.defaultApplication.getContext(), true, false).setApplicationContext(this.defaultApplication.getContext());
            if (rmiServer!=null) this.defaultApplication.getContext().setRMIContext(rmiServer.getContext(null, null, null, true, false));
            if (localRmiServer!=null) localRmiServer.getContext(null, null, this.defaultApplication.getContext(), true, false).setApplicationContext(this.defaultApplication.getContext());

            if (DEBUG) {
              System.out.println("ApplicationServer: this.defaultApplication == null: begin");
              System.out.println("ApplicationServer: config.getDataSourceConfigs() = " + config.getDataSourceConfigs());
              System.out.println("ApplicationServer: config.getDataSourceConfigs()--before initDataSources = "+config.getDataSourceConfigs().size());
            }

            // Data sources are set up before the default application's setConfig; dynamic loggers
            // are initialized once with its library loader before setConfig and once with its
            // beans loader after.
            if(!config.getDataSourceConfigs().isEmpty()) {
              this.defaultApplication.initDataSources(config.getDataSourceConfigs());
            }

            if(DEBUG) {
              System.out.println("ApplicationServer: config.getDataSourceConfigs()--AFTER initDataSources = " + config.getDataSourceConfigs().size());
              System.out.println("ApplicationServer: this.defaultApplication == null: end---calling initDefaultApplicationContext()");
            }

            initDefaultApplicationContext();

            if (DEBUG)
            {
              System.out.println("ApplicationServer: " + "calling initDefaultApplicationContext()--DONE");
            }

            if (this.config instanceof XMLServerConfig) 
              ((XMLServerConfig)this.config).initDynamicLoggers(this.defaultApplication.getLibraryClassLoader(), false, false, null);
            if (DEBUG)
            {
              System.out.println("ApplicationServer: ---calling this.defaultApplication.setConfig("+config.getDefaultApplicationConfig()+")");
            }
        	this.defaultApplication.setConfig(config.getDefaultApplicationConfig());
            if (DEBUG)
            {
              System.out.println("ApplicationServer: ---calling this.defaultApplication.setConfig("+config.getDefaultApplicationConfig()+")--DONE");
            }
            if (this.config instanceof XMLServerConfig) 
              ((XMLServerConfig)this.config).initDynamicLoggers(this.defaultApplication.getBeansClassLoader(), false, true, null);
    		// The commit coordinator is set up only when the default application is created or
    		// rebuilt.
    		this.transactionManager.setCommitCoOrdinator();
    	}
    	else 
        {
            if (DEBUG) {
              System.out.println("ApplicationServer: this.defaultApplication != null: begin");
              System.out.println("ApplicationServer: config.getDataSourceConfigs() = " + config.getDataSourceConfigs());
              System.out.println("ApplicationServer: config.getDataSourceConfigs()--before initDataSources = "+config.getDataSourceConfigs().size());
            }

            if(config.getDataSourceConfigs()!=null && !config.getDataSourceConfigs().isEmpty()) {
              this.defaultApplication.initDataSources(config.getDataSourceConfigs());
            }

            if(DEBUG) {
              System.out.println("ApplicationServer: config.getDataSourceConfigs()--AFTER initDataSources = " + config.getDataSourceConfigs().size());            
              System.out.println("ApplicationServer: this.defaultApplication != null: end");
            }
        }
        
        // Works on copies so entries can be removed while iterating; names matched against the map
        // are removed from applicationConfigs, leaving only the applications still to be added.
        List applicationConfigs = new ArrayList(config.getApplicationConfigs());
        List applicationsValueClone = new ArrayList(applications.values());
        
        for (Iterator iterator = applicationsValueClone.iterator(); iterator.hasNext();)
        {
            Object appObject = iterator.next();
            
            String appName;
            // Map values are either deployed Application objects or lazy
            // ApplicationConfigReference entries, both reachable by name.
            if (appObject instanceof Application)
                appName = ((Application)appObject).getName();
            else //appObject instanceof ApplicationConfigReference
                appName = ((ApplicationConfigReference)appObject).getName();

            System.out.println("ApplicationServer: appName = "+appName);
            boolean wasThere = false;
            for (int i = 0; i < applicationConfigs.size(); i++)
            {
              if (((ApplicationConfigReference) applicationConfigs.get(i)).getName().equals(appName))
              {
                    if (DEBUG) {
                       String newAppName = new String(((ApplicationConfigReference)applicationConfigs.get(i)).getName());
                       System.out.println("com.dorbevel.server.ApplicationServer.initializeApplications: Found ApplicationConfigReference for application "+appName);                      
                    }

                    wasThere = true;
                    applicationConfigs.remove(i);
                    i--;
                    break;
                }
            }
          
            // An entry whose name is no longer configured is detached from its parent, removed
            // from the map now and, when deployed, destroyed at the end after new applications are
            // installed.
            if (!wasThere)
            {
                if (appObject instanceof Application) {
                    Application application = (Application)appObject;
                    if (DEBUG) System.out.println("com.dorbevel.server.ApplicationServer.initializeApplications: Didn't find ApplicationConfigReference for application "+application.getName());
                    if (application.getParent() != null) {
                      if (DEBUG) System.out.println("com.dorbevel.server.ApplicationServer.initializeApplications: Removing child "+application.getName()+" of parent "+application.getParent().getName());
                      application.getParent().removeChild(application);
                    }
                }
                
                logAndPrint("Uninstalling " + appName + "...");
                
                if (appObject instanceof Application) {
                  if (DEBUG) {
                    Application application = (Application)appObject;
                    System.out.println("com.dorbevel.server.ApplicationServer.initializeApplications: Adding application "+application.getName()+" to oldApplications");
                  }
                  oldApplications.add((Application)appObject);
                }
                applications.remove(appName);
            } 
            else if (appObject instanceof Application) {
              if (DEBUG) {
                  Application application = (Application)appObject;
                  System.out.println("com.dorbevel.server.ApplicationServer.initializeApplications: Removing ApplicationConfig for"+"application "+application.getName());
              }
              applicationConfigs.remove(((Application)appObject).getConfig());
            }
        }
        

        
    	for(int i = 0; i < applicationConfigs.size(); i++) {
    		ApplicationConfigReference applicationConfigReference = (ApplicationConfigReference)applicationConfigs.get(i);

    		// Lazy entries and entries whose configuration couldn't be read are stored as
    		// references and become applications on their first getApplication call.
    		if (applicationConfigReference.lazyLoading || applicationConfigReference.getConfig() == null) {
                applications.put(applicationConfigReference.getName(), applicationConfigReference);
    			continue;
    		}
    		
        	ApplicationConfig applicationConfig = applicationConfigReference.getConfig();
        	
            // A name already in the map here was put there earlier in this loop, so two configured
            // entries share it; this aborts the whole pass.
            if(applications.keySet().contains(applicationConfigReference.getName()))
              throw new InstantiationException("Duplicate application name: " + applicationConfigReference.getName());

            Application parent;
            if (applicationConfigReference.getParentName() != null) {
              // A named parent is resolved through getApplication, which activates a lazy parent
              // first; with no parent name the default application is the parent.
              parent = this.getApplication(applicationConfigReference.getParentName(), null);
              if (DEBUG) System.out.println("com.dorbevel.server.ApplicationServer.initializeApplications: Not "+"lazyLoading: Adding a new application: "+applicationConfigReference.getName()+" with parent "+applicationConfigReference.getParentName());
            } else {
              parent = this.defaultApplication;
              if (DEBUG)  System.out.println("com.dorbevel.server.ApplicationServer.initializeApplications: Not "+"lazyLoading: Adding a new application: "+applicationConfigReference.getName()+" with parent default");

            }
            
        	Application application = new Application(this, parent, secure, null, applicationConfigReference);
        	
        	
        	// A failing application is printed and skipped, so the remaining ones still install.
        	try
            {
        	    addApplication(applicationConfig, application, null);
        	    if (!firstTime)
        		{
                    logAndPrint("Installed " + application.getName() + "...");
        	    }
		    } 
        	catch (InstantiationException e)
		    {
                System.err.println("Error instantiating application '" + applicationConfigReference.getName() + "' at " + 
                	applicationConfigReference.getURL() + ": " + e.getMessage());
        	}
    	}
    	
    	for (int i = 0; i < oldApplications.size(); i++)
    	{
    	    Object object = oldApplications.get(i);
    	    if (object instanceof Application)
            {
    	        ((Application)object).destroy("Deployment updated");
            }
    	} 
	}
	
	/**
	 * Puts the application under its config name before configuring it, destroys any Application
	 * it replaces, binds its RMI contexts and finally calls setConfig with the optional
	 * installation.
	 */
	public synchronized void addApplication(ApplicationConfig applicationConfig, Application application, ApplicationInstallation installation)
    	throws InstantiationException
    {
    	if (applicationConfig == null)
        {
    		new InstantiationException("Config was null").printStackTrace();
        }
        
        if (application == null)
        {
            throw new InstantiationException("Application was null");
        }

        // put returns the replaced value, which may be a lazy reference; only a replaced
        // Application is destroyed.
        Object previous = this.applications.put(applicationConfig.getName(), application);

        if(previous != null && previous instanceof Application) {
            // Close the old application;
            ((Application)previous).destroy("Redeployed application");
        }

		if(rmiServer != null)
		{
			// Each RMI server's context for the application name is fetched and linked both ways
			// with the application's context.
			RMIContext ctx = rmiServer.getContext(applicationConfig.getName(), null, application.getContext(), true, false);
			application.getContext().setRMIContext(ctx);
            ctx = rmiServer.getContext(applicationConfig.getName(), null, application.getContext(), true, false);
            if (ctx != null) ctx.setApplicationContext(application.getContext());
		}

		if(localRmiServer != null)
        {
			RMIContext ctx = localRmiServer.getContext(applicationConfig.getName(), null, application.getContext(), true, false);
			application.getContext().setRMIContext(ctx);
            ctx = localRmiServer.getContext(applicationConfig.getName(), null, application.getContext(), true, false);
            if (ctx != null) ctx.setApplicationContext(application.getContext());
		}

        application.setConfig(applicationConfig, installation);
    }
    
    /**
     * Succeeds only for a user known to the default application who authenticates with the
     * password and also holds AdministrationPermission.
     */
    public boolean validate(final String username, final String password)
    {
        User user = this.getUser(username);
        if (user == null || !user.authenticate(password)) return false;
        if (!user.hasPermission(AdministrationPermission.INSTANCE)) return false;
        return true;
    }

    public boolean isInDevelopmentMode()
    {
        return this.development;
    }

    public ApplicationServerThreadPool getThreadPool()
    {
        return this.threadPool;
    }

    public ApplicationServerThreadPool getConnectionThreadPool()
    {
        return this.cxthreadPool;
    }

    public ApplicationServerTransactionManager getTransactionManager()
    {
        return transactionManager;
    } // getTransactionManager

    public ClassLoader getLibraryClassLoader()
    {
        return libraryClassLoader;
    } // getLibraryClassLoader

    /**
     * Goes through the default application, which exists only after initializeApplications has
     * run.
     */
    public User getUser(final String username)
    {
      User u = this.getDefaultApplication().getUserManager().getUser(username);
      return u;
    }
	
    /**
     * Prefers the admin user from the configured default application; if that configuration can't
     * be read it falls back to the running default application, or null when there is none.
     */
    public User getAdminUser()
    {
        try
        {
            return config.getDefaultApplicationConfig().getUserManager().getAdminUser();
        }
        catch (InstantiationException e)
        {
            if (this.getDefaultApplication()==null) return null;
            return this.getDefaultApplication().getUserManager().getAdminUser();
        }
    }

    public User getAnonymousUser()
    {
        return this.getDefaultApplication().getUserManager().getAnonymousUser();
    } // getAnonymousUser

    public ThreadGroup getThreadGroup()
    {
        return this.threadGroup;
    }
	
    /**
     * Tears the server down once: extension pre-destroy, shutdown classes with the library loader,
     * task manager, HTTP, applications, default application, shutdown classes with a null loader,
     * RMI servers, cluster listeners, JMS, transaction timeouts, log close and delete, MBean,
     * thread pools, superclass, shutdown hook and extension post-destroy. alive turns false after
     * the first shutdown-class pass, so a repeated call returns at the top.
     */
    public synchronized void destroy(final String reason) {
        if (this.alive == false) return;
        if (serverExtensionProviders !=null)
        {
        
			for (int i=0; i<serverExtensionProviders.length; i++)
			{
			  serverExtensionProviders[i].preDestroyApplicationServer((AttributeContainer)config, this);
			}
        }
        
        // Exceptions from shutdown classes are swallowed so teardown continues in both passes.
        if(((XMLServerConfig)this.config).shutdownClasses != null) {
          try {
            Context context = rmiServer != null ? rmiServer.getContext(null, null, null, true, false) : (defaultApplication != null ? defaultApplication.getContext() : null);

              for(Iterator it = ((XMLServerConfig)this.config).shutdownClasses.iterator(); it.hasNext();) {
                ClassDescriptor classDescriptor = (ClassDescriptor)it.next();
                classDescriptor.executeShutdownClass(context, getLibraryClassLoader());
              }

          } catch(Exception e) {}
        }

        this.alive = false;
        this.taskManager.stop();

	if (this.httpServer != null) {
	    this.httpServer.destroy(reason);
	    this.httpServer = null;
	}

        for (Iterator iterator = this.applications.values().iterator(); iterator.hasNext();)
        {
            Object object = iterator.next();
            if (object instanceof Application)
            {
                ((Application)object).destroy(reason);
            }
        }

        if (this.defaultApplication != null && this.defaultApplication != null)
        {
            this.defaultApplication.destroy(reason);
        }

        if(((XMLServerConfig)this.config).shutdownClasses != null) {
          try {
            Context context = rmiServer != null ? rmiServer.getContext(null, null, null, true, false) : (defaultApplication != null ? defaultApplication.getContext() : null);

              for(Iterator it = ((XMLServerConfig)this.config).shutdownClasses.iterator(); it.hasNext();) {
                ClassDescriptor classDescriptor = (ClassDescriptor)it.next();
                classDescriptor.executeShutdownClass(context, null);
              }

          } catch(Exception e) {}
        }

		if(this.rmiServer != null)
        {
	        this.rmiServer.destroy(reason);
			this.rmiServer = null;
		}

		if(this.localRmiServer != null)
        {
	        this.localRmiServer.destroy(reason);
			this.localRmiServer = null;
		}
        
        if (this.clusterListeners != null)
        {
            try
            {

                for (int i = 0; i < this.clusterListeners.length; i++)
                {
                    this.clusterListeners[i].destroy();
                }
            }
            catch(Throwable e)
            {
                throw e;
            }
        }
        
		if(this.jmsServer != null)
        {
			this.jmsServer.destroy(reason);
			this.jmsServer = null;
		}
		
        // Remaining transactions are timed out only after every server part is gone, then the log
        // stream is closed.
        transactionManager.timeoutTransactions(false);

        try
        {
            if (transactionManager != null && transactionManager.transactionLogOut != null) {
                transactionManager.transactionLogOut.close();
            }
        }
        catch(IOException e) {
            System.err.println("Warning: Error closing the transaction-log file: " + e.getMessage());
        }
        
        // The log is deleted only when this server wrote it; a log left behind after an unclean
        // exit is what the next setConfig treats as needing recovery.
        if(transactionLogWritten) {
          if(!new File(transactionManager.transactionLogOutPath).delete())
      		  System.err.println("Warning: Error deleting the transaction-log file");
        } 

		// The static instance and the J2EE MBean are cleared only while this server is still the
		// registered one.
		if (ApplicationServer.instance == this)
		{
            ApplicationServer.instance = null;
            removeJ2EEServerMBean();
        }

        threadPool.destroy();
        // cxthreadPool is a separate pool only with pooling enabled; otherwise it is threadPool,
        // already destroyed above.
        if (config.isConnectionPoolEnabled())
        {
		    cxthreadPool.destroy();
        }    
		
        super.destroy(reason);
	    // Outside the hook thread the hook is unregistered and started at once, so its handler
	    // runs now instead of at VM exit; inside the hook nothing is started again, and the field
	    // is cleared either way.
	    if (shutdownHook!=null) {
	      if (Thread.currentThread()!=shutdownHook) {
	        try {
	          ApplicationServer.removeShutdownHook(shutdownHook);
	          shutdownHook.start();
	        } catch(IllegalStateException ise) {
	          // Ignore.
	        } catch(Throwable t) {
	        }
	      }
	      shutdownHook = null;
	    }
        
        if (serverExtensionProviders !=null) {
        	for (int i=0; i<serverExtensionProviders.length; i++) {
        	  serverExtensionProviders[i].postDestroyApplicationServer((AttributeContainer)config, this);
        	}
        }
    }

    protected Class getDynamicClass(final String name) throws ClassNotFoundException
    {
      // Resolves against libraryClassLoader as built by the latest setConfig.
      return Class.forName(name, true, libraryClassLoader);
    }

    public UserManager getUserManager()
    {
        return this.getDefaultApplication().getUserManager();
    }

    private static void removeShutdownHook(final Thread thread)
    {
        Runtime.getRuntime().removeShutdownHook(thread);
    }
    
    public HttpServer getHttpServer() {
        return this.httpServer;
    }


    public ApplicationServerConfig getConfig()
    {
        return this.config;
    }

    /**
     * An existing RMI server is reused and only reconfigured; without an RMI configuration both
     * servers are destroyed and cleared. The local server exists only while Boolean.getBoolean
     * finds the OPMN property true, and configuration errors are printed rather than thrown.
     */
    protected void initializeRMI() throws InstantiationException {
        RMIServerConfig rmiConfig = config.getRMIServerConfig();
        
        boolean opmn = Boolean.getBoolean("OPMN");
        
        if (rmiConfig != null) {
            
            if(this.rmiServer == null) {
                this.rmiServer = RMIServer.getInstance(this);
            }
            
            if (opmn && this.localRmiServer == null)
                this.localRmiServer = new RMIServer(this,true);
        } else {
            if(this.rmiServer != null){
                this.rmiServer.destroy("Restarting");
                this.rmiServer = null;
            }
            if(this.localRmiServer!=null) {
                this.localRmiServer.destroy("Restarting");
                this.localRmiServer = null;
            }
         }
        
        if (rmiConfig != null) {
            try {
                rmiServer.setConfig(rmiConfig);
                
                if (opmn) {
                    localRmiServer.setConfig(rmiConfig);
                }
            } catch (InstantiationException e) {
                System.err.println("Error starting RMI-Server: " + e.getMessage());
            }
        }
    }



    /**
     * Unlike RMI and HTTP, an existing JMS server is always destroyed and a new one built, even
     * when the configuration is unchanged; a configuration error leaves the new server assigned
     * but unconfigured.
     */
    protected void initializeJMS() throws InstantiationException {
        JMSServerConfig jmsConfig = config.getJMSServerConfig();
        if (this.jmsServer != null) {
            this.jmsServer.destroy("Restarting");
            this.jmsServer = null;
        }
        if(jmsConfig != null) {
              this.jmsServer = new JMSServer(this);
            try {
              jmsServer.setConfig(jmsConfig);
            } catch(InstantiationException iex) {
              System.err.println("Error starting JMS-Server: " + iex.getMessage());
            }
        }
    }

    /**
     * The HTTP server is created once and reconfigured on later calls; a missing HTTP
     * configuration destroys it, and configuration errors are printed, not thrown.
     */
    protected void initializeHttp() throws InstantiationException {
        HttpServerConfig httpConfig = config.getHttpServerConfig();

        if (httpConfig != null) {
            if(this.httpServer == null) this.httpServer = new HttpServer(this);
        } else if(this.httpServer != null) {
        	this.httpServer.destroy("Restarting");
        	this.httpServer = null;
        }
        
        if (httpConfig != null) {
        	try {
        		this.httpServer.setConfig(httpConfig);
        	} catch(InstantiationException iex) {
				System.err.println("Error starting HTTP-Server: " + iex.getMessage());
			}
        }
    }

    public PrintWriter getErrorWriter()
    {
        // Each call wraps the current System.out in a new autoflushing writer, so output follows
        // the per-thread routing in effect.
        return new PrintWriter(new OutputStreamWriter(System.out), true);
    } // getErrorWriter
	
	/**
	 * On first use a configured CompilerFactory wins; otherwise no executable setting gives an
	 * in-process Javac over the library loader, jcomp loads CommonCompilerAdapter by reflection,
	 * and any other executable runs as an external compiler with the configured classpath.
	 * checkIfValid runs on every call, so the cached compiler is returned only while it passes.
	 */
	public LinkedCompiler getCompiler() throws InstantiationException
	{
		LinkedCompiler compiler;
		synchronized (this.compilerLock)
		{
			if (this.compiler == null)
			{
				if (!CompilerFactory.instance().isConfigured())
				{
					if (config.getCompilerSettings() == null || config.getCompilerSettings().get("executable") == null)
					{
						this.compiler = new Javac(this.libraryClassLoader);
					}
					else
					{
						if (config.getCompilerSettings().get("executable") != null)
						{
							String executable = (String) config.getCompilerSettings().get("executable");
							if (executable.equals("jcomp"))
							{
								try
								{
									this.compiler = (LinkedCompiler) Class.forName("com.dorbevel.compiler.java.CommonCompilerAdapter").newInstance();
								}
								catch (ClassNotFoundException e) 
								{
									throw new InstantiationException("jcomp not installed");
								}
								catch (InstantiationException e) 
								{
									throw new InstantiationException("failed to load jcomp: " + e);	
								}
								catch (IllegalAccessException e) 
								{
									throw new InstantiationException("failed to load jcomp: " + e);	
								}
							}
							else
							{
								this.compiler = new NativeFileLinkedCompiler(executable, (String) config.getCompilerSettings().get("classpath"));
							}
						}
					}
				}
				else
				{
					this.compiler = CompilerFactory.instance().create(libraryClassLoader);
				}
			}
			this.compiler.checkIfValid();
			compiler = this.compiler;
		}
		
		return compiler;	
	}

	public static void rigBenchmark(final String uri) {
        try {
            // Socket implementations and server sockets are replaced for the whole VM with
            // MemorySocketImplFactory; the benchmark is handed localhost, port 80, the uri and 5.
            SocketImplFactory factory = new MemorySocketImplFactory();
            Socket.setSocketImplFactory(factory);
            ServerSocket.setSocketFactory(factory);
            new Thread (new HttpBenchmark(InetAddress.getByName("localhost"), 80, uri, 5)).start();

        } catch(IOException e) { e.printStackTrace(); }
    }

    public void activateSecurityManager()
    {
        System.setSecurityManager(securityManager);
    } // activateSecurityManager

    public void restoreOriginalSecurityManager()
    {
        System.setSecurityManager(originalSecurityManager);
    } // restoreOriginalSecurityManager

    /**
     * Layers nest: the first layer installs securityManager only when no manager is active, and
     * removeSecurityLayer restores originalSecurityManager when the count returns to 0; add, add,
     * remove leaves one layer and the manager active. Both lock securityManager, so the
     * constructor must have created it.
     */
    public void addSecurityLayer()
    {
        synchronized (securityManager)
        {
            securityLayers++;
            if (System.getSecurityManager() == null)
                activateSecurityManager();
        }
    } // addSecurityLayer

    public void removeSecurityLayer()
    {
        synchronized (securityManager)
        {
            securityLayers--;
            if (securityLayers == 0)
                restoreOriginalSecurityManager();
        }
    } // removeSecurityLayer
	
    /**
     * Uses the configured clusterPort and clusterID with the local host address; port 0 means
     * clustering is not configured.
     */
    public ClusterListener getClusterListener() throws InstantiationException
    {
		try
		{
			if (this.clusterPort == 0)
			{
				throw new InstantiationException("No cluster port specified");
			}
			return getClusterListener(InetAddress.getLocalHost(), this.clusterPort, this.clusterID);
		}
        catch (UnknownHostException e)
		{
			throw new InstantiationException("Unknown Host: " + e.getMessage());
		}
	}

    /**
     * Returns the listener already created for the same address, port and id; otherwise builds a
     * one-larger array, launches the new listener on the connection pool and publishes the array
     * only after that succeeds, so a failure leaves the old array unchanged.
     */
    public synchronized ClusterListener getClusterListener(final InetAddress address, final int port,
            final long id) throws InstantiationException
    {
        if (clusterListeners != null)
        {
            for (int i = 0; i < clusterListeners.length; i++)
            {
                if (clusterListeners[i].address.equals(address) && clusterListeners[i].port == port && clusterListeners[i].id == id)
                {
                    return clusterListeners[i];
                }
            }
        }

        ClusterListener[] newListeners = (this.clusterListeners == null) ? new ClusterListener[1] : new ClusterListener[this.clusterListeners.length + 1];

        if (this.clusterListeners != null)
        {
            System.arraycopy(this.clusterListeners, 0, newListeners, 0, this.clusterListeners.length);
        }

        try
        {
            newListeners[newListeners.length - 1] = new ClusterListener(this, address, port, id);
            getConnectionThreadPool().launch(newListeners[newListeners.length - 1]);
        } 
        catch (JMSException e)
        {
            throw new InstantiationException("Error initializing clustering (at " + address + ":" + port + "): " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new InstantiationException("Error initializing clustering: " + e.getMessage());
        }

        this.clusterListeners = newListeners;

		return newListeners[newListeners.length - 1];
	}

    protected static Class integerClass, floatClass, longClass, doubleClass, byteClass, shortClass, characterClass, booleanClass;

    /**
     * An empty name or the default application's name returns the default application. A lazy
     * reference is activated on first lookup, its parent first through recursion, and replaces the
     * reference in the map; an unknown name returns null, and the recursion re-enters the same
     * lock.
     */
    public synchronized Application getApplication(final String name, final ErrorHandler errorHandler) throws InstantiationException {
        if (defaultApplication != null && (name.equals("") || name.equals(defaultApplication.getName())))
        {
        	return defaultApplication;
        }

        Application application = null;
        if (this.applications != null)
        {

        	Object object = applications.get(name);

        	if (object instanceof ApplicationConfigReference)
            {
                ApplicationConfigReference applicationConfigReference = (ApplicationConfigReference) object;
                ApplicationConfig applicationConfig = applicationConfigReference.getConfig();

                if (applicationConfig == null)
                {
                    // A reference whose configuration couldn't be read can't be activated.
                    throw new NullPointerException("application reference's config was null");
                }

                Application parent = null;
                if (applicationConfigReference.getParentName() != null) {
                  parent = this.getApplication(applicationConfigReference.getParentName(), errorHandler);
                  if (DEBUG) System.out.println("com.dorbevel.server.ApplicationServer.getApplication: Adding a new application: "+applicationConfigReference.getName()+" with parent "+applicationConfigReference.getParentName());
                } else {
                  parent = this.defaultApplication;
                  if (DEBUG)  System.out.println("com.dorbevel.server.ApplicationServer.getApplication: Adding a new application: "+applicationConfigReference.getName()+" with parent default");
                }
            	
            	application = new Application(this, parent, secure, null, applicationConfigReference);
        		

        		try
                {
                    addApplication(applicationConfig, application, null);
        		} 
                catch (InstantiationException e)
        		{
                    throw new InstantiationException("Error activating application "+name+": " + e.getMessage());
        		}
        	}
            else
            {
            	application = (Application) object;
        	}
        } 

        return application;
    }

    /**
     *
     * Unpacks an archive next to itself and returns the URL of the unpacked directory.
     *
     * <p>If the input <code>URL</code> is a directory or doesn't end with <code>.ear</code>,
     * <code>.jar</code>, <code>.war</code> or <code>.rar</code>, the same URL is returned.
     *
     * @param url       the URL that may be a packed file
     * @param opt       if <code>false</code> the same URL is returned
     * @param logger    optional logger for progress messages
     * @return the Unpacked file.
     */

    public static URL autoUnpack(final URL url, boolean opt, final com.dorbevel.util.Logger logger)
    {
        // Example: an archive URL whose file part is /apps/shop.ear unpacks into /apps/shop when
        // that directory is missing or older than the archive, and that directory's URL is
        // returned; a current directory is returned without unpacking.
        if (!opt) return url;
        if (url.getProtocol().equals("file") && new File(url.getFile()).isDirectory()) return url;


        if ((url.getFile().endsWith(".ear") || url.getFile().endsWith(".jar") || url.getFile().endsWith(".war") || url.getFile().endsWith(".rar")) && opt)
        {
            String name = url.getFile();

            name = name.substring(0, name.lastIndexOf('.'));

            File target = new File(name);
            File archiveFile = new File(url.getFile());

            // fixthis: should check time stamps on individual files in jar file

            opt = false;

            if (!target.exists())
            {
                opt = true;
            }
            else
            {
                // An older directory is removed completely before unpacking again; removal errors
                // are only printed.
                if (target.lastModified() < archiveFile.lastModified())
                {
                    opt = true;
                    try
                    {
                        ExtendedFile.recursiveRemove(target);
                    }
                    catch (IOException e)
                    {
                        System.err.println("WARNING: ApplicationServer.autoUnpack(" + "): " + e.getMessage());
                    }
                }
            }

            // Unpack errors are printed, and the directory still gets the archive's timestamp, so
            // the next call treats it as current.
            if (opt && archiveFile.exists())
            {
                System.out.print("Auto-unpacking " + archiveFile + "... ");
                if(logger!=null) logger.log(new LogEvent("Auto-unpacking " + archiveFile + "... "));
                target.mkdir();
                try
                {
                    ExtendedFile.unjar(archiveFile, target.getAbsolutePath());
                    System.out.println("done.");
                    if(logger!=null) logger.log(new LogEvent("Auto-unpacking " + archiveFile + "... " + "done."));
                }
                catch (IllegalArgumentException e)
                {
                    System.err.println("Error unpacking: " + e.getMessage());
                }
                catch (FileNotFoundException e)
                {
                    System.err.println("Error unpacking: " + e.getMessage());
                }
                catch (SecurityException e)
                {
                    System.err.println("Error unpacking: " + e.getMessage());
                }
                catch (IOException e)
                {
                    System.err.println("Error unpacking: " + e.getMessage());
                }

                target.setLastModified(archiveFile.lastModified());
            }

            try
            {
                return target.toURL();
            }
            catch (MalformedURLException e)
            {
                return url;
            }
        }

        return url;
    }
    
	/**
	 * Waits on the deployment mutex until no deployment transaction is running, then checks; an
	 * interrupt abandons the check. checkForUpdates below skips the check instead of waiting.
	 */
	public void forceCheckForUpdates()
    {
		synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_)
		{
			while (DefaultApplicationServerAdministrator.isIASDeploymentTransaction())
			{
			    try
                {
                    DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_.wait();
                }
                catch (InterruptedException ie)
                {
                     return;
                }
			}
			doCheckForUpdates();
		}
	}
	
	public void checkForUpdates()
    {
		synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_)
		{
			if(DefaultApplicationServerAdministrator.isIASDeploymentTransaction())
            {
				return; 
			}
			doCheckForUpdates();
		}
	}
	
	/**
	 * Applies pending changes in order: global web configuration, server configuration through
	 * setConfig, default application, then each deployed application whose configuration changed;
	 * HTTP applications are invalidated after each so requests pick up the new state.
	 */
	private void doCheckForUpdates()
    {
        if (deploymentLayers > 0) return;

        List updatedApplications = null;
        Application defaultApplication;
        boolean updated = false;
        boolean webUpdated = false;
        // Update flags are read under the server lock; a failure reading the global web config
        // resets that configuration's recorded modification times and prints the error.
        synchronized (this)
        {
            updated = config.isUpdated();
            try
            {
                webUpdated = (config.getDefaultHttpApplicationConfig() != null &&
                        config.getDefaultHttpApplicationConfig().getConfiguration(
                        false) != null && config.getDefaultHttpApplicationConfig().getConfiguration().isUpdated());
            }
            catch (InstantiationException e)
            {
                try
                {
                    ((XMLConfig)config.getDefaultHttpApplicationConfig().getConfiguration()).initLastModifieds();
                }
                catch (InstantiationException ie)
                {
                }
                System.err.println("Error in global web-config: " + e.getMessage());
            }
        }

        // A changed global web configuration flushes the web configs of the default and every
        // deployed application and invalidates all HTTP applications through a reference with a
        // null name.
        if (webUpdated)
        {
            config.flushGlobalWebAppConfig();
            if (this.defaultApplication != null)
                this.defaultApplication.flushWebAppConfigs();

            Set appValues;

            synchronized (this) {
                appValues = new HashSet(applications.values());
            }
            for (Iterator iterator = appValues.iterator(); iterator.hasNext(); )
            {
                Object object = iterator.next();
                if (object instanceof Application)
                {
                    ((Application) object).flushWebAppConfigs();
                }
            }

            HttpServer httpServer = this.httpServer;
            if (httpServer != null)
            {
                httpServer.invalidateHttpApplications(new HttpApplicationReference(null, null));
            }

        }

        // A changed server configuration is reloaded and reapplied in full through setConfig under
        // the server lock.
        if (updated)
        {
            try
            {
                synchronized (this)
                {
                    config.update();
                    setConfig(config);
                }
            } 
            catch (InstantiationException e)
			{
                System.err.println(e.getMessage());
            }
        }

        boolean flushAll = false;

        // A changed default application reconfigures itself and sets flushAll, which makes every
        // deployed application count as updated below.
        defaultApplication = this.defaultApplication;
        if (defaultApplication != null)
        {
           defaultApplication.checkForComponentUpdates();
            if (defaultApplication.config.isUpdated())
            {
                try
                {
                    defaultApplication.config.update();
    				defaultApplication.setConfig(defaultApplication.config);
                    
                    {
                        HttpServer server = this.httpServer;
                        if (this.httpServer != null)
                        {
                            this.httpServer.invalidateHttpApplications(new HttpApplicationReference(defaultApplication.getName(), null));
                        }
                    }
                    
                }
                catch (InstantiationException e)
    			{
                    System.err.println("Error updating " + defaultApplication + ": " + e.getMessage());
                }
				flushAll = true;
            }
        }
          
        // Candidates are collected under the lock and updated outside it; lazy references are
        // skipped because nothing of them is running.
        synchronized (this)
        {
            for (Iterator iterator = applications.values().iterator(); iterator.hasNext();)
            {
                Object object = iterator.next();
                if (!(object instanceof Application)) continue;
                Application application = (Application) object;
                application.checkForComponentUpdates();
                if (application.config.isUpdated() || flushAll)
                {
                    if (updatedApplications == null) updatedApplications = new ArrayList();
                    updatedApplications.add(application);
                }
            }
        }
        
        if (updatedApplications != null)
        {
            for (Iterator iterator = updatedApplications.iterator(); iterator.hasNext();)
            {
                Application application = (Application) iterator.next();
                try
                {
                    // A changed archive is unpacked again first, and a MemoryArchiveContext that
                    // is out of date is unloaded before the configuration is reread.
                    if (application.config.isArchiveUpdated())
                    {
                        autoUnpack(application.config.getArchiveURL(), true, logger);
                        application.setRemoveWebModuleTempDir(); // TODO: Better here, or in unpacking?
                    }
					if (application.config.getContext() instanceof MemoryArchiveContext)
					{
						if(!((MemoryArchiveContext) application.config.getContext()).isUpToDate())
						{
							((MemoryArchiveContext) application.config.getContext()).unload();
						}
					}
					application.config.update();
					application.setConfig(application.config);
					application.initHttp();
                    {
                        HttpServer httpServer = this.httpServer;
                        if (httpServer != null)
                        {
                            httpServer.invalidateHttpApplications(new HttpApplicationReference(application.getName(), null));
                        }
                    }
                }
				catch (InstantiationException e)
                {
                    System.err.println("Error updating " + application + ": " + e.getMessage());
                }
            }
        }


        // After a server configuration change the XML configuration's HTTP settings are
        // reinitialized last.
        if (updated && config instanceof XMLApplicationServerConfig)
        {
            try
            {
                ((XMLApplicationServerConfig) config).initHttp(this);
            }
            catch (InstantiationException e)
            {
                System.err.println("Warning: XMLApplicationServerConfig.initHttp: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the user of the current thread, falling back to the anonymous user.
     */
        public Principal getCallerPrincipal()
        {
            // Fallback order: the thread's user, the anonymous user of the thread's current
            // application, then the default application's anonymous user; the finally block
            // applies the last step even if the lookup throws something other than
            // NamingException.
            ThreadState state = ThreadState.getCurrentState();

            User user = state.getUser();
            if (user == null)
            {
                try
                {
                    if (state.contextContainer != null)
                    {
                        try
                        {
                            Application application = state.contextContainer.getApplication();
                            if (application != null)
                            {
                                user = application.getUserManager().getAnonymousUser();
                            }
                        }
                        catch (NamingException e)
                        {
                        }
                    }
                } 
                finally
                {
                    if (user == null)
                        user = this.getDefaultApplication().getUserManager().getAnonymousUser();
                }
            }
            
            return user;
        }


	public Application getDefaultApplication()
	{
		return this.defaultApplication;
	}

    public void initDefaultApplicationContext()
            throws InstantiationException
    {
		// Binds JMS into the default application's context when a JMS server exists and hands the
		// default application the configured mail sessions.
		if(this.jmsServer != null) {
			this.jmsServer.bind(getDefaultApplication().getContext());
		}

        if (!config.getMailSessions().isEmpty())
        {
            this.defaultApplication.setMailSessions(config.getMailSessions());
        }
    }
    
	public JMSServer getJMSServer() {
		return this.jmsServer;
	}
	
	
    /**
     * Activates every entry through getApplication. A failure goes to the error handler with level
     * 2; if it accepts, the message string is stored for that name and the loop goes on, otherwise
     * the exception propagates, so result values are Application objects or error strings.
     */
    public synchronized Map getApplications(final ErrorHandler errorHandler) throws InstantiationException
    {
        Map response = new HashMap();
        for (Iterator iterator = this.applications.keySet().iterator(); iterator.hasNext();)
        {
        	String name = (String) iterator.next();
        	try
            {
        	    response.put(name, getApplication(name, errorHandler));
        	}
            catch (InstantiationException e)
        	{
        	    try
        	    {
        	        if (errorHandler != null)
        	        {
        				if (errorHandler.handleEvent(e.getMessage(), 2))
        				{
        					response.put(name, e.getMessage());
            				continue;
        				}
        	         }
        	     }
                catch (RemoteException re)
                {
                }
        	     throw e;
        	}
        }
        return response;
    }

    /**
     * @param application the application to uninstall
     */
    public void uninstall(final Application application)
    {
        // Under the server lock the application's RMI bindings, map entry and configuration entry
        // are removed and the configuration stored; destroy runs after the lock is released.
        synchronized (this) 
        {
        	try {
	            if (this.rmiServer != null)
	                {
	                    this.rmiServer.unsetContext(application.getName(), false);
	                    application.getContext().unsetRMIContext();
	                }
	            if (this.localRmiServer != null)
	                {
	                    this.localRmiServer.unsetContext(application.getName(), false);
	                    application.getContext().unsetRMIContext();
	                }
	        } catch(NamingException e) {
	            System.err.println("Error unbinding " + this.config + ": " + e.getMessage());
	        }

			this.applications.remove(application.getName());
			this.config.removeApplication(application.getName());
			try {
			    config.store();
			} catch(IOException e) {
				System.err.println("Error updating " + this.config + ": " + e.getMessage());
			}
        }

        application.destroy("Uninstalled");
    }

    /**
     * Creates an empty enterprise archive in a new directory under the application directory,
     * parses it back, configures a new Application under the default application and records it in
     * the stored server configuration. Any failure after parsing is rethrown as IOException
     * carrying only the message.
     */
    public synchronized Application createApplication(final String name) throws IOException, IllegalArgumentException, InstantiationException
    {
        if (this.applications.containsKey(name))
        {
            throw new IllegalArgumentException("Application '"+name+"' already exists");
        }

		
        EnterpriseArchive archive = new EnterpriseArchive(name, null, null, (XMLServerConfig) getConfig(), false);
		
		File file = new File(ConfigUtils.getURL(this.config.getURL(), this.config.getApplicationDirectory() + File.separator + name).getFile());

        // One trailing separator is stripped so the directory name doesn't end in a slash.
        if (file.getPath().endsWith("/") || file.getPath().endsWith(File.separator))
        {
            file = new File(file.getPath().substring(0, file.getPath().length() - 1));
        }
        file.mkdir();
		
		
        archive.create(file.toURL(), new ContentFileContext(file, null));

		
        ApplicationConfigReference applicationConfigReference = new ApplicationConfigReference(new File(this.config.getApplicationDirectory()).toURL(), name, name, true);
		
        archive = ((XMLApplicationServerConfig) getConfig()).parseApplicationConfig(applicationConfigReference, (XMLApplicationServerConfig) getConfig());
        try
        {
            if (DEBUG) System.out.println("com.dorbevel.server.ApplicationServer.createApplication: Creating new Application: "+name+" with parent: default");
			Application application = new Application(this, this.defaultApplication, this.secure, null, applicationConfigReference);
			application.setConfig(archive);
			this.config.addApplicationConfigReference(new ApplicationConfigReference(new File(getConfig().getApplicationDirectory()).toURL(), name, getConfig().getApplicationDirectory() + File.separator + name, this.config.getAutoStartApplications()));
			this.config.store();
			
			this.applications.put(name, application);
			return application;
		} 
        catch (Throwable t)
		{
            throw new IOException(t.getMessage());
        }
    }

    public RMIServer getRMIServer() {
        return this.rmiServer;
    }

	/**
	 * Locks the deployment mutex and then the applications map; other code taking both has to keep
	 * that order.
	 */
	public void flushCache() {
		this.byteStringCache.flushInstances();

		synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_){
		    synchronized (this.applications)
			{
		        for (Iterator iterator = this.applications.values().iterator(); iterator.hasNext();)
		        {
		            Object object = iterator.next();
		            if (object instanceof Application)
					{
		                ((Application)object).flushCache();
		  			}
		        }
		    }

			if (this.httpServer != null)
			{
				this.httpServer.flushCache();
			}
		}
	}

	public Set getApplicationNames()
	{
	    synchronized (this.applications)
		{
		    // Returns a copy, so callers can iterate while applications are added or removed.
		    return new HashSet(this.applications.keySet());
		}
	}

    /**
     * Searched once and cached: class path entries first, read through getCoreProperty when system
     * properties are the server's own copy, then java.library.path, then the code source of this
     * class.
     */
    public String getOrionPath() {
        if(this.orionDirectory == null) {
            String path;
            Properties systemProperties = System.getProperties();
            if(systemProperties instanceof ApplicationServerSystemProperties) {
              path = ((ApplicationServerSystemProperties)systemProperties).getCoreProperty("java.class.path");
            } else {
              path = System.getProperty("java.class.path");
            }
            if(path!=null) {
                StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
                while(tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    // indexOf above 0 requires the jar name to follow some directory; example:
                    // /opt/server/oc4j.jar yields /opt/server/, keeping the trailing separator.
                    if(token.indexOf("oc4j.jar")>0)     
                      return (this.orionDirectory = token.substring(0, token.indexOf("oc4j.jar")));
                }
            }

            path = System.getProperty("java.library.path");
            if(path!=null) {
                StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
                while(tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if(token.indexOf("oc4j.jar")>0)     
                      return (this.orionDirectory = token.substring(0, token.indexOf("oc4j.jar")));
                }
            }

            if (this.orionDirectory == null)
            {
                try
                {
                    Class theClass = ApplicationServer.applicationServerClass==null?(ApplicationServer.applicationServerClass=ApplicationServer.classForName("com.dorbevel.server.ApplicationServer")):ApplicationServer.applicationServerClass;
                    ProtectionDomain domain = theClass.getProtectionDomain();
                    if (domain != null && domain.getCodeSource() != null && domain.getCodeSource().getLocation() != null)
                    {
                        URL location = domain.getCodeSource().getLocation();
                        String file = location.getFile();
                        if (file.indexOf('%') >= 0)
                        {
                            try
                            {
                                file = URLDecoder.decode(file, "UTF-8");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                // Should never happen => ok, continue
                            }
                        }
                        // The code source location is percent-decoded as UTF-8 when needed and
                        // canonicalized, and its parent gets a trailing separator; when all
                        // lookups fail an empty string is cached.
                        this.orionDirectory = new File(file).getCanonicalFile().getParent() + File.separatorChar;
                    }
                }
                catch (IOException e)
                {
                    // ok
                }
            }

            if(this.orionDirectory == null)
              this.orionDirectory = "";

        }
        return this.orionDirectory;
    }

    public boolean isLicensed() {
        return licensed;
    }

    /**
     * Stores newStream for the calling thread and returns what it replaced; the caller passes that
     * back to popSystemStream, where null removes the thread's entry, as in prev = push(s) then
     * pop(prev).
     */
    public synchronized PrintStream pushSystemStream(final PrintStream newStream) {
      return (PrintStream)getSystemPrintStreams().put(Thread.currentThread(), newStream);
    }
    
    public synchronized void popSystemStream(final PrintStream stream) {
      if(stream==null) {
        (getSystemPrintStreams()).remove(Thread.currentThread());
      } else {
        (getSystemPrintStreams()).put(Thread.currentThread(), stream);
      }
    }

    public void enterDeploymentArea() {
    	deploymentLayers++;
    }

    public void exitDeploymentArea() {
    	deploymentLayers--;
    }

    protected String getVersion()
    {
        return "10.1.2.0.2";
    }
    
    public boolean isSecure() {
    	return secure;
    }
    
    /**
     * Destroys the running instance, if any, on the calling thread.
     */
    public static void stopApplication() {
        if(instance != null)
            instance.destroy("Service shutdown");
    }
    
    public static boolean isServerEnvironment()
    {
        return instance != null;
    }

    public static PrintStream getCoreOut()
    {
        return coreOut;
    }
    
    /**
     * Checks the configured list rather than the live map, under the config's lock, so lazy and
     * not yet activated applications count.
     */
    public boolean applicationExists(final String name) throws InstantiationException
    {
    	synchronized (this.config)
    	{
    	    List configs = this.config.getApplicationConfigs();
    	    for(int i = 0; i < configs.size(); i++)
    	    {
    	        if(((ApplicationConfigReference) configs.get(i)).getName().equals(name))
    	        {
    	            return true;
    	        }
    	    }
    	    return false;
    	}
    }

    public static void writeSimpleObject(ObjectOutputStream out, final Object object) throws IOException {
		if(object instanceof Number) {
				Class type = object.getClass();
				if(type == (ApplicationServer.integerClass==null?(ApplicationServer.integerClass=ApplicationServer.classForName("java.lang.Integer")):ApplicationServer.integerClass)) {
						out.write('I');
						IOUtils.writeCompressedInt(out, ((Integer)object).intValue());
						return;
				}
				if(type == (ApplicationServer.floatClass==null?(ApplicationServer.floatClass=ApplicationServer.classForName("java.lang.Float")):ApplicationServer.floatClass)) {
						out.write('F');
						out.writeFloat(((Float)object).floatValue());
						return;
				}
				if(type == (ApplicationServer.longClass==null?(ApplicationServer.longClass=ApplicationServer.classForName("java.lang.Long")):ApplicationServer.longClass)) {
						out.write('J');
						out.writeLong(((Long)object).longValue());
						return;
				}
				if(type == (ApplicationServer.doubleClass==null?(ApplicationServer.doubleClass=ApplicationServer.classForName("java.lang.Double")):ApplicationServer.doubleClass)) {
						out.write('D');
						out.writeDouble(((Double)object).doubleValue());
						return;
				}
				if(type == (ApplicationServer.byteClass==null?(ApplicationServer.byteClass=ApplicationServer.classForName("java.lang.Byte")):ApplicationServer.byteClass)) {
						out.write('B');
						out.writeByte(((Byte)object).byteValue());
						return;
				}
				if(type == (ApplicationServer.shortClass==null?(ApplicationServer.shortClass=ApplicationServer.classForName("java.lang.Short")):ApplicationServer.shortClass)) {
						out.write('S');
						out.writeShort(((Short)object).shortValue());
						return;
				}
		}
		if(object instanceof Character && object.getClass() == (ApplicationServer.characterClass==null?(ApplicationServer.characterClass=ApplicationServer.classForName("java.lang.Character")):ApplicationServer.characterClass)) {
				out.write('C');
				out.writeChar(((Character)object).charValue());
				return;
		}
		if(object instanceof Boolean && object.getClass() == (ApplicationServer.booleanClass==null?(ApplicationServer.booleanClass=ApplicationServer.classForName("java.lang.Boolean")):ApplicationServer.booleanClass)) {
				out.write(((Boolean)object).booleanValue() ? 'Z' : 'z');
				return;
		}
		if(object instanceof String) {
				out.write('s');
				out.writeUTF((String)object);
				return;
		}
        // null only gets here because every instanceof test above is false for it.
        if(object == null) {
                out.write('N');
                return;
        }
        if(object instanceof byte[]) {
            out.write('b');
            IOUtils.writeCompressedInt(out, ((byte[])object).length);
            out.write((byte[])object);
            return;
        }
		out.write('L');
		out.writeObject(object);
	}

	public static Object readSimpleObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The tags mirror writeSimpleObject; in.read returns -1 at end of stream, which falls into
		// default and throws IOException like any unknown tag.
		int type = in.read();
        switch(type) {
			case 'I':
				return ObjectUtils.getInteger(IOUtils.readCompressedInt(in));
			case 'F':
				return new Float(in.readFloat());
			case 'J':
				return new Long(in.readLong());
			case 'D':
				return new Double(in.readDouble());
			case 'B':
				return new Byte(in.readByte());
			case 'S':
				return new Short(in.readShort());
			case 'C':
				return new Character(in.readChar());
			case 'Z':
				return Boolean.TRUE;
			case 'z':
				return Boolean.FALSE;
			case 's':
				return in.readUTF();
			case 'L':
				return in.readObject();
            case 'N':
                return null;
            case 'b':
            {
                // The length uses the same compressed encoding as I, and readFully throws
                // EOFException when fewer bytes follow.
                int length = IOUtils.readCompressedInt(in);
                byte[] data = new byte[length];
                in.readFully(data);
                return data;
            }
            default:
                throw new IOException("Expected a type signal, got '" + (char)type + "'");
		}
	}
    
    /**
     *  Initialize Dynamic Monitoring for the container.  Create the
     *  DMSConsole implementation that is used to start, and stop Dynamic 
     *  Monitoring for the container
     *
     *  @throws Exception if the DMSConsole cannot be initialized.
     */
    public static void initConsole() throws Exception
    {
	// The level starts at 5, oracle.dms.gate=false lowers it to 0, and oracle.dms.sensors then
	// overrides it with a number or ALL, NONE, NORMAL, HEAVY for MAX_VALUE, 0, 5, 10. An unknown
	// name keeps the earlier level and rewrites the property with it; the gate opens at 5 or more,
	// so sensors=3 closes it and HEAVY opens it.
	int sensorLevel = 5;

        // Check for old DMS gate property
	String gateKey = System.getProperty("oracle.dms.gate");
	if(gateKey != null)
	{
	   System.out.println("The oracle.dms.gate property has been depreciated. Please use oracle.dms.sensors in the future.");
	   // setting gateKey to false is equivalent to NONE sensors
	   if ( gateKey.equalsIgnoreCase("false") ) sensorLevel=0;
	}

	// New DMS Sensor Levels take precedence over old oracle.dms.gate
	String sensorString = System.getProperty(DMS_SENSORS_KEY);
	if(sensorString != null)
	{
	   try
	   {
	      // Set the sensor level to an integer value
	      sensorLevel=Integer.parseInt(sensorString);
	   }
	   catch (Exception e)
	   {
	      // in case users set oracle.dms.sensors to a level name
	      if ( sensorString.equalsIgnoreCase("ALL") ) 
	         sensorLevel=Integer.MAX_VALUE;
	      else if ( sensorString.equalsIgnoreCase("NONE") )
	         sensorLevel=0;
	      else if ( sensorString.equalsIgnoreCase("NORMAL") )
	         sensorLevel=5;
	      else if ( sensorString.equalsIgnoreCase("HEAVY") )
	         sensorLevel=10;

	      else
	      {
		 System.out.println(DMS_SENSORS_KEY + " property must be set to an integer or 'none', 'normal', or 'heavy'. ");
		 System.out.println("Setting to 'normal' by default.");
		 System.setProperty(DMS_SENSORS_KEY,  String.valueOf(sensorLevel));
	      }
	   }

	}
	else
	{

	   // If non-existant put the key in for the DMS console to process.
	   System.setProperty(DMS_SENSORS_KEY,  String.valueOf(sensorLevel));

	}

	DMS_GATE=(sensorLevel>=5);

	if (DMS_GATE)
	{
		/*
		 * The console class is taken from the DMS_CONSOLE_KEY system
		 * property; if it can't be loaded, the stub console is used.
		 */
		String clazzname = System.getProperty(DMS_CONSOLE_KEY,
				"oracle.dms.instrument.DMSConsole");
		// The console class named by the oracle.dms.console.DMSConsole property is tried first;
		// any failure prints a trace and the stub console is loaded instead, whose own failures
		// propagate to the caller.
		Class clazz=null;
		try
		{
			clazz = Class.forName(clazzname);
			if (clazz != null)
			{
				dmsConsole = (DMSConsole)clazz.newInstance();
			}
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		if (dmsConsole == null)
		{
			// Fall back to the stub console
			clazz = Class.forName("oracle.dms.instrument_stub.DMSConsole");
			if (clazz != null)
			{
				dmsConsole = (DMSConsole)clazz.newInstance();
			}
		}


		if(ApplicationServer.dmsConsole != null)
		dmsConsole.init("OC4J");

	}

    }

    /**
     *  Get the implementation of the EventFactory.  
     *  Activates Dynamic Monitoring as necessary.
     *
     *  @return the EventFactoryIntf implementation used for creating
     *  Dynamic Monitoring Events.
     **/
    public static EventFactoryIntf eventFactory()
    {
	// With the gate closed the static field is returned as it stands; with it open the factory is
	// fetched from dmsConsole once and cached, so initConsole must have created the console first.
	if(!DMS_GATE)
	   return eventFactory;
       
	if(eventFactory == null)
	{
	   eventFactory = dmsConsole.getEventFactory();
	} 
	return eventFactory;
    }

    /**
     * This and the three factory methods below follow the same caching rule as eventFactory.
     */
    public static NounFactoryIntf nounFactory()
    {
	if(!DMS_GATE)
	   return nounFactory;

	if(nounFactory == null)
	{
	   nounFactory = dmsConsole.getNounFactory();
	}
	return nounFactory;
    }

    public static PhaseEventFactoryIntf phaseEventFactory()
    {
	if(!DMS_GATE)
	   return phaseFactory;
	 
	if(phaseFactory == null)
	{
	   phaseFactory = dmsConsole.getPhaseEventFactory();
	}
	return phaseFactory;
    }

    public static SensorFactoryIntf sensorFactory()
    {
	if(!DMS_GATE)
	   return sensorFactory;

	if(sensorFactory == null)
	{
	   sensorFactory = dmsConsole.getSensorFactory();
	}
	return sensorFactory;
    }

    public static StateFactoryIntf stateFactory()
    {
	if(!DMS_GATE)
	   return stateFactory;

	if(stateFactory == null)
	{
	   stateFactory = dmsConsole.getStateFactory();
	}
	return stateFactory;
    }

    /**
     * Only some switches are described; -verbosity, -defaultHost, -clusterID, -secure, -bench,
     * -userThreads is listed, but -p and -properties are parsed without being described here.
     */
    public static StringBuffer usage() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("Usage: java -jar oc4j.jar [switches]\n");
        sbuf.append("-install - installs the server, activates the admin account and rewrites text files to match the OS linefeed etc\n");
        sbuf.append("-quiet - surpress standard output\n");
        sbuf.append("-userThreads - enables context lookup support from user-created threads\n");
        sbuf.append("-config - specifies a location to server.xml\n");
        sbuf.append("-validateXML - validates (strictly) the XML files when reading them\n");
        sbuf.append("-rewriteXML - rewrites bad XML files (after prompting) as accurately as possible." +
                           " Warning, if you have corrupt XML files you may lose data when rewriting" +
                           " if they're badly misformed, use with care\n");
        sbuf.append("-out [file] - specifies a file to route standard output to\n");
        sbuf.append("-err [file] - specifies a file to route error output to\n");
        sbuf.append("-monitorResourceThreads - enables backup debugging of thread resources, enable this only if you have problems that seems to relate to threads getting stuck in critical sections of code\n");
        sbuf.append("-version - prints the version and exits\n");
        sbuf.append("-? -help - prints (this) help message\n");
        return sbuf;
	}

    private static void initializeORBProperties()
    {
    }

    /**
     * The thread pool is added only when the inherited attribute map is empty, so a map the
     * superclass already filled comes back unchanged.
     */
    public Map getAttributes()
    {
        Map attributes = super.getAttributes();

        if (attributes.isEmpty()) 
        {
            attributes.put("threadPool", getThreadPool()); 
        }

        return attributes;
    }

    /**
     * Detaches the thread group from this server and clears the static instance.
     * @see com.dorbevel.server.Server#releaseReferences
     */
    protected void releaseReferences() {
      ((ApplicationServerThreadGroup)this.threadGroup).server = null;
      if(instance == this) {
        instance = null;
        removeJ2EEServerMBean();
      }
    }

    public RMIServer getLocalRmiServer()
    {
        return this.localRmiServer;
    }
    
    /**
     * @return the directory of the server configuration
     */
    public static String getEjbSecPropPath() {
    	return ApplicationServer.ejbSecPropPath;
	}

    // This is only used for the notification of remove in the
    // NotifyingMap to remove the application-level MBean.
    public final void notifyRemove(final CollectionModificationEvent event) {
	// Keys of the applications map are application names, so each removal unregisters that
	// application's MBean; additions need no action.
	String name = (String) event.getKey();
	if(name != null)
	    Application.unregisterApplicationMBean(name);
    }
        
    public final void notifyAdd(final CollectionModificationEvent event) {}

    /**
     * Restarts the server in a separate thread
     */
    public final void start() {
      // Reason example: Restart executed by admin from an address and host name taken from the
      // thread state, or <unknown administrator> when the thread has no user; the handler runs on
      // a new thread.
      User user = ThreadState.getCurrentState().getUser() ;
      InetAddress address = (ThreadState.getCurrentState().getAddressContainer() ==null) ?   null : ThreadState.getCurrentState().getAddressContainer().getInetAddress();
      String reason = "Restart executed by " +
                      ( user==null ? "<unknown administrator>" : user.getName()) +
                      ( address==null ? "" : (" from " +
                      address.getHostAddress() + " (" + address.getHostName() + ")"));
      System.out.println("Restarting... ");
      Thread thread = new Thread(new ApplicationServerShutdownHandler(this, true, false, reason));
	  thread.start();
    }

    /**
     * Same reason text with Shutdown, handled by a maximum-priority thread with the opposite pair
     * of flags.
     */
    public final void stop() {
      User user = ThreadState.getCurrentState().getUser() ;
      InetAddress address = (ThreadState.getCurrentState().getAddressContainer() ==null) ?   null : ThreadState.getCurrentState().getAddressContainer().getInetAddress();
      String reason = "Shutdown executed by " +
                      ( user==null ? "<unknown administrator>" : user.getName()) +
                      ( address==null ? "" : (" from " +
                      address.getHostAddress() + " (" + address.getHostName() + ")"));
      System.out.println("Shutting down...");
      Thread t = new Thread(new ApplicationServerShutdownHandler (this, false, true, reason));
      t.setPriority(Thread.MAX_PRIORITY);
      t.start();
    }

    public final void startRecursive() {
      start();
    }

    // ********************************************************************
    // J2EEServerCallBackIf - Implementation
    // ********************************************************************
   
    /**
    * get the ms after which the j2ee server was started.
    * @inheritDoc
    */
    public final long getstartTime() {
        return startTime;
    }

    /** 
    * @return running state of this server. this implementation returns always 1.
    */
  
    public final int getstate(){
       return 1;
    }
 
     
    /**
     * An existing registration under the MBean's object name is removed first, so a newer server
     * replaces the older one; JMX checked exceptions are printed and rethrown as RuntimeException.
     */
    private final void addJ2EEServerMBean()  throws InstantiationException
    {
      
      MBeanServer oc4jMBeanServer  = Oc4jMBeanServerFactory.getMBeanServer();
      J2EEServer mbean = new J2EEServer(this);
      try {
        if(oc4jMBeanServer.isRegistered(mbean.getobjectName()))
           oc4jMBeanServer.unregisterMBean(mbean.getobjectName());
        oc4jMBeanServer.registerMBean(mbean,mbean.getobjectName());
      } catch (MalformedObjectNameException e) {
        e.printStackTrace(); throw new RuntimeException(e.getMessage());
      }  catch (MBeanRegistrationException e) {
        e.printStackTrace(); throw new RuntimeException(e.getMessage());
      } catch (InstanceAlreadyExistsException e) {
        e.printStackTrace(); throw new RuntimeException(e.getMessage());
      } catch (InstanceNotFoundException e) {
        e.printStackTrace(); throw new RuntimeException(e.getMessage());
      } catch (NotCompliantMBeanException e) {
        e.printStackTrace(); throw new RuntimeException(e.getMessage());
      }


    }
    /**
     * A J2EEServer is built only to compute the object name to unregister.
     */
    private final void removeJ2EEServerMBean() 
    {
      MBeanServer oc4jMBeanServer = null;
      try {
         oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();
         J2EEServer mbean = new J2EEServer(this);
         if(oc4jMBeanServer.isRegistered(mbean.getobjectName()))
            oc4jMBeanServer.unregisterMBean(mbean.getobjectName());
       } catch (MalformedObjectNameException e) {
         e.printStackTrace(); throw new RuntimeException(e.getMessage());
      }  catch (InstanceNotFoundException e) {
           e.printStackTrace(); throw new RuntimeException(e.getMessage());
      }  catch (MBeanRegistrationException e) {
           e.printStackTrace(); throw new RuntimeException(e.getMessage());
      }
    }
    
    /**
     * An existing JVM MBean is removed through removeJVMMBean before this one is registered.
     */
    private void addJVMMBean() {
      MBeanServer oc4jMBeanServer  = Oc4jMBeanServerFactory.getMBeanServer();
      JVM mbean = new JVM(this);
      try {
        if(oc4jMBeanServer.isRegistered(mbean.getobjectName()))
          removeJVMMBean();
        oc4jMBeanServer.registerMBean(mbean,mbean.getobjectName());
      } catch (MalformedObjectNameException e) {
        e.printStackTrace(); throw new RuntimeException(e.getMessage());
      }  catch (MBeanRegistrationException e) {
        e.printStackTrace();throw new RuntimeException(e.getMessage());
      } catch (InstanceAlreadyExistsException e) {
        e.printStackTrace();throw new RuntimeException(e.getMessage());
      } catch (NotCompliantMBeanException e) {
        e.printStackTrace(); throw new RuntimeException(e.getMessage());
      }

    }
    private void removeJVMMBean() {
        JVM mbean = null;
        ObjectName jvmName = null;
        try {
          // JVM(null) is built only for its object name, so this relies on that name matching the
          // one registered with JVM(this).
          mbean = new JVM(null);
          jvmName = mbean.getobjectName();
          MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();
          if(oc4jMBeanServer.isRegistered(jvmName)) {
             oc4jMBeanServer.unregisterMBean(jvmName);
          }
        } catch (MalformedObjectNameException e) {
          e.printStackTrace(); throw new RuntimeException(e.getMessage());
        } catch (InstanceNotFoundException e) {
          e.printStackTrace();throw new RuntimeException(e.getMessage());
        } catch (MBeanRegistrationException e) {
          e.printStackTrace(); throw new RuntimeException(e.getMessage());
        }
      }
    
    /**
     * Return the port for this container.
     *
     * @return The container port
     */
  public int getRMIPort() {
      // 0 when there is no RMI server or it has no configuration.
      return rmiServer!=null && rmiServer.getConfig()!=null ? rmiServer.getConfig().getPort() : 0;
  }

    /**
    * Loads a class by name, turning a missing class into a NoClassDefFoundError.
    * @param className  the name of the class
    * @return the Class object corresponding to the class
    * @throws NoClassDefFoundError if no classdef found
    */
     static Class classForName(final String className) {
       // Backs the cached Class fields: a missing class becomes NoClassDefFoundError, an Error, so
       // callers don't declare ClassNotFoundException.
       try {
         return Class.forName(className);
       } catch(ClassNotFoundException cnfe) {
         throw new NoClassDefFoundError(cnfe.getMessage());
       }
     }

     /**
      * Filled on first use by the null-check-then-assign expressions that call classForName.
      */
     private static Class applicationServerClass;

     private static Class stringClass;
     
}
