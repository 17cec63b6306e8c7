/*
 * Holds the application server's top-level settings. It reads them from an application-server XML
 * document and writes them back in the same element layout. It overrides the XMLServerConfig parse
 * hooks: parseDeploymentRootNodeValue takes root attributes and parseDeploymentMainNode takes
 * child elements, and both mostly record paths, flags and numbers. postInit then loads the global
 * site, the global application, the sorted list of other applications and every web site. JMS and
 * RMI settings come lazily from their own files, reset and update clear cached state before a
 * re-read, and writeOrionXML omits many settings still at their defaults.
 */
package com.dorbevel.server;

import com.dorbevel.compiler.CompilerFactory;
import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.net.NetUtils;
import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.http.HttpApplicationConfigContext;
import com.dorbevel.server.http.HttpServerConfig;
import com.dorbevel.server.http.HttpSiteConfig;
import com.dorbevel.server.http.XMLHttpApplicationConfigContext;
import com.dorbevel.server.http.XMLHttpSiteConfig;
import com.dorbevel.server.jms.JMSServerConfig;
import com.dorbevel.server.jms.XMLJMSServerConfig;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.server.rmi.XMLRMIServerConfig;
import com.dorbevel.util.ClassDescriptor;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLApplicationServerConfig extends XMLServerConfig
  implements ApplicationServerConfig, HttpServerConfig
{
  // the path to the global web-app config file
  protected String globalWebAppSettingsPath;
  /**
   * Built lazily by getDefaultHttpApplicationConfig from globalWebAppSettingsPath. reset, update
   * and flushGlobalWebAppConfig set it back to null, so the next call rebuilds it from the file.
   */
  protected HttpApplicationConfigContext globalWebAppSettingsConfig;

  // the path to the applications context (relative path, all sub directories are deployed)
  protected String defaultApplicationsDirectoryPath = "../applications/";

  // the timeout for transactions
  protected long transactionTimeout = 30* 1000L;

  // the min time interval between TM task runs
  protected long taskManagerGranularity = -1;

  /**
   * Directory path, resolved against this config's URL, under which getDatabaseSchema resolves
   * schema names. While it is null, every schema lookup throws and writeOrionXML emits no
   * data-sources element.
   */
  protected String dataSourcesPath;
  /**
   * DataSourceConfig entries. getDataSourceConfigs reports an empty list while this is null, and
   * getDataSourceConfig scans it for a matching location.
   */
  protected List dataSources; // <DataSourceConfig>
  /**
   * Schema cache keyed by the name passed to getDatabaseSchema. It is created on first use, so
   * each schema file is read and parsed at most once until the map is replaced.
   */
  protected Map databaseSchemas;

  // the recovery procedure
  protected int recoveryProcedure = 1;

  // path to auto-deployment directory
  protected String autoDeploymentDirectoryPath;

  protected int verbosityLevel;
  
  // the default setting for autoStartApplications
  protected boolean autoStartApplications = true;
    
  // has a deployment directory been set?
  protected String deploymentContextPath;

    // cluster node id of this app server
  protected long nodeID;

  //cluster port for comm with other app servers
  private int clusterPort;

  // SFSB passivation
  public final static boolean SFSB_ENABLE_PASSIVATION = true;
  /**
   * Only an explicit "true" or "false" on sfsb-config changes this. writeOrionXML writes
   * sfsb-config only when it is false, which keeps an untouched document free of that element.
   */
  protected boolean sfsbEnablePassivation = SFSB_ENABLE_PASSIVATION;
    
  // the path to the ear copy directory
  protected String applicationDirectory;
    
  // the path to the connector directory
  protected String connectorDirectory;

  // the sites
  protected XMLHttpSiteConfig defaultSiteConfig;
  /**
   * Path from global-site-config. postInit parses it into defaultSiteConfig, which then serves as
   * parent for every web-site config parsed after it.
   */
  protected String defaultSiteConfigPath;

  // the application
  protected EnterpriseArchive defaultApplicationConfig;
  /**
   * Set from the global-application element. postInit throws InstantiationException when it is
   * still null, so every valid document must contain that element.
   */
  protected ApplicationConfigReference defaultApplicationConfigReference;
  /**
   * Ordered application references. addApplicationConfigReference appends and drops earlier
   * same-named entries. postInit reorders the list so each parent precedes its children, and it
   * removes any entry whose archive fails to load.
   */
  protected List applicationConfigReferences;

  // the compiler
  protected Map compilerSettings;
  protected boolean javaCompiler = false;
 
  /**
   * Web-site paths, index-aligned with siteConfigs. addHttpSite and removeSite copy both lists
   * before changing them, so a list already returned by getSiteConfigs is not altered. postInit
   * removes a path whose site fails to parse, which keeps the two lists aligned.
   */
  protected List siteConfigPaths;
  protected List siteConfigs;
  /**
   * Position in siteConfigPaths of the web-site marked default="true", or -1 when none is marked.
   * writeOrionXML uses it to put the default attribute back on that entry.
   */
  protected int defaultSiteIndex = -1;
    
  // is secure
  protected boolean secure;
  
  // allow admin from localhost
  private boolean localhostIsAdmin = System.getProperty("OPMN","false").equalsIgnoreCase("true");

  // libraries
  protected List libraryPaths;
  /**
   * Libraries marked look-locally-first. They are kept apart from libraryPaths: getLibraryPaths
   * and getLibraryURLs leave them out, and only the getLocal* methods return them.
   */
  protected List localLibraryPaths;
  // paths from init-library elements
  protected List initLibraryPaths;

  // HTTP listeners
  // maximum allowed open connections to the http server
  protected String maxHttpConnectionsRedirectURL;
  /**
   * The defaults 30, 1000000 and 10 are repeated as literals in reset and in writeOrionXML's
   * comparisons, so changing a default means changing all three places.
   */
  protected int httpSocketBacklog = 30;
  protected int maxHttpConnections = 1000000; // 1 million default
  protected int maxHttpConnectionQueueTimeout = 10;

  // AJP listeners
  // maximum allowed open connections to the AJP server
  protected String maxAjpConnectionsRedirectURL;
  /**
   * writeOrionXML treats -1, 0, 30 and true as the AJP defaults and leaves out the matching
   * attributes. reset restores the same values.
   */
  protected int ajpSocketBacklog = 30;
  protected int maxAjpConnections = -1;
  protected int maxAjpConnectionQueueTimeout = 0;
  protected boolean ajpCloseLRUConnection = true;

  // the params for the JMSServer
  protected String jmsServerPath;
  /**
   * False only when jms-config says active="false". With no path, or when inactive,
   * getJMSServerConfig returns null.
   */
  protected boolean jmsServerActive;
  /**
   * Holds the config last built by getJMSServerConfig. That method builds a fresh instance on
   * every call and stores it here; it does not read it back.
   */
  protected XMLJMSServerConfig jmsServerConfig; // cache

  // the transaction log file
  protected String transactionLogFile = "../persistence/transaction.state";

  // the params for the RMIServer
  protected String rmiServerPath;
  /**
   * Same rule as jmsServerActive: only active="false" turns it off.
   */
  protected boolean rmiServerActive;
  /**
   * Once set, getRMIServerConfig returns this without reading the file again. reset sets it back
   * to null.
   */
  protected XMLRMIServerConfig rmiServerConfig; // cache

  // the params for the javacache file
  protected String javacachePath;

  // the params for the J2EE Logging File
  protected String J2EELoggingConfigurationPath;

  /**
   * Taken from auto-unpack-applications, but postInit forces it to true unless the compiler
   * executable setting is exactly "jcomp". The final value is passed to every archive load.
   */
  protected boolean autoUnpackEnterpriseArchives;
    
  //  auto check flag for deployment
  
  protected Boolean checkForUpdates;

  // the thread pool params
  protected int applicationMinPoolSize = 20;
  /**
   * Application pool defaults. They are written out only when a global-thread-pool element has
   * enabled the pool.
   */
  protected int applicationMaxPoolSize = 40;
  protected int applicationQueueSize = 80;
  protected long applicationKeepAliveTime = 10L*60L*1000L; //10 minutes
  protected boolean applicationPoolDebug = false;
  protected boolean applicationPoolEnabled = false;

  // the connection pool params
  protected int connectionMinPoolSize = 20;
  /**
   * Connection pool defaults. Any cx-* attribute on global-thread-pool enables this pool.
   */
  protected int connectionMaxPoolSize = 40;
  protected int connectionQueueSize = 80;
  protected long connectionKeepAliveTime = 10L*60L*1000L; //10 minutes
  protected boolean connectionPoolDebug = false;
  protected boolean connectionPoolEnabled = false;


  // the transaction manager connector
  protected TransactionManagerConnectorDescriptor transactionManagerConnector;

  /**
   * Set only by parseMetricCollector. When it is null, writeOrionXML writes no metric-collector
   * element.
   */
  private String m_metricCollectorClassName;
  /**
   * init-param name to value. A value may be null when param-value is absent.
   */
  private HashMap m_metricCollectorParams;

  /**
   * Returns per-read state to its initial values before the document is parsed again. The base
   * reset runs first so its fields are cleared too.
   */
  protected void reset()
  {
    super.reset();

    globalWebAppSettingsPath = null;
    globalWebAppSettingsConfig = null;
    autoDeploymentDirectoryPath = null;
    secure = false;
    // Recomputed from the OPMN system property, so a localhostIsAdmin root attribute from a
    // previous read does not carry over.
    localhostIsAdmin = System.getProperty("OPMN","false").equalsIgnoreCase("true");
    dataSources = null;
    dataSourcesPath = null;
    defaultSiteConfig = null;
    defaultSiteConfigPath = null;
    defaultSiteIndex = -1;
    defaultApplicationConfigReference = null;
    siteConfigPaths = null;
    siteConfigs = null;
    libraryPaths = null;
    localLibraryPaths = null;
    initLibraryPaths = null;

    maxHttpConnectionsRedirectURL = null;
    maxHttpConnections = 1000000;
    maxHttpConnectionQueueTimeout = 10;

    httpSocketBacklog = 30;

    maxAjpConnectionsRedirectURL = null;
    maxAjpConnections = -1;
    maxAjpConnectionQueueTimeout = 0;
    ajpSocketBacklog = 30;
    ajpCloseLRUConnection = true;

    jmsServerPath = null;
    jmsServerActive = false;
    jmsServerConfig = null;

    // Clears JMS resource MBeans registered through the previous JMS config, matching
    // jmsServerConfig being dropped above.
    XMLJMSServerConfig.removeAllJMSResourceMBeans();

    autoUnpackEnterpriseArchives = false;

    rmiServerPath = null;
    javacachePath = null;
    J2EELoggingConfigurationPath = null;
    sepPath = null;
    rmiServerActive = false;
    rmiServerConfig = null;

    applicationMinPoolSize = 20;
    applicationMaxPoolSize = 40;
    applicationQueueSize = 80;
    applicationKeepAliveTime = 10L*60L*1000L; //10 minutes
    applicationPoolDebug = false;
    applicationPoolEnabled = false;

    connectionMinPoolSize = 20;
    connectionMaxPoolSize = 40;
    connectionQueueSize = 80;
    connectionKeepAliveTime = 10L*60L*1000L; //10 minutes
    connectionPoolDebug = false;
    connectionPoolEnabled = false;
  }

  public XMLApplicationServerConfig()
    throws java.io.IOException, org.xml.sax.SAXException, InstantiationException
  {
    // The null parent marks this as the top of the config chain. The cast picks the constructor
    // overload that takes an XMLServerConfig.
    super((XMLServerConfig)null);
  }

  public String getTransactionLogFile()
    throws IOException
  {
    // Resolves the transaction-log setting, "../persistence/transaction.state" unless overridden,
    // against this config's URL with ConfigUtils and returns its file part.
    return ConfigUtils.getURL(getURL(), this.transactionLogFile).getFile();
  }

  /**
   * Handles root-element attributes. Each recognised name sets one field, and unrecognised names
   * go to the base class.
   */
  public void parseDeploymentRootNodeValue(String name, String value)
    throws InstantiationException
  {
    if (name.equals("deployment-directory"))
      this.deploymentContextPath = value;
    else if (name.equals("localhostIsAdmin"))
      this.localhostIsAdmin = "true".equalsIgnoreCase(value);
    else if (name.equals("secure"))
      this.secure = "true".equalsIgnoreCase(value);
    else if (name.equals("application-directory"))
      this.applicationDirectory = value;
    else if (name.equals("check-for-updates"))
    {
      // Boolean's string constructor yields true only for "true", case-insensitive. The static
      // flag on ApplicationServerTask is then set to the opposite, so any other value disables
      // update checks for the whole process.
      this.checkForUpdates = new Boolean(value);
      ApplicationServerTask.disableCheckForUpdate = !checkForUpdates.booleanValue();
    }
    else if (name.equals("connector-directory"))
      this.connectorDirectory = value;
    else if (name.equals("application-auto-deploy-directory"))
      this.autoDeploymentDirectoryPath = value;
    else if (name.equals("auto-start-applications"))
      this.autoStartApplications = !"false".equalsIgnoreCase(value);
    else if (name.equals("recovery-procedure"))
      this.recoveryProcedure = getRecoveryProcedure(value);
    else if (name.equals("auto-unpack-applications"))
      this.autoUnpackEnterpriseArchives = "true".equalsIgnoreCase(value);
    else if (name.equals("transaction-log"))
      this.transactionLogFile = value;
    else if (name.equals("taskmanager-granularity"))
    {
      try
      {
        // A non-numeric value is turned into InstantiationException with the bad text quoted,
        // rather than being ignored.
        this.taskManagerGranularity = Long.parseLong(value);
      }
      catch(Exception e)
      {
        throw new InstantiationException("Illegal taskmanager-granularity value (not a valid long): '" + value + "'");
      }
    }
    else if (name.equals("default-host"))
    {
      try
            {
          // "[ALL]" binds to NetUtils.ZERO_ADDRESS. Any other value is resolved with InetAddress,
          // and a host that cannot be resolved leaves the address unchanged without reporting
          // anything.
          if(value.equalsIgnoreCase("[ALL]"))
            setAddress(NetUtils.ZERO_ADDRESS);
          else
          {
            InetAddress address = InetAddress.getByName(value);
            setAddress(address);
          }
        }
        catch (UnknownHostException e)
        {
        }
      }

    else
    {
      super.parseDeploymentRootNodeValue(name, value);
    }
  }

  /**
   * Runs after the document is parsed. The order matters: the global site and the global
   * application must exist before the other applications and sites, because those use them as
   * parents.
   */
  protected void postInit()
    throws InstantiationException
  {
    super.postInit();
    if (this.defaultSiteConfigPath != null)
      this.defaultSiteConfig = parseHttpSiteConfig(this.defaultSiteConfigPath, this, this);

    //check jcomp
    if(compilerSettings == null || !"jcomp".equals(compilerSettings.get("executable")))
      autoUnpackEnterpriseArchives = true;

    if (this.defaultApplicationConfigReference == null)
      throw new InstantiationException("No global-application specified in " + this);
    
    // Parses the global application again only if none is loaded, if its URL or name no longer
    // matches the reference, or if the archive reports changes. Otherwise the archive kept across
    // update is reused.
    if ((this.defaultApplicationConfig == null) || 
        !this.defaultApplicationConfigReference.getURL().equals(this.defaultApplicationConfig.getRealURL()) || 
        this.defaultApplicationConfig.isUpdated() || 
        !this.defaultApplicationConfig.getName().equals(this.defaultApplicationConfigReference.getName())) 
    {
        try
        {
            this.defaultApplicationConfig = parseApplicationConfig(this.defaultApplicationConfigReference, this);
        }
        catch (InstantiationException e)
        {
            throw new InstantiationException("Error instantiating default application at " + this.defaultApplicationConfigReference.getURL() + ": " + e.getMessage());
        }
    }
    
    if (this.applicationConfigReferences != null)
    {
        try
        {
            // This both reorders the references and parses each application, so it must run after
            // defaultApplicationConfig is set, because that archive becomes their parent.
            sortApplicationConfigReferences();
        }
        catch (InstantiationException e)
        {
            throw new InstantiationException("Error while attempting to sort application configuration references: " + e.getMessage());
        }
    } 
  
    // A fresh list is built here because siteConfigs holds only the sites that parsed.
    if (this.siteConfigPaths != null)
    {
      this.siteConfigs = new ArrayList();

      for (Iterator i = this.siteConfigPaths.iterator(); i.hasNext(); )
      {
        String site = (String)i.next();

        try
        {
          // Sites inherit from the global site config when one is defined, otherwise from this
          // server config. The same object is passed as the user-manager parent.
          XMLServerConfig parent = this.defaultSiteConfig != null ? this.defaultSiteConfig : this;
          this.siteConfigs.add(parseHttpSiteConfig(site, parent, parent));
        }
        catch (InstantiationException e)
        {
          // Removing the failing path through the iterator keeps siteConfigPaths aligned with
          // siteConfigs. Startup continues with the remaining sites, and only the message is
          // printed.
          i.remove();
          System.err.println(e.getMessage());
        }
      }
    }
  }

  /**
   * Copy-on-write. Both lists are replaced by copies before the append, so readers holding the
   * previous lists never see them change.
   */
  public synchronized void addHttpSite(String path, HttpSiteConfig config)
  {
    if (this.siteConfigPaths == null)
      this.siteConfigPaths = new ArrayList();
    else
      this.siteConfigPaths = new ArrayList(this.siteConfigPaths);

    if (this.siteConfigs == null)
      this.siteConfigs = new ArrayList();
    else
      this.siteConfigs = new ArrayList(this.siteConfigs);

    this.siteConfigPaths.add(path);
    this.siteConfigs.add(config);
  }

  /**
   * This object also implements HttpServerConfig, so it returns itself.
   */
  public HttpServerConfig getHttpServerConfig()
  {
    return this;
  }

  /**
   * Returns the stored list itself, not a copy, so callers see later addDataSource calls.
   */
  public synchronized List getDataSourceConfigs()
  {
    if (this.dataSources == null)
      return Collections.EMPTY_LIST;
    else
      return this.dataSources;
  }

  /**
   * Builds a new JMS config from the jms-config file on each call. It returns null when no path is
   * set or the element was marked inactive.
   */
  public synchronized JMSServerConfig getJMSServerConfig()
    throws InstantiationException
  {
    if ((this.jmsServerPath == null) || (!this.jmsServerActive))
      return null;

    try
    {
      XMLJMSServerConfig config = new XMLJMSServerConfig(this);
      URL url = ConfigUtils.getURL(getURL(), this.jmsServerPath);

      try
      {
        // Clears previously registered JMS resource MBeans before init, so parsing the file again
        // does not leave the earlier set registered alongside the new one.
        XMLJMSServerConfig.removeAllJMSResourceMBeans();

        config.init(url);
      }
      catch (InstantiationException e)
      {
        throw new InstantiationException("Error parsing jms-server config at " + url + ": " + e.getMessage());
      }

      this.jmsServerConfig = config;

      return config;
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Invalid URL: " + this.jmsServerPath);
    }
    catch (IOException e)
    {
      // ": detail" is appended only when the IOException has a message, so the text never ends in
      // ": null".
      throw new InstantiationException("Could not read JMS config file: " + this.jmsServerPath + (e.getMessage() == null ? "" : new StringBuffer().append(": ").append(e.getMessage()).toString()));
    }
  }

  /**
   * Expands each library path with ConfigUtils.getLenientURLs relative to this config's directory.
   * One path may yield several URLs, and the results are concatenated in path order. Local
   * libraries are not included.
   */
  public synchronized URL[] getLibraryURLs()
  {
    List allLibraryPaths = getLibraryPaths();

    if (allLibraryPaths == null)
      return new URL[0];

    List urls = new ArrayList();

    for (int i = 0; i < allLibraryPaths.size(); i++)
    {
      URL[] libraryURLs = ConfigUtils.getLenientURLs((String)allLibraryPaths.get(i), getDirectoryURLString());

      urls.addAll(Arrays.asList(libraryURLs));
    }

    return (URL[])urls.toArray(new URL[urls.size()]);
  }

  /**
   * Same expansion as getLibraryURLs, applied only to the look-locally-first paths.
   */
  public synchronized URL[] getLocalLibraryURLs()
  {
    if (this.localLibraryPaths == null)
      return new URL[0];

    List urls = new ArrayList();

    for (int i = 0; i < this.localLibraryPaths.size(); i++)
    {
      URL[] libraryURLs = ConfigUtils.getLenientURLs((String)this.localLibraryPaths.get(i), getDirectoryURLString());

      urls.addAll(Arrays.asList(libraryURLs));
    }

    return (URL[])urls.toArray(new URL[urls.size()]);
  }

  /**
   * Merges library and init-library paths, library paths first. A new list is built only when both
   * exist; otherwise the stored list itself is returned.
   */
  public synchronized List getLibraryPaths()
  {
    if ((this.libraryPaths == null) && (this.initLibraryPaths == null))
      return Collections.EMPTY_LIST;

    if ((this.libraryPaths == null) & (this.initLibraryPaths != null))
      return this.initLibraryPaths;
    else if (this.initLibraryPaths == null)
      return this.libraryPaths;
    else
    {
      ArrayList unionPaths = new ArrayList(this.libraryPaths);
      unionPaths.addAll(this.initLibraryPaths);
      return unionPaths;
    }
  }

  public synchronized List getLocalLibraryPaths()
  {
    if (this.localLibraryPaths == null)
      return Collections.EMPTY_LIST;
    else
      return this.localLibraryPaths;
  }

  public synchronized void setLibraryPaths(List libraryPaths)
  {
    this.libraryPaths = libraryPaths;
  }

  public synchronized void setLocalLibraryPaths(List libraryPaths)
  {
    this.localLibraryPaths = libraryPaths;
  }

  /**
   * Handles one child element of the root. Extension providers get the first chance, then known
   * element names, and anything else goes to the base class.
   */
  protected void parseDeploymentMainNode(Node node)
    throws InstantiationException
  {
    String name = node.getNodeName();

    // DOM names text and comment nodes with a leading "#", such as "#text", so those nodes are
    // skipped.
    if (name.startsWith("#"))
      return;

    if(ApplicationServer.serverExtensionProviders != null)
    {
      // The first provider that returns true consumes the node, and later providers and the
      // built-in handling never see it.
      for(int i=0;i<ApplicationServer.serverExtensionProviders.length;i++)
      {
        if(ApplicationServer.serverExtensionProviders[i].parseApplicationServerMainNode(this, node))
          return;
      }
    }

    if (name.equals("data-sources"))
    {
      // Data sources belong in the global application's config. Finding them here fails the whole
      // parse instead of silently ignoring them.
      throw new InstantiationException("<data-sources> tag not allowed in server.xml, move your <data-sources> tag to config/application.xml - the global application config for equivelent behaviour");
    }
    else if (name.equals("compiler"))
    {
      parseCompiler(node);
    }
    else if (name.equals("java-compiler"))
    {
      parseJavaCompiler(node);
    }
    else if (name.equals("web-site"))
    {
      if (this.siteConfigPaths == null)
        this.siteConfigPaths = new ArrayList();

      // The path is stored even if it is null. postInit later parses each stored path in order.
      this.siteConfigPaths.add(XMLUtils.getNodeAttribute(node, "path"));

      if ("true".equals(XMLUtils.getNodeAttribute(node, "default")))
      {
        // A second web-site marked default fails the parse. The first default's index is the one
        // recorded.
        if (this.defaultSiteIndex != -1)
          throw new InstantiationException("Only one web-site can set defalult attribute to true");

        // The index of the path just appended, e.g. 2 for the third web-site element.
        this.defaultSiteIndex = (this.siteConfigPaths.size() - 1);
      }
    }
    else if (name.equals("transaction-config"))
    {
      // Long.parseLong throws NumberFormatException for both null and malformed text, so a missing
      // or bad timeout keeps the previous value, 30000 ms by default.
      try
      {
        String timeout = XMLUtils.getNodeAttribute(node, "timeout");
        this.transactionTimeout = Long.parseLong(timeout);
      }
      catch (NumberFormatException e)
      {
      }
    }
    else if (name.equals("global-site-config"))
    {
      this.defaultSiteConfigPath = XMLUtils.getNodeAttribute(node, "path");
    }
    else if (name.equals("global-web-app-config"))
    {
      this.globalWebAppSettingsPath = XMLUtils.getNodeAttribute(node, "path");
    }
    else if (name.equals("global-application"))
    {
      // The two true flags mark the global application; it is always treated as default and as
      // auto-started.
      this.defaultApplicationConfigReference = new ApplicationConfigReference(node, getURL(), true, true);
    }
    else if (name.equals("application"))
    {
      // Ordinary applications take the auto-start flag current at this point and replace any
      // earlier reference of the same name.
      this.addApplicationConfigReference(new ApplicationConfigReference(node, getURL(), false, this.autoStartApplications));

    }
    else if (name.equals("jms-config"))
    {
      parseJMSServerConfig(node);
    }
    else if (name.equals("rmi-config"))
    {
      parseRMIServerConfig(node);
    }
    else if (name.equals("javacache-config"))
    {
      this.javacachePath = XMLUtils.getNodeAttribute(node, "path");
    }
    else if (name.equals("j2ee-logging-config"))
    {
      this.J2EELoggingConfigurationPath = XMLUtils.getNodeAttribute(node, "path");
    }
    else if (name.equals("sep-config"))
    {
      parseSepConfig(node);
    }
    else if (name.equals("cluster"))
    {
      parseCluster(node);
    }
    else if (name.equals("sfsb-config"))
    {
      parseSFSB(node);
    }
    else if (name.equals("global-thread-pool"))
    {
      parseThreadPool(node);
    }
    else if (name.equals("metric-collector"))
    {
      parseMetricCollector(node);
    }
    else if (name.equals("max-http-connections"))
    {
      // Each attribute has its own try, so one missing or malformed value leaves only that field
      // at its previous value and does not stop the others.
      try
      {
        String maxes = XMLUtils.getNodeAttribute(node, "value");
        this.maxHttpConnections = Integer.parseInt(maxes);
      }
      catch (Exception e)
      {
      }

      // The element's text content becomes the redirect URL used when the connection limit is
      // reached.
      this.maxHttpConnectionsRedirectURL = XMLUtils.getStringValue(node);

      try
      {
        String timeout = XMLUtils.getNodeAttribute(node, "max-connections-queue-timeout");
        this.maxHttpConnectionQueueTimeout = Integer.parseInt(timeout);
      }
      catch (Exception e)
      {
      }

      try
      {
        String backlog = XMLUtils.getNodeAttribute(node, "socket-backlog");
        this.httpSocketBacklog = Integer.parseInt(backlog);
      }
      catch (Exception e)
      {
      }

    }
    else if (name.equals("max-ajp-connections"))
    {
      try
      {
        String maxes = XMLUtils.getNodeAttribute(node, "value");
        this.maxAjpConnections = Integer.parseInt(maxes);
      }
      catch (Exception e)
      {
      }

      this.maxAjpConnectionsRedirectURL = XMLUtils.getStringValue(node);

      try
      {
        String backlog = XMLUtils.getNodeAttribute(node, "socket-backlog");
        this.ajpSocketBacklog = Integer.parseInt(backlog);
      }
      catch (Exception e)
      {
      }

      try
      {
        String timeout = XMLUtils.getNodeAttribute(node, "max-connections-queue-timeout");
        this.maxAjpConnectionQueueTimeout = Integer.parseInt(timeout);
      }
      catch (Exception e)
      {
      }

      try
      {
        // Only "allow" gives true, and any other value gives false. A missing attribute throws
        // inside the try and leaves the previous value.
        this.ajpCloseLRUConnection =
        XMLUtils.getNodeAttribute(node, "close-idle-connection").equals("allow");
      }
      catch (Exception e)
      {
      }
    }
    else if (name.equals("init-library"))
    {
      if (this.initLibraryPaths == null)
        this.initLibraryPaths = new ArrayList();

      // One path attribute can hold several entries separated by semicolons, tabs or line breaks.
      // "a.jar;b.jar" adds two paths.
      for (StringTokenizer tokens = new StringTokenizer(XMLUtils.getNodeAttribute(node, "path"), ";\n\r\t"); tokens.hasMoreElements(); )
        this.initLibraryPaths.add(tokens.nextElement());
    }
    else if (name.equals("library"))
    {
      // Only a result of 1 from getBooleanNodeAttribute chooses the local list; any other result
      // puts the paths in libraryPaths.
      boolean isLocal = XMLUtils.getBooleanNodeAttribute(node, "look-locally-first") == 1;
      List libs = null;

      if (isLocal)
      {
        if (this.localLibraryPaths == null)
          this.localLibraryPaths = new ArrayList();
        libs = this.localLibraryPaths;
      }
      else
      {
        if (this.libraryPaths == null)
          this.libraryPaths = new ArrayList();
        libs = this.libraryPaths;
      }

      // Same splitting as init-library, into whichever list was chosen above.
      for (StringTokenizer tokens = new StringTokenizer(XMLUtils.getNodeAttribute(node, "path"), ";\n\r\t"); tokens.hasMoreElements(); )
        libs.add(tokens.nextElement());
    }
    else if (name.equals("principals"))
    {
      // Like data-sources, this element now belongs in the global application's config, and its
      // presence fails the parse.
      throw new InstantiationException("Illegal tag, 'principals': The principals link tag has moved from config/server.xml to config/application.xml, please update your configuration manually or reinstall.");
    }
    else if (name.equals("transaction-manager-connector"))
    {
      this.transactionManagerConnector = new TransactionManagerConnectorDescriptor(node);
    }
    else
      super.parseDeploymentMainNode(node);
  }

  /**
   * Resolves the site path against this config's URL, builds the site config under the given
   * parents and initialises it. Every failure becomes InstantiationException naming the relative
   * path.
   */
  protected XMLHttpSiteConfig parseHttpSiteConfig(String relativeURL, XMLServerConfig parent, XMLServerConfig parentUserManager)
    throws InstantiationException
  {
    try
    {
      URL url = ConfigUtils.getURL(getURL(), relativeURL);

      XMLHttpSiteConfig config = new XMLHttpSiteConfig(parent, this, parentUserManager);

      try
      {
        config.init(url);
      }
      catch (InstantiationException e)
      {
        throw new InstantiationException("Error initializing web-site at " + relativeURL + ": " + e.getMessage());
      }

      return config;
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Invalid URL: " + relativeURL);
    }
    catch (IOException e)
    {
      throw new InstantiationException("Could not read web-site config file: " + relativeURL);
    }
  }

  /**
   * Only attributes that are present are stored, so a compiler element with neither attribute
   * leaves compilerSettings unchanged, null if it was never set.
   */
  protected void parseCompiler(Node parent)
    throws InstantiationException
  {
    String executable = XMLUtils.getNodeAttribute(parent, "executable");
    String classpath = XMLUtils.getNodeAttribute(parent, "classpath");

    if (executable != null)
    {
      
      addCompilerSetting("executable", executable);
    }

    if (classpath != null)
    {
      addCompilerSetting("classpath", classpath);
    }
  }
  
  /**
   * Configures the process-wide CompilerFactory singleton, not this object, so the last
   * java-compiler element parsed wins. writeOrionXML reads the settings back from the same
   * singleton.
   */
  protected void parseJavaCompiler(Node parent)
    throws InstantiationException
  {
    CompilerFactory cs = CompilerFactory.instance();

    cs.setName(XMLUtils.getNodeAttribute(parent, "name"));
    cs.setInProcess(XMLUtils.getNodeAttribute(parent, "in-process"));
    cs.setDir(XMLUtils.getNodeAttribute(parent, "bindir"));
    cs.setExt(XMLUtils.getNodeAttribute(parent, "extdirs"));
    cs.setEncoding(XMLUtils.getNodeAttribute(parent, "encoding"));
    cs.setDebug(XMLUtils.getNodeAttribute(parent, "debug"));
    cs.setOptions(XMLUtils.getNodeAttribute(parent, "options"));

    // Checked after all setters run, so the singleton already holds the other attributes when this
    // throws.
    if (cs.getName() == null)
      throw new InstantiationException("'name' attribute not specified in 'java-compiler' element");

    // In-process compilers other than javac ignore bindir with a printed notice. Out-of-process
    // compilers other than javac must have bindir.
    if (cs.isInProcess())
    {
      if( (cs.getDir() != null) && (!(cs.isJavac())))
        System.out.println("'bindir' attribute ignored for in process " + cs.getName()
                                                             + " compiler. Make sure it is in your library classpath.");
    }
    else
    {
      if ((cs.getDir() == null) && (!(cs.isJavac())))
        throw new InstantiationException("'bindir' attribute not specified for out of process compiler '" + cs.getName() + "'");
    }
  }


  protected void parseCluster(Node parent)
    throws InstantiationException
  {
    // When OPMN is enabled, the id attribute is ignored and the node id comes from OC4JServer.
    // Otherwise a valid id is stored both here and on OC4JServer.
    if(!OC4JServer.getOPMNEnabled())
    {
      String idString = XMLUtils.getNodeAttribute(parent, "id");
      if (idString != null)
      {
        try
        {
          this.nodeID = Long.parseLong(idString);
          OC4JServer.setNodeId(nodeID);
        }
        catch (NumberFormatException e)
        {
          throw new InstantiationException("Invalid cluster id: " + e.getMessage());
        }
      }
    }
    // Re-read in both branches, so nodeID always matches OC4JServer after this element, including
    // when no id attribute was given.
    this.nodeID = OC4JServer.getNodeId();

    String portString = XMLUtils.getNodeAttribute(parent, "port");
    if (portString != null)
    {
      try
      {
        // A non-numeric port fails the parse. A missing port leaves clusterPort at 0, which
        // writeOrionXML treats as unset.
        this.clusterPort = Integer.parseInt(portString);
      }
      catch (NumberFormatException e)
      {
        throw new InstantiationException("Invalid cluster port: " + e.getMessage());
      }
    }
  }

  protected void parseSFSB(Node parent)
  {
    String enablePassivationString = XMLUtils.getNodeAttribute(parent, "enable-passivation");
    // Values other than true or false, case-insensitive, are ignored and keep the current setting.
    if ((enablePassivationString != null) && (( "true".equalsIgnoreCase(enablePassivationString)) || ("false".equalsIgnoreCase(enablePassivationString))))
    {
      this.sfsbEnablePassivation = "true".equalsIgnoreCase(enablePassivationString);
    }
  }

  /**
   * Replaces any earlier collector settings. A missing classname leaves both fields null, so no
   * collector is configured.
   */
  protected void parseMetricCollector(Node parent)
  {
    m_metricCollectorClassName = null;
    m_metricCollectorParams    = null;

    String classname = XMLUtils.getNodeAttribute(parent, "classname");
    if (classname==null) return;
    m_metricCollectorClassName = classname;

    NodeList list = parent.getChildNodes();
    if (list==null) return;

    // Reads each init-param child's param-name and param-value. A later param with the same name
    // overwrites the earlier one, and a param without param-name is skipped.
    m_metricCollectorParams = new HashMap();
    for(int i=0; i<list.getLength(); i++)
    {
      Node param = list.item(i);
      String nodeName = param.getNodeName();

      if (nodeName.equals("init-param"))
      {
        NodeList nameValueList = param.getChildNodes();
        String name = null;
        String value = null;
        for(int nvIndex = 0; nvIndex < nameValueList.getLength(); nvIndex++)
        {
          Node nameOrValueNode = nameValueList.item(nvIndex);
          String nameOrValue = nameOrValueNode.getNodeName();
          if (nameOrValue.equals("param-name"))
          {
            name = XMLUtils.getStringValue(nameOrValueNode);
          }
          else if (nameOrValue.equals("param-value"))
          {
            value = XMLUtils.getStringValue(nameOrValueNode);
          }
        }
        if (name!=null)
        {
          m_metricCollectorParams.put(name, value);
        }
      }
    }
  }


  /**
   * The element's presence enables the application pool even with no attributes. Any cx-*
   * attribute also enables the connection pool, which copies the debug flag.
   */
  protected void parseThreadPool(Node parent)
    throws InstantiationException
  {
    applicationPoolEnabled = true;
                                    
    String minString = XMLUtils.getNodeAttribute(parent, "min");
    String maxString = XMLUtils.getNodeAttribute(parent, "max");
    String qsizeString = XMLUtils.getNodeAttribute(parent, "queue");
    String aliveString = XMLUtils.getNodeAttribute(parent, "keepAlive");
    String debugString = XMLUtils.getNodeAttribute(parent, "debug");
    String cx_minString = XMLUtils.getNodeAttribute(parent, "cx-min");
    String cx_maxString = XMLUtils.getNodeAttribute(parent, "cx-max");
    String cx_qsizeString = XMLUtils.getNodeAttribute(parent, "cx-queue");
    String cx_aliveString = XMLUtils.getNodeAttribute(parent, "cx-keepAlive");

   
    // Fields are assigned one at a time, so when a later attribute is malformed the earlier ones
    // stay changed when the InstantiationException is thrown.
    try
    {
      if (minString != null)
      {
        applicationMinPoolSize = Integer.parseInt(minString);
      }
      if (maxString != null)
      {
        applicationMaxPoolSize = Integer.parseInt(maxString);
      }
      if (aliveString != null)
      {
        applicationKeepAliveTime = Long.parseLong(aliveString);
      }
      if (qsizeString != null)
      {
        applicationQueueSize = Integer.parseInt(qsizeString);
      }
      if ((debugString != null) && (debugString.compareToIgnoreCase("true") == 0))
      {
        applicationPoolDebug = true;
      }
      if (cx_minString != null)
      {
        connectionMinPoolSize = Integer.parseInt(cx_minString);
      }
      if (cx_maxString != null)
      {
        connectionMaxPoolSize = Integer.parseInt(cx_maxString);
      }
      if (cx_aliveString != null)
      {
        connectionKeepAliveTime = Long.parseLong(cx_aliveString);
      }
      if (cx_qsizeString != null)
      {
        connectionQueueSize = Integer.parseInt(cx_qsizeString);
      }
      // Checked after parsing, so e.g. cx-max="50" alone enables the connection pool with min 20,
      // queue 80 and a 10-minute keep-alive.
      if ( (cx_minString != null)   ||
           (cx_maxString != null)   ||
           (cx_aliveString != null) ||
           (cx_qsizeString != null))
      {
         connectionPoolEnabled = true;
         connectionPoolDebug = applicationPoolDebug;
      }
    }
    catch (NumberFormatException e)
    {
      throw new InstantiationException("Invalid Thread Pool parameter: " + e.getMessage());
    }
  }

  public int getApplicationMinPoolSize()
  {
    return applicationMinPoolSize;
  }

  public int getApplicationMaxPoolSize()
  {
    return applicationMaxPoolSize;
  }

  public int getApplicationQueueSize()
  {
    return applicationQueueSize;
  }

  public long getApplicationKeepAliveTime()
  {
    return applicationKeepAliveTime;
  }

  public boolean isApplicationPoolDebug()
  {
    return applicationPoolDebug;
  }

  public boolean isApplicationPoolEnabled()
  {
    return applicationPoolEnabled;
  }

  public int getConnectionMinPoolSize()
  {
    return connectionMinPoolSize;
  }

  public int getConnectionMaxPoolSize()
  {
    return connectionMaxPoolSize;
  }

  public int getConnectionQueueSize()
  {
    return connectionQueueSize;
  }

  public long getConnectionKeepAliveTime()
  {
    return connectionKeepAliveTime;
  }

  public boolean isConnectionPoolDebug()
  {
    return applicationPoolDebug;
  }

  public boolean isConnectionPoolEnabled()
  {
    return connectionPoolEnabled;
  }

  public String getMetricCollectorClassName()
  {
    return m_metricCollectorClassName;
  }

  public Map getMetricCollectorParams()
  {
    return m_metricCollectorParams;
  }
 
  /**
   * Creates the map on first use. A repeated name replaces its earlier value.
   */
  public synchronized void addCompilerSetting(String name, String value)
  {
    if (this.compilerSettings == null)
      this.compilerSettings = new HashMap();

    this.compilerSettings.put(name, value);
  }

  protected void parseJMSServerConfig(Node node)
    throws InstantiationException
  {
    this.jmsServerPath = XMLUtils.getNodeAttribute(node, "path");

    // Any value except "false", including a missing attribute, leaves the JMS server active.
    this.jmsServerActive = (!"false".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "active")));
  }
    
  protected void parseRMIServerConfig(Node node)
    throws InstantiationException
  {
    this.rmiServerPath = XMLUtils.getNodeAttribute(node, "path");

    // Same rule as jms-config: only active="false" deactivates the RMI server.
    this.rmiServerActive = (!"false".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "active")));
  }

  /**
   * Path from sep-config. It is only stored here and resolved by getSepConfigURL.
   */
  protected String sepPath = null;
    
  protected void parseSepConfig(Node node)
    throws InstantiationException
  {
    this.sepPath = XMLUtils.getNodeAttribute(node, "path");
  }

  /**
   * The file that sep-config names (the IIOP server's settings), or null.
   */
  public URL getSepConfigURL()
    throws MalformedURLException
  {
    return this.sepPath == null ? null : ConfigUtils.getURL(getURL(), this.sepPath);
  }

  /**
   * Names the DTD resource used to validate this document type.
   */
  protected String getDTDPath()
  {
    return "META-INF/application-server-9_04.dtd";
  }

  /**
   * HTTP limits as parsed from max-http-connections, or the defaults. Only some of these getters
   * synchronize.
   */
  public synchronized int getConnectionLimit()
  {
    return maxHttpConnections;
  }

  public int getSocketBacklog()
  {
    return this.httpSocketBacklog;
  }

  public int getConnectionLimitWaitTimeout()
  {
    return maxHttpConnectionQueueTimeout;
  }

  public synchronized String getConnectionLimitRedirectURL()
  {
    return maxHttpConnectionsRedirectURL;
  }

  public synchronized int getAjpConnectionLimit()
  {
    return maxAjpConnections;
  }

  public int getAjpSocketBacklog()
  {
     return this.ajpSocketBacklog;
  }
  
  public int getAjpConnectionLimitWaitTimeout()
  {
    return this.maxAjpConnectionQueueTimeout;
  }

  public synchronized String getAjpConnectionLimitRedirectURL()
  {
    return maxAjpConnectionsRedirectURL;
  }

  public boolean getAjpCloseLRUConnection()
  {
    return this.ajpCloseLRUConnection;
  }

  /**
   * Returns the stored list, which addHttpSite and removeSite replace rather than change in place.
   */
  public synchronized List getSiteConfigs()
  {
    if (this.siteConfigs == null)
      return Collections.EMPTY_LIST;

    return this.siteConfigs;
  }

  /**
   * Resolves javacache-config against this config's URL. Any exception yields null.
   */
  public String getJavacachePath()
  {
    try
    {
    URL url = ConfigUtils.getURL(getURL(), javacachePath);
    return url.getFile();
    }
    catch(Exception ex)
    {
      return null;
    }
  }

  /**
   * Same resolution as getJavacachePath, for j2ee-logging-config; any exception yields null.
   */
  public String getJ2EELoggingConfigurationPath()
  {
    try
    {
      URL url = ConfigUtils.getURL(getURL(), this.J2EELoggingConfigurationPath);
      return url.getFile();
    }
    catch(Exception ex)
    {
      return null;
    }
  }
  
  /**
   * Clears the state that parsing appends to, namely sites, application references, JMS config and
   * startup and shutdown classes, before the base class re-reads, so a re-read does not duplicate
   * entries. defaultApplicationConfig is kept so postInit can reuse it.
   */
  public synchronized void update()
    throws InstantiationException
  {
    this.globalWebAppSettingsConfig = null;
    this.siteConfigPaths = new ArrayList();
    this.siteConfigs = new ArrayList();
    this.applicationConfigReferences = null;
    this.jmsServerConfig = null;

    XMLJMSServerConfig.removeAllJMSResourceMBeans();

    this.defaultSiteConfig = null;
    this.defaultSiteIndex = -1;
    
    if (startupClasses != null) {
      startupClasses.clear();
    }
    if (shutdownClasses != null) {
      shutdownClasses.clear();
    }

    super.update();
  }

  /**
   * The root element must be application-server; any other document type is rejected with the
   * config's name in the message.
   */
  public void verifyDocumentType(String actual)
    throws InstantiationException
  {
    if (!actual.equals("application-server"))
      throw new InstantiationException(getName() + " contained a " + actual + " file, not an application-server file as expected");
  }

  /**
   * Writes the XML declaration and DOCTYPE, then the document body with no indentation.
   */
  public void writeConfig(PrintWriter out)
    throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    out.println("<!DOCTYPE application-server PUBLIC \"-//Oracle//DTD OC4J Application-server 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/application-server-9_04.dtd\">");
    out.println();

    writeOrionXML(out, "");
  }

  /**
   * Writes the root element and its children. Most elements appear only when their setting is
   * present or differs from its default, so parsing this output and writing it again gives the
   * same text.
   */
  public void writeOrionXML(PrintWriter out, String indention)
    throws IOException
  {
    out.print(indention + "<application-server");

    // Each attribute is printed on its own line inside the start tag, and the tag is closed only
    // after all root attributes.
    if (this.secure)
    {
      out.println(" secure=\"true\"");
    }
    if (this.localhostIsAdmin)
    {
      out.println(" localhostIsAdmin=\"" + this.localhostIsAdmin + "\"");
    }
    
    if (this.applicationDirectory != null)
      out.println(" application-directory=\"" + XMLUtils.encode(this.applicationDirectory) + "\"");

    if (this.checkForUpdates != null)
      out.println(" check-for-updates=\"" + this.checkForUpdates + "\"");

    if (this.autoDeploymentDirectoryPath != null)
      out.println(" application-auto-deploy-directory=\"" + this.autoDeploymentDirectoryPath + "\"");

    if (this.deploymentContextPath != null)
      out.println(" deployment-directory=\"" + XMLUtils.encode(this.deploymentContextPath) + "\"");

    if (this.connectorDirectory  != null)
      out.println(" connector-directory=\"" + XMLUtils.encode(this.connectorDirectory) + "\"");

    // The zero address stands for "[ALL]", so default-host is written only for a specific address,
    // using its host name.
    if (!this.getAddress().equals(NetUtils.ZERO_ADDRESS))
    {     
      out.println(" default-host=\""+getAddress().getHostName() + "\"");
    }
    
    if (!this.autoStartApplications)
      out.println(" auto-start-applications=\"false\"");

    // 1 is automatic, the default. Other values go through getRecoveryProcedureName, which throws
    // for values outside 1 to 3.
    if (this.recoveryProcedure != 1)
      out.println(" recovery-procedure=\"" + getRecoveryProcedureName(recoveryProcedure) + "\"");

    if (getTaskManagerInterval() > 0)
      out.println(" taskmanager-interval=\"" + getTaskManagerInterval() + "\"");

    if (getTaskManagerGranularity() > 0)
      out.println(" taskmanager-granularity=\"" + getTaskManagerGranularity() + "\"");

    out.println(">");

    // Each stored path is written as its own element, so "a.jar;b.jar" read from one element comes
    // back as two.
    if (this.initLibraryPaths != null)
    {
      for (int i = 0; i < this.initLibraryPaths.size(); i++)
        out.println(indention + "\t<init-library path=\"" + XMLUtils.encode((String)this.initLibraryPaths.get(i)) + "\" />");
    }

    if (this.libraryPaths != null)
    {
      for (int i = 0; i < this.libraryPaths.size(); i++)
        out.println(indention + "\t<library path=\"" + XMLUtils.encode((String)this.libraryPaths.get(i)) + "\" />");
    }

    if (this.localLibraryPaths != null)
    {
      for (int i = 0; i < this.localLibraryPaths.size(); i++)
        out.println(indention + "\t<library path=\"" + XMLUtils.encode((String)this.localLibraryPaths.get(i)) + "\" look-locally-first=\"true\" />");
    }

    if (this.rmiServerPath != null)
    {
      out.print(indention + "\t<rmi-config");
      if (!this.rmiServerActive)
      {
        out.print(" active=\"false\"");
      }
      out.println(" path=\"" + XMLUtils.encode(this.rmiServerPath) + "\" />");
    }

    if (this.sepPath != null)
    {
      out.print(indention + "\t<sep-config");
      out.println(" path=\"" + XMLUtils.encode(this.sepPath) + "\" />");
    }

    if (this.jmsServerPath != null)
    {
      out.print(indention + "\t<jms-config");
      if (!this.jmsServerActive)
      {
        out.print(" active=\"false\"");
      }
      out.println(" path=\"" + XMLUtils.encode(this.jmsServerPath) + "\" />");
    }  

    if (this.javacachePath != null)
    {
      out.print(indention + "\t<javacache-config");
      out.println(" path=\"" + XMLUtils.encode(this.javacachePath) + "\" />");
    }

    if (this.J2EELoggingConfigurationPath != null)
    {
      out.print(indention + "\t<j2ee-logging-config");
      out.println(" path=\"" + XMLUtils.encode(this.J2EELoggingConfigurationPath) + "\" />");
    }

    if (this.dataSourcesPath != null)
      out.println(indention + "\t<data-sources path=\"" + XMLUtils.encode(this.dataSourcesPath) + "\" />");

    super.writeElements(out, indention + "\t");

    // Always written, even at the 30000 ms default.
    out.println(indention + "\t<transaction-config timeout=\"" + this.transactionTimeout + "\" />");

    // Compiler attributes come from the CompilerFactory singleton, so they reflect the last
    // java-compiler parsed anywhere in the process.
    if (CompilerFactory.instance().isConfigured())
    {
      out.print(indention + "\t<java-compiler");

      out.print(" name=\"" + XMLUtils.encode(CompilerFactory.instance().getName()) + "\"");
      if(CompilerFactory.instance().isInProcess())
        out.print(" in-process=\"true\"");
      else
        out.print(" in-process=\"false\"");

      if (CompilerFactory.instance().getEncoding() != null)
      {
        out.print(" encoding=\"" + XMLUtils.encode(CompilerFactory.instance().getEncoding())+ "\"");
      }

      if (CompilerFactory.instance().getOptions() != null)
      {
        // Options are written only when they differ from the factory's defaults.
        if (!CompilerFactory.instance().isOptionsDefault())
          out.print(" options=\"" + XMLUtils.encode(CompilerFactory.instance().getOptions())+ "\"");
      }

      if (CompilerFactory.instance().getDir()  != null)
        out.print(" bindir=\"" + XMLUtils.encode(CompilerFactory.instance().getDir())+ "\"");
      if (CompilerFactory.instance().getExt()  != null)
        out.print(" extdirs=\"" + XMLUtils.encode(CompilerFactory.instance().getExt())+ "\"");

      if (CompilerFactory.instance().isDebug())
        out.print(" debug=\"true\"");
      
      out.println(" />");
    }

    if (this.defaultApplicationConfigReference != null)
      this.defaultApplicationConfigReference.writeXML(out, indention + "\t");

    if (this.applicationConfigReferences != null)
      XMLUtils.writeAll(this.applicationConfigReferences, out, indention + "\t");

    if (this.globalWebAppSettingsPath != null)
      out.println(indention + "\t<global-web-app-config path=\"" + this.globalWebAppSettingsPath + "\" />");

    // Written when any HTTP setting differs from its default. The element's text is the redirect
    // URL when one is set.
    if ((this.maxHttpConnections != 1000000) || (this.maxHttpConnectionsRedirectURL != null) || (this.httpSocketBacklog != 30))
    {
      out.print(indention + "\t<max-http-connections ");

      if (this.maxHttpConnections != 1000000)
        out.print(" value=\"" + this.maxHttpConnections + "\"");

      if (this.maxHttpConnectionQueueTimeout != 10)
        out.print(" max-connections-queue-timeout=\"" + this.maxHttpConnectionQueueTimeout + "\"");

      if ((this.httpSocketBacklog >= 0) && (this.httpSocketBacklog != 30))
        out.print(" socket-backlog=\"" + this.httpSocketBacklog + "\"");

      if (this.maxHttpConnectionsRedirectURL != null)
        out.println(">" + this.maxHttpConnectionsRedirectURL + "</max-http-connections>");
      else
        out.println(" />");
    }

    if ((this.maxAjpConnections != -1) || (this.maxAjpConnectionsRedirectURL != null) ||
        (this.ajpSocketBacklog != 30)  || (!this.ajpCloseLRUConnection))
    {
      out.print(indention + "\t<max-ajp-connections ");

      if (this.maxAjpConnections != -1)
        out.print(" value=\"" + this.maxAjpConnections + "\"");

      if (this.maxAjpConnectionQueueTimeout != 0)
        out.print(" max-connections-queue-timeout=\"" + this.maxAjpConnectionQueueTimeout + "\"");

      if ((this.ajpSocketBacklog >= 0) && (this.ajpSocketBacklog != 30))
        out.print(" socket-backlog=\"" + this.ajpSocketBacklog + "\"");

      // Inside the element, close-idle-connection is always written as allow or deny, the two
      // values the parser distinguishes.
      out.print(" close-idle-connection=\"" + (this.ajpCloseLRUConnection ? "allow" : "deny") + "\"");

      if (this.maxAjpConnectionsRedirectURL != null)
        out.println(">" + this.maxAjpConnectionsRedirectURL + "</max-ajp-connections>");
      else
        out.println(" />");
    }

    if (this.defaultSiteConfigPath != null)
      out.println(indention + "\t<global-site-config path=\"" + XMLUtils.encode(this.defaultSiteConfigPath) + "\" />");

    if (this.siteConfigPaths != null)
    {
      for (int i = 0; i < this.siteConfigPaths.size(); i++)
      {
        // The entry at defaultSiteIndex gets default="true", as parseDeploymentMainNode recorded
        // it.
        if (i == this.defaultSiteIndex)
          out.println(indention + "\t<web-site default=\"true\" path=\"" + XMLUtils.encode((String)this.siteConfigPaths.get(i)) + "\" />");
        else
          out.println(indention + "\t<web-site path=\"" + XMLUtils.encode((String)this.siteConfigPaths.get(i)) + "\" />");
      }

    }
    if (this.compilerSettings != null)
    {
      out.print(indention + "\t<compiler");

      if (this.compilerSettings.get("executable") != null)
        out.print(" executable=\"" + XMLUtils.encode(this.compilerSettings.get("executable").toString()) + "\"");
      if (this.compilerSettings.get("classpath") != null)
        out.print(" classpath=\"" + XMLUtils.encode(this.compilerSettings.get("classpath").toString()) + "\"");

      out.println(" />");
    }
    // Pool settings are written in full once the pool is enabled, and the cx-* attributes only
    // when the connection pool is enabled as well.
    if (applicationPoolEnabled)
    {
      out.print(indention + "\t<global-thread-pool");
      out.print(" min=\"" + applicationMinPoolSize + "\"");
      out.print(" max=\"" + applicationMaxPoolSize + "\"");
      out.print(" queue=\"" + applicationQueueSize + "\"");
      out.print(" keepAlive=\"" + applicationKeepAliveTime + "\"");
      if (connectionPoolEnabled)
      {
        out.print(" cx-min=\"" + connectionMinPoolSize + "\"");
        out.print(" cx-max=\"" + connectionMaxPoolSize + "\"");
        out.print(" cx-queue=\"" + connectionQueueSize + "\"");
        out.print(" cx-keepAlive=\"" + connectionKeepAliveTime + "\"");
      }
      if (applicationPoolDebug)
        out.print(" debug=\"true\"");

      out.println(" />");
    }

    if (m_metricCollectorClassName != null)
    {
      // With parameters the element gets a body of init-param entries; without them it is closed
      // as an empty element.
      out.print(indention+"\t<metric-collector classname=\"" + m_metricCollectorClassName + "\"");
      if (m_metricCollectorParams != null && !m_metricCollectorParams.isEmpty())
      {
        out.println(">");
        for(Iterator i = m_metricCollectorParams.entrySet().iterator(); i.hasNext(); )
        {
          Map.Entry entry = (Map.Entry)i.next();

          out.println(indention+"\t  <init-param>");
          out.println(indention+"\t    <param-name>");
          out.println(indention+"\t      " + entry.getKey());
          out.println(indention+"\t    </param-name>");
          out.println(indention+"\t    <param-value>");
          out.println(indention+"\t      " + entry.getValue());
          out.println(indention+"\t    </param-value>");
          out.println(indention+"\t  </init-param>");
        }
        out.println(indention+"\t</metric-collector>");
      }
      else
      {
        out.println("/>");
      }
    }

    // 0 means unset for both the id and the port, so each is written only when non-zero.
    if (this.nodeID != 0 || this.clusterPort != 0)
    {
       out.print(indention + "\t<cluster ");      
       if (this.nodeID != 0)
         out.print(" id=\"" + this.nodeID + "\"");
       if (this.clusterPort != 0)
         out.print(" port=\"" + this.clusterPort + "\"");    
       out.println(" />");  
    }

    if (!this.sfsbEnablePassivation)
    {
      out.print(indention + "\t<sfsb-config");
      out.print(" enable-passivation=\"" + this.sfsbEnablePassivation + "\"");
      out.println(" />");
    }

    // Each provider writes its own elements. These pair with the provider hook at the start of
    // parseDeploymentMainNode.
    if (ApplicationServer.serverExtensionProviders != null)
    {
            for(int i=0;i<ApplicationServer.serverExtensionProviders.length;i++)
              ApplicationServer.serverExtensionProviders[i].writeApplicationServerMainNodes(this, out, indention + "\t");
    }

    // The boolean passed to ClassDescriptor.writeXML is true for startup classes and false for
    // shutdown classes.
    if (startupClasses != null && !startupClasses.isEmpty())  {
        out.println(indention + "\t<startup-classes>");
        Iterator iter = startupClasses.iterator();
        while (iter.hasNext()) {
          ClassDescriptor cd = (ClassDescriptor) iter.next();
          cd.writeXML( out, indention + "\t\t",true);
        }
        out.println(indention + "\t</startup-classes>");

    }
    if (shutdownClasses != null && !shutdownClasses.isEmpty())  {
        out.println(indention + "\t<shutdown-classes>");
        Iterator iter = shutdownClasses.iterator();
        while (iter.hasNext()) {
          ClassDescriptor cd = (ClassDescriptor) iter.next();
          cd.writeXML( out, indention + "\t\t",false);
        }
        out.println(indention + "\t</shutdown-classes>");

    }
    
    out.println(indention + "</application-server>");
  }

  /**
   * With POLL_FILES off this never reports changes. Otherwise a changed global site file counts as
   * well as the base checks.
   */
  public boolean isUpdated()
  {
    if (!POLL_FILES) {
      return false;
    }

    if ((this.defaultSiteConfig != null) && (this.defaultSiteConfig.isUpdated()))
      return true;

    return super.isUpdated();
  }

  /**
   * Parses the rmi-config file once and caches the result. It returns null when no path is set or
   * the RMI server is inactive.
   */
  public synchronized RMIServerConfig getRMIServerConfig()
    throws InstantiationException
  {
    if (this.rmiServerConfig != null)
      return this.rmiServerConfig;

    if ((this.rmiServerPath == null) || (!this.rmiServerActive))
      return null;

    try
    {
      URL url = ConfigUtils.getURL(getURL(), this.rmiServerPath);
      // The global application archive is passed in, so this is meaningful only after postInit has
      // loaded it.
      XMLRMIServerConfig config = new XMLRMIServerConfig(this, this.defaultApplicationConfig);

      try
      {
        config.init(url);
      }
      catch (InstantiationException e)
      {
        throw new InstantiationException("Error parsing rmi-server config at " + url + ": " + e.getMessage());
      }

      this.rmiServerConfig = config;
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Invalid URL: " + this.rmiServerPath);
    }
    catch (IOException e)
    {
      throw new InstantiationException("Could not read RMI config file: " + this.rmiServerPath + (e.getMessage() == null ? "" : new StringBuffer().append(": ").append(e.getMessage()).toString()));
    }

    return this.rmiServerConfig;
  }

  public synchronized HttpSiteConfig getDefaultSite()
  {
    return this.defaultSiteConfig;
  }

  public synchronized Map getCompilerSettings()
  {
    return this.compilerSettings;
  }

  /**
   * Builds a new web-app config context each call from the given arguments; this config
   * contributes no state to it.
   */
  public synchronized XMLHttpApplicationConfigContext getHttpApplicationConfigContext(EnterpriseArchive parent, String warFile, boolean warCopied, URL url, String root, XMLHttpApplicationConfigContext jspConfig, String appPath, UserManager userManager, long reloadInterval, boolean development)
    throws InstantiationException
  {
    return new XMLHttpApplicationConfigContext(parent, warFile, url, root, jspConfig, appPath, userManager, reloadInterval, development, warCopied);
  }

  public synchronized boolean isSecure()
  {
    return this.secure;
  }

  public synchronized boolean isLocalhostIsAdmin()
  {
    return localhostIsAdmin;
  }
  
  public synchronized long getTransactionTimeout()
  {
    return this.transactionTimeout;
  }

  public synchronized long getTaskManagerGranularity()
  {
    return this.taskManagerGranularity;
  }

  public synchronized ApplicationConfig getDefaultApplicationConfig()
    throws InstantiationException
  {
    return this.defaultApplicationConfig;
  }

  public synchronized List getApplicationConfigs()
    throws InstantiationException
  {
    if (this.applicationConfigReferences == null)
      return Collections.EMPTY_LIST;

    return this.applicationConfigReferences;
  }

  /**
   * Loads one application archive. The URL may be swapped for an unpacked copy, the archive is
   * built, its deployment location and naming context are set, and then init and deployAndInit
   * run.
   */
  public EnterpriseArchive parseApplicationConfig(ApplicationConfigReference reference, XMLServerConfig parent)
    throws InstantiationException
  {
    if (ApplicationServer.DEBUG)
      System.out.println("com.dorbevel.server.XMLApplicationServerConfig.parseApplicationConfig: begin");

    // Every application needs a parent config, and a null parent is treated as an internal error,
    // not a configuration error.
    if (parent == null)
      throw new InternalError("Parent was null");

    URL realURL = reference.getURL();
    // autoUnpack may return a different URL, for example an unpacked copy. The original is kept in
    // realURL so the finally block can restore it.
    URL url = ApplicationServer.autoUnpack(realURL, autoUnpackEnterpriseArchives, logger);

    EnterpriseArchive archive = null;
    try
    {
      // Files ending in .ear are opened through a ContentFileContext; anything else goes through
      // EnterpriseArchive.getArchive.
      if(url.getFile().endsWith(".ear"))
      {
        File earFile = new File(url.getFile());
        ContentFileContext earFileContext = new ContentFileContext(earFile, null);
        archive = new EnterpriseArchive(reference.getName(), url, earFileContext, parent, autoUnpackEnterpriseArchives);
      }
      else
        archive = EnterpriseArchive.getArchive(reference.getName(), url, parent, autoUnpackEnterpriseArchives);
								
      URL deploymentURL = reference.getDeploymentDescriptorURL();
      // Without an explicit deployment descriptor URL, the default is deploymentContextPath plus
      // "/" plus the application name. A deployment-directory of "[none]", case-insensitive, on
      // the reference turns that off.
      if ((deploymentURL == null) && (this.deploymentContextPath != null) && (!"[none]".equalsIgnoreCase(reference.deploymentDirectoryPath)))
      {
        deploymentURL = ConfigUtils.getURL(getURL(), this.deploymentContextPath + "/" + reference.getName());
      }

      // Archives addressed by an .xml file get no naming context.
      if(!url.getFile().endsWith(".xml"))
      {
        archive.setContext(ContextUtils.getContext(url, true));
      }
									
      if (deploymentURL != null)
        archive.setDeploymentURL(deploymentURL);
									
      archive.setGlobalApplication(reference.isDefault);
									
      archive.init();

      archive.deployAndInit();

      // The global application's sensitive-data manager becomes the process-wide one.
      if (reference.isDefault)
        SecuritySensitive.setGlobal(archive.getSensitiveManager());
    }
    catch (IOException e1)
    {
      throw new InstantiationException("Error reading archive at " + url + ": " + e1.getMessage());
    }
    finally
    {
      // A reference comparison is enough here, because autoUnpack either hands back the same URL
      // object or a new one. The archive's URL is restored even when loading failed.
      if(realURL != url )
      {
        if(archive != null)
         archive.setArchiveURL(realURL);
      }
    }

    if (ApplicationServer.DEBUG)
      System.out.println("com.dorbevel.server.XMLApplicationServerConfig.parseApplicationConfig: end");

    return archive;
  }

  /**
   * Created on first call from globalWebAppSettingsPath under the global application. It returns
   * null when no global-web-app-config was given.
   */
  public synchronized HttpApplicationConfigContext getDefaultHttpApplicationConfig()
    throws InstantiationException
  {
    if (this.globalWebAppSettingsConfig == null)
    {
      if (this.globalWebAppSettingsPath == null)
        return null;

      this.globalWebAppSettingsConfig = new XMLHttpApplicationConfigContext(this.defaultApplicationConfig, "global web-app", getURL(), this.globalWebAppSettingsPath, null, null, getUserManager(), -1L, true, false);
    }

    return this.globalWebAppSettingsConfig;
  }

  /**
   * Appends the reference at the end after dropping earlier entries with the same name, so a later
   * element for an application overrides an earlier one.
   */
  public synchronized void addApplicationConfigReference(ApplicationConfigReference reference)
  {
    if (this.applicationConfigReferences == null)
        this.applicationConfigReferences = new ArrayList();
    else
    {
      for (int i = 0; i < this.applicationConfigReferences.size(); i++)
      {
        ApplicationConfigReference other = (ApplicationConfigReference)this.applicationConfigReferences.get(i);
        if (other.getName().equals(reference.getName()))
        {
          this.applicationConfigReferences.remove(i);
        }
      }
    }
    
    this.applicationConfigReferences.add(reference);
  }

  public synchronized boolean autoUnpackEnterpriseArchives()
  {
      return this.autoUnpackEnterpriseArchives;
  }

  /**
   * 0 is treated as unset. In that case the id is fetched from OC4JServer and cached here.
   */
  public synchronized long getNodeID()
  {
      if (this.nodeID == 0)
      { 
          this.nodeID = com.dorbevel.server.OC4JServer.getNodeId(); 
      }
      return this.nodeID;
  }

  public synchronized void setNodeID(long nodeID)
  {
    this.nodeID = nodeID; 
  }

  public int getClusterPort()
  {
      return this.clusterPort;
  }

  public synchronized boolean getSFSBEnablePassivation()
  {
    return this.sfsbEnablePassivation;
  }

  public synchronized void setSFSBEnablePassivation(boolean sfsbEnablePassivation)
  {
    this.sfsbEnablePassivation = sfsbEnablePassivation;
  }

  /**
   * Removes references with the given name from the list; the loaded archive is not touched.
   */
  public synchronized void removeApplication(String name)
  {
    if (this.applicationConfigReferences != null)
    {
      for (int i = 0; i < this.applicationConfigReferences.size(); i++)
      {
        ApplicationConfigReference reference = (ApplicationConfigReference)this.applicationConfigReferences.get(i);

        if (reference.getName().equals(name))
        {
          this.applicationConfigReferences.remove(i);
        }
      }
    }
  }

  /**
   * A path containing ".." is resolved against this config's URL once, and the absolute result is
   * stored back in the field. If resolution fails, the relative path is kept and returned.
   */
  public synchronized String getDefaultApplicationsDirectoryPath()
  {
    if (( defaultApplicationsDirectoryPath != null) && (defaultApplicationsDirectoryPath.indexOf("..") >= 0))
    {
      try
      {
        defaultApplicationsDirectoryPath = ConfigUtils.getURL(getURL(), defaultApplicationsDirectoryPath).getFile();
      }
      catch (IOException e)
      {
      }
    }

    return defaultApplicationsDirectoryPath;
  }
  
  /**
   * Requires dataSources to be non-null.
   */
  public synchronized void addDataSource(DataSourceConfig config)
  {
    dataSources.add(config);
  }

  /**
   * Returns the first entry whose location equals the argument. The argument must not be null when
   * the list has entries.
   */
  public synchronized DataSourceConfig getDataSourceConfig(String location)
  {
    if (dataSources == null)
      return null;

    for (int i = 0; i < dataSources.size(); i++)
    {
      DataSourceConfig config = (DataSourceConfig)dataSources.get(i);

      if (location.equals(config.getLocation()))
        return config;
    }

    return null;
  }

  /**
   * Returns a cached schema when there is one. Otherwise it resolves the name against
   * dataSourcesPath, itself resolved against this config's URL, parses the file and caches it.
   * Failed lookups are not cached, so they are retried.
   */
  public synchronized DatabaseSchema getDatabaseSchema(String name)
    throws InstantiationException 
  {
    if (this.databaseSchemas == null)
      this.databaseSchemas = new HashMap();

    DatabaseSchema schema = (DatabaseSchema)this.databaseSchemas.get(name);
    if (schema != null)
      return schema;

    try
    {
      if (this.dataSourcesPath == null)
        throw new InstantiationException("Error finding database-schema at: " + name);

      URL schemaURL = ConfigUtils.getURL(ConfigUtils.getURL(getURL(), this.dataSourcesPath), name);

      schema = new DatabaseSchema(XMLUtils.getRootNode(IOUtils.getContent(schemaURL), this, name), name);
      this.databaseSchemas.put(name, schema);

      return schema;
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error reading database-schema at " + name + ": " + e.getMessage());
    }
  }

  /**
   * The next getDefaultHttpApplicationConfig call rebuilds it from the file.
   */
  public synchronized void flushGlobalWebAppConfig() 
  {
    this.globalWebAppSettingsConfig = null;
  }

    /**
     * Naming context over the resolved application directory.
     */
    public Context getApplicationDirectoryContext()
        throws IOException
    {
        return new ContentFileContext(new File(getApplicationDirectory()), null);
    }

    public Context getConnectorDirectoryContext()
        throws IOException
    {
        return new ContentFileContext(new File(getConnectorDirectory()), null);
    }
    
    /**
     * Copy-on-write removal of each matching site together with the path at the same index, so the
     * two lists stay aligned.
     */
    public synchronized void removeSite(HttpSiteConfig config) 
    {
        for (int i = 0; i < this.siteConfigs.size(); i++)
        {
            if (this.siteConfigs.get(i).equals(config))
            {
                this.siteConfigPaths = new ArrayList(this.siteConfigPaths);
                this.siteConfigs = new ArrayList(this.siteConfigs);
                this.siteConfigPaths.remove(i);
                this.siteConfigs.remove(i);
            }
        }
    }
  
  /**
   * Absolute path of the application directory, "../applications" resolved against this config's
   * URL unless application-directory overrides it.
   */
  public String getApplicationDirectory()
    throws IOException
  {
    return new File(ConfigUtils.getURL(getURL(), 
                                       applicationDirectory == null ? 
                                       "../applications" : applicationDirectory).getFile()).getAbsolutePath();
  }
  
  /**
   * The setting as written, unresolved, with the same default as getApplicationDirectory.
   */
  public String getApplicationDirectoryString()
  {
    return applicationDirectory == null ? "../applications" : applicationDirectory;
  }

  /**
   * Defaults to "../application-deployments". parseApplicationConfig uses deploymentContextPath
   * only when it is set, not this default.
   */
  public String getDeploymentDirectory()
    throws IOException
  {
    return new File(ConfigUtils.getURL(getURL(), deploymentContextPath == null ? "../application-deployments" : deploymentContextPath).getFile()).getAbsolutePath();
  }
  
  /**
   * Returns null when no application-auto-deploy-directory is set.
   */
  public String getAutoDeployApplicationDirectory()
    throws IOException
  {
    if(autoDeploymentDirectoryPath != null)
      return new File(ConfigUtils.getURL(getURL(), 
                                         autoDeploymentDirectoryPath).getFile()).getAbsolutePath();
    return null;
  }

  /**
   * Defaults to "../connectors", resolved against this config's URL.
   */
  public  String getConnectorDirectory()
    throws IOException
  {
    return new File(ConfigUtils.getURL(getURL(), 
                                       connectorDirectory == null ? "../connectors" : connectorDirectory).getFile()).getAbsolutePath();
  }
  
  
  public synchronized boolean getAutoStartApplications()
  {
    return this.autoStartApplications;
  }

  /**
   * Accepts any int. Values outside 1 to 3 make writeOrionXML throw IllegalArgumentException.
   */
  public void setRecoryProcedure(int procedure)
  {
    this.recoveryProcedure = procedure;
  }

  public int getRecoveryProcedure()
  {
    return this.recoveryProcedure;
  }

  /**
   * Case-insensitive: automatic maps to 1, prompt to 2, ignore to 3. It is the inverse of
   * getRecoveryProcedureName, and unknown names throw.
   */
  public static int getRecoveryProcedure(String procedure)
    throws InstantiationException
  {
    if (procedure.equalsIgnoreCase("automatic"))
      return 1;

    if (procedure.equalsIgnoreCase("prompt"))
      return 2;

    if (procedure.equalsIgnoreCase("ignore"))
      return 3;

    throw new InstantiationException("Unknown recovery-procedure: " + procedure);
  }

  public static String getRecoveryProcedureName(int type)
  {
    switch (type)
    {
    case 1:
      return "automatic";
    case 2:
      return "prompt";
    case 3:
      return "ignore";
    }

    throw new IllegalArgumentException("Illegal recovery-procedure: " + type);
  }

  /**
   * After the base read, when an instance id exists, the transaction log is moved to an
   * instance-specific path. The indexOf check keeps a second init from inserting the id twice.
   */
  public void init(URL file)
    throws InstantiationException, IOException
  {
    super.init(file);

    if (OC4JServer.getInstanceId() != null)
    {
      if ((this.transactionLogFile.indexOf(OC4JServer.getInstanceId()) == -1)) {
        this.transactionLogFile = IOUtils.getInstancePath(getTransactionLogFile(), OC4JServer.getInstanceId(), true);
      }
    }
  }


  /**
   * Calls initHttp on each application in the sorted reference order. It throws if the server has
   * no running instance for a configured name.
   */
  public void initHttp(ApplicationServer server)
      throws InstantiationException
  {
      if (server == null)
      {
          throw new InstantiationException("XMLApplicationServerConfig::initHttp(server), server is null");
      }

      if (this.applicationConfigReferences == null)
      {
          return;
      }

      for(int i = 0; i < this.applicationConfigReferences.size(); i++)
      {
          ApplicationConfigReference reference = (ApplicationConfigReference)this.applicationConfigReferences.get(i);
          String applicationName = reference.getName();

          Application application = server.getApplication(applicationName, null);

          if (application == null)
          {
              throw new InstantiationException("XMLApplicationServerConfig::initHttp(server), cannot find application instance for " + applicationName);
          }
          application.initHttp();
      }
  }

  public TransactionManagerConnectorDescriptor getTransactionManagerConnector()
  {
    return this.transactionManagerConnector;
  }
    
    /**
     * Reorders applicationConfigReferences so every parent precedes its children, then parses each
     * application. Missing parents, self-parents and cycles throw InstantiationException. It
     * always returns true when it completes.
     */
    private boolean sortApplicationConfigReferences() throws InstantiationException {
        int appConfigRefsSize = applicationConfigReferences.size();

        Map applicationConfigRefsCounts = new HashMap(appConfigRefsSize);
        
        // i counts from 1, and the reference at i-1 is examined. Setting i to 0 after a move makes
        // the loop's increment restart at the first element.
        for(int i = 1; i <= appConfigRefsSize; i++)
        {    
            ApplicationConfigReference reference = (ApplicationConfigReference) applicationConfigReferences.get(i-1);
            if (ApplicationServer.DEBUG)
                System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                   ".postInit: Application " + 
                                   reference.getName() + 
                                   " beginning the outside for loop, checking app ref " + 
                                   (i) + 
                                   " of " + 
                                   appConfigRefsSize);
            if (reference.getParentName() != null)
            {
                if (ApplicationServer.DEBUG)
                    System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                       ".postInit: Application " + 
                                       reference.getName() +
                                       " has a parent named " + 
                                       reference.getParentName());
                // Only the first reference whose name equals the parent name counts as the parent.
                boolean parentFound = false;
                
                // check if its a child of another
                for (int j = 0; j < appConfigRefsSize; j++)
                {
                    ApplicationConfigReference other = (ApplicationConfigReference)applicationConfigReferences.get(j);
                    if (ApplicationServer.DEBUG)
                        System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                           ".postInit: Checking if app " + 
                                           other.getName() + 
                                           " is app " + 
                                           reference.getName() + 
                                           "'s daddy");
                    if (other.getName().equals(reference.getParentName()))
                    {
                        if (ApplicationServer.DEBUG)
                            System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                               ".postInit: App " + 
                                               reference.getName() + 
                                               " believes that " + 
                                               other.getName() + 
                                               " is its daddy...");
                        // parent must occur before the child   
                        if (other.getName().equals(reference.getName()))
                        { 
                            if (ApplicationServer.DEBUG)
                                System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                                   ".postInit : but application " +
                                                   reference.getName() + 
                                                   "'s parent is itself, or there is a duplicate configuration entry for this application!  Illegal circular definition, throwing InstantiationException");
                            throw new InstantiationException("application " + 
                                                             reference.getName() + 
                                                             "'s parent is itself; illegal circular reference or duplicate configuration record");
                        }
                        else
                        {
                            if (ApplicationServer.DEBUG)
                                System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                                   ".postInit : and " + other.getName() + 
                                                   " IS " + 
                                                   reference.getName() + 
                                                   "'s daddy!");
                        }
                        parentFound = true;
                        int childPos = i-1; 
                        // The parent lies after the child, so the child must move. Example: [B
                        // (parent A), A]: j is 1 and childPos is 0, so B moves to index 1 and the
                        // list becomes [A, B].
                        if (j > childPos)
                        {
                            if (ApplicationServer.DEBUG)
                               System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                                  ".postInit: The parent "+ 
                                                  other.getName() + 
                                                  " is not before the child " + 
                                                  reference.getName() + ".  Moving the child...");
                            int moveCount;
                            // Moves are counted per reference object in this map across restarts
                            // of the outer loop.
                            if (applicationConfigRefsCounts.containsKey(reference))
                            {
                                // this application child has been moved before
                                Integer count = (Integer)applicationConfigRefsCounts.get(reference);
                                moveCount = count.intValue();
                                if (ApplicationServer.DEBUG)
                                    System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                                       ".postInit: This child " + 
                                                       reference.getName() + 
                                                       " has been moved " +
                                                       count + 
                                                       " times before.");
                            }
                            else
                            {
                                moveCount = 0;
                                if (ApplicationServer.DEBUG)
                                    System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                                       ".postInit: This child " + 
                                                       reference.getName() + 
                                                       " has never been moved before.");
                            }

                            // A child moved as many times as there are references implies a cycle.
                            // With [A (parent B), B (parent A)] the two keep swapping until A's
                            // count reaches 2 and this throws.
                            if (moveCount == appConfigRefsSize)
                            {
                                if (ApplicationServer.DEBUG) {
                                    System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                                       ".postInit: Illegal circular definition detected, throwing InstantiationException.  Note that the circular definition may involve other children than just the exception text's listed parent and child.");
                                }
                                throw new InstantiationException("Illegal circular reference found for application " + reference.getName() + " and parent " + reference.getParentName());
                            }                            
                            //move the child after current and parent
                            moveCount++;
                            Integer count = new Integer(moveCount);
                            applicationConfigRefsCounts.put(reference, count);
                            if (ApplicationServer.DEBUG)
                                System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                                   ".postInit: This child " + 
                                                   reference.getName() + 
                                                   " will be moved from position " + 
                                                   childPos + 
                                                   " to position " + 
                                                   j + 
                                                   ". The move count will be incremented to " + 
                                                   moveCount + 
                                                   ".");

                            // The list has just changed, so scanning restarts from the first
                            // element.
                            i = 0; // reset loop counter, since we have just modified its array
                            // Bubbles the child forward one slot at a time. Elements between shift
                            // back by one, so the child ends at index j, directly after the
                            // parent, which moved to j-1.
                            while (j > childPos)
                            {
                                if (ApplicationServer.DEBUG)
                                    System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                                       ".postInit: This child " +
                                                       reference.getName() + 
                                                       " is being moved from position " + 
                                                       childPos + 
                                                       " to position " + 
                                                       (childPos + 1));
                                ApplicationConfigReference next = 
                                (ApplicationConfigReference)applicationConfigReferences.get(childPos+1);
                                applicationConfigReferences.set(childPos, next);
                                applicationConfigReferences.set(++childPos, reference);
                            }
                        }
                        else
                            if (ApplicationServer.DEBUG)
                                System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                                   ".postInit: Child " + 
                                                   reference.getName() + 
                                                   " was not moved, since it was after its parent " + 
                                                   other.getName());
                        if (ApplicationServer.DEBUG)
                            System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                               ".postInit: Child " +
                                               reference.getName() + 
                                               " was processed.  Breaking out of the inside loop.");
                        break;      
                    }
                }

                // A parent name that matches no configured application fails the whole load.
                if (!parentFound)
                {
                    if (ApplicationServer.DEBUG)
                        System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                           ".postInit : Application " + 
                                           reference.getName() + 
                                           "'s parent " + 
                                           reference.getParentName() + 
                                           " not found!  Throwing InstantiationException");

                    throw new InstantiationException("application " + 
                           reference.getName() + 
                           "'s parent " + 
                           reference.getParentName() + 
                           " not found");
                }
                else
                    if (ApplicationServer.DEBUG)
                        System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                           ".postInit: Found the parent for " + 
                                           reference.getName() + 
                                           ".  Starting the next loop.");
            }
            else
                if (ApplicationServer.DEBUG)
                    System.out.println("com.dorbevel.server.XMLApplicationServerConfig" + 
                                       ".postInit: Application " + 
                                       reference.getName() + 
                                       " has completed the for loop.  The current count is " + 
                                       i);
        }
        //parse applications - after sorting
        for (int i=0; i<applicationConfigReferences.size(); i++) {
            ApplicationConfigReference reference =
            (ApplicationConfigReference)applicationConfigReferences.get(i);
            try
            {
                // Each application's parent is the global application archive when it is loaded,
                // otherwise this server config.
                reference.setConfig(parseApplicationConfig(reference, this.defaultApplicationConfig == 
                                                           null ? this : this.defaultApplicationConfig));

            }
            catch (InstantiationException e)
            {
                System.err.println("Error instantiating application at " + 
                                   reference.getURL() + 
                                   ": " + 
                                   e.getMessage());
                // A failing application is reported and dropped. The decrement keeps i on the
                // element that slid into the removed slot.
                applicationConfigReferences.remove(i--);
            }
        }
        return true;
    }
}
