/*
 * Reads server-level settings from a deployment XML root and its child elements and keeps them as
 * state. That state covers the bind address and port, task-manager interval, log targets, mail
 * sessions, socket factory, startup and shutdown classes, and user-manager and password-manager
 * declarations. The parse methods fill lists of UserManagerInfo, log paths, ODL loggers, logger
 * configurations and mail sessions. postInit then turns the log settings into one CollectionLogger
 * and, unless deferred, builds the UserManager chains, each resting on the manager of the
 * parentUserManager config. The order of calls matters: if a UserManager is fetched before every
 * declaration is added, initUserManagers later fails unless suppressOrderErrors is set.
 * writeElements writes the state back as XML, and reset clears most of it.
 */
package com.dorbevel.server;

import com.dorbevel.gui.GUILogger;
import com.dorbevel.io.IOUtils;
import com.dorbevel.io.OutputStreamLogger;
import com.dorbevel.mail.MailLogger;
import com.dorbevel.net.NetUtils;
import com.dorbevel.net.URLLogger;
import com.dorbevel.security.UserManager;
import com.dorbevel.security.UserManagerInfo;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.jms.XMLJMSServerConfig;
import com.dorbevel.server.rmi.XMLRMIServerConfig;
import com.dorbevel.util.ClassDescriptor;
import com.dorbevel.util.CollectionLogger;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerConfiguration;
import com.dorbevel.util.LoggerContext;
import com.dorbevel.util.ODLLogger;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.naming.NamingException;

import oracle.security.jazn.JAZNConfig;
import oracle.security.jazn.JAZNRuntimeException;
import oracle.security.jazn.oc4j.JAZNUserManager;
import oracle.security.jazn.util.Env;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ServerConfig implementation for server.xml
 * As server.xml is a shared-deployment with additional elements, this base class
 * implements the additional elements.
 **/
public abstract class XMLServerConfig extends ServerComponent implements ServerConfig {
  /**
   * Null means not yet resolved; getAddress then takes the parent config's address, or the zero
   * address when there is no XMLServerConfig parent, and caches it here.
   */
  private InetAddress address;

  /**
   * -1 means unset. getPort substitutes getDefaultPort for any negative value, and postInit
   * replaces any value of 0 or less with the default, so after postInit this holds an explicit
   * number.
   */
  protected int port = -1;
  /**
   * Aggregate of every configured log target. postInit closes it and rebuilds it, and getLogger
   * creates an empty one on demand, so it may be non-null even when nothing is configured.
   */
  protected CollectionLogger logger;
  
  /**
   * Addresses from <log><mail address>, kept in document order without removing duplicates;
   * postInit builds one MailLogger for all of them.
   */
  protected List logMailAddresses;
  
  /**
   * Set by a <gui> child of <log>; postInit then adds a GUILogger.
   */
  protected boolean  logGUI;

  protected List  logPaths;
  /**
   * Copied onto the logger by postInit after the logger is built.
   */
  protected boolean  logTimestamp = true;

  /**
   * LoggerConfiguration entries from <log><logger>; initDynamicLoggers loads each class by name.
   */
  protected List loggerConfigs;
  
  /**
   * ODLLogger entries from <log><odl>; a repeated entry is skipped when it is equal to one already
   * listed.
   */
  protected List odlLoggers;

  /**
   * Read by isDevelopment and set back to false by reset.
   */
  protected boolean  development;
  
  // ArrayList<UserManagerInfo>
  protected List userManagers;

  // ArrayList<UserManagerInfo>
  protected List sensitiveManagers;
  /**
   * Config whose managers sit beneath this config's managers. getParentManager asks it for its
   * user or sensitive manager, and null ends the chain here.
   */
  private   XMLServerConfig parentUserManager;
  /**
   * Built lazily by initUserManager(false), or injected by setUserManager; once it is non-null,
   * initUserManagers and getUserManager leave it as it is.
   */
  private UserManager userManager;
  /**
   * Exception whose stack trace records where getUserManager first built the manager;
   * addUserManager logs it when a declaration arrives afterwards.
   */
  private Exception userManagerGotten;
  /**
   * Set when a user-manager declaration is added after the manager was built; initUserManagers
   * then throws unless suppressOrderErrors is set.
   */
  private boolean userManagerModified;

  /**
   * Manager for the password-manager section. Without such a section it is taken from the parent
   * config's sensitive manager.
   */
  private UserManager sensitiveManager;
  /**
   * True once a password-manager element or any sensitive declaration was seen. It decides whether
   * initUserManager(true) runs and whether writeElements emits <password-manager>.
   */
  private boolean sensitiveSet;
  /**
   * Loader for custom UserManager classes, injected through initUserManagers(ClassLoader); when
   * null, mkUserManager falls back to this class's own loader.
   */
  private ClassLoader userManagerClassLoader;

  // if some UserManager must be deferred for later init
  private boolean   deferUserManagerInit;

  // set if all UserManagers should use parent manager
  private boolean   useParentUserManager;

  /**
   * If set, getting the UserManager before all specifications were set
   * is not reported as an error.
   */
  protected boolean suppressOrderErrors;
    

  /**
   * Declared mail sessions; addMailSession keeps at most one entry per non-null location by
   * replacing older ones.
   */
  protected List   mailSessions;
  /**
   * The first session added becomes the default and stays so until a session with the same
   * location replaces it. When this is null, getDefaultMailSession may look in parent configs.
   */
  protected MailSessionInfo defaultMailSession;
  /**
   * Text of <server-socket-factory>; reset copies the parent's value back instead of clearing it.
   */
  protected String   serverSocketFactory;

  /**
   * ClassDescriptor lists from <startup-classes> and <shutdown-classes>. Each list is created on
   * the first such element, and later elements of the same kind append to it.
   */
  protected ArrayList startupClasses;
  protected ArrayList shutdownClasses;

  /**
   * Stays -1 until a taskmanager-interval root value is parsed.
   */
  protected long taskManagerInterval = -1;

  /**
   * Uses one config both as the settings parent and as the source of parent user managers.
   */
  public XMLServerConfig(XMLServerConfig parent) {
    this(parent, parent);
  }

  private static int globalId = 0;
  /**
   * Each instance takes the next value of the static counter, so the first config built gets 1.
   */
  private final int myId = ++XMLServerConfig.globalId;
  
  /**
   * UserManagerInfo for inner config could/should be delayed - 
   * need to be called after use-parent-user-manager.
   */
  public XMLServerConfig(XMLServerConfig parent, XMLServerConfig parentUserManager) {
    // Keeping parentUserManager separate from the settings parent lets a config inherit settings
    // from one config while chaining its managers to another.
    super(parent);

    this.parentUserManager = parentUserManager;
  }

  /**
   * A manager injected here is used as it is; the lazy builders only run while this field is null.
   */
  public void setUserManager(UserManager userManager) {
    this.userManager = userManager;
  }

  /**
   * A manager injected here is returned by getSensitiveManager without building or inheriting one.
   */
  public void setSensitiveManager(UserManager sensitiveManager) {
    this.sensitiveManager = sensitiveManager;
  }


  /**
   * No user-manager parent is set here, so getParentManager returns null until
   * setParentUserManager is called.
   */
  public XMLServerConfig(URL url, XMLServerConfig parent)
    throws IOException, SAXException, InstantiationException {
    super(parent);
    setURL(url);    
  }

  
  // for inner userManagers to use the parents
  public void setParentUserManager(XMLServerConfig parent) {
    // Must be called before the managers are built, because getParentManager reads this field only
    // at build time.
    this.parentUserManager = parent;
  }



  /**
   * Builds one UserManager from a declaration and links it above parent. Null builds a default
   * JAZNUserManager. Principals with createURL builds an XMLUserManager from that URL; plain
   * principals reads a file resolved against the deployment URL. Jazn builds a JAZNUserManager
   * from the declaration's properties. Any other declaration is loaded as a class by name.
   */
  private UserManager mkUserManager(UserManagerInfo umi, UserManager parent) throws InstantiationException {
    UserManager result;

    // Null stands for internal thing
    if (umi == null) {
      try {
        result = new JAZNUserManager();
      } catch(JAZNRuntimeException e) {
        String message =
                  "Constructing UserManager for " + this
                + ":caught "
                + e;
        throw new InstantiationException(message);
      }
    } else if (umi.isPrincipals() && umi.getProperty("createURL") != null) {
      // The createURL variant builds the XMLUserManager through create(URL) instead of init and
      // does not go through storePrincipalsConfig.
      result = new XMLUserManager();
      try {
        result.create(new URL(umi.getProperty("createURL")));
      } catch (MalformedURLException ex) {
      } catch (IOException ex) {
      }
    } else if (umi.isPrincipals()) {
      String uriValue = umi.getProperty("path");

      // storePrincipalsConfig makes sure the file is readable, copying it from the naming context
      // when allowed, so that init below finds it.
      storePrincipalsConfig(uriValue);

      XMLUserManager tmpResult = new XMLUserManager();
      result = tmpResult;

      try {
        // A relative path is resolved against this config's deployment URL. A read failure becomes
        // an InstantiationException that names principals.xml.
        URL uri = ConfigUtils.getURL(getDeploymentURL(), uriValue);

        tmpResult.init(uri);
      } catch (MalformedURLException ex) {
      } catch (IOException ex) {
        throw new InstantiationException("Error reading principals.xml: " + ex);
      }
    } else if (umi.isJazn()) {
      try {
        // set this to copy from context on the fly if not available
        String uri = umi.getProperty(Env.PROP_LOCATION);
        
        String type = umi.getProperty(Env.PROVIDER_TYPE);
        
        // Only the XML provider type has a local file to check or copy; other provider types go
        // straight to the JAZNConfig constructor.
        if ( type != null && type.equals(Env.PROVIDER_TYPE_XML))
          storeJAZNConfig(uri);

        result = new JAZNUserManager(new JAZNConfig(umi.getProperties()));
      } catch(JAZNRuntimeException e) {
        String message =
                  "Constructing UserManager for " + this
                + ":caught "
                + e;
        throw new InstantiationException(message);
      }
    } else {
      // The declaration's name is taken as the fully qualified UserManager class name.
      String clazz = umi.getName();

      ClassLoader loader;
      
      // use injected userManagerClassLoader
      // if there is one
      loader = userManagerClassLoader;

      // no injected, use class loader
      if (loader == null)
        loader = getClass().getClassLoader();
      
      try {
        // Passing true runs the class's static initializers through the chosen loader; the class
        // needs a public no-argument constructor for newInstance.
        Class um = Class.forName(clazz, true, loader);
        result = (UserManager)um.newInstance();

        // Custom managers receive the declaration's properties as their only configuration.
        result.init(umi.getProperties());
      } catch (ClassNotFoundException ex) {
        throw new InstantiationException("UserManager class '"
          + clazz + "' not found");
      } catch (IllegalAccessException ex) {
        throw new InstantiationException("UserManager class '"
          + clazz + "' wasnt public");
      } catch (InstantiationException ex) {
        throw new InstantiationException("Error initializing userManager '"
          + clazz + "': " + ex.getMessage());
      } catch (Throwable t) {
        throw new InstantiationException("Error initializing userManager '"
          + clazz + "': "
          + t.getClass().getName() + " (" + t.getMessage() + ")"
          );
      }
    }

    // initUserManager passes the previous result as parent, so a later declaration ends up above
    // an earlier one; parent may be null.
    result.setParent(parent);

    return result;
  }



  /**
   * Init all UserManagers for this server. Must be done after
   * webapp class loaders are set up.
   */
  private void initUserManagers() throws InstantiationException {
    // A manager fetched before every declaration was added would lack the later ones, so this
    // order error fails the initialisation.
    if (userManagerModified && !suppressOrderErrors)
      throw new InstantiationException("InternalError: "
        + "Someone got UserManager before"
        + " all specifications were set");

    // Builds only when the manager is absent, so a manager injected by setUserManager or built
    // earlier by getUserManager stays.
    if (userManager == null) {
      initUserManager(false);
    }

    // The sensitive side is built only when a password-manager was declared; otherwise
    // getSensitiveManager inherits one lazily.
    if (this.sensitiveManager == null && sensitiveSet)
      initUserManager(true);
  }


  /**
   * Init all UserManagers for this server.
   * @param webCl = web classloader to load UserManager 
   */
  public void initUserManagers(ClassLoader webCl) throws InstantiationException {
    // Must be set before initUserManagers runs, because mkUserManager reads it when it loads
    // custom classes.
    userManagerClassLoader = webCl;
    initUserManagers();
  }
  

  /**
   * Instantiate and initialize a user manager for this config.
   * @param passwordManager if true, use password manager specific
   *  configuration.
   */
  private void initUserManager(boolean passwordManager)
    throws InstantiationException {
    UserManager um;
    boolean   jaznNeeded        = false;
    boolean   principalsNeeded  = false;
    boolean   userManagerNeeded = false;

    // True when no declaration of this kind exists. On the sensitive side it makes the result the
    // regular user manager.
    boolean useDefaultManagers = getUserManagerInfos(passwordManager).isEmpty();

    // With useParentUserManager set, every declaration is ignored and the manager comes straight
    // from parentUserManager.
    if (useParentUserManager && passwordManager) {
      // PENDING Check: would passwordManager==um?
      sensitiveManager = getParentManager(passwordManager);
      return;
    } else if (useParentUserManager && !passwordManager) {
      userManager = getParentManager(passwordManager);
      return;
    }


    // we need to use a separate loop - first find out what
    // kind of user managers, then decide which loop to run.
    Iterator i = getUserManagerInfos(passwordManager).iterator();

    // The first pass only records which kinds of declaration are present.
    while (i.hasNext()) {
      UserManagerInfo umi = (UserManagerInfo)i.next();
      if (umi.isJazn()) jaznNeeded = true;
      else if(umi.isPrincipals()) principalsNeeded = true;
      else if(umi.isUser()) userManagerNeeded = true;
    }

    // Only the highest kind present is built: a custom class beats jazn, and jazn beats
    // principals. Example: with declarations [principals, jazn], jaznNeeded stays true and
    // principalsNeeded becomes false, so only the jazn entry is chained.
    if(userManagerNeeded) {
      jaznNeeded = false;
      principalsNeeded = false;
    }
    else if(jaznNeeded)
      principalsNeeded = false;


    // The chain starts from the parent config's manager, which is null when there is no parent, so
    // that manager ends up at the bottom.
    um = getParentManager(passwordManager);

    i = getUserManagerInfos(passwordManager).iterator();

    while (i.hasNext()) {
      UserManagerInfo umi = (UserManagerInfo)i.next();

      // Each selected declaration wraps the current um. Example: user classes A then B give B,
      // whose parent is A, whose parent is the parent config's manager. When jazn is selected,
      // principals entries with createURL still go through mkUserManager, but that result is not
      // kept.
      if(  (umi.isUser()       && userManagerNeeded)
        || (umi.isJazn()       && jaznNeeded)
        || (umi.isPrincipals() && principalsNeeded)){
        um = mkUserManager(umi, um);
      }
      else if (umi.isPrincipals() && jaznNeeded && umi.getProperty("createURL") != null)
        mkUserManager(umi, um);
      
    }

    if (um == null || um == parentUserManager) {
    }

    // With no declarations on the regular side, um is just the parent's manager. On the sensitive
    // side the regular manager is reused and is built first if needed.
    if (passwordManager && useDefaultManagers)
      sensitiveManager = getUserManager();
    else if (passwordManager)
      sensitiveManager = um;
    else
      this.userManager = um;
  }

  private UserManager getUserManager(boolean passwordManager) {
    // Routes to the lazy getters, so asking for either kind may build it.
    return passwordManager? getSensitiveManager(): getUserManager();
  }

  /**
   * Builds the manager on first use. If building throws, the exception does not propagate and null
   * is returned, because initUserManager assigns the field only at the end.
   */
  public UserManager getUserManager() {
    if (userManager == null)
      try {
        initUserManager(false);
        // Records the stack of this first build, so that a later addUserManager can log where the
        // early fetch happened.
        userManagerGotten = new Exception("("+this+").getUserManager ");
      } catch (InstantiationException ex) {
      }
    return userManager;
  }

  /**
   * Without a password-manager declaration this inherits the parent config's sensitive manager, or
   * returns null when there is no parentUserManager.
   */
  public UserManager getSensitiveManager() {
    if (sensitiveManager == null)
      try {
        if (sensitiveSet)
          initUserManager(true);
        else
          sensitiveManager = getParentManager(true);
      } catch (InstantiationException ex) {
      }
    return sensitiveManager;
  }

  public UserManager getParentUserManager() {
    return getParentManager(false);
  }

  public long getTaskManagerInterval() {
    return this.taskManagerInterval;
  }

  public XMLServerConfig getParent() {
    return (XMLServerConfig)parent;
  }

  /**
   * The parent's getters may themselves build lazily, so asking a child for its manager can build
   * the whole ancestor chain first.
   */
  private UserManager getParentManager(boolean passwordManager) {
    UserManager result;

    if (parentUserManager == null)
      result = null;
    else if (passwordManager)
      result = parentUserManager.getSensitiveManager();
    else
      result = parentUserManager.getUserManager();

    return result;
  }

  /**
   * Example: with port still -1, the result is getDefaultPort(), which is 0 here unless a subclass
   * overrides it.
   */
  public int getPort() {
    if (port < 0)
      return getDefaultPort();
    else
      return port;
  }

  /**
   * Makes postInit skip initUserManagers, so initUserManagers(ClassLoader) has to be called later.
   * addUserManager sets the same flag when a custom class is not visible yet.
   */
  protected void setDeferUserManagerInit() {
    deferUserManagerInit = true;
  }

  /**
   * Rebuilds logging from the parsed settings, publishes the log file paths, and finally builds
   * the user managers unless that is deferred.
   */
  protected void postInit() throws InstantiationException {
    super.postInit();

    if (port <= 0)
      port = getDefaultPort();

    // The previous logger is closed so a repeated postInit releases old log targets before opening
    // new ones.
    if (logger != null) {
      logger.close();
      logger = null;
    }

    // Collects the log file names, separated by commas, for publishing below; it stays null when
    // no file or ODL log is configured, which skips publishing.
    StringBuffer sbuf = null;
    
    // A CollectionLogger is created here only when some log setting exists; otherwise logger stays
    // null until getLogger is called.
    if (logMailAddresses != null
      || logPaths != null
      || loggerConfigs != null
      | (odlLoggers != null)) {
      logger = new CollectionLogger();

      if (logPaths != null) {
        sbuf = new StringBuffer();
        for (int i = 0; i < logPaths.size(); i++) {
          String logPath = (String)logPaths.get(i);

          try {
            // A relative path is resolved against this config's deployment URL or, failing that,
            // against the nearest ancestor's.
            URL fileUrl = deriveUrlPath(logPath);
            Logger newLog;
            
            String protocol = fileUrl.getProtocol();
            // Local file URLs become appended file streams; any other protocol is handed to
            // URLLogger.
            if (protocol.equals("file")) {
              // like: $ORACLE_HOME/j2ee/home/foo.log
              String fileName =
                IOUtils.getInstancePath(fileUrl.getFile(), OC4JServer.getInstanceId(), true);
              
              // Example: file paths a.log and b.log produce "a.log, b.log".
              if ( i > 0) sbuf.append(", ");
              sbuf.append(fileName);
              
              // Opened in append mode, so earlier content in the file is kept.
              newLog = new OutputStreamLogger(new FileOutputStream(fileName, true));
            } else {
              // like: rmi:/rmi://host.example:900/foo.log
              newLog = new URLLogger(fileUrl);
            }

            logger.addLogger(newLog);              
          } catch (IOException ex) {
            throw new InstantiationException("Error initializing logger for "
              + logPath + ": " + ex.getMessage());
          }
        }
      }

      // ODL entries append to the same name list as the file logs, with "/log.xml" added to each
      // directory name.
      if (odlLoggers != null) {
        if (sbuf == null) sbuf = new StringBuffer();
  
        for (int i=0; i < odlLoggers.size(); i++) {
          ODLLogger odlLogger = (ODLLogger)odlLoggers.get(i);

          try {
            URL urlPath = this.deriveUrlPath(odlLogger.getPath());
            String fileName =
              IOUtils.getInstancePath(urlPath.getFile(), OC4JServer.getInstanceId(), true);
            
            // The canonical path is set before init so that the logger opens the resolved
            // location.
            odlLogger.setCanonicalPath(fileName);
            odlLogger.init(null);
            
            // init reports failure only through isInitialized, so the flag is checked explicitly.
            if (!odlLogger.isInitialized())
              throw new InstantiationException("Error initializing ODL Logger for " + odlLogger);
            
            if ( i > 0) sbuf.append(", ");
            sbuf.append(fileName + "/log.xml");

            logger.addLogger(odlLogger);              
          } catch (IOException ex) {
            throw new InstantiationException("Error initializing logger for "
              + odlLogger + ": " + ex.getMessage());
          }
        } 
      }

      if (this.logGUI)
        logger.addLogger(new GUILogger());


      // Uses the default mail session of this config or an ancestor, and otherwise a default
      // Session built from empty Properties.
      if (logMailAddresses != null) {
        Session session = getDefaultMailSession(true) == null?
                            Session.getDefaultInstance(new Properties(), null):
                            getDefaultMailSession(true).getSession();
  
        try {
          MailLogger mailLogger =
            new MailLogger((String[])logMailAddresses.toArray(new String[logMailAddresses.size()]), session, getLogMailSubject());

          // Only log events that carry exceptions are mailed.
          mailLogger.setLogExceptionsOnly(true);

          logger.addLogger(mailLogger);
        } catch (AddressException ex) {
          throw new InstantiationException("Error initializing log mailers for "
            + getName() );
        }
      }

      // Uses the thread's context loader, falling back to this class's loader. Passing true resets
      // every configuration, and passing false for failOnLogNotFound skips missing classes instead
      // of failing.
      if (loggerConfigs != null) {
        ClassLoader cl;
        
        cl = Thread.currentThread().getContextClassLoader();
        if ( cl == null)
          cl = getClass().getClassLoader();
        
        initDynamicLoggers(cl, true, false, null);
      }
    }

    if (logger != null)
      logger.setLogTimestamp(logTimestamp);

    // Tell DMS where we log messages
    //
    if (ApplicationServer.DMS_GATE && sbuf != null) {
      // Where a server instance id exists, the path list is published under the server's noun with
      // a key chosen by config type: RMI, JMS, application server, or the archive named "default".
      if ( OC4JServer.getInstanceId() != null )
      {
        if( ((Object) this) instanceof XMLRMIServerConfig )
        {
          ApplicationServer.stateFactory().create( OC4JServer.getOpmnNoun(),
                                                 "rmi_log", "",
                                                 "RMI log file path",
                                                 sbuf.toString() );
        }
        else if ( ((Object) this) instanceof XMLJMSServerConfig )
        {
          ApplicationServer.stateFactory().create( OC4JServer.getOpmnNoun(),
                                                 "jms_log", "",
                                                 "JMS log file path",
                                                 sbuf.toString() );
        }
        else if ( this instanceof XMLApplicationServerConfig ) 
        {
          ApplicationServer.stateFactory().create( OC4JServer.getOpmnNoun(),
                                                 "server_log", "",
                                                 "Application server log file path",
                                                 sbuf.toString() );
        } 
        else if ( this instanceof EnterpriseArchive &&
                  getName().equals("default"))
        {
          ApplicationServer.stateFactory().create( OC4JServer.getOpmnNoun(),
                                                 "default_application_log", "",
                                                 "Application log file path",
                                                 sbuf.toString() );
        }
      }
  
      // Every EnterpriseArchive also publishes its log path under its own application noun,
      // whether or not an instance id exists.
      if ( this instanceof EnterpriseArchive )
      {
        // the application log path is registered on the application's own noun
        ApplicationServer.stateFactory().create(Application.getApplicationNoun(getName()),
                                              "application_log", "","Log file path",
                                              sbuf.toString());
      }
    }

    // Runs last, after logging is built. When deferred, initUserManagers(ClassLoader) has to be
    // called later.
    if (!deferUserManagerInit)
      initUserManagers();
  }

  /**
   * If this config has no deployment URL, walks up the XMLServerConfig parents until one has one;
   * if none does, ConfigUtils.getURL gets a null base. Example: a child without a URL under a
   * parent at file:/srv/config/server.xml resolves "../log/a.log" against the parent's URL.
   */
  protected URL deriveUrlPath(String logPath) throws IOException {
    URL parentDeploymentURL = getDeploymentURL();

    if (parentDeploymentURL == null) {
      XMLConfig _parent = parent;
      while(_parent instanceof XMLServerConfig) {
        parentDeploymentURL = ((XMLServerConfig)_parent).getDeploymentURL();
        if (parentDeploymentURL != null)
          break;

        if (_parent instanceof XMLServerConfig)
          _parent = ((XMLServerConfig)_parent).parent;
        else
          _parent = null;
      }
    }

    URL fileUrl = ConfigUtils.getURL(parentDeploymentURL, logPath);
    return fileUrl;
  }

  /**
   * Instantiates each configured Logger class through cl and adds it to the collection logger.
   * With setNotInitialized false, configurations already marked initialized are skipped, so a
   * repeated call only retries classes that could not be found earlier. context, when not null, is
   * set on each logger before init.
   */
  public void initDynamicLoggers(ClassLoader cl,
                                 boolean     setNotInitialized,
                                 boolean     failOnLogNotFound,
                                 LoggerContext context)
    throws InstantiationException {
    if (loggerConfigs != null) {
      // Ensures there is a target even when postInit built no logger.
      if ( logger == null)
        logger = new CollectionLogger();

      for (Iterator i = loggerConfigs.iterator(); i.hasNext();) {
        LoggerConfiguration config = (LoggerConfiguration)i.next();

        if (setNotInitialized) config.setInitialized(false);
        else if (config.isInitialized())
          continue;

        Logger configLogger = null;
        try {
          Class loggerClass = Class.forName(config.getClassName(), true, cl);
          try {
            configLogger = ((Logger)loggerClass.newInstance());
            // Marked before init runs, so a logger whose init fails later still counts as
            // initialized.
            config.setInitialized(true);

            // set context before init
            if (context != null)
              configLogger.setContext(context);
          } catch (ClassCastException ex) {
            throw new InstantiationException("Logger class "
              + config.getClassName()
              + " was not a com.dorbevel.util.Logger");
          } catch (IllegalAccessException ex) {
            throw new InstantiationException("Unable to instantiate Logger class '"
              + config.getClassName() + "': "+ex);
          } catch (InstantiationException ex) {
            throw new InstantiationException("Error loading logger '"
              + config.getClassName() + "': "+ex);
          }
        } catch (ClassNotFoundException ex) {
          // skip installing this for later config file retry
          if (failOnLogNotFound)
            throw new InstantiationException("Unable to find Logger class "
              + config.getClassName());
        }

        // configLogger is still null when its class was not found and the lookup was allowed to
        // skip it.
        if (configLogger != null) {
          try {
            configLogger.init(config.getProperties());
            logger.addLogger(configLogger);
          } catch (Throwable t) {
            logger.log(new LogEvent("Error in "
              + config.getClassName() + ".init(...)", t));
          }
        }
      }
    }
  }

  /**
   * Example: a child with no host under a parent whose host is "[ALL]" returns the zero address
   * and caches it.
   */
  public synchronized InetAddress getAddress() {
    if (address == null) {
      if (parent instanceof XMLServerConfig)
        address = ((XMLServerConfig)parent).getAddress();
      else
        address = NetUtils.ZERO_ADDRESS;
    }

    return address;
  }

  /**
   * Setting null makes the next getAddress inherit the address again.
   */
  public synchronized void setAddress(InetAddress address) {
    this.address = address;
  }

  public synchronized void setPort(int port) {
    this.port = port;
  }

  public synchronized boolean isDevelopment() {
    return development;
  }

  /**
   * Base default of 0, which subclasses can override; both getPort and postInit fall back to it.
   */
  protected synchronized int getDefaultPort() {
    return 0;
  }

  /**
   * Top-level user-manager, jazn and principals elements go to the regular manager list, and a
   * password-manager element's children go to the sensitive list. Names not handled here go to the
   * superclass.
   */
  protected void parseDeploymentMainNode(Node node)
    throws InstantiationException {
    String nodeName = node.getNodeName();

    if (nodeName.equals("user-manager"))
      parseUserManagerNode(node, false);
    else if (nodeName.equals("jazn"))
      parseJAZNNode(node, false);
    else if (nodeName.equals("principals"))
      parsePrincipals(node, false);
    else if (nodeName.equals("password-manager"))
      parseSensitive(node);
    else if (nodeName.equals("mail-session"))
      addMailSession(new MailSessionInfo(node));
    else if (nodeName.equals("log"))
      parseLoggingNode(node);
    else if (nodeName.equals("server-socket-factory"))
      serverSocketFactory = XMLUtils.getStringValue(node);
    else if (nodeName.equals("startup-classes")) {
      if (startupClasses == null)
        startupClasses = new ArrayList();

      ClassDescriptor.parseClasses(node, "startup-class", startupClasses);
    } else if (nodeName.equals("shutdown-classes")) {
      if (shutdownClasses == null)
        shutdownClasses = new ArrayList();

      ClassDescriptor.parseClasses(node, "shutdown-class", shutdownClasses);
    } else
      super.parseDeploymentMainNode(node);
  }

  /**
   * Replaces any session with the same non-null location. If the replaced one was the default, the
   * new one becomes the default. Example: with [A@x default, B@y], adding C@x gives [B@y, C@x]
   * with C as the default.
   */
  public synchronized void addMailSession(MailSessionInfo mailSession) throws InstantiationException {
    if (mailSessions == null)
      mailSessions = new ArrayList();
    else {
      for (int i=0; i < mailSessions.size(); i++) {
        MailSessionInfo mailSessionInfo =
                (MailSessionInfo)mailSessions.get(i);

        if (mailSessionInfo.getLocation() != null
            && mailSessionInfo.getLocation().equals(mailSession.getLocation())) {
          if(this.defaultMailSession == mailSessionInfo)
            this.defaultMailSession = null;

          // i-- keeps the index on the element that shifted into place, so it is not skipped.
          mailSessions.remove(i--);
        }
      }
    }
    mailSessions.add(mailSession);

    if (this.defaultMailSession == null) {
      this.defaultMailSession = mailSession;
    }
  }

  /**
   * Removes every session whose location equals location; i-- compensates for the shift after each
   * removal. defaultMailSession is not changed here.
   */
  public synchronized void removeMailSession(String location) {
    if(this.mailSessions != null) {
      for (int i=0; i < this.mailSessions.size(); i++) {
        MailSessionInfo mailSessionInfo =
                (MailSessionInfo)this.mailSessions.get(i);

        // we should only have one matching, at least that's desired
        if(location.equals(mailSessionInfo.getLocation())) {
          this.mailSessions.remove(i--);
        }
      }
    }
  }


  /**
   * Parse <log>, like for <code>server.xml</code>.
   */
  protected void parseLoggingNode(Node node) throws InstantiationException {
    // Handles file, odl, gui, mail and logger children; other child names, such as whitespace text
    // nodes, are ignored.
    NodeList nl = node.getChildNodes();
    if (nl != null) {
      for (int i = 0; i < nl.getLength(); i++) {
        Node subNode = nl.item(i);
        String subNodeName = subNode.getNodeName();
        if (subNodeName.equals("file")) {
          if (logPaths == null)
            logPaths = new ArrayList();

          String logPath =
            XMLUtils.getNodeAttribute(subNode, "path");

          // A missing path is reported together with this config's URL.
          if (logPath == null)
            throw new InstantiationException("<log> tag with < file> subtag"
                + " with missing path attribute in " + getURL());
                            
          if ( logPaths == null || !logPaths.contains(logPath) )              
            logPaths.add(logPath);
                            
        } else if (subNodeName.equals("odl")) {
            if ( this.odlLoggers == null)
              this.odlLoggers = new ArrayList();
            
            String path =
                        XMLUtils.getNodeAttribute(subNode, "path");
        
            if (path == null)
              throw new InstantiationException("<odl> tag with required path attribute missing");

            // Integer.parseInt throws NumberFormatException for a missing or non-numeric
            // attribute.
            int maxFileSize = Integer.parseInt(XMLUtils.getNodeAttribute(subNode, "max-file-size"));
            int maxDirectorySize = Integer.parseInt(XMLUtils.getNodeAttribute(subNode, "max-directory-size"));
            
            ODLLogger odlLogger = new ODLLogger(path, maxFileSize, maxDirectorySize);

            // Duplicates are found through ODLLogger.equals by way of contains.
            if ( this.odlLoggers == null || !odlLoggers.contains(odlLogger))
              this.odlLoggers.add(odlLogger);
                                    
        } else if (subNodeName.equals("gui"))
          logGUI = true;
        else if (subNodeName.equals("mail")) {
          String mail =
            XMLUtils.getNodeAttribute(subNode, "address");

          if (mail == null)
            throw new InstantiationException("<log> tag with <mail> subtag"
                + " with missing address attribute in " + getURL());

          if (mail != null) {
            if (logMailAddresses == null)
              logMailAddresses = new ArrayList();

            // Addresses are not checked for duplicates; MailLogger parses them later in postInit.
            logMailAddresses.add(mail);
          }
        } else if (subNodeName.equals("logger")) {
          if (loggerConfigs == null)
            loggerConfigs = new ArrayList();

          // Each <logger> element is kept as a configuration; its class is loaded only in
          // initDynamicLoggers.
          loggerConfigs.add(new LoggerConfiguration(subNode));
        }
      }
    }
  }



  /**
   * host "[ALL]", matched without regard to case, means the zero address; any other value is
   * resolved with InetAddress.getByName while parsing. port accepts any int, and postInit replaces
   * values of 0 or less with the default.
   */
  protected void parseDeploymentRootNodeValue(String name, String value)
    throws InstantiationException {
    if (name.equals("host")) {
      if (value.equalsIgnoreCase("[ALL]"))
        address = NetUtils.ZERO_ADDRESS;
      else
        try {
          address = InetAddress.getByName(value);
        } catch (Exception ex) {
          throw new InstantiationException("Illegal/unknown hostname: " + value);
        }
    }
    else if (name.equals("port")) {
      try {
        port = Integer.parseInt(value);
      } catch (NumberFormatException ex) {
        throw new InstantiationException(
          "Illegal port value (not a number between 0 and 65535):"
          + " '" + value + "'");
      }
    }
    else if (name.equals("taskmanager-interval")) {
      try {
        // Overwrites the -1 default; any text that Long.parseLong rejects becomes an
        // InstantiationException.
        taskManagerInterval = Long.parseLong(value);
      } catch (NumberFormatException ex) {
        throw new InstantiationException(
          "Illegal taskmanager-interval value (not a valid long):"
          + " '" + value + "'");
      }
    }
    else super.parseDeploymentRootNodeValue(name, value);
  }

  protected String getLogMailSubject() {
    // Example: a config named "default" mails with subject "default log".
    return getName()+" log";
  }

  /**
   * Never returns null; if postInit built no logger, an empty collection is created here.
   */
  public synchronized Logger getLogger() {
    if (logger == null)
          logger = new CollectionLogger();

    return logger;
  }

  protected UserManagerInfo addJaznXml(String uriValue) {
    return addJaznXml(uriValue, false);
  }

  /**
   * Declares an XML-provider jazn manager whose location and deployment URL are stored as
   * properties; mkUserManager later checks or copies that file.
   */
  protected UserManagerInfo addJaznXml(String uriValue, boolean toSensitive) {
    UserManagerInfo result = new UserManagerInfo();

    result.setJazn();
    result.setProperty("provider.type", "XML");
    result.setProperty("location", uriValue);
    result.setProperty("deployment.url", getDeploymentURL().toString());

    addUserManager(result, toSensitive);

    return result;
  }

  protected UserManagerInfo addPrincipals(String uriValue) {
    return addPrincipals(uriValue, false);
  }

  /**
   * The path is kept only if it resolves against the deployment URL. If resolution throws, nothing
   * is added and the returned info has no path; a null path is added without one.
   */
  protected UserManagerInfo addPrincipals(String uriValue, boolean passwordManager) {
    UserManagerInfo result = new UserManagerInfo();
    
    result.setPrincipals();

    try {
      if (uriValue != null) {
        ConfigUtils.getURL(getDeploymentURL(), uriValue);
         result.setProperty("path", uriValue);
      }

      addUserManager(result, passwordManager);
    } catch (MalformedURLException ex) {
    } catch (IOException ex) {
    }

    return result;
  }

  protected void parsePrincipals(Node node, boolean passwordManager) {
    addPrincipals(XMLUtils.getNodeAttribute(node, "path"), passwordManager);
  }

  /**
   * An IllegalArgumentException from parsing becomes an InstantiationException with the same
   * message.
   */
  protected void parseJAZNNode(Node node, boolean passwordManager)
    throws InstantiationException {
    UserManagerInfo result;
    try{
       Properties props = JAZNConfig.parseJAZNConfig(node);
       result = new UserManagerInfo(props);
    }catch(IllegalArgumentException e){
      throw new InstantiationException(e.getMessage());
    }
    
    result.setJazn();
    result.setProperty("deployment.url", getDeploymentURL().toString());
    
    addUserManager(result, passwordManager);
  }

  protected void parseUserManagerNode(Node node, boolean passwordManager) throws InstantiationException {
    // We use the usermanager declaration block as a properties block.
    UserManagerInfo result = new UserManagerInfo(node);

    addUserManager(result, passwordManager);
  }

  /**
   * Sets sensitiveSet even with no children. In that case initUserManager(true) sees an empty list
   * and the sensitive manager becomes the regular user manager.
   */
  protected void parseSensitive(Node node)
    throws InstantiationException {
    this.sensitiveSet = true;

    NodeList nl = node.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++) {
      Node subNode = nl.item(i);
      String subNodeName = subNode.getNodeName();

      if (subNodeName.equals("user-manager"))
        parseUserManagerNode(subNode, true);
      else if (subNodeName.equals("jazn"))
        parseJAZNNode(subNode, true);
      else if (subNodeName.equals("principals"))
        parsePrincipals(subNode, true);
    }
  }

  /**
   * Never returns null, because getUserManagerInfos creates the list on demand.
   */
  public List getUserManagers() {
    return getUserManagerInfos(false);
  }

  /**
   * Unlike getUserManagers, this does not create the list.
   */
  public boolean hasUserManager() {
    return userManagers != null && !userManagers.isEmpty();
  }

  /**
   * Returns the live list, creating an empty one on first use so that callers can add to it.
   */
  private List getUserManagerInfos(boolean passwordManager) {
    List list;
    if (passwordManager) {
      if (sensitiveManagers == null)
        sensitiveManagers = new ArrayList();

      list = sensitiveManagers;
    } else {
      if (userManagers == null)
        userManagers = new ArrayList();
      list = userManagers;
    }
    return list;
  }


  /**
   * A null argument leaves the list to be recreated empty on its next use.
   */
  public void setUserManagers(List userManagers) {
    this.userManagers = userManagers;
  }



  /**
   * Even a null info marks sensitiveSet, so the password side is built later and falls back to the
   * regular manager.
   */
  public void addSensitiveManager(UserManagerInfo info) {
    this.sensitiveSet = true;
    if (info != null) {
      addUserManager(info, true);
    }
  }

  /**
   * After adding, if getUserManager already built a manager, it logs where that happened, when a
   * logger exists. It always sets userManagerModified, which makes initUserManagers fail.
   */
  public void addUserManager(UserManagerInfo info) {
    addUserManager(info, false);

    if (userManagerGotten != null) {

      if (logger != null) {
        logger.log(new LogEvent("UserManager of " + this + " gotten and then settings modified"));
        logger.log(new LogEvent("UserManager of " + this + " was gotten", userManagerGotten));
        Exception e = new Exception("User Manager of " + this + " modified ");
        logger.log(new LogEvent(e.getMessage(), e));
      }
      
      userManagerModified = true;
    }
  }

  /**
   * Declarations equal to one already listed are skipped, and null entries in the list are passed
   * over.
   */
  private void addUserManager(UserManagerInfo info, boolean passwordManaged) {
    
    List list = getUserManagerInfos(passwordManaged);
    if (passwordManaged)
      this.sensitiveSet = true;

    boolean doAdd = true;

    Iterator iter = list.iterator();

    while (iter.hasNext()) {
      Object o = iter.next();
      if (o == null)
        continue;
      else if (o.equals(info)) {
        doAdd = false;
        break;
      }
    }

    if (doAdd) {
      list.add(info);

      // if class is not found yet, we need to wait to
      // initialize UserManagers
      if (info.isUser()) {
        try {
          // Checked with this class's loader. If the class is not visible, user-manager building
          // is deferred until initUserManagers supplies a web loader.
          Class.forName(info.getName());
        } catch (ClassNotFoundException ex) {
          deferUserManagerInit = true;
        }
      }
    }
  }

  /**
   * Must be called before the managers are built, because initUserManager checks the flag only at
   * that point.
   */
  protected void setUseParentUserManager() {
    useParentUserManager = true;
  }

  private void storeJAZNConfig(String uriValue) throws InstantiationException {
    storeConfig(uriValue, true, "jazn-data");
  }

  private void storePrincipalsConfig(String uriValue) throws InstantiationException {
    storeConfig(uriValue, true, "principals");
  }

  /**
   * Checks that the config file can be read. If it cannot, and the config's context differs from
   * its deployment context, the bytes are looked up under the default deployment subname plus "/"
   * plus uriValue and written to the file URL. The check then runs again with allowCopy false, so
   * a second failure throws.
   */
  private void storeConfig(String uriValue, boolean allowCopy, String msg)
    throws InstantiationException {
    // A null value means there is no file to check.
    if (uriValue == null)
      return;

    try {
      URL uri = ConfigUtils.getURL(getDeploymentURL(), uriValue);

      try {
        // The content is read only to prove that it is readable; the result is discarded.
        IOUtils.getContent(uri);
      } catch (IOException ex) {

        if (allowCopy) {
          if (getContext() != null
          && getDeploymentContext() != getContext() ) //is not global app
          {
            try {
              byte[] jaznXmlBuffer =
                (byte[])getContext().lookup(getDefaultDeploymentSubname()
                + "/" + uriValue);

              // Only file URLs can be written locally; for other protocols it falls through to the
              // read error.
              if (uri.getProtocol().equals("file")) {
                IOUtils.makePath(new File(uri.getFile()));
                // Turns the URL's '/' separators into the platform's separator for a local path.
                IOUtils.writeContent(uri.getFile().replace('/',
                  File.separatorChar), jaznXmlBuffer);

                storeConfig(uriValue, false, msg);
                return;
              }
            } catch (NamingException nex) {
            }
          }
        }

        throw new InstantiationException("Could not read "+msg+" config file: "
          + uri + " for " + this
          + " (" + ex.getMessage() + ")");
      }
    } catch (IOException ex) {
      throw new InstantiationException("Invalid "+msg+" config URL: "
        + uriValue + " (" + ex.getMessage() + ")"
        + " for " + this);
    }
  }

  /**
   * Clears parsed settings and built managers. startupClasses, shutdownClasses, loggerConfigs,
   * sensitiveManagers, taskManagerInterval and parentUserManager keep their values.
   */
  protected void reset() {
    address = null;
    port      = -1;
    logGUI    = false;
    mailSessions = null;
    logMailAddresses = null;
    userManagers = null;
    defaultMailSession = null;
    logPaths = null;
    logTimestamp = true;
    development = false;

    userManager = null;
    sensitiveManager = null;
    logger = null;
    userManagerGotten = null;
    userManagerModified = false;
    deferUserManagerInit = false;                  
    useParentUserManager = false;
    sensitiveSet = false;

    odlLoggers = null;

    this.suppressOrderErrors = false;
    this.userManagerClassLoader = null;

    mailSessions = null;

    // serverSocketFactory (used by rmi): reset to factory that parent
    // used
    if (parent != null) {
      // The socket factory returns to the parent's value rather than to null.
      serverSocketFactory =
                    ((XMLServerConfig)parent).serverSocketFactory;
    }
  }



  /**
   * Produces a label such as "jazn" followed by the properties in Properties.toString form.
   */
  private String toString(UserManagerInfo uinfo) {
    String type;
    if (uinfo.isPrincipals()) {
      type = "principals";
    } else if (uinfo.isJazn()) {
      type = "jazn";
    } else if (uinfo.isUser()) {
      type = "user";
    } else {
      type = "unknown";
    }

    return (type + " " + uinfo.getProperties());
  }

  
  private void writeUserManagers(List uilist, PrintWriter out, String indent) throws IOException {
    for (Iterator i = uilist.iterator(); i.hasNext();) {
      UserManagerInfo uinfo = (UserManagerInfo)i.next();
      uinfo.writeXML(out, indent);      
    }
  }

  /**
   * Writes mail sessions, then the regular managers, then <password-manager> only when
   * sensitiveSet is true. A <log> block follows only when file paths, mail addresses or ODL
   * loggers exist, and logger configurations are written inside it.
   */
  protected void writeElements(PrintWriter out, String prefix) throws IOException {
    if (mailSessions != null)
      XMLUtils.writeAll(mailSessions, out, prefix);

    // manager
    writeUserManagers(getUserManagerInfos(false), out, prefix);

    // sensitive managers
    if (this.sensitiveSet) {
      out.println(prefix + "<password-manager>");
      writeUserManagers(getUserManagerInfos(true), out, prefix+"    ");
      out.println(prefix + "</password-manager>");
    }

    // logging
    if (this.logPaths != null
      || this.logMailAddresses != null
      || this.odlLoggers != null)
    {
      out.println(prefix + "<log>");

      if (this.logPaths != null) {
        for (int i = 0; i < this.logPaths.size(); i++)
          out.println(prefix + "\t<file path=\""
          + this.logPaths.get(i).toString() + "\" />");
      }
      if (this.odlLoggers != null) {
        for (int i=0; i < this.odlLoggers.size(); i++)
          ((ODLLogger)this.odlLoggers.get(i)).writeXML(out, prefix);
      }

      if (this.logMailAddresses != null) {
        for (int i = 0;i<this.logMailAddresses.size();i++)
          out.println(prefix+"\t<mail address=\""
          +XMLUtils.encode(this.logMailAddresses.get(i).toString()) + "\" />");
      }

      if (loggerConfigs != null) {
        XMLUtils.writeAll(loggerConfigs, out, prefix + "\t");
      }

      out.println(prefix + "</log>");
    }
  }

  /**
   * Returns an empty immutable list when none are set; otherwise the live list.
   */
  public synchronized List getLogPaths() {
    if(logPaths == null) return Collections.EMPTY_LIST;
    return logPaths;
  }

  public synchronized List getLogMails() {
    if(logMailAddresses == null) return Collections.EMPTY_LIST;
    return logMailAddresses;
  }

  public synchronized void setLogPaths(List logPaths) {
    this.logPaths = logPaths;
  }

  public synchronized void setLogMails(List logMails) {
    this.logMailAddresses = logMails;
  }

  /**
   * With checkParentConfigs true, the lookup walks up the parent configs until one has a default.
   */
  public synchronized MailSessionInfo getDefaultMailSession(boolean checkParentConfigs)  {
    if(defaultMailSession != null)
      return defaultMailSession;

    if(!checkParentConfigs || parent == null)
      return null;
    return ((XMLServerConfig)parent).getDefaultMailSession(true);
  }

  public synchronized List getMailSessions() {
    if(mailSessions == null) return Collections.EMPTY_LIST;
    return mailSessions;
  }

  /**
   * Returns a new list holding the direct parent's own sessions followed by this config's
   * sessions, with no merging by location.
   */
  public synchronized List getAllMailSessions()
  {
    ArrayList newList = new ArrayList();
    Iterator msIter;

    if(parent != null && parent instanceof XMLServerConfig)
    {
      XMLServerConfig father = (XMLServerConfig) parent;
      if (father != null && father.getMailSessions() != null) {
        msIter = father.getMailSessions().iterator();
        while(msIter.hasNext())
          newList.add(msIter.next());
      }
    }
    if (mailSessions != null) {
      msIter = mailSessions.iterator();
      while(msIter.hasNext())
        newList.add(msIter.next());
    }
    return newList;
  }

  public synchronized String getServerSocketFactory() {
    return serverSocketFactory;
  }

  /**
   * Writes the configuration of this server to the given writer.
   */
  public void writeOrionConfig(PrintWriter out) throws IOException {
    writeConfig(out);
  }

  /**
   * Expects two arguments, the second being a config file path. It prints each manager in the
   * chain with all its users, then writes the configuration.
   */
  public static void main(String[] args) throws Exception {
    int argc = 0;
    String tn = args[argc++];
    String fn = args[argc++];
    URL        url = new File(fn).toURL();

    XMLServerConfig cfg = new XMLServerConfigClosure(url, null);
    cfg.init();
    PrintWriter w = new PrintWriter(System.out);
    UserManager um = cfg.getUserManager();
    
    // Follows getParent links from this config's manager down to the end of the chain.
    while (um != null) {
      w.println();
      // Asking for getUserCount entries from index 0 requests every user.
      w.println(um + ": " + um.getUsers(0, um.getUserCount()));
      um = um.getParent();
    }
    w.println("\nElements");
    cfg.writeConfig(w);

    w.flush();
  }
}
