package com.dorbevel.server;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextLocation;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.naming.memory.MapContext;
import com.dorbevel.net.DynamicClassLoaderContext;
import com.dorbevel.security.Group;
import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.administration.DefaultApplicationAdministrator;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.connector.ApplicationConnectionManager;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.connector.deployment.ConnectorPropertySet;
import com.dorbevel.server.connector.deployment.ResourceAdapter;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.ClientModule;
import com.dorbevel.server.deployment.ConnectorModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.deployment.Module;
import com.dorbevel.server.deployment.ResourceProvider;
import com.dorbevel.server.deployment.ResourceProviderDescriptor;
import com.dorbevel.server.deployment.ResourceProviderFilter;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.http.ContextHttpApplication;
import com.dorbevel.server.http.HttpApplication;
import com.dorbevel.server.http.HttpApplicationConfig;
import com.dorbevel.server.http.HttpApplicationReference;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.http.HttpSite;
import com.dorbevel.server.http.XMLHttpApplicationConfigContext;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.sql.DbUtil;
import com.dorbevel.sql.DriverManagerConnectionPoolDataSource;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.DriverManagerXADataSource;
import com.dorbevel.sql.OracleXAPoolDataSource;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.sql.OrionPooledDataSource;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.Destroyable;
import com.dorbevel.util.ExtendedFile;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;
import com.dorbevel.util.LoggingDestroyable;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.StringUtils;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;
import com.oracle.iiop.server.IIOPServerConfig;
import com.oracle.iiop.server.IIOPUtil;
import com.oracle.iiop.server.OC4JORB;

import java.beans.IntrospectionException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.mail.Session;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;

import oracle.dms.instrument.NounIntf;
import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;
import oracle.oc4j.admin.management.callbackinterfaces.AppClientModuleCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEApplicationCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.JavaMailResourceCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.ResourceAdapterModuleCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.WebModuleCallBackIf;
import oracle.oc4j.admin.management.mbeans.AppClientModule;
import oracle.oc4j.admin.management.mbeans.J2EEApplication;
import oracle.oc4j.admin.management.mbeans.JavaMailResource;
import oracle.oc4j.admin.management.mbeans.ResourceAdapterModule;
import oracle.oc4j.admin.management.util.NotifyingMap;
import oracle.security.jazn.oc4j.JAZNUserManager;

/**
 * An <B>Application</B> object represents a running OAS J2EE application.
 */
public class Application extends Server implements
        ContextContainer,
        ApplicationClientConnector, LoggerContext, J2EEApplicationCallBackIf {
    /**
     * Whether classes are shared, read from the <i>share.classes</i> system
     * property.
     */
    public final static boolean SHARE_CLASSES = SystemUtils.getSystemBoolean(
            "share.classes", false);

    /**
     * Shared fallback schema, created lazily by getDatabaseSchema the first time a connection
     * container's schema cannot be built, and from then on returned for that case by every
     * application.
     */
    private static DatabaseSchema defaultSchema;

    /**
     * Compared with 2 at the end of postInit: with that value the application takes the parent's
     * user manager instead of the one from its own config, so a parent must exist at that point.
     */
    protected int userDelegationType;

    /**
     * Application name
     */
    protected String name;

    /**
     * Enclosing Application
     */
    protected Application parent;

    /**
     * The configuration for this application
     */
    protected ApplicationConfig config;

    /**
     * The <b>Application Server </b> that is enclosing this application
     * instance
     */
    protected ApplicationServer server;

    /**
     * The set of <B>HttpApplications </B> running in this application's context
     */
    protected Map webApplications;

    /**
     * Monitor for webApplicationConfigs. It is built with new String, so it is a distinct object
     * and not the interned literal, which other code using the same literal could also lock on.
     * preInit, getHttpApplicationConfig, checkForComponentUpdates and flushWebAppConfigs hold it.
     */
    protected String webApplicationConfigsLock;

    /**
     * Cache of HttpApplicationConfig per web-module name, created lazily by
     * getHttpApplicationConfig with a WebModuleCollectionModificationListener attached. Entries
     * are removed one key at a time through the map's own remove in preInit and
     * flushWebAppConfigs, and checkForComponentUpdates removes updated ones.
     */
    protected NotifyingMap webApplicationConfigs;
    /**
     * This <B>EJBContainer </B> instance manages all EJB components in this
     * application
     */
    protected EJBContainer ejbContainer;

    /**
     * Set to <i>true </i> after <i>Application.destroy() </i> is called
     */
    protected boolean destroyed;

    /**
     * The <b>ApplicationContext </b> is a global context that is available to
     * all servlets and EJB components in this application
     */
    protected ApplicationContext context;

    /**
     * <i>DynamicClassLoaderContext </i> instances, keyed by URL
     */
    protected Map dynamicLoaders = new HashMap();

    /**
     * List mapping data-sources for this application to the appropriate
     * connection-container
     */
    protected Object dataSourceContainersLock = new Object();
    /**
     * Cache of DataSourceConnectionContainer built by getDataSourceContainer, matched by JNDI name
     * and isolation level; read and written only while dataSourceContainersLock is held.
     */
    protected List dataSourceContainers;

    /**
     * The defaultUserDataSource is the first bound data-source for the
     * application, or the one configured as the default.
     */
    protected DataSource defaultUserDataSource;
    /**
     * Config of defaultUserDataSource, assigned together with it by initDataSource; the getter
     * falls back to the parent's value while this is null.
     */
    protected DataSourceConfig defaultUserDataSourceConfig;

    /**
     * The defaultCMTDataSource is the first bound cmt data-source for the
     * application, or the one configured as the default. It is used when no
     * data-source is named.
     */
    protected OrionCMTDataSource defaultCMTDataSource;
    /**
     * Config paired with defaultCMTDataSource; getDataSourceContainer and getDatabaseSchema use
     * its location when they are given no location.
     */
    protected DataSourceConfig defaultCMTDataSourceConfig;

    /**
     * JNDI locations bound by initDataSource, so the next initDataSources call can unbind them,
     * and take any Runnable off the task manager, before binding the new set.
     */
    protected List activeDataSourceLocations;

    protected boolean secure;

    PermissionCollection permissions;

    /**
     * MailSessionInfo list last bound by setMailSessions; the next call unbinds its locations
     * before binding the new list.
     */
    protected List mailSessions;
    /**
     * Set at the end of a successful setConfig; isInitialized reports from startTime instead.
     */
    protected boolean initialized;
    /**
     * Running ApplicationClient per client path: filled by startClient, emptied by stopClients,
     * and destroyed and dropped by destroy.
     */
    protected Map /* ApplicationClients */clients;
    /**
     * Child applications; postInit re-runs setConfig on each so they pick up this application's
     * new loaders and containers.
     */
    protected List children;
    /**
     * Data-source configs last given to initDataSources; getProperCMTSourceName defers to the
     * parent while this is null.
     */
    protected List dataSourceConfigs;
    /**
     * Cached result for getLibraryClassLoader. preInit sets it to the server's library loader or
     * the parent's beans loader.
     */
    protected ClassLoader libraryClassLoader;
    protected URL[] libraryURLs;

    private Object deployedJEMApplication;
    /**
     * Time at which postInit finished; returned by getStarted and getstartTime, unlike startTime,
     * which setConfig sets before initialization starts.
     */
    private long started;
    /**
     * Connection managers created by initConnectors, one per connector property set; destroy shuts
     * them down with this application's logger.
     */
    private List connectorManagers;
    /**
     * Connector archives loaded in preInit and handed to initConnectors in postInit, which then
     * sets the field to null, so they are held only between the two phases.
     */
    private List connectorArchives;

    /**
     * Set by setRemoveWebModuleTempDir; postInit then deletes every web module's temp directory
     * before initHttp.
     */
    private boolean removeWebModuleTempDirectory_ = false;

    /**
     * Jar names already found in some client's manifest Class-Path by getJar, so later requests
     * skip the manifest scan; created and read under this instance's monitor.
     */
    private List verifiedClientFriendJars;

    /**
     * Providers built by initResourceProviders and searched by name in getProvider; null when the
     * config lists none.
     */
    public ResourceProvider[] resourceProviders;

    /**
     * Objects added through addResource, keyed by name; created lazily under this instance's
     * monitor and reset to null by setConfig.
     */
    public Map resources;

    /**
     * Management state: start and startRecursive set 1, stop sets 3; changing it does not start or
     * stop any component.
     */
    private int state_ = 1;

    /**
     * Supplies the IIOP flag that postInit reads when auto-deploying a client, so it must be set
     * before a client deployment runs.
     */
    protected ApplicationConfigReference _applicationConfigReference = null;

    /**
     * Copied from the archive rebuilt in getDeployedArchive; false until that method has run.
     */
    private boolean jndiClusteringEnabled;

    /**
     * Created by the first getJ2eeNoun call and then shared by all applications.
     */
    private static NounIntf j2eeNoun = null;

    /**
     * Cached result of getApplicationNoun() for this application's name.
     */
    protected NounIntf appNoun = null;

    /**
     * Application instantiation
     * 
     * @param parent
     *                Parent[enclosing] application. <i>null </i> value
     *                indicates that this is a top-level application
     */
    public Application(ApplicationServer server, Application parent,
            boolean secure, ApplicationGroup appgroup,
            ApplicationConfigReference applicationConfigReference) {
        // Only stores collaborators and creates the ApplicationContext; that context is kept
        // across reconfigurations, since preInit only clears its namespace access controller. The
        // application is configured later through setConfig.
        this.server = server;
        this.parent = parent;
        this.secure = secure;
        this.context = ApplicationContext.createApplicationContext(this);

        this.webApplicationConfigsLock = new String(
                "webApplicationConfigs lock");

        this._applicationConfigReference = applicationConfigReference;
    }

    /**
     * Sets the user delegation type
     * 
     * @param type
     */
    public void setUserDelegationType(int type) {
        this.userDelegationType = type;
    }

    /**
     * Inits the application from a configuration.
     * 
     * @param config
     *                The application configuration
     */
    public void setConfig(ApplicationConfig config)
            throws InstantiationException {
        // Same as the two-argument form, with no installation.
        setConfig(config, null);
    }

    /**
     * Full (re)configuration: records startTime, which makes isInitialized true, clears added
     * resources, and runs preInit then postInit between the extension providers' pre and post
     * hooks. Synchronized, so two reconfigurations of the same application cannot interleave. If
     * preInit or postInit throws, startTime is already set but initialized is not set by this
     * call.
     */
    public synchronized void setConfig(ApplicationConfig config,
            ApplicationInstallation installation)
            throws InstantiationException {
        // For a child application the config's user manager is chained to the parent config's;
        // getUsers and the group queries later stop their walk at that parent manager.
        if (this.parent != null) {
            ((XMLServerConfig) config).setParentUserManager((XMLServerConfig) this.parent.config);
        }
        this.startTime = System.currentTimeMillis();
        this.resources = null;
        if (ApplicationServer.serverExtensionProviders != null) {
            for (int i = 0; i < ApplicationServer.serverExtensionProviders.length; i++) {
                ApplicationServer.serverExtensionProviders[i]
                        .preInitApplication((AttributeContainer) config, this);
            }
        }
        preInit(config, installation);
        postInit(config, installation);

        // Only the default application pushes its default mail session into the JVM-wide JavaMail
        // default Session.
        if ((this == server.getDefaultApplication())
                && (config.getDefaultMailSession(true) != null)) {
            Session s = Session.getDefaultInstance(this.config
                    .getDefaultMailSession(true).getProperties(), null);
            // Session.getDefaultInstance
            // only use first properties set. force others onto it
            Properties newprops = (Properties) s.getProperties();
            // putAll adds and overwrites keys but never removes them, so keys dropped from the
            // config stay in the shared session's properties.
            newprops.putAll(this.config.getDefaultMailSession(true)
                    .getProperties());
        }

        if (ApplicationServer.serverExtensionProviders != null) {
            for (int i = 0; i < ApplicationServer.serverExtensionProviders.length; i++) {
                ApplicationServer.serverExtensionProviders[i]
                        .postInitApplication((AttributeContainer) config, this);
            }
        }
        // At verbosity 4 or higher the name and display name are printed; the display name comes
        // from casting the config to EnterpriseArchive.
        if (server.getVerbosityLevel() >= 4) {
            System.out.println("Application " + config.getName() + " ("
                    + ((EnterpriseArchive) config).getDisplayName()
                    + ") initialized...");
        }
        initialized = true;
    }

    /**
     * Opens one connector module relative to the application's assembly context, or as a file path
     * when there is none, reads its descriptor, attaches a per-module deployment subcontext when
     * the archive keeps a separate deployment context, builds and writes the deployment data,
     * copies the adapter's security permissions onto the module and gives the archive a class
     * loader under the beans loader. Naming and IO failures are raised as InstantiationError, an
     * Error that the catch in loadConnectors does not handle, while a subcontext failure is an
     * InstantiationException that loadConnectors only reports.
     */
    private ConnectorArchive loadConnector(EnterpriseArchive enterpriseArchive,
            ApplicationConfig config, ConnectorModule module,
            String moduleDeploymentPlan, String moduleName)
            throws InstantiationException {
        ConnectorArchive archive = null;
        Context context = null;
        try {
            if (config.getContext() != null) {
                context = ContextUtils.getContext(config.getContext(), module
                        .getPath(), false);
            } else {
                context = ContextUtils.getContext(
                        new File(module.getPath()).toURL(), false);
            }
        } catch (NamingException e) {
            throw new InstantiationError("Error loading connector-archive '"
                    + module.getPath() + "' in application '" + getName()
                    + "': " + e.getMessage());
        } catch (IOException e) {
            throw new InstantiationError("Error loading connector-archive '"
                    + module.getPath() + "' in application '" + getName()
                    + "': " + e.getMessage());
        }
        archive = new ConnectorArchive((EnterpriseArchive) getConfig());
        archive.setContext(context);

        archive.init();

        if ((enterpriseArchive != null)
                && (enterpriseArchive.isSeparateDeploymentContext() == true)) {
            Context deploymentContext = enterpriseArchive
                    .getDeploymentContext();
            // On a module's first deployment no subcontext exists yet, so a failed lookup falls
            // back to creating one named after the module.
            if (deploymentContext != null) {
                try {
                    deploymentContext = (Context) deploymentContext.lookup(module
                                    .getName());
                } catch (NamingException e) {
                    try {
                        deploymentContext = deploymentContext.createSubcontext(module.getName());
                    } catch (NamingException ne) {
                        throw new InstantiationException(
                                "Error creating deployment directory: "
                                        + e.getMessage());
                    }
                }
            }
            if (deploymentContext != null) {
                archive.setDeploymentContext(deploymentContext);
            }
        }

        // The plan bytes are used only for the module whose name equals moduleName; every other
        // module gets default deployment data. Example: a plan with moduleName 'ra1' while loading
        // module 'ra2' leads to initDeployment() for 'ra2'.
        if (moduleDeploymentPlan != null && module.getName().equals(moduleName)) {
            archive.initDeployment(moduleDeploymentPlan.getBytes());
        } else {
            archive.initDeployment();
        }
        try {
            archive.storeDeployment();
        } catch (IOException e) {
            throw new InstantiationError("Error initializing connector-archive '"
                            + module.getPath() + "' in application '" + getName()
                            + "': " + e.getMessage());
        }

        // The permissions are copied onto the module before initClassLoader, which receives
        // module.getPermissions().
        ResourceAdapter resourceAdapter = archive.getResourceAdapter();
        if (resourceAdapter != null) {
            module.setSecurityPermissions(resourceAdapter.getSecurityPermissions());
        }

        archive.initClassLoader(getBeansClassLoader(),
                module.getNativeLibraryPath(), module.getPermissions());
        return archive;
    }

    /**
     * Loads every connector module without a deployment plan.
     */
    public List loadConnectors(ApplicationConfig config) {
        return loadConnectors(config, null, null);
    }

    /**
     * Replaces the ResourceAdapterModule MBeans: all existing ones for this application are
     * unregistered first, then one is registered per archive that loads. A module that fails with
     * InstantiationException is reported on the error writer, worded for stand-alone adapters when
     * this is the default application, and skipped, so the returned list can be shorter than the
     * configured one. The connectors descriptor is stored once after the loop.
     */
    public List loadConnectors(ApplicationConfig config,
            String moduleDeploymentPlan, String moduleName) {
        Iterator it = config.getConnectorArchives().iterator();
        List connectorArchives = new ArrayList();
        removeAllResourceAdapterModuleMBeans();
        EnterpriseArchive enterpriseArchive = null;
        if (config instanceof EnterpriseArchive) {
            enterpriseArchive = (EnterpriseArchive) config;
        }

        while (it.hasNext()) {
            ConnectorModule module = (ConnectorModule) it.next();
            try {
                ConnectorArchive archive = loadConnector(enterpriseArchive,
                        config, module, moduleDeploymentPlan, moduleName);
                if (archive != null) {
                    connectorArchives.add(archive);
                    addResourceAdapterModuleMBean(archive, module);
                }
            } catch (InstantiationException e) {
                if (this == server.getDefaultApplication()) {
                    getServer()
                            .getErrorWriter()
                            .println("Warning: Resource adapter deployed as stand-alone cannot be loaded due to this error: "
                                            + e.getMessage());
                } else {
                    getServer().getErrorWriter().println(
                            "Warning: Resource adapter in " + getName()
                                    + " cannot be loaded due to this error: "
                                    + e.getMessage());
                }
            }
        }

        // A failure to store the descriptor is only reported; the loaded archives are still
        // returned.
        if (enterpriseArchive != null) {
            try {
                enterpriseArchive.storeConnectors();
            } catch (IOException e) {
                getServer().getErrorWriter().println(
                        "Error writing connectors descriptor file '"
                                + enterpriseArchive.getConnectorsPath()
                                + "' to deployment directory for application '"
                                + getName() + "': " + e.getMessage());
            }
        }
        return connectorArchives;
    }

    /**
     * Creates and initializes one ApplicationConnectionManager per property set of each archive,
     * which binds its connection factory at the set's JNDI location. A failing set is reported and
     * skipped, and only successful managers are added to connectorManagers for destroy. A null
     * list does nothing.
     */
    public void initConnectors(List connectorArchives) {
        if (null == connectorArchives)
            return;
        Iterator iter = connectorArchives.iterator();
        while (iter.hasNext()) {
            ConnectorArchive archive = (ConnectorArchive) iter.next();
            Iterator propertySets = archive.getConnectorPropertySets()
                    .iterator();
            while (propertySets.hasNext()) {
                ConnectorPropertySet connectorPropertySet = (ConnectorPropertySet) propertySets
                        .next();
                ApplicationConnectionManager manager = new ApplicationConnectionManager();
                try {
                    manager.init(this, archive, connectorPropertySet, server
                                    .getTaskManager());
                    if (connectorManagers == null) {
                        connectorManagers = new ArrayList();
                    }
                    connectorManagers.add(manager);
                } catch (InstantiationException e) {
                    if (this == server.getDefaultApplication()) {
                        getServer()
                                .getErrorWriter()
                                .println(
                                        "Warning: Unable to bind connection factory to JNDI location '"
                                                + connectorPropertySet
                                                        .getLocation()
                                                + "' for a resource adapter deployed as stand-alone:'"
                                                + e.getMessage());
                    } else {
                        getServer()
                                .getErrorWriter()
                                .println(
                                        "Warning: Unable to bind connection factory to JNDI location '"
                                                + connectorPropertySet
                                                        .getLocation()
                                                + "' for a resource adapter in "
                                                + getName()
                                                + ": "
                                                + e.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Store descriptors given as list into descriptor array.
     */
    protected void initResourceProviders(List resourceProviderConfigurations)
            throws InstantiationException {
        // Each descriptor's class name is first passed through ResourceProviderFilter.mapProvider,
        // then loaded with the library loader, instantiated through its no-arg constructor, named
        // and initialized with its properties, or an empty map when it has none. The array is
        // filled in a temporary and assigned only after every provider succeeds, so one failure
        // leaves resourceProviders as preInit set it, null. A null list leaves the field
        // untouched.
        if (resourceProviderConfigurations != null) {
            ResourceProvider[] tmpProviders = new ResourceProvider[resourceProviderConfigurations
                    .size()];

            for (int i = 0; i < tmpProviders.length; i++) {
                ResourceProviderDescriptor descriptor = (ResourceProviderDescriptor) resourceProviderConfigurations
                        .get(i);
                Object instance = null;
                try {
                    String providerName = ResourceProviderFilter
                            .mapProvider(descriptor.getClassName());
                    instance = Class.forName(providerName, true,
                            getLibraryClassLoader()).newInstance();
                } catch (ClassNotFoundException e) {
                    throw new InstantiationException("resource-provider class '"
                            + descriptor.getClassName() + "' not found");
                } catch (InstantiationException e) {
                    throw new InstantiationException(
                            "Error instantiating resource-provider '"
                                    + descriptor.getClassName() + "': "
                                    + e.getMessage());
                } catch (IllegalAccessException e) {
                    throw new InstantiationException(
                            "Error instantiationg resource-provider '"
                                    + descriptor.getClassName()
                                    + "', illegal access modifier on type");
                }
                // The cast is where a class that does not implement ResourceProvider fails; the
                // ClassCastException becomes an InstantiationException naming the class.
                try {
                    tmpProviders[i] = (ResourceProvider) instance;
                } catch (ClassCastException e) {
                    throw new InstantiationException("resource-provider class '"
                            + descriptor.getClassName()
                            + "' did not implement "
                            + ResourceProvider.class.getName());
                }
                tmpProviders[i].setName(descriptor.getName());
                // init provider
                tmpProviders[i]
                        .init(descriptor.getProperties() == null ? new HashMap()
                                : descriptor.getProperties());
            }
            resourceProviders = tmpProviders;
        }
    }

    /**
     * Sets up resource providers, libraries, user managers, connectors,
     * data-sources and mail-sessions from the configuration.
     * 
     * @param config
     * @param installation
     * @throws InstantiationException
     */

    public void preInit(ApplicationConfig config,
            ApplicationInstallation installation)
            throws InstantiationException {
        // Providers are rebuilt from scratch on each call: the field is cleared first and stays
        // null when the config lists none.
        resourceProviders = null;
        List resourceProviderConfigurations = config.getResourceProviders();
        if (!resourceProviderConfigurations.isEmpty()) {
            initResourceProviders(resourceProviderConfigurations);
        }
        this.userDelegationType = this.userDelegationType;
        this.name = config.getName();
        this.config = config;

        // drop the library loader if the ejb container has to be restarted
        if (ejbContainer != null
                && ejbContainer.needsRestart(config.getEJBContainerConfig())) {
            libraryClassLoader = null;
        }

        // The container is created once and kept across reconfigurations; a child's container is
        // given the parent's container.
        if (this.ejbContainer == null) {
            this.ejbContainer = new EJBContainer(this,
                    this.parent == null ? null : this.parent.ejbContainer);
        }

        ThreadState.getCurrentState();

        // Cached dynamic loaders fall back to the beans loader, so all are dropped;
        // getDynamicClassLoaderContext rebuilds them on demand.
        this.dynamicLoaders.clear();

        // needs to be a lock synchronization so changes can be made
        synchronized (this.webApplicationConfigsLock) {
            // Keys are removed one by one through the NotifyingMap's own remove before the map
            // itself is dropped, all while holding webApplicationConfigsLock.
            if (this.webApplicationConfigs != null) {
                Object[] keys = webApplicationConfigs.keySet().toArray();
                for (int n = 0; n < keys.length; n++) {
                    this.webApplicationConfigs.remove(keys[n]);
                }
            }

            this.webApplicationConfigs = null;
        }

        // Shared HttpApplication instances are forgotten, so getHttpApplication builds new ones
        // against the new config.
        this.webApplications = null;

        this.context.clearNamespaceAccessController();

        // A top-level application uses the server's shared library loader; a child uses the
        // parent's beans loader, so it sees the parent's beans and libraries.
        this.libraryClassLoader = this.parent == null ? this.server
                .getLibraryClassLoader() : this.parent.getBeansClassLoader();

        if (config instanceof EnterpriseArchive) {
            // initialize loggers before libraries
            ((XMLServerConfig) config).initDynamicLoggers(this.libraryClassLoader,
                            false, false, null /* before libraries */);
        }

        // The container's libraries and preInit come before the user managers, which are loaded
        // below with the beans loader that the container supplies.
        this.ejbContainer.initLibraries(config.getEJBContainerConfig());
        this.ejbContainer
                .preInit(config.getEJBContainerConfig(), installation);

        // load usermanagers and check the validity of config before datasources
        // as it may be needed
        ((XMLServerConfig) this.config).initUserManagers(getBeansClassLoader());
        // Only the default application installs its sensitive manager as the global one.
        if (this == server.getDefaultApplication()) {
            SecuritySensitive.setGlobal(((XMLServerConfig) this.config)
                    .getSensitiveManager());
        }
        // Connector archives are only loaded here; their connection managers are created at the
        // start of postInit.
        if ((config.getConnectorArchives() != null)
                && (!config.getConnectorArchives().isEmpty())) {
            this.connectorArchives = loadConnectors(config);
        }

        if (ApplicationServer.DEBUG) {
            System.out.println("Application: this.name = " + this.name);
            System.out.println("Application: config.getDataSourceConfigs() = "
                    + config.getDataSourceConfigs());
            System.out
                    .println("Application: config.getDataSourceConfigs()--before initDataSources = "
                            + config.getDataSourceConfigs().size());
        }

        // An empty list skips initDataSources, and only initDataSources unbinds earlier data
        // sources, so bindings from a previous configuration then remain.
        if (!config.getDataSourceConfigs().isEmpty()) {
            initDataSources(config.getDataSourceConfigs());
        }

        if (ApplicationServer.DEBUG) {
            System.out
                    .println("Application: config.getDataSourceConfigs()--AFTER initDataSources = "
                            + config.getDataSourceConfigs().size());
        }

        // An empty list skips setMailSessions, so sessions bound by a previous configuration
        // remain bound.
        if (!config.getMailSessions().isEmpty()) {
            setMailSessions(config.getMailSessions());
        }

        // The superclass configuration runs after the bindings above exist; the logger, when there
        // is one, is then given this application as its context.
        super.setConfig(config);

        if (logger != null) {
            logger.setContext(this);
        }
        // Taken from the config here; postInit may replace it with the parent's manager.
        this.userManager = config.getUserManager();
    }

    /**
     * Starts connectors and the ejb container, deploys and starts the
     * application clients, binds the application services and initializes
     * the web modules.
     * 
     * @param config
     * @param installation
     * @throws InstantiationException
     */
    public void postInit(ApplicationConfig config,
            ApplicationInstallation installation)
            throws InstantiationException {
        // Running clients are stopped first, since they may be started again below against the new
        // configuration; this also empties the clients map.
        this.stopClients();

        ThreadState.getCurrentState();

        // Connection managers bind their factories before the EJB container's postInit runs. The
        // archive list is dropped afterwards, so a later postInit without a new preInit does not
        // create them again.
        if (connectorArchives != null) {
            initConnectors(connectorArchives);
        }
        connectorArchives = null;

        // unlockJars runs even when the container's postInit throws.
        try {
            this.ejbContainer.postInit(config.getEJBContainerConfig(),
                    installation);
        } finally {
            this.ejbContainer.unlockJars();
        }

        if (config instanceof EnterpriseArchive) {
            // initialize loggers after libraries
            ((XMLServerConfig) config).initDynamicLoggers(getBeansClassLoader(),
                    false, true, this /* after libraries */);
        }

        // deploy the application clients
        Collection clients = config.getClients();
        Iterator it = clients.iterator();
        // For each client module: when the assembly context can report modification times, decide
        // whether it needs deploying and deploy it; then auto-start it if configured; then
        // register its MBean.
        while (it.hasNext()) {
            ClientModule client = (ClientModule) it.next();

            // first see if we need to autodeploy.
            if (config.getContext() instanceof LastModifiedContainer) {
                boolean investigate = false;
                String path = null;

                // A packed client is dated by its jar; an unpacked one by its descriptor, e.g.
                // 'client' is dated by 'client/META-INF/application-client.xml'.
                if (client.getPath().endsWith(".jar")) {
                    path = client.getPath();
                } else {
                    path = client.getPath() + "/META-INF/application-client.xml";
                }

                try {
                    // check both the config context and the deployment
                    // context; the deployed client may have been deleted
                    // from the deployment context.

                    long lastModified = ((LastModifiedContainer) config.getContext())
                            .getLastModified(path);
                    long deploymentLastModified = ((LastModifiedContainer) config
                            .getDeploymentContext()).getLastModified(client
                            .getPath());

                    // Example: lastModified 500, deploymentTime 400 and deployed copy 450 give a
                    // redeploy; with the deployed copy at 600 nothing happens. A time of zero or
                    // less always triggers a redeploy, as does an IOException from either lookup.
                    if ((lastModified > client.getDeploymentTime()
                            && lastModified > deploymentLastModified)
                            || (lastModified <= 0)) {
                        // we have to redeploy
                        investigate = true;
                    }

                } catch (IOException e) {
                    investigate = true;
                }

                if (investigate) {
                    // try opening the client and getting a deployment code.

                    try {
                        // The client archive is read with the beans loader, and any alternate
                        // descriptor is resolved against the enterprise archive, before deployment
                        // data is built.
                        ApplicationClientArchive archive = config
                                .getClientArchive(client.getPath(),
                                        getBeansClassLoader());

                        // initialize the client. We will need it here as well.
                        if (client.getAltDD() != null) {
                            String absoluteAltDD = ((EnterpriseArchive) this
                                    .getConfig()).absoluteAltDD(client
                                    .getAltDD());
                            archive.setAltDD(absoluteAltDD);
                        }

                        archive.init();

                        Context deploymentContext = this.config
                                .getDeploymentContext();
                        Context clientContext = null;

                        try {
                            // will succeed unless this is the first time.
                            clientContext = (Context) deploymentContext.lookup(client.getPath());
                        } catch (NameNotFoundException e1) {
                            try {
                                clientContext = deploymentContext.createSubcontext(client.getPath());
                            } catch (NamingException ne) {
                                throw new InstantiationException(
                                        "Error create context for "
                                                + client.getPath() + " : "
                                                + ne.getMessage());
                            }
                        } catch (NamingException e1) {
                            throw new InstantiationException(
                                    "Error lookup  context for " + client.getPath()
                                            + " : " + e1.getMessage());
                        }

                        // setup the deployment context...
                        archive.setDeploymentContext(clientContext);

                        // create the deployment descriptor, using deployment
                        // data from the application configuration if there is
                        // any.

                        String reason;
                        // Deployment data stored in the application config under '<path>.jar'
                        // replaces the generated defaults.
                        Object deplData = this.config
                                .getExtraParam(client.getPath() + ".jar");

                        if (deplData == null) {
                            reason = archive.initDeployment();
                        } else {
                            reason = archive
                                    .initDeployment(((String) deplData)
                                            .getBytes());
                        }
                        archive.storeDeployment();

                        // Deployment runs when initDeployment returns a reason or the client
                        // declares mail sessions; otherwise only the deployment time and the
                        // application's deployment data are saved below.
                        if (reason != null || (archive.getMailSessions() != null
                                && archive.getMailSessions().size() != 0)) {
                            System.out.print("Auto-deploying "
                                    + client.getPath() + " (" + reason + ")... ");
                            System.out.flush();

                            try {
                                String clientName = getClientName(client.getPath());
                                // The client is pointed at the IIOP endpoint when IIOP is enabled
                                // for the application; otherwise at the RMI server's port and host
                                // name, or at port 23791 on localhost when there is no RMI server.
                                archive
                                        .setIiopEnabled(this._applicationConfigReference
                                                .getEnableIIOP());
                                int port = -1;
                                String host = null;
                                if (this._applicationConfigReference
                                        .getEnableIIOP()) {
                                    OC4JORB orb = (OC4JORB) (Object) IIOPUtil.getORB(false);
                                    IIOPServerConfig config_ = orb.getConfig();
                                    port = config_.getPort();
                                    host = config_.getHost();
                                } else {
                                    port = server.rmiServer == null ? 23791
                                            : server.rmiServer.getConfig()
                                                    .getPort();
                                    host = server.rmiServer == null ? "localhost"
                                            : server.rmiServer.getConfig()
                                                    .getAddress()
                                                    .getHostName();
                                }
                                // The deployment context is passed only when the archive keeps a
                                // separate deployment context and the assembly is an in-memory
                                // archive; otherwise null is passed.
                                archive
                                        .deploy(
                                                new ApplicationResourceFinder(this),
                                                this.getName(),
                                                host,
                                                port,
                                                ((EnterpriseArchive) config).isSeparateDeploymentContext()
                                                        && config.getContext() instanceof MemoryArchiveContext ? config
                                                        .getDeploymentContext()
                                                        : null, clientName);

                                if (((EnterpriseArchive) config).isSeparateDeploymentContext()
                                        && config.getContext() instanceof MemoryArchiveContext) {
                                    try {
                                        System.out
                                                .print("(wrote deployed archive to "
                                                        + config.getDeploymentContext().getNameInNamespace()
                                                        + File.separatorChar
                                                        + clientName + ") ");
                                        System.out.flush();
                                    } catch (NamingException e) {
                                    } // unused does not matter.
                                }

                            } catch (IOException e) {
                                // An IO failure while deploying is printed and logged but does not
                                // stop postInit; the deployment time is still recorded afterwards.
                                System.err.println("IO Error deploying "
                                        + client.getPath() + ": "
                                        + e.getMessage());
                                log("IO Error deploying " + client.getPath()
                                        + ": " + e.getMessage());
                            }
                            System.out.println("done.");
                            log("Auto-deploying " + client.getPath() + "... done.");
                        }

                        // record the fact that this is when we deployed the
                        // client.
                        client.setDeploymentTime(((LastModifiedContainer) config
                                .getContext()).getLastModified(path));

                        // save the changes to the application just deployed to
                        ((EnterpriseArchive) this.config).storeDeployment();

                    } catch (InstantiationException e) {
                        // Any other deployment failure aborts postInit, with the client path added
                        // to the message.
                        e.printStackTrace();
                        throw new InstantiationException(
                                "Error auto-deploying application-client at "
                                        + client.getPath() + ": "
                                        + e.getMessage());
                    } catch (IOException e) {
                        throw new InstantiationException(
                                "Error loading application-client at "
                                        + client.getPath() + ": "
                                        + e.getMessage());
                    }
                }

            }

            // Auto-start skips a path already in the clients map; stopClients emptied that map at
            // the start of postInit, so this only skips a path listed twice.
            if (client.getAutoStart()
                    && (this.clients == null || !this.clients
                            .containsKey(client.getPath()))) {
                try {
                    // Auto-start needs a configured user name that exists in the current user
                    // manager; either one missing aborts postInit with an InstantiationException.
                    if (client.getUsername() == null) {
                        throw new InstantiationException(
                                "No user specified for application-client "
                                        + client.getPath()
                                        + ", needed when auto-start=\"true\"");
                    }

                    User user = this.getUserManager().getUser(
                            client.getUsername());

                    if (user == null) {
                        throw new InstantiationException(
                                "User specified for application-client "
                                        + client.getPath()
                                        + ", '"
                                        + client.getUsername() + "' not found");
                    }

                    logAndPrint("Auto-starting " + client.getPath() + "...");

                    this.startClient(client, user);

                } catch (IOException e) {
                    throw new InstantiationException("Error starting " + this
                            + ", IO Error: " + e.getMessage());
                }
            }

            // Add the Mbean
            addAppClientModuleMBean(client, config);

        }

        // point the RMI context at the beans class loader
        if (this.context.getRMIContext() != null) {
            this.context.getRMIContext().setClassLoader(getBeansClassLoader());
        }

        // bind the resource-finder to this application
        ApplicationServer.bindLocal(this.context,
                "java:comp/ResourceFinder", new ApplicationResourceFinder(this));

        // bind the administration-interface to this application
        ApplicationServer.bindLocal(this.context,
                "java:comp/Administrator",
                new DefaultApplicationAdministrator(this));

        // bind the application-client-connector to this application
        ApplicationServer.bindLocal(this.context,
                "java:comp/ApplicationClientConnector", this);

        // This replacement happens after auto-started clients have looked up their users in the
        // manager that preInit set.
        if (this.userDelegationType == 2) {
            this.userManager = this.parent.getUserManager();
        }

        // Children are reconfigured after this application's loaders and bindings are ready, since
        // a child's library loader is this application's beans loader; each child runs its own
        // full setConfig.
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                Application app = (Application) this.children.get(i);

                // re-inject this into all the children so they are properly
                // re-initialized as well
                app.setConfig(app.getConfig());
            }
        }

        // Temp directories are deleted before initHttp prepares the web-module configs.
        if (isRemoveWebModuleTempDir()) {
            this.removeTempHttpDirs();
        }
        // Builds and caches a config for every web module now, so a broken module fails postInit
        // instead of its first request.
        this.initHttp();

        // Recorded only when every step above succeeded.
        this.started = System.currentTimeMillis();

        // Registered last, replacing any earlier J2EEApplication MBean with the same object name.
        addJ2EEApplicationMBean();
    }

    /**
     * Starts an application client on this application with the given user and
     * config
     * 
     * @param definition
     *                The client that will be the target
     * @param user
     *                The user that will be bound to this application-client
     */
    public synchronized void startClient(ClientModule definition, User user)
            throws InstantiationException, IOException {
        // The archive is re-read with the current beans loader on every call. The client is
        // started before it is stored, so a start that throws leaves the clients map as it was;
        // the failure is rethrown with the client path.
        try {
            ApplicationClientArchive archive = config
                    .getClientArchive(definition.getPath(),
                            getBeansClassLoader());

            archive.init();

            ApplicationClient client = new ApplicationClient(definition, this,
                    archive, user, getBeansClassLoader());
            client.start();

            if (this.clients == null) {
                this.clients = new HashMap();
            }

            this.clients.put(definition.getPath(), client);
        } catch (InstantiationException e) {
            throw new InstantiationException("Error starting application-client "
                            + definition.getPath() + ": " + e.getMessage());
        }
    }

    /**
     * Stops all application-clients currently running on this application
     */
    public synchronized void stopClients() {
        if (this.clients == null) {
            return;
        }

        // Each running client is stopped, then the map is emptied; the map object itself is kept.
        Iterator it = this.clients.values().iterator();
        while (it.hasNext()) {
            ApplicationClient client = (ApplicationClient) it.next();
            client.stop();
        }

        this.clients.clear();
    }

    /**
     * Creates/initializes an HTTP application under the specified name
     * 
     * @param site
     *                The site that this app should be added to
     * @param name
     *                The name that this application should initiate under
     * @param root
     *                The <i>root </i> <B>URL </B> of this application
     * @param share
     *                <i>true </i> if servlets in this application should be
     *                shared with other applications
     * @param forceLoad
     *                <i>true </i> if this application should be force-loaded
     */
    public synchronized HttpApplication getHttpApplication(String name,
            String root, boolean share, long maxInactivityTime,
            boolean autocreateSession, HttpSite site, boolean forceLoad)
            throws InstantiationException {
        // check if we are sharing applications...
        HttpApplication application = null;

        // With sharing, a cached instance is returned only if it reports itself shared; otherwise
        // a new one may be built and replace it.
        if (share == true) {
            if (this.webApplications == null) {
                this.webApplications = new HashMap();
            }

            application = (HttpApplication) this.webApplications.get(name);

            if ((application != null) && application.isShared()) {
                return application;
            }
        }

        // Without forceLoad nothing is created, so a cache miss returns null.
        if (forceLoad == false) {
            return null;
        }

        this.config.getContext();

        // Null when the application has no web module by that name.
        HttpApplicationConfig config = getHttpApplicationConfig(name);
        if (config == null) {
            return null;
        }

        // A config whose URL is a local directory gets an HttpApplication, which also receives
        // autocreateSession; any other source gets a ContextHttpApplication. Example: URL
        // file:/apps/web/ that is a directory gives an HttpApplication.
        if ((((XMLConfig) config).getURL() != null) &&
                ((XMLConfig) config).getURL().getProtocol().equals("file") &&
                        new File(config.getURL().getFile()).isDirectory())
            application = new HttpApplication(this, site, config, root, name,
                    share, autocreateSession);
        else
            application = new ContextHttpApplication(this, site, config, root,
                    name, share);

        // Only shared instances are cached; callers without sharing get a fresh instance each
        // time.
        if (share) {
            this.webApplications.put(name, application);
        }

        return application;
    }

    /**
     * Returns the cached config for a web module, building it on first request from the module
     * path, the server's default web config and this application's user manager; null when the
     * module does not exist. Because the check and the creation run under
     * webApplicationConfigsLock, concurrent callers for the same name get the same config object.
     */
    public HttpApplicationConfig getHttpApplicationConfig(String name)
            throws InstantiationException {
        WebModule module = config.getWebApplication(name);

        if (module == null) {
            return null;
        }

        HttpApplicationConfig ret;

        // THIS must be a lock, so you can't remove it while upating it
        synchronized (webApplicationConfigsLock) { // for this webapplications
            if (webApplicationConfigs == null) {
                webApplicationConfigs = new NotifyingMap();
                webApplicationConfigs
                        .addCollectionModificationListener(new WebModuleCollectionModificationListener(
                                this));
            }

            HttpApplicationConfig config = (HttpApplicationConfig) webApplicationConfigs
                    .get(name);

            if (config == null) {
                config = new XMLHttpApplicationConfigContext(
                        (EnterpriseArchive) this.config, name,
                        this.config.getURL(), module.getPath(),
                        server.getConfig().getDefaultHttpApplicationConfig(),
                        null, userManager, -1, true, false)
                        .getConfiguration();

                ((HttpApplicationDescriptor) config).setName(module.getName());
                // The cache key is the lookup name, while the descriptor carries the module's own
                // name.
                webApplicationConfigs.put((Object) name, config);
            }

            ret = config;
        }
        return ret;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * Resets every HttpApplication the HTTP server holds for this application, skipping null
     * entries.
     */
    public void resetHttpApplications() throws InstantiationException {
        HttpServer httpServer = server.getHttpServer();
        List httpApplications = httpServer.getHttpApplicationsOf(this);
        Iterator iterator = httpApplications.iterator();
        while (iterator.hasNext()) {
            HttpApplication httpApplication = (HttpApplication) iterator
                    .next();
            if (httpApplication != null) {
                httpApplication.reset();
            }
        }
    }

    /**
     * Gets the <B>ApplicationServer </B> instance in which this application is
     * running.
     */
    public ApplicationServer getServer() {
        return this.server;
    }

    /**
     * Gets the classloader that all java-libraries in this application should
     * use. If the application has a parent, then the parent's
     * <i>BeansClassLoader </i> instance will be used. Otherwise the
     * application server's shared library-loader will be used.
     */
    public ClassLoader getLibraryClassLoader() {
        // The field set by preInit takes precedence; the parent and server fallbacks apply only
        // while it is null. getInternalError throws itself, so the cast and throw never complete.
        if (this.libraryClassLoader != null)
            return this.libraryClassLoader;

        if (this.parent != null) {
            if (this.parent.getBeansClassLoader() == null) {
                throw (InternalError) getInternalError("Parent beans-loader was null");
            }

            return this.parent.getBeansClassLoader();
        }

        if (this.server.getLibraryClassLoader() == null) {
            throw (InternalError) getInternalError("Server lib-loader was null");
        }

        return this.server.getLibraryClassLoader();
    }

    /**
     * Builds a class path from the Class-Path attribute of basepath+jarfilename, prefixing each
     * space-separated entry with basepath and following each with the path separator. Example with
     * basepath '/srv/' and Class-Path 'a.jar lib/b.jar' on a ':' platform:
     * '/srv/a.jar:/srv/lib/b.jar:'. Any failure, including a missing jar, manifest or attribute,
     * returns null; a jar that was opened is closed in the finally block.
     */
    public static String genClassPathFromManifest(String basepath,
            String jarfilename) {
        JarFile jf = null;
        try {
            File f = new File(basepath + jarfilename);
            jf = new JarFile(f);
            Manifest m = jf.getManifest();
            Attributes a = m.getMainAttributes();
            String cpAttr = (String) a
                    .getValue(Attributes.Name.CLASS_PATH.toString());
            StringTokenizer stk = new StringTokenizer(cpAttr);
            StringBuffer sb = new StringBuffer();
            while (stk.hasMoreTokens()) {
                sb.append(basepath);
                sb.append(stk.nextToken());
                sb.append(File.pathSeparatorChar);
            }

            return sb.toString();
        } catch (Throwable th) {
            // do nothing :
        } finally {
            if (jf != null) {
                try {
                    jf.close();
                } catch (IOException ioe) {
                }
            }
        }
        return null;
    }

    /**
     * Gets the java-classpath for this application
     */
    public String getClasspath() throws InstantiationException {
        // A top-level application starts from the JVM class path, taking the core value when
        // system properties are an ApplicationServerSystemProperties, then adds server jars and
        // the server library URLs; a child starts from its parent's full class path. In both cases
        // the EJB container's library paths are appended last.
        StringBuffer classpath = new StringBuffer();

        // Add SDK components from the server.
        if (parent == null) {
            Properties systemProperties = System.getProperties();
            if (systemProperties instanceof ApplicationServerSystemProperties) {
                classpath.append(((ApplicationServerSystemProperties) systemProperties)
                        .getCoreProperty("java.class.path"));
            } else {
                classpath.append(System.getProperty("java.class.path"));
            }
            classpath.append(File.pathSeparatorChar);

            String orionPath = this.server.getOrionPath();
            // Prefers the Class-Path listed in oc4j.jar's manifest; when that gives null, a fixed
            // list of six jars under the server path is used.
            String cp = genClassPathFromManifest(orionPath, "oc4j.jar");
            if (cp == null) {
                classpath.append(orionPath);
                classpath.append("ejb.jar");
                classpath.append(File.pathSeparatorChar);
                classpath.append(orionPath);
                classpath.append("activation.jar");
                classpath.append(File.pathSeparatorChar);
                classpath.append(orionPath);
                classpath.append("jdbc.jar");
                classpath.append(File.pathSeparatorChar);
                classpath.append(orionPath);
                classpath.append("jndi.jar");
                classpath.append(File.pathSeparatorChar);
                classpath.append(orionPath);
                classpath.append("jta.jar");
                classpath.append(File.pathSeparatorChar);
                classpath.append(orionPath);
                classpath.append("mail.jar");
                classpath.append(File.pathSeparatorChar);
            } else {
                classpath.append(cp);
            }
            // xerces.jar is added only when it exists, while the separator after it is appended
            // either way.
            if (new File(orionPath + "xerces.jar").exists()) {
                classpath.append(orionPath);
                classpath.append("xerces.jar");
            }

            classpath.append(File.pathSeparatorChar);

            // The emd jars are looked up one directory above the server path and added as a group
            // when emd-ejb.jar exists; the other four are not checked on disk.
            if (new File(orionPath + "../emd-ejb.jar")
                    .exists()) {
                classpath.append(this.server.getOrionPath() + "../emd-ejb.jar");
                classpath.append(File.pathSeparatorChar);
                classpath.append(this.server.getOrionPath()
                        + "../emd-utils.jar");
                classpath.append(File.pathSeparatorChar);
                classpath
                        .append(this.server.getOrionPath() + "../emd-http.jar");
                classpath.append(File.pathSeparatorChar);
                classpath.append(this.server.getOrionPath() + "../emd-rmi.jar");
                classpath.append(File.pathSeparatorChar);
                classpath.append(this.server.getOrionPath() + "../emd-jms.jar");
                classpath.append(File.pathSeparatorChar);
            }

            classpath.append(ConfigUtils.getClasspath(this.server
                    .getLibraryURLs()));
        } else {
            classpath.append(this.parent.getClasspath());
        }

        if (ejbContainer != null)
            ejbContainer.appendLibraryPaths(classpath);

        return classpath.toString();
    }

    /**
     * Gets a <i>DynamicClassLoaderContext </i> instance that is configured to
     * load classes out of the specified <i>url </i>. These loaders fall back
     * to the <i>BeansClassLoader </i> of this application. Loaders are cached
     * per url.
     * 
     * @param url
     *                The location to be added to a
     *                <i>DynamicClassLoaderContext </i> instance
     */
    public synchronized DynamicClassLoaderContext getDynamicClassLoaderContext(
            URL url) {
        // Synchronized, so concurrent callers for the same URL share one loader. preInit and
        // flushDynamicLoaders clear the cache; loaders handed out before that keep the old beans
        // loader as their fallback.
        DynamicClassLoaderContext loader = (DynamicClassLoaderContext) dynamicLoaders
                .get(url);

        if (loader != null) {
            return loader;
        }

        loader = new DynamicClassLoaderContext(url, getBeansClassLoader());
        dynamicLoaders.put(url, loader);

        return loader;
    }

    /**
     * Prints the given loader and then each parent until getParent returns null, between two rule
     * lines.
     */
    public static void printLoaders(ClassLoader l) {
        System.out.println("**********************************************");

        ClassLoader ll = l;

        while (ll != null) {
            System.out.println(ll.toString());
            ll = ll.getParent();
        }

        System.out.println("**********************************************");
    }

    /**
     * Gets the <i>BeansClassLoader </i> associated with this application: the
     * ejb container's loader if there is one, otherwise the library loader.
     */
    public ClassLoader getBeansClassLoader() {
        // Until the container has built its loader this is the library loader, so anything loaded
        // that early does not see the beans.
        if ((ejbContainer != null)
                && (ejbContainer.getBeansClassLoader() != null)) {
            return ejbContainer.getBeansClassLoader();
        } else {
            return getLibraryClassLoader();
        }
    }

    /**
     * Returns the security Principal associated with the calling servlet or EJB
     * component.
     */
    public Principal getCallerPrincipal() {
        return server.getCallerPrincipal();
    }

    /**
     * Performs a check of the caller's security role for the current component
     * thread
     * 
     * @param roles
     *                The role to check
     */
    public boolean isCallerInRole(String roles) {
        // Uses the user bound to the calling thread's ThreadState, so the answer depends on which
        // thread calls.
        User user = ThreadState.getCurrentState().getUser();
        return isCallerInRole(roles, user);
    }

    /**
     * Gets the <B>ApplicationContext </B> of this application.
     */
    public ApplicationContext getContext() {
        return this.context;
    }

    /**
     * Gets the <B>ApplicationServer </B> under which this application is
     * running (is an alias to getServer()).
     */
    public ApplicationServer getApplicationServer() {
        return this.server;
    }

    /**
     * Gets a string representation of this application (returns "application
     * name")
     */
    public String toString() {
        return "application " + this.name;
    }

    /**
     * Shuts down this application
     */
    public synchronized void destroy(String log) {
        // The flag is set before any teardown, so a repeated or re-entrant call returns at once,
        // even after a first call that failed partway.
        if (destroyed) {
            return;
        }

        this.destroyed = true;

        if (ApplicationServer.serverExtensionProviders != null) {
            for (int i = 0; i < ApplicationServer.serverExtensionProviders.length; i++) {
                ApplicationServer.serverExtensionProviders[i]
                        .preDestroyApplication((AttributeContainer) this.config, this);
            }
        }

        // A client that fails to close is logged and the rest of the teardown continues; the map
        // is dropped either way.
        try {
            if (clients != null) {
                Iterator it = clients.values().iterator();
                while (it.hasNext()) {
                    ApplicationClient client = (ApplicationClient) it.next();
                    client.destroy();
                }
            }
        } catch (Throwable t) {
            log("Error closing applications", t);
        }

        clients = null;

        // A reference with this application's name and no module, marked as being destroyed, makes
        // the HTTP server invalidate this application's web applications.
        HttpServer httpServer = server.getHttpServer();
        if (httpServer != null) {
            HttpApplicationReference indicator = new HttpApplicationReference(
                    this.name, null);

            indicator.setIsBeingDestroyed(true);
            httpServer.invalidateHttpApplications(indicator);
        }

        if (this.ejbContainer != null) {
            this.ejbContainer.destroy();
        }

        // Connector managers are destroyed after the superclass teardown and before this method
        // closes the logger below, since they are handed that logger.
        super.destroy(log);

        if (this.connectorManagers != null) {
            Iterator iter = connectorManagers.iterator();
            while (iter.hasNext()) {
                Object instance = iter.next();
                if (instance instanceof LoggingDestroyable) {
                    ((LoggingDestroyable) instance).destroy(this.logger);
                }
            }
        }

        // Every configured data-source location is unbound and its object destroyed; a location
        // that cannot be looked up is skipped inside destroyContextObject.
        if (this.config != null) {
            try {
                List dataSources = this.config.getDataSourceConfigs();
                for (int i = 0; i < dataSources.size(); i++) {
                    DataSourceConfig config = (DataSourceConfig) dataSources
                            .get(i);
                    if (config.getLocation() != null) {
                        destroyContextObject(config.getLocation());
                    }
                }
            } catch (InstantiationException e) {
            }
        }

        if (ApplicationServer.serverExtensionProviders != null) {
            for (int i = 0; i < ApplicationServer.serverExtensionProviders.length; i++) {
                ApplicationServer.serverExtensionProviders[i]
                        .postDestroyApplication((AttributeContainer) this.config, this);
            }
        }

        // The logger is closed only after every step that may log through it.
        if (this.logger != null) {
            this.logger.close();
            this.logger = null;
        }

        // Web-module configs are removed key by key before the field is cleared.
        this.flushWebAppConfigs();

        this.webApplicationConfigs = null;
    }

    /**
     * The object is looked up before its binding is destroyed, so it can still be shut down
     * afterwards: a LoggingDestroyable gets this application's logger, a plain Destroyable gets no
     * argument, anything else is only unbound. A failed lookup is ignored.
     */
    protected void destroyContextObject(String location) {
        try {
            ApplicationContext context = getContext();
            Object object = context.lookup(location);
            context.destroy(location);

            if (object instanceof LoggingDestroyable) {
                ((LoggingDestroyable) object).destroy(logger);
            } else if (object instanceof Destroyable) {
                ((Destroyable) object).destroy();
            }
        } catch (NamingException e) {
        }
    }

    /**
     * Gets the current configuration for this application
     */
    public ApplicationConfig getConfig() {
        return this.config;
    }

    /**
     * Initializes a data-source for use by an application
     * 
     * @param config
     *                . The configuration to use
     */
    public void initDataSource(DataSourceConfig config, PrintWriter logWriter)
            throws InstantiationException {
        // Validates, instantiates, wires, schedules and binds one data source at its location,
        // then records the location in activeDataSourceLocations. A class name and a location are
        // required.
        if (config.getClassName() == null) {
            throw new InstantiationException("No class specified for "
                    + config.getName());
        }

        String location = config.getLocation();

        if (location == null) {
            throw new InstantiationException("No location specified for "
                    + config.getName());
        }

        Object sourceObject = null;

        // Alias example: location 'jdbc/A' with source 'jdbc/B' binds the object already at jdbc/B
        // under jdbc/A as well, so the target must be bound before the alias is processed.
        if (config.getClassName().equals(
                "com.dorbevel.sql.AliasDataSource")) {
            String sourceLocation = config.getSourceLocation();

            if (sourceLocation == null) {
                throw new InstantiationException(
                        "source attribute missing for data-source "
                                + config.getLocation());
            }

            try {
                Object source = getContext().lookup(sourceLocation);
                getContext().rebind(config.getLocation(), source);
            } catch (NameNotFoundException e) {
                throw new InstantiationException("No DataSource found at "
                        + config.getSourceLocation() + " for DataSource "
                        + config.getLocation());
            } catch (NamingException e) {
                throw new InstantiationException(
                        "Naming-error binding DataSource "
                                + config.getLocation() + ": " + e.getMessage());
            }

            // when the source is an alias, skip a bunch of steps an bind it
            // directly.
            return;
        } else {
            // Other classes are loaded with the beans loader and need a public no-arg constructor.
            try {
                sourceObject = Class.forName(config.getClassName(), true,
                        getBeansClassLoader()).newInstance();
            } catch (InstantiationException e) {
                throw new InstantiationException(
                        "Unable to initialize DataSource of type "
                                + config.getClassName());
            } catch (IllegalAccessException e) {
                throw new InstantiationException(
                        "Unable to initialize DataSource of type "
                                + config.getClassName()
                                + " (not a public class)");
            } catch (ClassNotFoundException e) {
                throw new InstantiationException(
                        "Unable to find DataSource of type "
                                + config.getClassName());
            }
        }

        // Marks a type fully configured in the branches below, which then skips the generic
        // property injection of setDataSourceProperties.
        boolean handled = false;

        // The order of tests matters because one class can implement several of these interfaces:
        // XADataSource is checked first, then ConnectionPoolDataSource, then DataSource. Only the
        // server's own wrapper types get extra wiring; other implementations rely on property
        // injection further down.
        if (sourceObject instanceof XADataSource) {
            // The XA wrapper takes the DataSource bound at its source location, which must
            // therefore already be bound.
            if (sourceObject instanceof DriverManagerXADataSource) {
                DriverManagerXADataSource source = (DriverManagerXADataSource) sourceObject;

                String sourceLocation = config.getSourceLocation();

                if (sourceLocation == null) {
                    throw new InstantiationException("No sourceLocation specified for "
                                    + config.getName());
                }

                try {
                    Object rootSource = this.context.lookup(sourceLocation);

                    if (!(rootSource instanceof DataSource)) {
                        throw new InstantiationException("Object at '"
                                + sourceLocation + "' was not a DataSource");
                    }

                    source.setDataSource((DataSource) rootSource);
                } catch (NamingException e) {
                    throw new InstantiationException(e.getMessage());
                }
            }
        } else if (sourceObject instanceof ConnectionPoolDataSource) {
            // The pool wrapper likewise takes the DataSource already bound at its source location;
            // any other object there is rejected.
            if (sourceObject instanceof DriverManagerConnectionPoolDataSource) {
                DriverManagerConnectionPoolDataSource source = (DriverManagerConnectionPoolDataSource) sourceObject;

                String sourceLocation = config.getSourceLocation();

                if (sourceLocation == null) {
                    throw new InstantiationException("No source-location specified for "
                                    + config.getName());
                }

                try {
                    Object ordinarySource = this.context.lookup(sourceLocation);

                    if (ordinarySource instanceof DataSource) {
                        source
                                .setDataSource((DataSource) ordinarySource);
                    } else {
                        throw new InstantiationException("source-location for connection-pool datasource ("
                                + sourceLocation
                                + ") did not contain a javax.sql.DataSource");
                    }
                } catch (NamingException e) {
                    throw new InstantiationException(e.getMessage());
                }
            } else if (config.getClassName().equals(
                    "oracle.jdbc.pool.OracleConnectionPoolDataSource")) {
                // default case in this block, just pass it down
            }
        } else if (sourceObject instanceof DataSource) {
            // CMT source: it optionally wraps the XADataSource at xa-source-location and records
            // that source's config for logging, initializes itself, and becomes the default CMT
            // source when it is the first one or the configured default.
            if (sourceObject instanceof OrionCMTDataSource) {
                OrionCMTDataSource source = (OrionCMTDataSource) sourceObject;

                // set some config stuff so we can use it later
                source.setConfig(config);
                source.setAppName(name);

                XADataSource xaSource = null;

                String xaSourceLocation = config.getXASourceLocation();

                if (xaSourceLocation != null) {
                    try {
                        xaSource = (XADataSource) context.lookup(xaSourceLocation);

                        source.setXADataSource(xaSource);

                        // locate the datasource configuration for logging
                        Iterator iterator = this.config.getDataSourceConfigs()
                                .iterator();
                        boolean found = false;

                        // Linear search for the config whose location equals the XA location; the
                        // first match is used.
                        while (iterator.hasNext() && !found) {
                            DataSourceConfig xaDataSourceConfig = (DataSourceConfig) iterator
                                    .next();
                            if (xaSourceLocation.equals(xaDataSourceConfig
                                    .getLocation())) {
                                found = true;
                                source.setXADataSourceConfig(xaDataSourceConfig);
                            }
                        }
                    } catch (NamingException e) {
                        throw new InstantiationException(e.getMessage());
                    } catch (ClassCastException e) {
                        throw new InstantiationException(config
                                .getSourceLocation()
                                + " did not contain an XADataSource"
                                + " as specified by xa-source-location in "
                                + config.getLocation()
                                + " (contained a "
                                + e.getMessage() + ")");
                    }
                }

                // Runs with a null XA source when no xa-source-location is configured.
                source.initFromConfig(xaSource);

                handled = true;

                // Example: configs A then B, with B named as the default. A becomes the default as
                // the first seen, then B replaces it because isDefault is true; a later C would
                // not replace B.
                if ((defaultCMTDataSource == null) || isDefault(config)) {
                    defaultCMTDataSourceConfig = config;
                    defaultCMTDataSource = source;
                }

                // With an Oracle driver the fatal error codes are registered globally in DbUtil;
                // other drivers keep them on the source.
                int codes[] = config.getFatalErrorCodes();

                if (source.isOracleDriver()) {
                    for (int i = 0; i < codes.length; i++) {
                        DbUtil.addOracleFatalErrorCode(codes[i]);
                    }
                } else {
                    source.setFatalErrorCodes(codes);
                }
            } else if (sourceObject instanceof OrionPooledDataSource) {
                // Pooled source: connection limits and the inactivity timeout apply only when
                // positive, the wait timeout only when it differs from 60000, and connections come
                // from the object at source-location, with a plain DataSource wrapped in a
                // DriverManagerConnectionPoolDataSource.
                OrionPooledDataSource source = (OrionPooledDataSource) sourceObject;

                source.setLocation(config.getLocation());

                if (logWriter != null) {
                    source.setLogWriter(logWriter);
                }

                if (config.getMaxConnections() > 0) {
                    source.setMaxConnections(config.getMaxConnections());
                }

                if (config.getMinConnections() > 0) {
                    source.setMinConnections(config.getMinConnections());
                }

                source.setCleanAvailableConnectionsThreshold(config.getCleanAvailableConnectionsThreshold());

                source.setRacEnabled(config.isRacEnabled());

                if (config.getWaitTimeout() != 60000L) {
                    source.setWaitTimeout(config.getWaitTimeout());
                }

                if (config.getInactivityTimeout() > 0) {
                    source.setTimeout(config.getInactivityTimeout());
                }

                String sourceLocation = config.getSourceLocation();

                if (sourceLocation == null) {
                    throw new InstantiationException("No sourceLocation specified for "
                                    + config.getName());
                }

                try {
                    Object ordinarySource = this.context.lookup(sourceLocation);

                    if (ordinarySource instanceof ConnectionPoolDataSource) {
                        source
                                .setDataSource((ConnectionPoolDataSource) ordinarySource);
                    } else if (ordinarySource instanceof DataSource) {
                        source
                                .setDataSource(new DriverManagerConnectionPoolDataSource(
                                        (DataSource) ordinarySource));
                    } else {
                        throw new InstantiationException("source-location for connection-pool datasource ("
                                        + sourceLocation
                                        + ") did not contain a javax.sql.DataSource or javax.sql.ConnectionPoolDataSource");
                    }
                } catch (NamingException e) {
                    throw new InstantiationException(e.getMessage());
                }
            } else if (sourceObject instanceof DriverManagerDataSource) {
                // Driver-manager source: a JDBC URL is required; if the driver class cannot be
                // instantiated the error is printed and the source is still bound.
                DriverManagerDataSource source = (DriverManagerDataSource) sourceObject;

                source.setLocation(config.getLocation());

                String url = config.getURL();

                if (logWriter != null) {
                    source.setLogWriter(logWriter);
                }

                source.setLogin(config.getUsername(), config.getPassword());

                String driver = config.getConnectionDriver();

                if (url == null) {
                    throw new InstantiationException("No JDBC URL specified for "
                                    + config.getName());
                }
                source.setURL(url);
                if (config.getStmtCacheSize() > 0) {
                    source.setCacheSize(config.getStmtCacheSize());
                }

                if (driver != null) {
                    try {
                        source.instantiateDataSourceDriver(driver,
                                getBeansClassLoader());
                    } catch (InstantiationException e) {
                        System.err.println("Error initializing data-source '"
                                + config.getLocation() + "': " + e.getMessage());
                    }
                }
            }

            // Every DataSource branch, including the CMT one, can become the default user data
            // source by the same first-or-configured rule.
            if ((defaultUserDataSource == null) || isDefault(config)) {
                defaultUserDataSourceConfig = config;
                defaultUserDataSource = (DataSource) sourceObject;
            }
        } else {
            // Objects implementing none of the three interfaces are rejected.
            throw new InstantiationException("Unknown DataSource type: "
                    + config.getClassName());
        }

        // pass the log writer and login timeout on to the data-source
        try {
            // A log writer, and with it a login timeout, reaches the source only when
            // initDataSources created one because datasource.verbose is set; SQL errors here are
            // ignored.
            if (logWriter != null) {
                if (sourceObject instanceof javax.sql.DataSource) {
                    ((javax.sql.DataSource) sourceObject)
                            .setLogWriter(logWriter);
                    if (config.getWaitTimeout() > 0) {
                        ((javax.sql.DataSource) sourceObject)
                                .setLoginTimeout(config.getLoginTimeout());
                    }
                } else if (sourceObject instanceof javax.sql.ConnectionPoolDataSource) {
                    ((javax.sql.ConnectionPoolDataSource) sourceObject)
                            .setLogWriter(logWriter);
                    if (config.getWaitTimeout() > 0) {
                        ((javax.sql.ConnectionPoolDataSource) sourceObject)
                                .setLoginTimeout(config.getLoginTimeout());
                    }
                } else if (sourceObject instanceof javax.sql.XADataSource) {
                    ((javax.sql.XADataSource) sourceObject)
                            .setLogWriter(logWriter);
                    if (config.getLoginTimeout() > 0) {
                        ((javax.sql.XADataSource) sourceObject)
                                .setLoginTimeout(config.getLoginTimeout());
                    }
                }
            }
        } catch (SQLException e) {
        }

        // set the properties of the object, if not already handled
        if (!handled) {
            // Bean properties from the config are applied to every type except the CMT source.
            setDataSourceProperties(sourceObject, config);
        }
        // The connection cache gets a fresh pool or XA data source configured with the same
        // properties, plus the connection limits when positive; SQL errors here are only printed.
        if (sourceObject instanceof oracle.jdbc.pool.OracleConnectionCacheImpl) {
            oracle.jdbc.pool.OracleConnectionCacheImpl source = (oracle.jdbc.pool.OracleConnectionCacheImpl) sourceObject;

            try {
                if (sourceObject instanceof oracle.jdbc.pool.OracleXAConnectionCacheImpl) {
                    oracle.jdbc.xa.client.OracleXADataSource ocpds = new oracle.jdbc.xa.client.OracleXADataSource();
                    setDataSourceProperties(ocpds, config);
                    ((oracle.jdbc.pool.OracleXAConnectionCacheImpl) sourceObject)
                            .setConnectionPoolDataSource(ocpds);
                    source.setConnectionPoolDataSource(ocpds);
                } else {
                    oracle.jdbc.pool.OracleConnectionPoolDataSource ocpds = new oracle.jdbc.pool.OracleConnectionPoolDataSource();
                    setDataSourceProperties(ocpds, config);
                    source.setConnectionPoolDataSource(ocpds);
                }

                if (config.getMaxConnections() > 0) {
                    source.setMaxLimit(config.getMaxConnections());
                }
                if (config.getMinConnections() > 0) {
                    source.setMinLimit(config.getMinConnections());
                }

            } catch (SQLException e) {
                System.out
                        .println("Caught SQLException in setMaxLimit or setMinLimit: "
                                + e);
            }
        }
        // Runnable sources are scheduled on the server's task manager at the configured interval,
        // as is an OracleXAPoolDataSource behind a CMT source.
        try {
            // each runnable must run running the global task manager.
            if (sourceObject instanceof Runnable) {
                server.getTaskManager().addTask((Runnable) sourceObject,
                        config.getTaskManagerInterval());
            }

            if ((sourceObject instanceof com.dorbevel.sql.OrionCMTDataSource)
                    && (((OrionCMTDataSource) sourceObject).getXADataSource() instanceof OracleXAPoolDataSource)) {
                server
                        .getTaskManager()
                        .addTask(
                                (Runnable) ((OrionCMTDataSource) sourceObject)
                                        .getXADataSource(),
                                config.getTaskManagerInterval());
            }

            // Binding comes last, so a failure in any step above leaves nothing bound at this
            // location.
            context.rebind(location, sourceObject, 0);

            if (activeDataSourceLocations == null) {
                activeDataSourceLocations = new ArrayList();
            }

            activeDataSourceLocations.add(location);
        } catch (javax.naming.NameAlreadyBoundException e) {
            // A name clash is reported with the best available description (the description, else
            // the URL, else the class) and with whatever already occupies the name.
            String desc = config.getDescription();

            if (desc == null) {
                desc = config.getURL();

                if (desc == null) {
                    desc = config.getClassName();
                }
            }

            Object other = null;
            try {
                other = this.context.lookup(config.getLocation());
            } catch (Throwable t) {
                other = "another object";
            }

            throw new InstantiationException("Unable to bind DataSource "
                    + config.getName() + " (" + desc + ") to "
                    + config.getLocation() + ": name already taken by "
                    + other);
        } catch (NamingException e) {
            throw new InstantiationException("Unable to bind DataSource "
                    + config.getName() + " to " + config.getLocation());
        }
    }

    /**
     * True only when the enterprise archive names a default data source and that name equals this
     * config's name; a null config or no configured default gives false.
     */
    private boolean isDefault(DataSourceConfig config) {
        boolean isDefaultDS = false;
        if (config != null) {
            String configuredDefaultDS = ((EnterpriseArchive) this.config)
                    .getDefaultDataSource();
            if (configuredDefaultDS != null) {
                isDefaultDS = configuredDefaultDS.equals(config.getName());
            }

        }
        return isDefaultDS;
    }

    /**
     * Uses this application's name in the dataSourceName property.
     */
    private void setDataSourceProperties(Object sourceObject,
            DataSourceConfig config) throws InstantiationException {
        setDataSourceProperties(sourceObject, config, this.name);

    }

    /**
     * Pushes config values into bean properties through ObjectUtils.setProperty, setting both
     * common spellings (port and portNumber, url and URL, user and userName), then the free-form
     * properties, so a free-form entry with the same name is applied last. Example dataSourceName
     * for class com.x.Pool in application 'shop' at 'jdbc/Main': 'com.x.Pool/shop/jdbc/Main'.
     */
    public static void setDataSourceProperties(Object sourceObject,
            DataSourceConfig config, String appName)
            throws InstantiationException {
        try {
            if (config.getHost() != null) {
                ObjectUtils.setProperty(sourceObject, "host", config.getHost(),
                        true, true);
            }

            if (config.getPort() > 0) {
                ObjectUtils.setProperty(sourceObject, "port", String
                        .valueOf(config.getPort()), true, true);
                ObjectUtils.setProperty(sourceObject, "portNumber", String
                        .valueOf(config.getPort()), true, true);
            }

            if (config.getURL() != null) {
                ObjectUtils.setProperty(sourceObject, "url",
                        config.getURL(), true, true);
                ObjectUtils.setProperty(sourceObject, "URL",
                        config.getURL(), true, true);
            }

            if (ApplicationServer.DEBUG) {
                System.out.println("Setting datsourcename  to "
                        + sourceObject.getClass().getName() + "/" + appName
                        + "/" + config.getLocation());
            }

            if (config.getLocation() != null) {
                ObjectUtils.setProperty(sourceObject, "dataSourceName",
                        sourceObject.getClass().getName() + "/" + appName + "/"
                                + config.getLocation(), true, true);
            }

            if (config.getDescription() != null) {
                ObjectUtils.setProperty(sourceObject, "description",
                        config.getName(), true, true);
            }

            if (config.getUsername() != null) {
                ObjectUtils.setProperty(sourceObject, "user",
                        config.getUsername(), true, true);
                ObjectUtils.setProperty(sourceObject, "userName",
                        config.getUsername(), true, true);
            }

            if (config.getPassword() != null) {
                ObjectUtils.setProperty(sourceObject, "password",
                        config.getPassword(), true, true);
            }

            if (config.getProperties() != null) {
                Iterator it = config.getProperties().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    ObjectUtils.setProperty(sourceObject, entry.getKey()
                            .toString(), entry.getValue().toString(), true, true);
                }
            }

            // The two pool classes also get typed limits, and the XA pool the inactivity timeout,
            // each only when positive.
            if (sourceObject instanceof oracle.jdbc.pool.OracleConnectionCacheImpl) {
                oracle.jdbc.pool.OracleConnectionCacheImpl source = (oracle.jdbc.pool.OracleConnectionCacheImpl) sourceObject;

                if (config.getMaxConnections() > 0) {
                    source.setMaxLimit(config.getMaxConnections());
                }
                if (config.getMinConnections() > 0) {
                    source.setMinLimit(config.getMinConnections());
                }
            } else if (sourceObject instanceof OracleXAPoolDataSource) {
                OracleXAPoolDataSource source = (OracleXAPoolDataSource) sourceObject;

                if (config.getMaxConnections() > 0) {
                    source.setMaxConnections(config.getMaxConnections());
                }

                if (config.getMinConnections() > 0) {
                    source.setMinConnections(config.getMinConnections());
                }

                if (config.getInactivityTimeout() > 0) {
                    source.setTimeout(config.getInactivityTimeout());
                }
            }
        } catch (SQLException e) {
            // SQL errors from the typed setters are printed; introspection and access failures
            // become InstantiationException naming the class.
            System.out
                    .println("Caught SQLException in setMaxLimit or setMinLimit: "
                            + e);
        } catch (InvocationTargetException e) {
            throw new InstantiationException(
                    "Error introspecting datasource of type "
                            + config.getClassName()
                            + ", error setting property:" + e);
        } catch (IllegalAccessException e) {
            throw new InstantiationException(
                    "Error introspecting datasource of type "
                            + config.getClassName() + ": " + e);
        } catch (IntrospectionException e) {
            throw new InstantiationException(
                    "Error introspecting datasource of type "
                            + config.getClassName());
        }
    }

    /**
     * Gets the default cmt-data-source for the application, this will return
     * the datasource that will be used if no data-source is specified for a
     * bean.
     * 
     * @return The <i>OrionCMTDataSource </i> instance that was initialized from
     *         the default data-source, or the parent's. This will return
     *         <i>null </i> if there is no default datasource.
     */
    public DataSource getDefaultCMTDataSource() {
        if (defaultCMTDataSource != null) {
            return defaultCMTDataSource;
        }

        if (this.parent != null) {
            return this.parent.getDefaultCMTDataSource();
        }

        return null;
    }

    /**
     * Gets the default user data-source for the application.
     * 
     * @return The default data-source for the application, or the parent's.
     *         This will return <i>null </i> if there is no default
     *         datasource.
     */
    public DataSource getDefaultUserDataSource() {
        if (defaultUserDataSource != null) {
            return this.defaultUserDataSource;
        }

        if (this.parent != null) {
            return this.parent.getDefaultUserDataSource();
        }

        return null;
    }

    /**
     * Same parent fallback as getDefaultCMTDataSource, so a child without data sources reports the
     * parent's default config.
     */
    public DataSourceConfig getDefaultCMTDataSourceConfig() {
        if (defaultCMTDataSourceConfig != null) {
            return defaultCMTDataSourceConfig;
        }

        if (this.parent != null) {
            return this.parent.getDefaultCMTDataSourceConfig();
        }

        return null;
    }

    public DataSourceConfig getDefaultUserDataSourceConfig() {
        if (defaultUserDataSourceConfig != null) {
            return defaultUserDataSourceConfig;
        }

        if (this.parent != null) {
            return this.parent.getDefaultUserDataSourceConfig();
        }

        return null;
    }

    /**
     * Binds all data-source configured for this application
     * 
     * @param dataSources
     *                Source configuration items to init
     */
    public void initDataSources(List dataSources)
            throws InstantiationException {
        // Stores the list for getProperCMTSourceName; the system boolean datasource.verbose gives
        // every source a log writer on standard output.
        this.dataSourceConfigs = dataSources;

        PrintWriter print = null;

        if (SystemUtils.getSystemBoolean("datasource.verbose", false)) {
            System.out.println("DataSource logwriter activated...");
            print = new PrintWriter(System.out, true);
        }

        // unbind existing entries if any.

        if (activeDataSourceLocations != null) {
            // Earlier bindings are unbound but not destroyed, so objects still held elsewhere keep
            // working; each entry is removed from the list even when its lookup fails.
            Iterator iterator = activeDataSourceLocations.iterator();

            while (iterator.hasNext()) {
                try {
                    String location = (String) iterator.next();
                    Object object = this.context.lookup(location);

                    if (object instanceof Runnable) {
                        server.getTaskManager().removeTask((Runnable) object);
                    }

                    // unbind it, but do not destroy it.
                    this.context.unbind(location);
                } catch (NamingException e) {
                }

                iterator.remove();
            }
        }

        // init the datasources as found. Interdependencies may or may not
        // get resolved

        Iterator iterator = dataSources.iterator();
        // Sources are initialized in list order, and each source-location lookup happens at once,
        // so a source that refers to another must be listed after it; the first failure aborts the
        // rest of the list.
        while (iterator.hasNext()) {
            initDataSource((DataSourceConfig) iterator.next(), print);
        }
    }

    /**
     * Gets the value of parent
     * 
     * @return the value of parent
     */
    public Application getParent() {
        return this.parent;
    }

    /**
     * Unbinds the previous sessions' locations, ignoring naming errors, removes all of this
     * application's mail MBeans, then binds each new session that has a location and registers its
     * MBean. A naming error while binding stops at that session with an InstantiationException,
     * leaving the earlier ones bound. Sessions without a location stay in the list but are bound
     * nowhere.
     */
    public void setMailSessions(List sessions) throws InstantiationException {
        if (this.mailSessions != null) {
            if (!this.mailSessions.isEmpty()) {
                for (int i = 0; i < this.mailSessions.size(); i++) {
                    try {
                        String location = ((MailSessionInfo) this.mailSessions
                                .get(i)).getLocation();
                        if (location != null) {
                            this.getContext().unbind(location);
                        }
                    } catch (NamingException e) {
                    }
                }
            }
        }

        removeAllJavaMailResourceMBeans();
        this.mailSessions = sessions;

        if (this.mailSessions != null) {
            if (!this.mailSessions.isEmpty()) {
                try {
                    MailSessionInfo info;
                    for (int i = 0; i < this.mailSessions.size(); i++) {
                        info = (MailSessionInfo) this.mailSessions.get(i);
                        if (info.getLocation() != null) {
                            this.context.rebind(info.getLocation(), info
                                    .getSession(), 0);
                            addJavaMailResourceMBean(info);
                        }
                    }
                } catch (NamingException e) {
                    throw new InstantiationException("Error binding mail-sessions: "
                                    + e.getMessage());
                }
            }
        }
    }

    /**
     * Gets the <B>EJBContainer </B> managing the EJB components for this
     * application
     */
    public EJBContainer getEJBContainer() {
        return this.ejbContainer;
    }

    /**
     * Packages this application, with its modules archived, into an in-memory
     * archive and returns its bytes.
     */
    public byte[] getDeployedArchive() {
        // Builds a self-contained copy of the application: the assembly is copied into a fresh
        // in-memory MapContext, re-read as an EnterpriseArchive with default settings, each module
        // directory is packed into an archive entry, descriptors and deployment data are written,
        // and the result is copied into a MemoryArchiveContext and serialized. As a side effect it
        // updates jndiClusteringEnabled from the rebuilt archive. Checked failures become
        // RuntimeException.
        try {
            MapContext context = new MapContext();

            ContextUtils.copy(this.config.getContext(), context);

            EnterpriseArchive archive = new EnterpriseArchive(this.getName(),
                    null /* default config */, context, null /*
                                                                 * default
                                                                 * loglevel
                                                                 */, false);

            archive.init();

            // Web modules become .war entries, EJB and client modules .jar entries.
            packageModules(archive.getWebApplications(), context, ".war");
            packageModules(archive.getEJBPackages(), context, ".jar");
            packageModules(archive.getClients(), context, ".jar");

            this.jndiClusteringEnabled = archive.isJndiClusteringEnabled();

            archive.store();

            archive.storeDeployment();

            // copy the context above into another memory context.
            MemoryArchiveContext target = new MemoryArchiveContext(
                    new byte[0], false);

            ContextUtils.copy(context, target);

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            target.writeTo(byteOut);

            return byteOut.toByteArray();
        } catch (NamingException e) {
            throw new RuntimeException("Error creating archive: " + e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException("IO Error creating archive: " + e.getMessage());
        } catch (InstantiationException e) {
            throw new RuntimeException("Error creating archive: " + e.getMessage());
        }

    }

    /**
     * Changes a bunch of modules. Will modify the path and context param to
     * reflect the changes.
     */
    protected static void packageModules(Collection modules, Context context,
            String extension) throws NamingException, IOException {
        // Only modules whose path resolves to a subcontext are packed: the directory is copied
        // into a memory archive and serialized, unbound, and the bytes are bound under the path
        // with the extension appended if missing, and the module's path is changed to match.
        // Example: 'webapp' with '.war' ends as bytes at 'webapp.war'. Modules already stored as
        // bytes are left alone.
        Iterator iterator = modules.iterator();

        while (iterator.hasNext()) {
            Module module = (Module) iterator.next();

            // only try and package into an archive if this module is a context
            if (context.lookup(module.getPath()) instanceof Context) {
                MemoryArchiveContext moduleTarget = new MemoryArchiveContext(
                        new byte[0], false);

                ContextUtils.copy((Context) context.lookup(module.getPath()),
                        moduleTarget);

                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

                moduleTarget.writeTo(byteOut);

                context.unbind(module.getPath());

                if (!module.getPath().endsWith(extension)) {
                    module.setPath(module.getPath() + extension);
                }

                context.rebind(module.getPath(), byteOut.toByteArray());
            }
        }
    }

    /**
     * Drops every cached loader; the next request for a URL builds a new one over the current
     * beans loader.
     */
    public synchronized void flushDynamicLoaders() {
        this.dynamicLoaders.clear();
    }

    /**
     * Resolves the schema for a data-source location; a null location uses the default CMT
     * config's location when there is one. Otherwise it follows the xa-source, then source,
     * locations configured here until one names a schema file; a location not configured here goes
     * to the parent, or fails without one. When the chain ends without a schema file, the schema
     * is built on and cached in the connection container of the original location, and the shared
     * 'Default' schema is returned if that raises RemoteException or SQLException.
     */
    public DatabaseSchema getDatabaseSchema(String location)
            throws InstantiationException {
        if (location == null && getDefaultCMTDataSourceConfig() != null
                && getDefaultCMTDataSourceConfig().getLocation() != null)
            return getDatabaseSchema(getDefaultCMTDataSourceConfig()
                    .getLocation());

        String original = location;

        // Example: 'jdbc/ejb' with xa-source 'jdbc/xa', whose source is 'jdbc/plain' with no
        // source of its own: the loop visits all three, ends with location null, and the container
        // for 'jdbc/ejb' is used.
        while (location != null) {
            DataSourceConfig source = this.config
                    .getDataSourceConfig(location);

            if (source == null) {
                if (this.parent != null) {
                    return this.parent.getDatabaseSchema(location);
                }

                throw new InstantiationException("No DataSource found at "
                        + location);
            }

            if (source.getDatabaseSchemaPath() != null) {
                return this.getConfig().getDatabaseSchema(
                        source.getDatabaseSchemaPath());
            }

            if (source.getXASourceLocation() != null) {
                location = source.getXASourceLocation();
            } else {
                location = source.getSourceLocation();
            }
        }

        try {
            // -7: any isolation level
            DataSourceConnectionContainer container = getDataSourceContainer(
                    original, -7);

            // The schema is created once per container and reused afterwards.
            if (container.getDatabaseSchema() == null) {
                container.setDatabaseSchema(new DatabaseSchema(container,
                        original));
            }

            return container.getDatabaseSchema();
        } catch (RemoteException e) {
        } catch (SQLException e) {
        }

        if (defaultSchema == null) {
            defaultSchema = new DatabaseSchema("Default");
        }

        return defaultSchema;
    }

    /**
     * Returns the datasource connection container.
     * 
     * @param location
     *                The location to load the <i>DataSourceConnectionContainer
     *                </i> from. This will return the default container if the
     *                location is specified as <i>null </i>.
     */
    public DataSourceConnectionContainer getDataSourceContainer(
            String location, int desiredIsolationLevInstallation)
            throws InstantiationException {
        // The whole lookup and creation run under dataSourceContainersLock, so concurrent callers
        // asking for the same name and level share one container.
        synchronized (dataSourceContainersLock) {
            String source = location;

            // A null location means the default CMT source; without one here the parent is asked,
            // and without a parent the call fails.
            if (source == null) {
                if (getDefaultCMTDataSourceConfig() == null) {
                    if (parent != null) {
                        return parent.getDataSourceContainer(location,
                                desiredIsolationLevInstallation);
                    }

                    throw new InstantiationException("No default cmt-datasource and no source specified");
                }

                source = getDefaultCMTDataSourceConfig().getLocation();
            }

            // An application without data-source configs of its own defers to its parent whenever
            // it has one, even for a named location.
            if (config.getDataSourceConfigs().isEmpty() && (parent != null)) {
                return parent.getDataSourceContainer(location,
                        desiredIsolationLevInstallation);
            }

            if (dataSourceContainers == null) {
                dataSourceContainers = new ArrayList();
            }

            DataSourceConnectionContainer dataSourceContainer = null;
            Iterator iterator = dataSourceContainers.iterator();

            while (iterator.hasNext()) {
                // reuse a container only if the jndi source matches and the
                // isolation level matches or any level (-7) was asked for.
                dataSourceContainer = (DataSourceConnectionContainer) iterator
                        .next();
                if (dataSourceContainer.getName().equals(source)) {
                    if (desiredIsolationLevInstallation == -7) {
                        return dataSourceContainer;
                    } else if (dataSourceContainer.getIsolationLevel() == desiredIsolationLevInstallation) {
                        return dataSourceContainer;
                    }
                }
            }

            try {
                Object sourceObject = this.context.lookup(source);

                // A plain XADataSource at the location is wrapped in a new OrionCMTDataSource; any
                // object that ends up not being a CMT source is rejected.
                if (sourceObject instanceof XADataSource) {
                    OrionCMTDataSource orionSource = new OrionCMTDataSource();
                    orionSource.setXADataSource((XADataSource) sourceObject);
                    sourceObject = orionSource;
                }

                if (sourceObject instanceof OrionCMTDataSource) {
                    dataSourceContainer = new DataSourceConnectionContainer(
                            getServer(), source, desiredIsolationLevInstallation,
                            (OrionCMTDataSource) sourceObject,
                            this.server.logger);
                } else {
                    throw new InstantiationException(source
                            + " did not contain a cmt-dataSource/ejb-datasource");
                }

                dataSourceContainers.add(dataSourceContainer);

                return dataSourceContainer;
            } catch (NameNotFoundException e) {
                // A name not bound here is retried in the parent with the caller's original
                // location, so null stays null.
                if (this.parent != null) {
                    return this.parent.getDataSourceContainer(location,
                            desiredIsolationLevInstallation);
                }

                throw new InstantiationException("Error looking up cmt-datasource at "
                                + source + " (name not found)");
            } catch (NamingException e) {
                throw new InstantiationException("Error looking up cmt-datasource at "
                                + source + ": " + e.getMessage());
            }
        }
    }

    /**
     * Asks every cached container to drop unused cache entries; the containers themselves stay in
     * the list.
     */
    public void removeDataSourceCache() {
        synchronized (dataSourceContainersLock) {
            if (dataSourceContainers == null) {
                return;
            }

            Iterator iterator = dataSourceContainers.iterator();
            while (iterator.hasNext()) {
                DataSourceConnectionContainer container = (DataSourceConnectionContainer) iterator
                        .next();

                container.removeUnusedCache(false);
            }
        }
    }

    public Application getApplication() {
        return this;
    }

    /**
     * The application is not a component, so asking it for java:comp/env always fails.
     */
    public Context getEnvironmentContext() throws NamingException {
        throw new NamingException(
                "Cannot lookup java:comp/env attributes, not in a valid component");
    }

    /**
     * Web-module configs marked as updated are removed and their HTTP applications invalidated, so
     * the next request rebuilds them. The application lock is taken only after
     * webApplicationConfigsLock is released, and neither is held while invalidating.
     */
    public void checkForComponentUpdates() {
        // Example: cached configs for 'shop' and 'admin' where only 'shop' reports isUpdated.
        // 'shop' is removed from both caches and its HTTP applications invalidated, while 'admin'
        // is untouched.
        List updated = new ArrayList();
        synchronized (webApplicationConfigsLock) {
            if (webApplicationConfigs == null) {
                return;
            }

            Iterator iterator = webApplicationConfigs.entrySet().iterator();

            // go through and see which applications has been updated.
            // delete them from the application list.

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();

                HttpApplicationConfig descriptor = (HttpApplicationConfig) entry
                        .getValue();

                if (descriptor.isUpdated()) {
                    updated.add(entry.getKey().toString());
                    // remove from the application configs.
                    iterator.remove();
                }
            }
        }

        for (int i = 0; i < updated.size(); i++) {
            String key = (String) updated.get(i);
            synchronized (this) {
                if (webApplications != null) {
                    webApplications.remove(key);
                }
            }

            if (server.getHttpServer() != null) {
                HttpApplicationReference indicator = new HttpApplicationReference(
                        getName(), key);

                server.getHttpServer().invalidateHttpApplications(indicator);
            }
        }
    }

    /**
     * Removes every entry through the map's own remove while holding the lock, leaving an empty
     * map, or does nothing when no map exists; destroy clears the field afterwards.
     */
    public void flushWebAppConfigs() {
        synchronized (webApplicationConfigsLock) {
            if (webApplicationConfigs == null) {
                return;
            }

            Object[] keys = webApplicationConfigs.keySet().toArray();
            for (int n = 0; n < keys.length; n++) {
                webApplicationConfigs.remove(keys[n]);
            }
        }
    }

    /**
     * Flushes the cache for an application
     */
    public void flushCache() {
        // Flushes the beans loader's cache when it is a ContextClassLoader, then the EJB
        // container's, so it needs the container that preInit creates.
        if (getBeansClassLoader() instanceof ContextClassLoader) {
            ((ContextClassLoader) getBeansClassLoader()).flushCache();
        }

        this.ejbContainer.flushCache();
    }

    /**
     * Declared to return Object so callers can write throw (InternalError) getInternalError(...);
     * it never returns, since it throws the InternalError itself.
     */
    public static Object getInternalError(String message) {
        throw new InternalError(message);
    }

    /**
     * Add a child
     */
    public void addChild(Application child) {
        if (children == null) {
            children = new ArrayList();
        }

        children.add(child);
    }

    /**
     * Removes a child
     */
    public void removeChild(Application child) {
        if (children == null) {
            return;
        }

        children.remove(child);
    }

    /**
     * Dynamic class lookups go through the beans loader, so they see EJB classes and libraries.
     */
    protected Class getDynamicClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, getBeansClassLoader());
    }

    /**
     * Maps a location to the one that holds a CMT source; null stays null. A location that already
     * holds an OrionCMTDataSource is returned; otherwise a config whose xa-location equals it and
     * that has an ejb-location yields that ejb-location. Example: a config with xa-location
     * 'jdbc/xa' and ejb-location 'jdbc/ejb' maps 'jdbc/xa' to 'jdbc/ejb'. A naming error, or
     * having no configs here, defers to the parent; otherwise the location comes back unchanged.
     */
    public String getProperCMTSourceName(String sourceLocation) {
        if (sourceLocation == null) {
            return null;
        }

        if (dataSourceConfigs != null) {
            try {
                if (context.lookup(sourceLocation) instanceof OrionCMTDataSource) {
                    return sourceLocation;
                }

                Iterator iterator = dataSourceConfigs.iterator();
                while (iterator.hasNext()) {
                    DataSourceConfig config = (DataSourceConfig) iterator
                            .next();

                    if ((config.getXALocation() != null)
                            && (config.getXALocation().equals(sourceLocation))) {
                        if (config.getEJBLocation() != null) {
                            return config.getEJBLocation();
                        }
                    }
                }
            } catch (NamingException e) {
                if (parent != null) {
                    return parent.getProperCMTSourceName(sourceLocation);
                }
            }
        } else if (parent != null) {
            return parent.getProperCMTSourceName(sourceLocation);
        }

        return sourceLocation;
    }

    /**
     * Each code source gets an ApplicationPermissionCollection for this application; for a file
     * URL, read access is added for the path itself and, through the '-' wildcard, for everything
     * below it. Example: file:/apps/lib gives read on '/apps/lib' and '/apps/lib/-'.
     */
    public PermissionCollection getPermissions(URL url) {
        ApplicationPermissionCollection permissions = new ApplicationPermissionCollection(
                this);

        if ((url != null) && (url.getProtocol().equals("file"))) {
            permissions.add(new FilePermission(new File(url.getFile())
                    .getAbsolutePath(), "read"));

            permissions.add(new FilePermission(new File(url.getFile())
                    .getAbsolutePath()
                    + File.separator + "-", "read"));
        }

        return permissions;
    }

    public ProtectionDomain getProtectionDomain(URL url) {
        // A code source with no certificates, paired with getPermissions for the same URL.
        CodeSource source = new CodeSource(url, (Certificate[]) null);

        return new ProtectionDomain(source, getPermissions(url));
    }

    /**
     * Serves a client jar, or a jar listed in some client's manifest Class-Path, to a remote
     * client. It returns RemoteData without bytes when the caller's time matches the stored one,
     * RemoteData with bytes and the stored time when the jar is permitted, and null when it is not
     * permitted or a naming error occurs.
     */
    public RemoteData getJar(String jarName, long lastModified)
            throws IOException {
        boolean pass = false;

        long lastModifiedN = 0;

        Collection clients = this.config.getClients();

        Iterator iterator = clients.iterator();
        boolean clientMatch = false;
        while (iterator.hasNext()) {
            ClientModule client = (ClientModule) iterator.next();

            // A jar that is itself a client module is always permitted.
            if (client.getPath().equals(jarName)) {
                // so, this is a client in this app, so
                // we will let it slide.
                clientMatch = true;
                pass = true;
                break;
            }
        }

        try {
            Object object = null;

            // Empty or absolute names and names containing '..' are rejected before any lookup;
            // this IllegalArgumentException is not caught below and reaches the caller.
            if ((jarName.length() == 0) || jarName.startsWith("/")
                    || (jarName.indexOf("..") >= 0)
                    || (jarName.startsWith(File.separator))) {
                throw new IllegalArgumentException("Illegal name: " + jarName);
            }

            // With a separate deployment context the deployed copy, looked up by its base name
            // from getClientName, is tried first; a naming error there falls through to the
            // assembly context.
            if (((EnterpriseArchive) this.config).isSeparateDeploymentContext()) {
                try {
                    if ((this.config.getDeploymentContext() instanceof LastModifiedContainer)) {
                        // Times are compared after integer division by 1000, so values that differ
                        // only in their last three digits match: 1234567 and 1234999 both give
                        // 1234. A match with a positive caller time returns without data, meaning
                        // the caller's copy is current.
                        lastModifiedN = ((LastModifiedContainer) this.config
                                .getDeploymentContext())
                                .getLastModified(getClientName(jarName));

                        // we want to check this as early as possible,
                        // so we can avoid doing the rest of
                        // the work.
                        if (((lastModified / 1000) == (lastModifiedN / 1000))
                                && (lastModified > 0)) {
                            return new RemoteData(null, lastModified);
                        }
                    }

                    object = this.config.getDeploymentContext().lookup(
                            getClientName(jarName));
                } catch (NamingException e) {
                } catch (InstantiationException e) {
                    throw new IOException("Error accessing deployment directory: "
                                    + e.getMessage());
                }
            }

            // Falls back to the assembly context when the deployment context gave nothing; here
            // the time check does not require a positive caller time.
            if (object == null) {
                if ((this.config.getContext() instanceof LastModifiedContainer)) {
                    lastModifiedN = ((LastModifiedContainer) this.config
                            .getContext()).getLastModified(jarName);

                    if ((lastModified / 1000) == (lastModifiedN / 1000)) {
                        return new RemoteData(null, lastModified);
                    }
                }

                if (this.config.getContext() != null) {
                    object = this.config.getContext().lookup(jarName);
                }
            }

            // don't check further until we have to, so we keep from doing
            // unneccesary work.
            if (!clientMatch) {
                // A jar that is not a client is permitted only if some client's manifest
                // Class-Path lists it; a hit is cached in verifiedClientFriendJars, and the scan
                // runs under this instance's monitor.
                synchronized (this) {
                    if (this.verifiedClientFriendJars == null) {
                        this.verifiedClientFriendJars = new ArrayList();
                    }

                    if (!this.verifiedClientFriendJars
                            .contains(jarName)) {
                        // see if the Class-Path of a client contains the
                        // jar we are asking for.

                        iterator = this.config.getClients()
                                .iterator();

                        // Any failure while reading one client's manifest just skips that client.
                        while (iterator.hasNext() && pass == false) {
                            try {
                                ClientModule client = (ClientModule) iterator
                                        .next();

                                ContextLocation location = new ContextLocation();
                                location.context = ContextUtils.getContext(
                                        this.config.getContext(), client
                                                .getPath(), true);

                                if (location.context != null) {
                                    String path = location
                                            .getManifestAttribute(Attributes.Name.CLASS_PATH);

                                    if (path != null) {
                                        // The match must be a whole entry, bounded by the start or
                                        // a space before it and by the end or a space after it.
                                        // Example: Class-Path 'lib/x.jar util.jar' with jarName
                                        // 'util.jar' gives index 10; the character at 9 is a space
                                        // and 10 equals 18 minus 8, so it passes, whereas
                                        // 'myutil.jar' alone would fail the check before the name.
                                        int idx = path.indexOf(jarName);

                                        if (idx >= 0) {
                                            // the name must be delimited by
                                            // spaces or the ends of the
                                            // Class-Path value.
                                            if ((idx == 0)
                                                    || (path.charAt(idx - 1) == ' ')) {
                                                // get the ending charecters
                                                if ((idx == (path.length() - jarName
                                                        .length()))
                                                        || (path
                                                                .charAt(idx
                                                                        + jarName.length()) == ' ')) {
                                                    pass = true;
                                                    this.verifiedClientFriendJars
                                                            .add(jarName);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                            }
                        }
                    } else {
                        pass = true;
                    }
                }
            } else {
                pass = true;
            }

            if (pass == false) {
                return null;
            }

            // Only byte content is served; a directory, or a permitted name for which nothing was
            // found, raises IllegalArgumentException.
            if (object instanceof byte[]) {
                byte[] data = (byte[]) object;

                return new RemoteData(data, lastModifiedN);
            } else {
                throw new IllegalArgumentException("Only jars are downloadable, not directories");
            }

        } catch (NameNotFoundException e) {
        } catch (NamingException e) {
        }

        return null;
    }

    /**
     * Class bytes and their freshness check come from the EJB container.
     */
    public RemoteData getClassData(String name, long lastModified)
            throws IOException {
        return this.ejbContainer.getClassData(name, lastModified);
    }

    public ClassLoader getClassLoader() {
        return getBeansClassLoader();
    }

    /**
     * Appends a bracketed product tag after every occurrence of each of two package prefixes, so
     * stack traces printed for HTTP requests carry it.
     */
    public String serverEncode(String stacktrace) {
        stacktrace = StringUtils.replace(stacktrace, "com.dorbevel",
                "com.dorbevel[Oracle Application Server Containers for J2EE 10g (10.1.2.0.2)]");
        stacktrace = StringUtils.replace(stacktrace, "com.norradex",
                "com.norradex[Oracle Application Server Containers for J2EE 10g (10.1.2.0.2)]");
        return stacktrace;
    }

    /**
     * When the calling thread is serving an HTTP request bound to a web application, the trace is
     * captured as text, passed through serverEncode and that application's jspPageNameEncode, and
     * chained SQLException causes are printed recursively the same way; otherwise the plain trace
     * is written unchanged.
     */
    public void printStackTrace(Throwable throwable, PrintWriter out) {
        ThreadState state = ThreadState.getCurrentState();
        if (state.applicationThread == null
                || state.applicationThread.httpHandler == null
                || state.applicationThread.httpHandler.request
                        .getApplication() == null) {
            throwable.printStackTrace(out);
        } else {
            try {
                ByteArrayOutputStream textOut = new ByteArrayOutputStream();
                throwable.printStackTrace(new PrintWriter(textOut, true));

                textOut.close();

                String exceptionString = new String(textOut.toByteArray());

                exceptionString = serverEncode(exceptionString);
                exceptionString = state.applicationThread.httpHandler.request
                        .getApplication().jspPageNameEncode(exceptionString,
                                null);

                out.print(exceptionString);

                if ((throwable instanceof SQLException)
                        && (((SQLException) throwable).getNextException() != null)) {
                    out.print("chained SQL error is; ");
                    printStackTrace(((SQLException) throwable)
                            .getNextException(), out);
                }
            } catch (IOException e) {
                log("IO error writing stacktrace", e);
            }
        }
    }

    /**
     * Gets the value of started
     * 
     * @return the value of started
     */
    public long getStarted() {
        return this.started;
    }

    /**
     * Gets the value of logger
     * 
     * @return the value of logger
     */
    public Logger getLogger() {
        return this.logger;
    }

    /**
     * Gets the secure specifier given at construction.
     * 
     * @return the value of secure
     */
    public boolean isSecure() {
        return this.secure;
    }

    public boolean isJndiClusteringEnabled() {
        return jndiClusteringEnabled;
    }

    public Context getAssemblyContext() {
        return config.getContext();
    }

    public static String getClientName(String clientName) {
        // Keeps only what follows the last '/', then what follows the last platform separator.
        // Example: 'apps/clients/c.jar' gives 'c.jar'.
        if (clientName.indexOf('/') >= 0) {
            clientName = clientName.substring(clientName.lastIndexOf('/') + 1);
        }

        if (clientName.indexOf(File.separatorChar) >= 0) {
            clientName = clientName.substring(clientName
                    .lastIndexOf(File.separatorChar) + 1);
        }

        return clientName;
    }

    /**
     * Gets the resource represented by the resource identifier
     */
    public XAResourceContainer getResource(XAResourceIdentifier identifier)
            throws XAException {
        // Resolves a transaction resource by the identifier's location; a naming failure, or
        // anything bound there that is not an XAResourceContainer, becomes an XAException.
        try {
            Object object = getContext().lookup(identifier.getLocation());

            if (!(object instanceof XAResourceContainer)) {
                throw new XAException("Resource '" + identifier.getLocation()
                        + "' not found");
            }

            return (XAResourceContainer) object;
        } catch (NamingException e) {
            throw new XAException("Resource '" + identifier.getLocation()
                    + "' not found: " + e.getMessage());
        }
    }

    /**
     * Returns <i>true </i> if this Application has been initialized
     */
    public boolean isInitialized() {
        // True once setConfig has recorded startTime, which happens before preInit runs, so it
        // stays true even if that initialization later failed.
        return startTime != 0;
    }

    /**
     * Returns <i>true </i> if this Application has been destroyed
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    public Object getDeployedJEMApplication() {
        return deployedJEMApplication;
    }

    public void setDeployedJEMApplication(Object deployedJEMApplication) {
        this.deployedJEMApplication = deployedJEMApplication;
    }

    /**
     * Get the j2eeNoun corresponding to this application server instance
     */
    public static NounIntf getJ2eeNoun() {
        // Creates the '/oc4j' noun on the first call and keeps it in the static field.
        return j2eeNoun != null ? j2eeNoun : (j2eeNoun = ApplicationServer
                .nounFactory().create("/oc4j"));
    }

    public static NounIntf getApplicationNoun(String applicationName) {
        // Creates a noun named after the application, of type 'oc4j_ear', under the server noun;
        // nothing is cached here.
        return ApplicationServer.nounFactory().create(getJ2eeNoun(),
                applicationName, "oc4j_ear");
    }

    public NounIntf getApplicationNoun() {

        // Computed on the first call and cached in appNoun for this instance.
        NounIntf appNoun = null;
        if (this.appNoun != null) {
            appNoun = this.appNoun;
        } else {
            appNoun = getApplicationNoun(this.getName());
            this.appNoun = appNoun;
        }
        return appNoun;

    }

    /**
     * Looks up a resource using resource providers.
     */
    public Object lookupResource(String name) throws NamingException,
            InstantiationException {
        // Resolves 'provider/resource' names: the part before the first slash picks one of this
        // application's resource providers, and the rest is asked of it. Example: 'mail/Session'
        // gives provider 'mail' and resource 'Session'. A name without a slash returns null. A
        // missing resource or missing provider is retried in the parent with the full name, and
        // without a parent raises NameNotFoundException.
        int index = name.indexOf('/');
        if (index < 0) {
            return null;
        }
        String subContextName = name.substring(0, index);
        ResourceProvider provider = getProvider(subContextName);

        if (provider != null) {
            name = name.substring(index + 1);

            Object o = provider.getResource(name);
            if (o == null) {
                if (parent != null) {
                    return parent.lookupResource(subContextName + "/" + name);
                } else {
                    throw new NameNotFoundException("No resource named '"
                            + name + "' found in resource provider '"
                            + subContextName + "'");
                }
            } else {
                return o;
            }
        }
        if (parent != null) {
            return parent.lookupResource(name);
        }
        throw new NameNotFoundException("No resource provider named '"
                + subContextName + "' found in application '" + getName() + "'");

    }

    /**
     * Actually looks up the provider name
     */
    public ResourceProvider getProvider(String subContextName) {
        // Linear search by name; the first match wins, and null comes back when there are no
        // providers or no match.
        if (resourceProviders == null) {
            return null;
        }
        for (int i = 0; i < resourceProviders.length; i++)
            if (subContextName.equals(resourceProviders[i].getName()))
                return resourceProviders[i];

        return null;

    }

    /**
     * The resource is bound in the application context first, so a failed bind leaves it out of
     * the map. The map is created lazily under this instance's monitor, and setConfig resets it to
     * null.
     */
    public void addResource(String name, Object resource)
            throws NamingException {
        context.bind(name, resource);

        synchronized (this) {
            if (resources == null) {
                resources = new HashMap();
            }
            resources.put(name, resource);
        }
    }

    public void initHttp() throws InstantiationException {

        // Only builds web-module configs through getHttpApplicationConfig; HttpApplication
        // instances are created later by getHttpApplication.
        Iterator webmodules = this.getConfig().getWebApplications().iterator();

        while (webmodules.hasNext()) {

            final WebModule next = (WebModule) webmodules.next();

            getHttpApplicationConfig(next.getName());

        }
    }

    /**
     * Sets the flag indicating that new webmodules should have their temp
     * directory (WEBMODULE/temp) removed first.
     */
    public final void setRemoveWebModuleTempDir() {
        removeWebModuleTempDirectory_ = true;
    }

    /**
     * Returns true if we are removing the webmodule temp directory before
     * loading a new webmodule.
     */
    public final boolean isRemoveWebModuleTempDir() {
        return removeWebModuleTempDirectory_;
    }

    /**
     * Deletes '<deployment directory><module name>/temp' for each web module when it exists; a
     * failed removal is printed and the loop goes on. Example: deployment file '/dep/shop/' and
     * module 'web' give '/dep/shop/web/temp'.
     */
    private final void removeTempHttpDirs() {
        Collection webapps = getConfig().getWebApplications();
        if ((webapps != null) && ((webapps == null) || !webapps.isEmpty())) {
            Iterator iter = webapps.iterator();
            WebModule module;
            String dir;
            File fi;
            // Get Deployment Directory
            String dpath = ((EnterpriseArchive) getConfig()).getDeploymentURL()
                    .getFile();

            while (iter.hasNext()) {
                module = (WebModule) iter.next();
                dir = dpath + module.getName() + File.separator + "temp";
                fi = new File(dir);
                if (fi.exists()) {
                    try {
                        ExtendedFile.recursiveRemove(fi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Gets the attributes of this application, adding the context if there
     * are none.
     */
    public Map getAttributes() {
        // When the superclass map is empty, the application context is put into it under
        // 'context', so later calls see that entry.
        Map map = super.getAttributes();
        if (map.isEmpty()) {
            map.put("context", getContext());
        }
        return map;
    }

    private final void addJ2EEApplicationMBean()
            throws InstantiationException {
        // Registers a new J2EEApplication MBean for this application, unregistering one already
        // under the same object name first; every JMX failure is printed and rethrown as
        // RuntimeException.
        MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
        J2EEApplication appmbean = new J2EEApplication(this, this.name);

        try {
            if (server.isRegistered(appmbean.getobjectName())) {
                server.unregisterMBean(appmbean.getobjectName());
            }

            server.registerMBean(appmbean, appmbean.getobjectName());

        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } catch (MBeanRegistrationException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } catch (InstanceAlreadyExistsException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } catch (NotCompliantMBeanException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public static void unregisterApplicationMBean(String name) {
        // Acts only when the application's MBean is registered: it is unregistered, then every
        // MBean whose J2EEApplication and J2EEServer keys match it, then every MBean in the JMX
        // domain named after the application. Example for application 'shop' in domain 'd' on
        // server 's': pattern 'd:J2EEApplication=shop,J2EEServer=s,*', then 'shop:*'.
        try {
            MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
            J2EEApplication appmbean = new J2EEApplication(null, name);

            if (server.isRegistered(appmbean.getobjectName())) {
                server.unregisterMBean(appmbean.getobjectName());
                ObjectName app = appmbean.getobjectName();
                String name2 = app.getKeyProperty("name");
                String j2eeServerName = app.getKeyProperty("J2EEServer");

                // getAllRegistered Children
                ObjectName childPattern = new ObjectName(app.getDomain()
                        + ":J2EEApplication=" + name2 + ",J2EEServer="
                        + j2eeServerName + ",*");
                Set childs = server.queryNames(childPattern, null);
                Iterator iter = childs.iterator();

                while (iter.hasNext()) {
                    server.unregisterMBean((ObjectName) iter.next());
                }

                ObjectName usermbeansPattern = new ObjectName(name + ":*");
                Set usermbeans = server.queryNames(usermbeansPattern, null);
                iter = usermbeans.iterator();

                while (iter.hasNext()) {
                    server.unregisterMBean((ObjectName) iter.next());
                }
            }

        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } catch (MBeanRegistrationException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

    }

    public final String getdeploymentDescriptor() {
        // Writes the enterprise archive's standard descriptor into memory and returns it as text
        // in the platform default encoding; an IO error is printed and gives null.
        try {
            EnterpriseArchive config = (EnterpriseArchive) this.config;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bout);
            config.writeConfig(pw);
            pw.flush();

            return bout.toString();
        } catch (IOException iox) {
            iox.printStackTrace();
        }
        return null;
    }

    public final String getproprietaryDeploymentDescriptor() {
        // Same as getdeploymentDescriptor but with the server-specific descriptor.
        try {
            EnterpriseArchive config = (EnterpriseArchive) this.config;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bout);
            config.writeOrionConfig(pw);
            pw.flush();

            return bout.toString();
        } catch (IOException iox) {
            iox.printStackTrace();
        }
        return null;
    }

    public Set getUsers() {
        // Walks this application's chain of user managers, stopping before the parent
        // application's manager set in setConfig or at the end of the chain, and returns
        // management-side objects holding each user's name and description.
        Set users = new HashSet();

        XMLServerConfig conf = (XMLServerConfig) this.config;
        UserManager stop = ((XMLServerConfig) conf).getParentUserManager();
        UserManager userManager = ((XMLServerConfig) conf).getUserManager();

        while (userManager != null && userManager != stop) {
            int userCnt = userManager.getUserCount();
            List lst = userManager.getUsers(0, userCnt);
            Iterator iter = lst.iterator();
            while (iter.hasNext()) {
                User user = (User) iter.next();
                users.add(new oracle.oc4j.admin.management.shared.User(user
                        .getName(), user.getDescription()));

            }
            userManager = userManager.getParent();
        }
        return users;
    }

    public void addUser(String username, String password, String description) {
        // Creates the user in this application's own manager and persists it: JAZN managers
        // through store, XML managers through storeToURL, any other manager only in memory. A
        // config without a user manager raises UnsupportedOperationException; every failure inside
        // the try becomes JMXRuntimeException.
        XMLServerConfig conf = (XMLServerConfig) config;
        UserManager usrmngr = conf.getUserManager();
        if (usrmngr == null) {
            throw new UnsupportedOperationException(
                    "User Manager not defined for this application");
        } else {

            try {
                User usr = usrmngr.createUser(username, password);
                if (description != null && usr != null) {
                    usr.setDescription(description);
                }
                if (usrmngr instanceof JAZNUserManager) {
                    ((JAZNUserManager) usrmngr).store();
                } else if (usrmngr instanceof XMLUserManager) {
                    ((XMLUserManager) usrmngr).storeToURL();
                }
            } catch (Exception e) {
                throw new JMXRuntimeException(e, e.getMessage());
            }
        }

    }

    public void removeUser(String username) {
        // Looks the user up in this application's own manager only; the not-found
        // JMXRuntimeException is itself caught below and wrapped in another JMXRuntimeException.
        // Persistence follows the same rules as addUser.
        XMLServerConfig conf = (XMLServerConfig) config;
        UserManager usrmngr = conf.getUserManager();
        if (usrmngr == null) {
            throw new UnsupportedOperationException(
                    "User Manager not defined for this application");
        } else {
            try {
                User usr = usrmngr.getUser(username);

                if (usr == null) {
                    throw new JMXRuntimeException("User named: " + username
                            + " does not exist.");
                } else {
                    usrmngr.remove(usr);
                    if (usrmngr instanceof JAZNUserManager) {
                        ((JAZNUserManager) usrmngr).store();
                    } else if (usrmngr instanceof XMLUserManager) {
                        ((XMLUserManager) usrmngr).storeToURL();
                    }
                }
            } catch (Exception e) {
                throw new JMXRuntimeException(e, e.getMessage());
            }
        }

    }

    public Set getGroupsForUser(String username) {
        // Collects the named user's groups from each manager in the chain up to the parent's
        // manager; managers that do not know the user are skipped.
        Set groups = new HashSet();

        XMLServerConfig conf = (XMLServerConfig) config;
        UserManager stop = ((XMLServerConfig) conf).getParentUserManager();
        UserManager userManager = ((XMLServerConfig) conf).getUserManager();

        while (userManager != null && userManager != stop) {
            User usr = userManager.getUser(username);

            if (usr != null) {

                Set set = usr.getGroups();
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    Group group = (Group) iter.next();
                    groups.add(new oracle.oc4j.admin.management.shared.Group(
                            group.getName(), group.getDescription()));
                }
            }

            userManager = userManager.getParent();
        }
        return groups;
    }

    public Set getGroups() {
        // Same chain walk as getUsers, collecting each group's name and description.
        Set groups = new HashSet();

        XMLServerConfig conf = (XMLServerConfig) config;
        UserManager stop = ((XMLServerConfig) conf).getParentUserManager();
        UserManager userManager = ((XMLServerConfig) conf).getUserManager();

        while (userManager != null && userManager != stop) {
            int groupCnt = userManager.getGroupCount();
            List lst = userManager.getGroups(0, groupCnt);
            Iterator iter = lst.iterator();
            while (iter.hasNext()) {
                Group group = (Group) iter.next();
                groups.add(new oracle.oc4j.admin.management.shared.Group(group
                        .getName(), group.getDescription()));
            }
            userManager = userManager.getParent();
        }

        return groups;
    }

    public void addGroup(String groupname, String description) {
        // Creates the group in this application's own manager and persists it under the same rules
        // as addUser.
        XMLServerConfig conf = (XMLServerConfig) config;
        UserManager usrmngr = conf.getUserManager();
        if (usrmngr == null) {
            throw new UnsupportedOperationException(
                    "User Manager not defined for this application");
        } else {
            try {
                Group grp = usrmngr.createGroup(groupname);
                if (description != null && grp != null) {
                    grp.setDescription(description);
                }
                if (usrmngr instanceof JAZNUserManager) {
                    ((JAZNUserManager) usrmngr).store();
                } else if (usrmngr instanceof XMLUserManager) {
                    ((XMLUserManager) usrmngr).storeToURL();
                }
            } catch (Exception e) {
                throw new JMXRuntimeException(e, e.getMessage());
            }
        }

    }

    public void removeGroup(String groupname) {

        // Removes an existing group from this application's own manager and persists the change as
        // addUser does.
        XMLServerConfig conf = (XMLServerConfig) config;
        UserManager usrmngr = conf.getUserManager();
        if (usrmngr == null) {
            throw new UnsupportedOperationException(
                    "User Manager not defined for this application");
        } else {
            try {
                Group grp = usrmngr.getGroup(groupname);

                if (grp == null) {
                    throw new JMXRuntimeException("Group named: " + groupname
                            + " does not exist.");
                } else {
                    usrmngr.remove(grp);
                    if (usrmngr instanceof JAZNUserManager) {
                        ((JAZNUserManager) usrmngr).store();
                    } else if (usrmngr instanceof XMLUserManager) {
                        ((XMLUserManager) usrmngr).storeToURL();
                    }
                }
            } catch (Exception e) {
                throw new JMXRuntimeException(e, e.getMessage());
            }
        }

    }

    public void addUserToGroup(String username, String groupname) {
        // Both the user and the group must exist in this application's own manager; the new
        // membership is persisted as in addUser.
        XMLServerConfig conf = (XMLServerConfig) config;
        UserManager usrmngr = conf.getUserManager();
        if (usrmngr == null) {
            throw new UnsupportedOperationException(
                    "User Manager not defined for this application");
        } else {
            try {
                User usr = usrmngr.getUser(username);

                if (usr == null) {
                    throw new JMXRuntimeException("User named: " + username
                            + " does not exist.");
                } else {
                    Group grp = usrmngr.getGroup(groupname);

                    if (grp == null) {
                        throw new JMXRuntimeException("Group named: "
                                + groupname + " does not exist.");
                    } else {
                        usr.addToGroup(grp);
                        if (usrmngr instanceof JAZNUserManager) {
                            ((JAZNUserManager) usrmngr).store();
                        } else if (usrmngr instanceof XMLUserManager) {
                            ((XMLUserManager) usrmngr).storeToURL();
                        }
                    }
                }
            } catch (Exception e) {
                throw new JMXRuntimeException(e, e.getMessage());
            }
        }

    }

    public void removeUserFromGroup(String username, String groupname) {

        // Both must exist in this application's own manager; the removal is persisted as in
        // addUser.
        XMLServerConfig conf = (XMLServerConfig) config;
        UserManager usrmngr = conf.getUserManager();
        if (usrmngr == null) {
            throw new UnsupportedOperationException(
                    "User Manager not defined for this application");
        } else {
            try {
                User usr = usrmngr.getUser(username);

                if (usr == null) {
                    throw new JMXRuntimeException("User named: " + username
                            + " does not exist.");
                } else {
                    Group grp = usrmngr.getGroup(groupname);

                    if (grp == null) {
                        throw new JMXRuntimeException("Group named: "
                                + groupname + " does not exist.");
                    } else {
                        usr.removeFromGroup(grp);
                        if (usrmngr instanceof JAZNUserManager) {
                            ((JAZNUserManager) usrmngr).store();
                        } else if (usrmngr instanceof XMLUserManager) {
                            ((XMLUserManager) usrmngr).storeToURL();
                        }
                    }
                }
            } catch (Exception e) {
                throw new JMXRuntimeException(e, e.getMessage());
            }
        }

    }

    public void addPermissionToGroup(String permissionclass,
            String permissionname, String actions, String groupname) {

        // Builds the permission reflectively, through a (String) constructor when actions is null
        // and through (String, String) otherwise. Example: 'java.io.FilePermission', '/tmp/-',
        // 'read' gives new FilePermission("/tmp/-", "read"). The one-argument Class.forName
        // resolves the class with the loader of this class. Any failure, including a class that is
        // not a Permission, becomes JMXRuntimeException.
        XMLServerConfig conf = (XMLServerConfig) config;
        UserManager usrmngr = conf.getUserManager();
        if (usrmngr == null) {
            throw new UnsupportedOperationException(
                    "User Manager not defined for this application");
        } else {

            try {
                Group grp = usrmngr.getGroup(groupname);

                if (grp == null) {
                    throw new JMXRuntimeException("Group named: " + groupname
                            + " does not exist.");
                } else {
                    Class cl = Class.forName(permissionclass);

                    Class[] params = null;
                    Object[] args = null;
                    if (actions == null) {
                        params = new Class[1];
                        params[0] = Class.forName("java.lang.String");
                        args = new Object[1];
                        args[0] = permissionname;
                    } else {
                        params = new Class[2];
                        params[0] = Class.forName("java.lang.String");
                        params[1] = Class.forName("java.lang.String");
                        args = new Object[2];
                        args[0] = permissionname;
                        args[1] = actions;

                    }

                    Constructor constr = cl.getConstructor(params);
                    Object perm = constr.newInstance(args);

                    grp.addPermission((Permission) perm);
                    if (usrmngr instanceof JAZNUserManager) {
                        ((JAZNUserManager) usrmngr).store();
                    } else if (usrmngr instanceof XMLUserManager) {
                        ((XMLUserManager) usrmngr).storeToURL();
                    }
                }
            } catch (Exception e) {
                throw new JMXRuntimeException(e, e.getMessage());
            }
        }

    }

    public void removePermissionFromGroup(String permissionclass,
            String permissionname, String actions, String groupname) {
        // Builds the permission the same way as addPermissionToGroup, passes it to the group's
        // removePermission and persists the change as addUser does.
        XMLServerConfig conf = (XMLServerConfig) config;
        UserManager usrmngr = conf.getUserManager();
        if (usrmngr == null) {
            throw new UnsupportedOperationException(
                    "User Manager not defined for this application");
        } else {

            try {
                Group grp = usrmngr.getGroup(groupname);

                if (grp == null) {
                    throw new JMXRuntimeException("Group named: " + groupname
                            + " does not exist.");
                } else {
                    Class cl = Class.forName(permissionclass);

                    Class[] params = null;
                    Object[] args = null;
                    if (actions == null) {
                        params = new Class[1];
                        params[0] = Class.forName("java.lang.String");
                        args = new Object[1];
                        args[0] = permissionname;
                    } else {
                        params = new Class[2];
                        params[0] = Class.forName("java.lang.String");
                        params[1] = Class.forName("java.lang.String");
                        args = new Object[2];
                        args[0] = permissionname;
                        args[1] = actions;

                    }

                    Constructor constr = cl.getConstructor(params);
                    Object perm = constr.newInstance(args);

                    grp.removePermission((Permission) perm);
                    if (usrmngr instanceof JAZNUserManager) {
                        ((JAZNUserManager) usrmngr).store();
                    } else if (usrmngr instanceof XMLUserManager) {
                        ((XMLUserManager) usrmngr).storeToURL();
                    }
                }
            } catch (Exception e) {
                throw new JMXRuntimeException(e, e.getMessage());
            }
        }

    }

    public final void start() {
        // Only the value of state_ changes; no component is started or stopped.
        this.state_ = 1;
    }

    public final void stop() {
        this.state_ = 3;
    }

    public final void startRecursive() {
        // Sets this application's own state only; children are not touched.
        start();
    }

    public final long getstartTime() {
        // Returns the time postInit completed, not startTime.
        return started;
    }

    public final int getstate() {
        return state_;
    }

    final void addWebModuleMBean(WebModuleCallBackIf cbackif, String path) {

        // Registers a WebModule MBean for the module path under this application's name, first
        // unregistering one already under the same object name.
        MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
        oracle.oc4j.admin.management.mbeans.WebModule temp = new oracle.oc4j.admin.management.mbeans.WebModule(
                cbackif, this.config.getName(), path);

        try {
            if (server.isRegistered(temp.getobjectName())) {
                server.unregisterMBean(temp.getobjectName());
            }

            server.registerMBean(temp, temp.getobjectName());

        } catch (MalformedObjectNameException moe) {
            moe.printStackTrace();
            throw new RuntimeException(moe.getMessage());
        } catch (MBeanRegistrationException mbreg) {
            mbreg.printStackTrace();
            throw new RuntimeException(mbreg.getMessage());
        } catch (InstanceAlreadyExistsException iaex) {
            iaex.printStackTrace();
            throw new RuntimeException(iaex.getMessage());
        } catch (InstanceNotFoundException inex) {
            inex.printStackTrace();
            throw new RuntimeException(inex.getMessage());
        } catch (NotCompliantMBeanException notComp) {
            notComp.printStackTrace();
            throw new RuntimeException(notComp.getMessage());
        }
    }

    final void removeWebModuleMBean(String path) {
        // A WebModule MBean with no callback is built only to compute the object name, which is
        // unregistered when present.
        MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
        oracle.oc4j.admin.management.mbeans.WebModule temp = new oracle.oc4j.admin.management.mbeans.WebModule(
                null, this.config.getName(), path);

        try {
            if (server.isRegistered(temp.getobjectName())) {
                server.unregisterMBean(temp.getobjectName());
            }

        } catch (MalformedObjectNameException moe) {
            moe.printStackTrace();
            throw new RuntimeException(moe.getMessage());
        } catch (MBeanRegistrationException mbreg) {
            mbreg.printStackTrace();
            throw new RuntimeException(mbreg.getMessage());
        } catch (InstanceNotFoundException inex) {
            inex.printStackTrace();
            throw new RuntimeException(inex.getMessage());
        }
    }

    private final void removeAppClientModuleMBean(String path) {
        // Builds a callback-free AppClientModule MBean only for its object name and unregisters
        // that name when present.
        MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
        AppClientModule temp = new AppClientModule(null,
                this.config.getName(), path);

        try {
            if (server.isRegistered(temp.getobjectName())) {
                server.unregisterMBean(temp.getobjectName());
            }

        } catch (MalformedObjectNameException moe) {
            moe.printStackTrace();
            throw new RuntimeException(moe.getMessage());
        } catch (MBeanRegistrationException mbreg) {
            mbreg.printStackTrace();
            throw new RuntimeException(mbreg.getMessage());
        } catch (InstanceNotFoundException inex) {
            inex.printStackTrace();
            throw new RuntimeException(inex.getMessage());
        }
    }

    private final void addAppClientModuleMBean(
            AppClientModuleCallBackIf cbackif, String path) {

        // Registers an AppClientModule MBean, first removing any registration under the same
        // object name.
        MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
        AppClientModule temp = new AppClientModule(cbackif,
                this.config.getName(), path);

        try {
            if (server.isRegistered(temp.getobjectName())) {
                this.removeAppClientModuleMBean(path);
            }

            server.registerMBean(temp, temp.getobjectName());

        } catch (MalformedObjectNameException moe) {
            moe.printStackTrace();
            throw new RuntimeException(moe.getMessage());
        } catch (MBeanRegistrationException mbreg) {
            mbreg.printStackTrace();
            throw new RuntimeException(mbreg.getMessage());
        } catch (InstanceAlreadyExistsException iaex) {
            iaex.printStackTrace();
            throw new RuntimeException(iaex.getMessage());
        } catch (NotCompliantMBeanException notComp) {
            notComp.printStackTrace();
            throw new RuntimeException(notComp.getMessage());
        }
    }

    private final void addAppClientModuleMBean(ClientModule config,
            ApplicationConfig appconfig) {

        String path = config.getPath();
        path = XMLUtils.encode(path);
        ApplicationClientArchive clientarch = null;
        // The archive is read only to serve as the MBean callback and to supply its name; read
        // errors are printed.
        try {
            clientarch = appconfig.getClientArchive(config.getPath(),
                    this.getBeansClassLoader());
        } // end of try
        catch (InstantiationException ie) {
            ie.printStackTrace();
        } // end of catch
        catch (IOException iox) {
            iox.printStackTrace();
        } // end of catch

        // When the archive could not be read, the MBean is registered with no callback under the
        // application's name.
        if (clientarch == null) {
            this.addAppClientModuleMBean(clientarch, this.getConfig().getName());
        } // end of if ()
        else {
            // A trailing '.jar' is stripped and the result quoted for use in an object name, e.g.
            // 'client.jar' becomes "client".
            String nm = clientarch.getName();
            if (nm.endsWith(".jar")) {
                int end = nm.lastIndexOf('.');
                nm = nm.substring(0, end);
            }
            nm = ObjectName.quote(nm);
            this.addAppClientModuleMBean(clientarch, nm);
        }

    }

    private final void addResourceAdapterModuleMBean(
            ResourceAdapterModuleCallBackIf cbackif, String path) {

        // Registers a ResourceAdapterModule MBean, first removing any registration under the same
        // object name.
        MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
        ResourceAdapterModule temp = new ResourceAdapterModule(cbackif,
                this.config.getName(), path);

        try {
            if (server.isRegistered(temp.getobjectName())) {
                this.removeResourceAdapterModuleMBean(path);
            }

            server.registerMBean(temp, temp.getobjectName());

        } catch (MalformedObjectNameException moe) {
            moe.printStackTrace();
            throw new RuntimeException(moe.getMessage());
        } catch (MBeanRegistrationException mbreg) {
            mbreg.printStackTrace();
            throw new RuntimeException(mbreg.getMessage());
        } catch (InstanceAlreadyExistsException iaex) {
            iaex.printStackTrace();
            throw new RuntimeException(iaex.getMessage());
        } catch (NotCompliantMBeanException notComp) {
            notComp.printStackTrace();
            throw new RuntimeException(notComp.getMessage());
        }
    }

    private final void removeResourceAdapterModuleMBean(String path) {
        // Uses this application's config name.
        this.removeResourceAdapterModuleMBean(path, this.getConfig().getName());
    }

    public static void removeResourceAdapterModuleMBean(String path,
            String appname) {
        // Static, so it needs only the application name and module path to compute and unregister
        // the object name.
        try {
            MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
            ResourceAdapterModule temp = new ResourceAdapterModule(null,
                    appname, path);
            if (server.isRegistered(temp.getobjectName())) {
                server.unregisterMBean(temp.getobjectName());
            }
        } catch (MalformedObjectNameException moe) {
            moe.printStackTrace();
            throw new RuntimeException(moe.getMessage());
        } catch (InstanceNotFoundException inex) {
            inex.printStackTrace();
            throw new RuntimeException(inex.getMessage());
        } catch (MBeanRegistrationException mbreg) {
            mbreg.printStackTrace();
            throw new RuntimeException(mbreg.getMessage());
        }
    }

    private final void removeAllResourceAdapterModuleMBeans() {
        // Unregisters every ResourceAdapterModule MBean of this application in the fixed 'oc4j'
        // domain under server 'standalone'. Example for application 'shop':
        // 'oc4j:j2eeType=ResourceAdapterModule,J2EEApplication=shop,J2EEServer=standalone,*'.
        // loadConnectors calls it before registering new ones.
        try {
            MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
            String appName = this.config.getName();
            String j2eeServerName = "standalone";
            String domain = "oc4j";

            ObjectName childPattern = new ObjectName(domain
                    + ":j2eeType=ResourceAdapterModule,J2EEApplication="
                    + appName + ",J2EEServer=" + j2eeServerName + ",*");
            Set childs = server.queryNames(childPattern, null);
            Iterator iter = childs.iterator();

            while (iter.hasNext()) {
                server.unregisterMBean((ObjectName) iter.next());
            }
        } catch (MalformedObjectNameException moe) {
            moe.printStackTrace();
            throw new RuntimeException(moe.getMessage());
        } catch (InstanceNotFoundException inex) {
            inex.printStackTrace();
            throw new RuntimeException(inex.getMessage());
        } catch (MBeanRegistrationException mbreg) {
            mbreg.printStackTrace();
            throw new RuntimeException(mbreg.getMessage());
        }
    }

    private final void addResourceAdapterModuleMBean(ConnectorArchive archive,
            ConnectorModule config) {
        // The MBean is keyed by the module's name rather than its path.
        String path = config.getName();
        addResourceAdapterModuleMBean(archive, path);
    }

    private void addJavaMailResourceMBean(JavaMailResourceCallBackIf cbackif) {
        // Keyed by the session's JNDI location under this application's name; an existing
        // registration is removed first.
        MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();

        String name = cbackif.getLocation();
        JavaMailResource temp = new JavaMailResource(cbackif, name, this
                .getConfig().getName());
        try {
            if (server.isRegistered(temp.getobjectName())) {
                this.removeJavaMailResourceMBean(name);
            }
            server.registerMBean(temp, temp.getobjectName());
        } catch (MalformedObjectNameException moe) {
            moe.printStackTrace();
            throw new RuntimeException(moe.getMessage());
        } catch (MBeanRegistrationException mbreg) {
            mbreg.printStackTrace();
            throw new RuntimeException(mbreg.getMessage());
        } catch (InstanceAlreadyExistsException iaex) {
            iaex.printStackTrace();
            throw new RuntimeException(iaex.getMessage());
        } catch (NotCompliantMBeanException notComp) {
            notComp.printStackTrace();
            throw new RuntimeException(notComp.getMessage());
        }
    }

    private void removeJavaMailResourceMBean(String name) {
        // A callback-free JavaMailResource MBean is built only to compute the object name to
        // unregister.
        try {
            JavaMailResource temp = new JavaMailResource(null, name, this
                    .getConfig().getName());
            ObjectName objName = temp.getobjectName();
            MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
            if (server.isRegistered(objName)) {
                server.unregisterMBean(objName);
            }
        } catch (MalformedObjectNameException moe) {
            moe.printStackTrace();
            throw new RuntimeException(moe.getMessage());
        } catch (InstanceNotFoundException inex) {
            inex.printStackTrace();
            throw new RuntimeException(inex.getMessage());
        } catch (MBeanRegistrationException mbreg) {
            mbreg.printStackTrace();
            throw new RuntimeException(mbreg.getMessage());
        }
    }

    public void removeAllJavaMailResourceMBeans() {
        try {
            // Same fixed domain and server as removeAllResourceAdapterModuleMBeans, matching
            // j2eeType=JavaMailResource; each name is checked again before it is unregistered.
            MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
            ObjectName childPattern = new ObjectName("oc4j:"
                    + "j2eeType=JavaMailResource,J2EEApplication="
                    + this.getConfig().getName() + ",J2EEServer="
                    + "standalone" + ",*");
            Set childs = server.queryNames(childPattern, null);
            Iterator iter = childs.iterator();
            while (iter.hasNext()) {
                ObjectName objName = (ObjectName) iter.next();
                if (server.isRegistered(objName)) {
                    server.unregisterMBean(objName);
                }
            }
        } catch (MalformedObjectNameException moe) {
            moe.printStackTrace();
            throw new RuntimeException(moe.getMessage());
        } catch (InstanceNotFoundException inex) {
            inex.printStackTrace();
            throw new RuntimeException(inex.getMessage());
        } catch (MBeanRegistrationException mbreg) {
            mbreg.printStackTrace();
            throw new RuntimeException(mbreg.getMessage());
        }
    }

    public final void addDataSource(Map configParams) {
        // Adds a DataSourceConfig built from the parameter map to the enterprise archive; IO
        // errors become JMXRuntimeException.
        DataSourceConfig dconf = new DataSourceConfig(configParams);
        EnterpriseArchive conf = (EnterpriseArchive) this.config;
        try {
            conf.addDataSource(dconf);
        } catch (IOException e) {
            throw new JMXRuntimeException(e);
        }

    }

    public final void removeDataSource(String location) {
        // Finds the first config at the given location and removes its ejb, pooled and xa
        // locations before the location itself. Example: a config at 'jdbc/A' with ejb-location
        // 'jdbc/A_ejb' leads to removing 'jdbc/A_ejb' and then 'jdbc/A'. With no match, or a null
        // location, only the location is passed on.
        EnterpriseArchive conf = (EnterpriseArchive) this.config;
        List dsconf = conf.getDataSourceConfigs();
        String xaloc = null;
        String ejbloc = null;
        String pooledloc = null;

        for (int i = 0; i < dsconf.size(); i++) {
            DataSourceConfig dsconfig = (DataSourceConfig) dsconf.get(i);
            if (location != null && location.equals(dsconfig.getLocation())) {
                xaloc = dsconfig.getXALocation();
                ejbloc = dsconfig.getEJBLocation();
                pooledloc = dsconfig.getPooledLocation();
                break;
            }
        }

        try {
            if (ejbloc != null)
                conf.removeDataSource(ejbloc);
            if (pooledloc != null)
                conf.removeDataSource(pooledloc);
            if (xaloc != null)
                conf.removeDataSource(xaloc);

            conf.removeDataSource(location);
        } catch (IOException e) {
            throw new JMXRuntimeException(e);
        }

    }

    /**
     * Adds a mail-session, stores the deployment and rebinds the mail-sessions.
     * 
     * @param location
     * @param props
     */
    public void addMailSession(String location, Properties props) {
        // Any failure, including in storing, becomes JMXRuntimeException; by then the config may
        // already hold the new session.
        MailSessionInfo mailSessInf = new MailSessionInfo(location, props);
        try {
            this.config.addMailSession(mailSessInf);

            // persist the change
            ((ServerComponent) this.config).storeDeployment();

            // Reapply Mail Session Info
            this.setMailSessions(this.config.getMailSessions());
        } catch (Exception e) {
            throw new JMXRuntimeException(e);
        }
    }

    public void removeMailSession(String location) {
        // Same steps as addMailSession: remove from the config, persist, then rebind the remaining
        // sessions through setMailSessions; failures become JMXRuntimeException.
        try {
            this.config.removeMailSession(location);

            // persist the change
            ((ServerComponent) this.config).storeDeployment();

            // Reapply Mail Session Info
            this.setMailSessions(this.config.getMailSessions());
        } catch (Exception e) {
            throw new JMXRuntimeException(e);
        }
    }

    public void setApplicationConfigReference(
            ApplicationConfigReference applicationConfigReference) {
        this._applicationConfigReference = applicationConfigReference;
    }

    public ApplicationConfigReference getApplicationConfigReference() {
        return this._applicationConfigReference;
    }
}
