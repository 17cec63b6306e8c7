package com.dorbevel.server.http;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextLocation;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.net.DynamicClassLoaderContext;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationClientContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.cluster.ClusterListener;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.deployment.SecurityRoleContainer;
import com.dorbevel.server.deployment.SecurityRoleReference;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBInputStream;
import com.dorbevel.server.ejb.EJBOutputStream;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.http.administration.HttpSessionRuntimeInfo;
import com.dorbevel.server.http.deployment.ErrorPage;
import com.dorbevel.server.http.deployment.ExpirationSetting;
import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.FilterMapping;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ListenerDescriptor;
import com.dorbevel.server.http.deployment.MimeMapping;
import com.dorbevel.server.http.deployment.ResourceCollection;
import com.dorbevel.server.http.deployment.SecurityConstraint;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.server.http.deployment.ServletMapping;
import com.dorbevel.server.http.deployment.TagLibraryUse;
import com.dorbevel.util.ArrayUtils;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.Base64Utils;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ByteStringCache;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.MarkupUtils;
import com.dorbevel.util.StringUtils;
import com.dorbevel.util.SystemUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.rmi.Remote;
import java.security.AccessController;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.j2ee.util.CompilingClassLoaderAction;
import oracle.j2ee.util.ContextClassLoaderAction;
import oracle.j2ee.util.RestrictedContextClassLoaderAction;
import oracle.jsp.oc4jojsp.Oc4jOjsp;
import oracle.jsp.parse.XMLUtil;
import oracle.jsp.parse.tldcache.ApplicationTldCacheImpl;
import oracle.jsp.parse.tldcache.GlobalTldCacheImpl;
import oracle.jsp.parse.tldcache.TldCache;
import oracle.jsp.parse.tldcache.TldUtil;
import oracle.jsp.runtimev2.JspServlet;
import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.management.callbackinterfaces.ServletCallBackIf;
import oracle.oc4j.admin.management.util.NotifyingMap;
import oracle.oc4j.server.ejb.httpSession.HttpSessionSharingSFSB;
import oracle.oc4j.server.ejb.httpSession.HttpSessionSharingSFSBHome;
import oracle.security.jazn.oc4j.JAZNUserManager;
import oracle.security.jazn.oc4j.WebSSOAuthenticator;

public class HttpApplication implements HttpSessionContext
, ServletContext, ContextContainer
, JSPPageCompilationContext, AttributeContainer
{
  /**
   * True when the platform path separator is a backslash; isLegalFileSystemPath checks names only
   * when this holds and accepts every path otherwise.
   */
  private static final boolean WINDOWS = File.separatorChar == '\\';

  /**
   * Jar and bean names that getSSOBean passes to EJBContainer.getHome to reach the home whose
   * instance map links SSO cookie ids to session-sharing beans.
   */
  public static final String HTTP_SESSION_SHARING_SFSB_JAR = "OC4JINTERNAL_httpSession.jar";
  public static final String HTTP_SESSION_SHARING_SFSB_BEAN = "WebAppsClusterBean";

  /**
   * True only when the system property http.file.allowAlias is set to false. getFileForPath then
   * refuses any path whose canonical form differs from the computed real path, and loadServlet
   * turns NoClassDefFoundError into ClassNotFoundException.
   */
  private static final boolean DISALLOW_ALIAS = !SystemUtils.getSystemBoolean("http.file.allowAlias", true);

  /**
   * When set, getResource and getRealPath(String) pass paths through unchanged instead of running
   * collapseParentDirs on them first.
   */
  private static final boolean DONT_COLLAPSE = SystemUtils.getSystemBoolean("http.file.dont.collapse", false);

  /**
   * Matches the literal 1 that writeState writes as the first value and that readState requires
   * before it reads any session.
   */
  public static final int SERIALIZATION_VERSION = 1;
  /**
   * Marker stored in jspPages while a page compiles; getJSPPageCore waits on jspPages while it
   * sees this object, and getJSP removes it and calls notifyAll when it is done.
   */
  public static final Object COMPILING_JSP = new Object();
  public static final boolean RETURN_LOGIN = false;


  /**
   * Set through http.session.debug; createSession then prints each new session id, its creation
   * time and whether the request was secure.
   */
  public static final boolean DEBUG_HTTP_SESSIONS = SystemUtils.getSystemBoolean("http.session.debug", false);
  /**
   * Mirrors the cluster service debug flag and turns on console traces in readState, writeState,
   * initDynamicLoaders and the restore error path of initDynamic.
   */
  public static final boolean PERSISTENCE_DEBUG = ClusteredHttpService.DEBUG;

    /**
     * Defaults to true. It is passed to ServletMapping.findMatch and decides whether path info for
     * a type-1 mapping is measured against the slash-trimmed path or the original path.
     */
    public static final boolean USE_CTS_PATH_INFO = SystemUtils.getSystemBoolean("oc4j.developer.useCTSPathInfo", true);
  /**
   * When set, the default session cookie path becomes "/" even for a non-root module, and
   * createSession copies the user of a same-id session found in another module of the site.
   */
  public static final boolean SHARE_AUTH_USER = SystemUtils.getSystemBoolean("oracle.authorization.share", false);

  /**
   * Lowercase and uppercase forms are both tested by isJspExtension when simple JSP mapping is on;
   * a mixed-case suffix such as .Jsp matches neither.
   */
  private static final ByteString jspextn = new ByteString(".jsp");

  private static final ByteString JSPextn = new ByteString(".JSP");

  static final ByteString SPECIFIC_END_HOLDER = new ByteString("");
  /**
   * Shared "/" that prefixes normalized patterns, gets appended for directory forms, and is the
   * URI includeFile serves under.
   */
  static final ByteString SLASH_BYTESTRING = new ByteString("/");
  /**
   * Searched for in the raw query bytes by serviceJSP before it reads the jsp_precompile
   * parameter.
   */
  static final ByteString JSP_PRECOMPILE_BYTESTING = new ByteString("jsp_precompile");
  /**
   * Request URI given to the FixPathRequestDispatcher that getRequestDispatcher returns when a
   * non-root module is asked for the empty path.
   */
  static final ByteString EMPTY_BYTESTRING = new ByteString("");

  static final byte[] SECURE_COOKIE_ATTRIBUTE = "; secure".getBytes();

  static final String DEFAULT_CHARSET_ENCODING = "ISO-8859-1";


  /**
   * internationalizeResources makes include look for a localized file and turns off both JSP
   * dispatcher shortcuts; shared is what isShared reports.
   */
  boolean shared, internationalizeResources, retrieveLocaleFromUser;
  boolean isAccessLog = true;
  /**
   * Timeout passed to every new session; 1200 applies only until the constructor replaces it with
   * config.getSessionTimeout().
   */
  int sessionTimeout = 1200;
  /**
   * Built lazily on the first getEnvironmentContext call and reused afterwards.
   */
  Context componentContext;
  /**
     * A container for the configuration of this HttpApplication
     */
    HttpApplicationConfig config;
  String defaultContentType;
  /**
   * Servlet-directory prefix; initDynamic makes it end with "/" unless it is empty.
   * getRequestDispatcher treats paths starting with it as prefix, servlet name and path info, and
   * getNamedDispatcher prepends it.
   */
  ByteString servletDir;

  protected boolean distributable;

  /**
   * Created on first use by getQueryParser and cleared on every checkSessionTimeouts pass.
   */
  public HttpQueryParser queryParser;

  /**
   * Each listener array grows by one element per add call through a copy; initDynamic sets all
   * four to null right before initDefaultServlets refills them from web.xml and the TLDs.
   */
  protected ServletContextListener[] contextListeners;
  protected ServletContextAttributeListener[] contextAttributeListeners;
  protected HttpSessionAttributeListener[] sessionAttributeListeners;
  protected HttpSessionListener[] sessionListeners;
  protected boolean initializing;
  /**
   * Copied from config.getDefaultBufferSize in the constructor; 2048 applies only before that.
   */
  protected int responseBufferSize = 2048;

  /**
   * Flat list of alternating HttpSite and JSP path entries; addRestartHook appends one pair and
   * fireRestartHooks consumes them two at a time.
   */
  protected List restartHookList;

  /**
     * List of IDs of sessions to be invalidated in this application.
     */
    protected ArrayList invalidateSessions = new ArrayList( 3 );

  /**
     * The Application to which this HttpApplication is linked.
     */
    protected Application            application;
  protected String                 defaultCharSet;
  /**
   * Name of the servlet whose mapping ServletMapping.init rejected in initServletMappings;
   * getDefaultDispatcher sends unresolved paths to it.
   */
  protected ByteString defaultServletName;
  /**
   * Cached instance for defaultServletName, dropped when it is invalidated or its class or source
   * file changes.
   */
  protected ServletInstanceInfo defaultServletInstance;



  /**
   * Directory of the JSP cache URL without a trailing slash; getJSP keeps each compiled page under
   * it as the servlet path plus ".jspCache".
   */
  protected File                   jspCacheFile;
  /**
   * Raw TLD cache setting; getJspTldCacheLevel turns it into jspTldCacheLevel, and levels below 2
   * turn on TLD caches and TLD change checks.
   */
  protected String jspCacheTlds;
  protected int                    jspTldCacheLevel;
  protected String jspTaglibLocations;

  protected boolean jspPrintNull = true;

  /**
   * With flushAllJSP set, a changed page that has beans, or any changed page when
   * flushAllJSPAtPageUpdate is also set, makes getJSP clear every cached page.
   */
  protected boolean flushAllJSP = true;
  protected boolean flushAllJSPAtPageUpdate = false;

  /**
   * Maps servlet paths to compiled JSPPage objects or to COMPILING_JSP; the map is also the
   * monitor for waiting on compilations and guards all access.
   */
  protected final HashMap          jspPages                    = new HashMap();
  protected Set compilingJSPPages = null;

  /**
   * Snapshots of WEB-INF/lib and of the unjarred TLD files, taken in initDynamicLoaders;
   * isLibUpdated and isTldUpdated compare them with the disk, using the check counters to skip
   * most calls.
   */
  protected File                   libraryContextFile;
  protected FileDependency[]       libraryContextContent;
  protected int                    libraryContextCheckCount;
  protected File                   tldContextFile;
  protected FileDependency[]       tldContextContent;
  protected int                    tldContextCheckCount;

  /**
   * Copied from config; getFilterConfig records filter class and source files for reload checks
   * only when this is set.
   */
  protected boolean                development;
  protected boolean secure;

  /**
   * Path-separator joined classpath built by initDynamicLoaders from the application classpath,
   * WEB-INF/classes, the WEB-INF/lib archives and the codebases.
   */
  String                           beansClasspath;

  /**
   * Created lazily by getTagLibContext or getDeclaredTagLibrary; reset sets it to null so the next
   * taglib lookup builds a new one.
   */
  protected TagLibraryStorage      tagLibraryStorage;

  /**
   * First loaded instances of the built-in JSPServlet and of the JspServlet type;
   * getRequestDispatcher uses them for the JSP shortcuts, and ojsp answers page-existence checks.
   */
  ServletInstanceInfo jspServletInstance;
  ServletInstanceInfo ojspServletInstance;

  JspServlet ojsp;

  private boolean destroyed;
  /**
   * Canonical file path of the document root when it is a FileContext; getRealPath and
   * isPublicPath build and check file paths against it.
   */
  private String documentRoot;
  private Context documentRootContext;
  long configLastModifiedCheckExpires;

  /**
   * Sorted mappings consulted by ServletMapping.findMatch, or null when none. mapContentTypes
   * removes extension mappings whose suffix also has a MIME entry and moves them to
   * postServletMappings.
   */
  protected ServletMapping[] servletMappings = new ServletMapping[0]; // initially empty
  protected ServletMapping[] postServletMappings;

  /**
   * Set only for clustered, distributable modules; new sessions are then ClusteredHttpSession
   * objects and context attribute changes may be replicated.
   */
  ClusteredHttpService             clusterService;
  /**
   * Welcome-file names tried in order for a directory request.
   */
  ByteString[] defaultDocument;



  // Servlet content
  HttpAuthenticator authenticator;
  Servlet accessController;

  /**
   * Parallel arrays built by initVirtualDirectories: virtualDirectory[i] is a URI prefix without
   * trailing slash and realDirectory[i] the canonical file path it maps to.
   */
  protected String[] virtualDirectory;
  protected String[] realDirectory;

  /**
   * Time of initiation.
   */
  protected long started;

  /**
   * servletInstancesLock is the backing map and the monitor for loading; servletInstances wraps it
   * in a NotifyingMap so changes reach the listener added in the constructor. Values are
   * ServletInstanceInfo objects or a plain Object placeholder while a load is in progress.
   */
  private Map servletInstancesLock = new ConcurrentReaderHashMap();
  private Map servletInstances =
        new NotifyingMap(servletInstancesLock);
  /**
   * jsp-file servlets built from the JSP engine attribute, keyed by page path, so the JSP
   * dispatcher shortcut can use the declared servlet instead of the generic engine.
   */
  private Map jspfileServletInstances = new HashMap();


  /**
   * Context-Path for the web-module plus leading "/".
   * If the context-path is the root context then it is "" (empty).
   */
  String contextPath;


  /**
   * Interval added to the current time to schedule the next modification check for cached files
   * and JSP pages.
   */
  protected long lastModifiedCheckExpires;

  /**
   * Session id ByteString to DorbevelHttpSession; access synchronizes on this map, and other
   * modules of the site read it in tryFindUser and isSessionIdInUse.
   */
  Map                              sessions                    = new HashMap();
  HttpSite                         site;

  String                           name;
  /**
   * Byte form of contextPath, set only when the path is longer than one character; a non-null root
   * makes getRequestDispatcher send the empty path to "/".
   */
  ByteString root;

  /**
   * Servlet context attributes, guarded by synchronizing on the map itself.
   */
  Map                              attributes                  = new HashMap();

  /**
   * checkActivity clears used and records lastUsed; the module counts as idle once used stays
   * false for longer than the timeout.
   */
  boolean used = true;
  long lastUsed;

  /**
   * Indexed directly by status code 1 to 999 and allocated with 1000 slots on the first such page;
   * entries with an exception type go to exceptionPages in order.
   */
  String[] errorPage;

  List exceptionPages;

  /**
   * Tracker servlets named in the descriptor; createSession services each session tracker for
   * every new session.
   */
  ServletInstanceInfo[] sessionTracker;
  ServletFilter[] orionFilter;
  ServletInstanceInfo[] requestTracker;
  /**
   * Runtime filter mappings with start and end URI parts derived from each url-pattern; catch-all
   * patterns leave both null.
   */
  RuntimeFilterMapping[] filterMappings;
  Filter securityFilter;
  boolean securityFilterInited = false;


  HttpSessionManager sessionManager;

  /**
   * Lowercased extension to ContentType, rebuilt in every initDynamic.
   */
  Map contentTypes;

  /**
   * Property name to handler ByteString, or null when the properties are unset or empty.
   */
  Map chainingHandlers;
  protected Map initParameters;

  public static final int SESSION_ID_LENGTH = 32;
  private static final byte SESSIONID_ROUTE_SEP = '.';
  /**
   * The Set-Cookie header is written as prefix, session id bytes, then suffix; the suffix carries
   * an optional Domain and the path chosen in the constructor.
   */
  protected byte[] sessionCookiePrefix;
  private StringBuffer sessionCookieSuffixBuffer;
  protected byte[] sessionCookieSuffix;

  AccessRegionSet accessRegion;


  boolean useHttpCompression = false;


  /**
   * Resolved on the first javax.servlet.context.tempdir lookup and created if missing.
   */
  private File temporaryDirectory;

  protected UserManager userManager;

  /**
   * Every context initDynamicLoaders added, in order: WEB-INF/classes, WEB-INF/lib archives, then
   * codebases.
   */
  private Context[] codebases;

  /**
   * Loader for servlets, beans, filters and listeners; it may be shared with an identical module,
   * or fall back to the application's beans loader when it holds no contexts.
   */
  private ClassLoader              fLoader;
  /**
   * WEB-INF/lib entry path to its archive context; handed to TagLibraryStorage.
   */
  private Map libraries;

  /**
   * Checked in order by getExpires; null until at least one expiration setting is configured.
   */
  protected RuntimeExpirationSetting[] expirationSettings;
  protected boolean autoJoinSession;

  protected boolean directoryBrowsingAllowed;

  /**
   * Role name to RuntimeSecurityRole, filled lazily by isUserInRole.
   */
  protected Map roles;

    /**
     * Ten slots; reset nulls them all, and isLibUpdated decrements their hit counts up to the
     * first empty slot.
     */
    protected RequestDispatcherCache[] requestDispatcherCache = new RequestDispatcherCache[10];


  /**
   * System property that, when set, replaces the context-derived session cookie path; a path given
   * in the config still wins over it.
   */
  private static final String OVERRIDE_COOKIEPATH_KEY = "oc4j.cookie.overridePath";
  private static final String m_overrideCookiePath;

  static
  {
    m_overrideCookiePath = System.getProperty(OVERRIDE_COOKIEPATH_KEY, null);
  }

  /**
   * Last ContentType matched by extension in getRequestDispatcher; it is compared byte by byte
   * first so repeated extensions skip the map lookup. reset clears it.
   */
  ContentType lastType;

  /**
   * When non-zero, createSession packs the first four bytes of the client address into session.ip.
   */
  int sessionHostmask;

  /**
   * Cache from raw and collapsed request paths to canonical File, with NULL_FILE marking paths
   * known to have no file; isLegalFileSystemPath also consults it.
   */
  private ConcurrentReaderHashMap filePaths = new ConcurrentReaderHashMap();
  private static final File NULL_FILE = new File("");


  /******* for cluster info ************************/

  private SessionAsyncInvalidateHandler sessionAsyncInvalidateHandler;


  /******* for dms **********************/
  private NounIntf noun;
  /**
   * Instrumentation nouns and phase events, each created lazily by its getter and reused
   * afterwards.
   */
  private PhaseEventIntf           resolveServletPhase;
  protected NounIntf               webNoun;
  protected NounIntf               servletsNoun;
  PhaseEventIntf                   processRequestPhase;
  PhaseEventIntf                   contextProcessRequestPhase;

  PhaseEventIntf                   resolveContextPhase;
  PhaseEventIntf                   parseRequestPhase;
  PhaseEventIntf                   sessionActivationPhase;

    /**
     * Request URI to FileInformation for small static files; bit 1 of flags marks use since the
     * last removeUnusedCacheFiles sweep.
     */
    protected final ConcurrentReaderHashMap cachedFiles = new ConcurrentReaderHashMap();
  /**
   * Same 100 KB limit that include and includeGeneric write as 100 * 1024 for caching and as their
   * copy buffer size.
   */
  static final int MAXIMUM_CACHE_SIZE = 100 * 1024;
  /**
   * Body of every 412 response sent by include and checkModifieds.
   */
  static final byte[] PRECONDITION_FAILED_MESSAGE = "<HTML><HEAD><TITLE>412 Precondition Failed</TITLE></HEAD><BODY><H1>412 Precondition Failed</H1></BODY></HTML>".getBytes();


  /**
   * Alphabet getETag uses to encode six bits per character.
   */
  private static final char[] base64CharTable = Base64Utils.getCharTable();

  /**
   * Built by initAccessController, one region per url-pattern of each constraint;
   * getProtectedRegion scans them in order, so the first match wins.
   */
  protected ProtectedRegion[] protectedRegions;

  /**
   * Filter configs by filter name, created on demand by getFilterConfig and destroyed in
   * destroyServlets.
   */
  private Map filterInstances;

  public HttpApplication(Application application, HttpSite site, HttpApplicationConfig config,
                         String p_root, String uriPathPrefix, boolean shared) throws InstantiationException
  {
    // Delegates with access logging turned on.
    this(application, site, config, p_root, uriPathPrefix, shared, true);
  }

  public HttpApplication(Application application, HttpSite site, HttpApplicationConfig config,
                         String p_root, String uriPathPrefix, boolean shared, boolean accessLog) throws InstantiationException
  {
    // Copies settings from config, builds the session cookie suffix, sets up clustering and runs
    // initDynamic; server extension providers see the object before and after the rest of the
    // setup.
    this.application = application;

    ((NotifyingMap)servletInstances).addCollectionModificationListener(new ServletInstancesCollectionModificationListener(this));

    secure = application.isSecure();
    sessionHostmask = config.getSessionHostmask();
    jspCacheTlds = config.getJspCacheTlds();
    // The level is needed by initDynamic for TLD caches, so it is computed here first.
    jspTldCacheLevel = getJspTldCacheLevel ( jspCacheTlds );
    jspTaglibLocations = config.getTaglibLocations();
    jspPrintNull = config.getJspPrintNull();
    development = config.isDevelopment();

    // Providers run before any other configuration is read.
    if (ApplicationServer.serverExtensionProviders != null)
    {
      for (int i = 0; i < ApplicationServer.serverExtensionProviders.length; i++)
        ApplicationServer.serverExtensionProviders[i].preInitHttpApplication((AttributeContainer) config, this);
    }

    // Only the startup banner is guarded; any failure building it is printed and ignored.
    try
    {
    if (application.getServer().getVerbosityLevel() > 3)
    {
      System.out.println("Web-App " + application.getName() + ":"+config.getName() + " (" +site.getConfig().getAddress()+":"+site.getConfig().getPort()+(p_root == null ? "" : p_root)  + ") started...");
    }
    } catch (Throwable t) { t.printStackTrace(); }

    distributable = config.isDistributable();
    defaultCharSet = config.getDefaultCharSet();
    this.responseBufferSize = config.getDefaultBufferSize();
    this.config = config;


    this.shared = shared;
    this.isAccessLog = accessLog;
    this.internationalizeResources = config.getInternationalizeResources();
    this.site = site;
    this.name = config.getName();
    this.contextPath = p_root;

    // A null context path is treated as the root context.
    if ( this.contextPath == null )
      this.contextPath = "";

    // Throws InstantiationException when the root is null or its canonical path cannot be
    // resolved.
    setDocumentRoot(config.getDocumentRoot());
    directoryBrowsingAllowed = config.getDirectoryBrowsingAllowed();

    // userManager must be set before initDynamic, because initDefaultServlets and
    // initAuthenticator test its type.
    userManager = application.getUserManager();


    // root is only set for paths longer than one character, so "/" counts as the root context and
    // contextPath becomes empty.
    if ( this.contextPath != null && this.contextPath.length() > 1)
    {
      this.root = application.getServer().byteStringCache.getByteString( this.contextPath );
    } else
      this.contextPath = "";


    List  aList = config.getErrorPages();

    // Error pages are registered once here and not by initDynamic, so they survive reset.
    setErrorPages(aList );

    autoJoinSession = config.getAutoJoinSession();
    lastModifiedCheckExpires = config.getLastModifiedCheckInterval();
    this.defaultDocument = StringUtils.toByteString(config.getDefaultDocuments());
    accessRegion = config.getAccessRegionSet();
    defaultContentType = config.getDefaultContentType();
    this.initParameters = config.getInitParameters();
    // Must run before initDynamic so getRealPath already maps virtual directories when TLD caches
    // and listeners are resolved.
    initVirtualDirectories(config.getVirtualMappings() );
    sessionCookiePrefix = "Set-Cookie: JSESSIONID=".getBytes();
    String cookieDomain = config.getSessionCookieDomain();

    sessionCookieSuffixBuffer = new StringBuffer();
    if (cookieDomain != null)
    {
      sessionCookieSuffixBuffer.append("; Domain=");
      sessionCookieSuffixBuffer.append(cookieDomain);
    }

    // Path precedence: the configured cookie path, then the system override, then the context
    // path, with "/" for the root context or when SHARE_AUTH_USER is set. A module at /shop with
    // no settings gets "; path=/shop".
    String cookiePath = config.getSessionCookiePath();
    sessionCookieSuffixBuffer.append("; path=");

    if (cookiePath == null)
    {
      if (m_overrideCookiePath != null)
      {
        cookiePath = m_overrideCookiePath;
      }
      else
      {
        cookiePath = this.getContextPath();
        if (cookiePath == null || cookiePath.length() == 0)
        {
          cookiePath = "/";
        }
        else if (SHARE_AUTH_USER)
        {// Whenever we try to use the authuser across multiple web apps
          //  we are required to share the session and so we need to ensure that the session cookie
          // is always sent since the authable web app is set to "/"
          cookiePath = "/";
        }
      }
    }

    sessionCookieSuffixBuffer.append(cookiePath);
    // The fixed suffix bytes, for example "; path=/shop"; getSessionCookieSuffix returns them
    // unless a max age is configured.
    sessionCookieSuffix = sessionCookieSuffixBuffer.toString().getBytes();

    // Clustered but not distributable: a warning is printed and clustering is turned off on the
    // descriptor, so the clustering block below is skipped and initDynamic restores sessions from
    // the persistence file.
    if (config.isClustered() && !config.isDistributable())
    {
      // Location of web.xml for the message, with one trailing separator removed.
      String webAppPath = config.getURL() == null ? application.getConfig().getURL()+"/"+uriPathPrefix : config.getURL().toString();

      if (webAppPath.endsWith("/") || webAppPath.endsWith(File.separator))
      {
        webAppPath = webAppPath.substring(0,webAppPath.length() - 1);
      }

      System.err.println("Warning: web-application '"+application.getConfig().getDisplayName()+" - "+config.getDisplayName()+"' is configured to be clustered, but it is not marked as distributable (containing a <distributable /> tag) in it's web.xml ("+webAppPath+"/WEB-INF/web.xml)."+
                         "This will result in load balancing but no failover(no replication) for this application.");
      ((HttpApplicationDescriptor) config).setClustered(false);
    }

    retrieveLocaleFromUser = config.getRetrieveLocaleFromUser();
    sessionTimeout = config.getSessionTimeout();

    // Sessions that time out in checkSessionTimeouts are handed to this handler, which runs on the
    // server thread pool.
    sessionAsyncInvalidateHandler = new SessionAsyncInvalidateHandler(application.getServer()
      .getThreadPool());

    // Runs before clusterService exists, so listeners and preloaded servlets start without a
    // cluster service.
    initDynamic(config);

    // Registers one ClusteredHttpService with the listener for this cluster address, port and id;
    // a failure is printed and startup goes on.
    if (config.isClustered() && config.isDistributable())
    {
      InetAddress clusterAddress = config.getClusterAddress();
      int clusterPort = config.getClusterPort(this.site.getConfig().getIslandID());
      long clusterID = config.getClusterID();

      try
      {
        if (clusterService == null)
        {
          clusterService = new ClusteredHttpService(config.getName(), this, clusterID);
          clusterService.replicateServletContext = this.config.getReplicateServletContext();
        }

        ClusterListener listener =
          application.getServer().getClusterListener(clusterAddress, clusterPort, clusterID);

        listener.addService(clusterService);
      }
      catch (Exception e)
      {
        System.err.println("Unable to initialize clustering: " + e.getMessage() + " (" + e.getClass().getName() + ")");
      }
    }

    if (ApplicationServer.serverExtensionProviders != null)
    {
      for (int i = 0; i < ApplicationServer.serverExtensionProviders.length; i++)
        ApplicationServer.serverExtensionProviders[i].postInitHttpApplication((AttributeContainer) config, this);
    }

    // Start time, also compared by initDynamicLoaders when another module's loader is picked for
    // sharing.
    started = System.currentTimeMillis();
    log("Started");
  }

  protected byte[] getSessionCookieSuffix()
  {
    // Returns the fixed suffix unless a positive max age is configured; then an Expires attribute
    // is built for each call, e.g. a max age of 3600 gives a date one hour from now.
    int maxAge = config.getSessionCookieMaxAge();

    if (maxAge > 0)
    {
      String value = sessionCookieSuffixBuffer.toString();
      String expires = HttpDateFormat
        .format3(System.currentTimeMillis() + (maxAge * 1000L));
      String suffix = value + "; Expires=" + expires;
      return suffix.getBytes();
    }

    return sessionCookieSuffix;
  }

  public synchronized void addServletContextListener(ServletContextListener listener)
  {
    // Appends by copying into an array one longer; the method is synchronized so two concurrent
    // adds do not lose one another.
    if (contextListeners == null)
      contextListeners = new ServletContextListener[1];
    else
    {
      ServletContextListener[] newListeners = new ServletContextListener[contextListeners.length + 1];
      System.arraycopy(contextListeners, 0, newListeners, 0, contextListeners.length);
      contextListeners = newListeners;
    }
    contextListeners[contextListeners.length - 1] = listener;
  }

  public void invalidateSession(ByteString id)
  {
    DorbevelHttpSession session;
    // The lock covers only the removal; invalidation and listener callbacks run without holding
    // it.
    synchronized (sessions)
    {
      session = (DorbevelHttpSession)sessions.remove(id);
    }

    if (session != null)
    {
      invalidateSession(session);
    }
  }

  void invalidateSession(DorbevelHttpSession session) {
    // Ignores null. Removes the session if it is still registered, stops its activation metric and
    // tells every HttpSessionListener; it does not call invalidate on the session itself.
    if ( session != null ) {
      // SSO cleanup runs first, while the session is still registered.
      if (session.isUsingSSO() == true)
        invalidateAuthBean(session);

      synchronized( sessions ) {
        if ( sessions.containsKey( session.id ) )
          sessions.remove(session.id);
      }

      if (ApplicationServer.DMS_GATE)
      {
        session.getSessionActivationMetric().stop(session.getSessionActivationToken());
      }

      // The array is read into a local, so an add that swaps the field during the loop does not
      // change which listeners are called.
      if ( sessionListeners != null ) {
        HttpSessionListener[] listeners = sessionListeners;
        HttpSessionEvent event = new HttpSessionEvent(session);
        for (int i=0; i<listeners.length; i++)
          listeners[i].sessionDestroyed(event);
      }
    }
  }

  protected static DorbevelHttpServletRequest getRequestFromThread()
  {
    // Null when the current thread is not an application thread or has no HTTP handler.
    ApplicationServerThread thread = ThreadState.getCurrentState().applicationThread;
    DorbevelHttpServletRequest req = thread == null ? null : (thread.httpHandler == null ? null : thread.httpHandler.request);
    return req;
  }

  protected static DorbevelHttpServletResponse getResponseFromThread()
  {
    ApplicationServerThread thread = ThreadState.getCurrentState().applicationThread;
    DorbevelHttpServletResponse resp = thread == null ? null : (thread.httpHandler == null ? null : thread.httpHandler.response);
    return resp;
  }

  protected static long getSSOCookieID(DorbevelHttpServletRequest request, String authCookieName)
  {
    // Returns -1 when no cookie has that name; the first matching cookie wins, and a value that is
    // not a number makes new Long throw NumberFormatException to the caller.
    long id = -1L;
    String cookieValue = null;
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
    {
      for (int i=0; i<cookies.length; i++)
      {
        if (cookies[i].getName().equals(authCookieName))
        {
          cookieValue = cookies[i].getValue();
          id = (new Long(cookieValue)).longValue();
          break;
        }
      }
    }

    return id;

  }

  protected static HttpSessionSharingSFSB getSSOBean(DorbevelHttpServletRequest request, long id)
  {
    // Looks up only positive ids; any failure reaching the home or its instance map is logged and
    // null is returned.
    HttpSessionSharingSFSB bean = null;
    HttpSessionSharingSFSBHome home = null;

    if (id > 0)
    {
      if (DorbevelHttpServletRequest.DEBUG_EJB_SSO)
        System.out.println("SSO - getSSOBean: ejb id: "+id+" found from client sso cookie");;
      try
      {
        EJBContainer ejbcontainer = request.getApplication().getApplication().getEJBContainer();
        home = (HttpSessionSharingSFSBHome) ejbcontainer.getHome( HTTP_SESSION_SHARING_SFSB_JAR, HTTP_SESSION_SHARING_SFSB_BEAN, false );

        java.util.Map instances = ((StatefulSessionEJBHome)home).getInstances();
        // get the bean
        bean = (HttpSessionSharingSFSB) instances.get(id);
      }
      catch (Throwable t)
      {
        request.getApplication().log("Error processing session authentication ejb", t);
      }
    }

    if( bean == null && id > 0 && DorbevelHttpServletRequest.DEBUG_EJB_SSO)
      System.out.println("SSO - getSSOBean: no bean found with ejb id: "+id);

    return bean;
  }


  private void invalidateAuthBean(DorbevelHttpSession session)
  {
    // Outside a request there are no cookies to read, so nothing is done.
    DorbevelHttpServletRequest request = getRequestFromThread();

    if (request == null)
      return;

    try
    {
      String appName = request.getApplication().getApplication().getName();
      // Runs only when the per-application SSO system property is "true"; it clears the username
      // on the shared bean and asks the site's SSO tracker to invalidate the sessions tied to this
      // one.
      String appSSOProp = "oracle.application.sso." + appName;
      appSSOProp = System.getProperty(appSSOProp);

      if ("true".equalsIgnoreCase(appSSOProp))
      {
        String authCookieName = "ORA_OC4J_AuthSessionID" + appName;
        long id = getSSOCookieID(request, authCookieName); // check the cookie id
        HttpSessionSharingSFSB bean = getSSOBean(request, id);
        if (bean != null)
        {// found one
          // prevent sso invalidate loop
          if (bean.get("username") == null)
            return;

          // reset the username
          bean.put("username", null);

        }

        // Reached whether or not a bean was found for the cookie.
        site.getSSOSessionTracker().invalidateSessions(session);
      }
    }
    catch (Throwable t)
    {
      request.getApplication().log("Error processing session authentication ejb", t);
    }
  }

    private void checkAuthenticationSession(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, String appName) {
      // Picks up a login made in another module through the shared bean, but only for an anonymous
      // session that does not already use SSO. With no cookie nothing changes; a cookie for a
      // missing bean is expired; a bean without a username clears the request and session user;
      // otherwise the user is looked up by name and the session is registered with the SSO
      // tracker.
      DorbevelHttpSession session = (DorbevelHttpSession)request.getSession();      
      //if already authenticated by sso, don't check anything else
      if (session.isUsingSSO()) {
        return;
      }
      User anon =  site.server.getApplicationServer().getAnonymousUser();
      // if there's already an authenticated user in current session, skip check
      if (!anon.equals(request.getUserPrincipalInternal())) {
        return;
      }

      // Cookie name is a fixed prefix followed by the application name.
      String authCookieName = new StringBuffer().append("ORA_OC4J_AuthSessionID").append(appName).toString();
      try {
        long id = getSSOCookieID(request,authCookieName);
        if (id < 0)
          return;
        if (DorbevelHttpServletRequest.DEBUG_EJB_SSO) {
          System.out.println("SSO - checkAuthSession, looking for ejb with id: "  + id);
        }

        // lookup session bean based on id
        HttpSessionSharingSFSB bean = getSSOBean(request,id);

        // The stale cookie is expired by sending it back with max age 0 on path "/".
        if ( bean == null ) {
          String cookieID = new Long(id).toString();
          Cookie authCookie = new Cookie(authCookieName, cookieID);
          authCookie.setPath("/");
          authCookie.setMaxAge(0);
          response.addCookie(authCookie);
          return;
        }
        
        String username = bean.get("username");
        if (DorbevelHttpServletRequest.DEBUG_EJB_SSO) {
          System.out.println("SSO - checkAuthSession, found bean, bean username is: "  + username);
        }
        
        if (username == null) {
          // Previously authenticated, but no longer, null out request user,
          // clean up session.
          request.remoteUser = null;
          if (session != null) {
            session.setUser(null);
            session.setSSOID(-1);
          }
          return;
        }
          
        // only update session if previous user was anonymous
        if (request.remoteUser.equals(anon)) {
          // The bean's username is resolved through this module's user manager and stored in the
          // session together with the bean id.
          request.remoteUser = request.application.getUserManager().getUser(username);
          if (session != null) {
            session.setUser(request.remoteUser);
            // Remember the SSO bean id in the session
            session.setSSOID(id);
            site.getSSOSessionTracker().addSession(id, session);
          }
        }
      } catch (Throwable t) {
        request.getApplication().log("Error processing session authentication ejb", t);
      }
    }

    
    public synchronized void addServletContextAttributeListener(ServletContextAttributeListener listener) {
        // Same copy-and-append growth as addServletContextListener.
        if (contextAttributeListeners == null) {
            contextAttributeListeners = new ServletContextAttributeListener[1];
        } else {
            ServletContextAttributeListener[] newListeners = new ServletContextAttributeListener[contextAttributeListeners.length+1];
            System.arraycopy(contextAttributeListeners, 0, newListeners, 0, contextAttributeListeners.length);
            
            contextAttributeListeners = newListeners;
        }
        
        contextAttributeListeners[contextAttributeListeners.length-1] = listener;
    }

    public synchronized void addSessionAttributeListener(HttpSessionAttributeListener listener) {
        // Same copy-and-append growth as addServletContextListener.
        if (sessionAttributeListeners == null) {
            sessionAttributeListeners = new HttpSessionAttributeListener[1];
        } else {
            HttpSessionAttributeListener[] newListeners = new HttpSessionAttributeListener[sessionAttributeListeners.length+1];
            System.arraycopy(sessionAttributeListeners, 0, newListeners, 0, sessionAttributeListeners.length);
            
            sessionAttributeListeners = newListeners;
        }
        
        sessionAttributeListeners[sessionAttributeListeners.length-1] = listener;
    }

    
    
    public synchronized void addSessionListener(HttpSessionListener listener) {
        // Same copy-and-append growth as addServletContextListener.
        if (sessionListeners == null) {
            sessionListeners = new HttpSessionListener[1];
        } else {
            HttpSessionListener[] newListeners = new HttpSessionListener[sessionListeners.length+1];
            System.arraycopy(sessionListeners, 0, newListeners, 0, sessionListeners.length);
            
            sessionListeners = newListeners;
        }
        
        sessionListeners[sessionListeners.length-1] = listener;
    }

    

    public synchronized void reset() throws InstantiationException {
        // Tears down servlets, JSPs and context listeners, saves sessions, then rebuilds
        // everything through initDynamic. flushServlet calls it when a class must be reloaded, and
        // getJSP when beans or tag libraries change.
        lastType = null;
        
        // All ten cached dispatchers are dropped because they may point at servlets destroyed
        // next.
        for (int i=0; i<10; i++)
            requestDispatcherCache[i] = null;

        this.destroyServlets();
        this.flushAllJSP();
        
        tagLibraryStorage = null;
        
        
        // The field is cleared even when a listener throws; such an exception leaves reset before
        // persist and initDynamic run.
        if (contextListeners != null) {
            try {
                for (int i=0; i<contextListeners.length; i++)
                    contextListeners[i].contextDestroyed(new ServletContextEvent(this));
            } finally {
                contextListeners = null;
            }        
        }

        // Sessions are written before initDynamic, whose restore reads the same file back for an
        // unclustered module; a failure here is printed and the rebuild continues.
        try {
            persist();
        } catch (Throwable t) {
            System.err.println("Error saving application state: " + t.getClass().getName() + " (" + t.getMessage() + ")");
        }
        
        
        initDynamic(config);
        
     
    }

    
    
    public void initDynamic(HttpApplicationConfig config) throws InstantiationException {
        // Order matters: loaders come first because servlet, filter and listener classes load
        // through fLoader; initDefaultServlets refills the listener arrays cleared here; servlet
        // mappings must exist before mapContentTypes moves extension mappings out; restore
        // precedes contextInitialized; preloaded servlets start last.
        contextListeners = null;
        contextAttributeListeners = null;
        sessionListeners = null;
        sessionAttributeListeners = null;

        initDynamicLoaders();
        
        initExpirationSettings();

        initDefaultServlets();
        initServletMappings();
        
        List mimeTypes = config.getMimeMappings();
        
        // A null MIME list gives an empty map, so contentTypes is never null after this point.
        if (mimeTypes == null) {
            contentTypes = new HashMap();
        } else {
            contentTypes = mapContentTypes(mimeTypes);
        }
            
        chainingHandlers = mapChainingHandlers(config.getChainingProperties());
        
        // An empty handler map is stored as null, so callers need a single null test.
        if (chainingHandlers != null && chainingHandlers.size() == 0)
            chainingHandlers = null;
        
        String inputServletDir = config.getServletDirectory();
        // A directory such as "servlet" becomes "servlet/"; an empty setting gives an empty prefix
        // that getRequestDispatcher skips.
        if (inputServletDir != null && inputServletDir.length() > 0) {
            if (!inputServletDir.endsWith("/"))
                inputServletDir = inputServletDir.concat("/");
            
            this.servletDir = application.getServer().byteStringCache.getByteString(inputServletDir);
        } else {
            this.servletDir = application.getServer().byteStringCache.getByteString("");
        }

        URL jspCacheURL = config.getJSPCacheDirectoryURL();
        
        // One trailing slash is stripped so the cache path can be joined with servlet paths that
        // start with "/".
        if (jspCacheURL != null) {
            String filename = jspCacheURL.getFile();
            if (filename.endsWith("/")) {
                filename = filename.substring(0, filename.length() - 1);
            }
            jspCacheFile = new File(filename);
        }

        initAuthenticator();
        initAccessController();
        
        // Clustered modules get their sessions from the cluster, so only unclustered ones restore
        // from the persistence file; errors are logged and startup continues.
        if (!config.isClustered()) {
            try {
                restore();
            } catch (Exception e) {
                if (PERSISTENCE_DEBUG)
                    e.printStackTrace();
                System.err.println("Error restoring application state: " + e.getClass().getName() + " (" + e.getMessage() + ")");
                log("Error restoring application state", e);
            }
        }
        
        // Listeners and preloaded servlets run with this module as the thread's context container;
        // the previous container is put back in finally.
        ThreadState state = ThreadState.getCurrentState();
        
        ContextContainer previousContainer = state.contextContainer;

        try {
            state.contextContainer = this;
            
            
            
            if (contextListeners != null) {
                for (int i=0; i<contextListeners.length; i++)
                    contextListeners[i].contextInitialized(new ServletContextEvent(this));
            }

            initPreloadServlets();
        } finally {
            state.contextContainer = previousContainer;
        }
    }

    
    public int getExpires(ByteString requestURI) {
        // Returns the time of the first setting whose start is a prefix and whose end is a suffix
        // of the URI, where a null part matches anything; 0 means no setting applies, and include
        // treats -1 as never expires.
        if (expirationSettings == null) return 0;
        
        RuntimeExpirationSetting[] settings = expirationSettings;
        for (int i=0; i<settings.length; i++) {
            RuntimeExpirationSetting setting = settings[i];
            
            if ((setting.start == null || requestURI.startsWith(setting.start)) &&
                (setting.end == null || requestURI.endsWith(setting.end)))
                return setting.expirationTime;
        }
        
        return 0;
    }

    public void initExpirationSettings() {
        List settings = config.getExpirationSettings();
        if (!settings.isEmpty()) {
            expirationSettings = new RuntimeExpirationSetting[settings.size()];
            for (int i=0; i<settings.size(); i++) {
                ExpirationSetting setting = (ExpirationSetting) settings.get(i);
                
                expirationSettings[i] = new RuntimeExpirationSetting();
                
                expirationSettings[i].expirationTime = setting.getExpirationTime();
                
                String urlPattern = setting.getURLPattern();
                if (urlPattern == null)
                    urlPattern = "*";
                
                // Catch-all patterns leave start and end null so every URI matches.
                if (!(urlPattern.equals("*") || urlPattern.equals("/*") || urlPattern.equals("/*.*"))) {
                    int wildcardPos = urlPattern.indexOf('*');
                    if (wildcardPos < 0) {
                        expirationSettings[i].start = application.getServer().byteStringCache.getByteString(urlPattern);
                    } else if (wildcardPos == urlPattern.length()-1) {
                        expirationSettings[i].start = application.getServer().byteStringCache.getByteString(urlPattern.substring(0, wildcardPos));
                    } else {
                        expirationSettings[i].start = application.getServer().byteStringCache.getByteString(urlPattern.substring(0, wildcardPos));
                        expirationSettings[i].end = application.getServer().byteStringCache.getByteString(urlPattern.substring(wildcardPos+1));
                    }
                }
            
                // Starts are normalized: empty or "/" becomes null, and a start without a leading
                // "/" gets one.
                if (expirationSettings[i].start != null) {
                    if (expirationSettings[i].start.length == 0) {
                        expirationSettings[i].start = null;
                    } else if (expirationSettings[i].start.length == 1 && expirationSettings[i].start.data[expirationSettings[i].start.offset] == '/') {
                        expirationSettings[i].start = null;
                    } else if (expirationSettings[i].start.data[expirationSettings[i].start.offset] != '/') {
                        expirationSettings[i].start = SLASH_BYTESTRING.concat(expirationSettings[i].start);
                    }
                }
            }    
        }
    }

   
    
   
    
    protected void setDocumentRoot(Context context) throws InstantiationException {
        // A null context is rejected. Only a FileContext sets documentRoot, so other roots leave
        // it as it was and getRealPath then maps only virtual directories.
        if (context == null) {
            throw new InstantiationException("No document root set");
        }
        
        documentRootContext = context;
        
        try {
            if (context instanceof FileContext) {
                documentRoot = ((FileContext)context).getFile().getCanonicalFile().toString();
            }
        } catch (Exception e) {
            throw new InstantiationException("Invalid document root");
        }
    }

    
    public HttpSession getSession(String name) {
        // Lookups through HttpSessionContext are not served: this returns null and getIds returns
        // an empty enumeration.
        return null;
    }

    
    
    public Enumeration getIds() {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }

    
    DorbevelHttpSession getExistingSession(ByteString name) {
        DorbevelHttpSession session;

        // Lookup only; unknown ids give null and no session is created.
        synchronized (sessions) {
            session = (DorbevelHttpSession) sessions.get(name);
        }
        
        return session;
    }

    public ServletContext getContext(String path) {
        try {
            // Asks the site for the module serving path; a failure to start that module is logged
            // on the site and rethrown unchecked with only its message.
            return site.getApplication(new ByteString(path));
        } catch (InstantiationException e) {
            site.log("Error initializing application for " + path + ": " + e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
    }

    
    public int getMajorVersion() {
        // Reports servlet API 2.3 through the two version getters.
        return 2;
    }

    
    public int getMinorVersion() {
        return 3;
    }

    
    public URL getResource(String path, Locale locale) {
        // Appends _language and, when present, _country to the whole path and resolves only that
        // name: "/msg.txt" with fr_CA becomes "/msg.txt_fr_CA".
        if (locale == null) return getResource(path);
        
        String language = locale.getLanguage();
        if (language == null) return getResource(path);
        
        path = path + '_' + language;
        
        if (locale.getCountry().length() > 0)
            path = path + '_' + locale.getCountry();
        
        return getResource(path);
    }

    
    public InputStream getResourceAsStream(String path, Locale locale) {
        // Appends only _language here, so "/msg.txt" with fr_CA becomes "/msg.txt_fr".
        if (locale == null) return getResourceAsStream(path);
        
        String language = locale.getLanguage();
        if (language == null) return getResourceAsStream(path);
        
        return getResourceAsStream(path + '_' + language);
    }

    
    public Enumeration getInitParameterNames() {
        if (initParameters == null) {
            return Collections.enumeration(Collections.EMPTY_LIST);
        } else {
            return Collections.enumeration(initParameters.keySet());
        }
    }

    public URL getResource(String path) {
            // Maps the collapsed path to a file; any original path containing ".." must also
            // resolve under the document root or a virtual directory entry. Missing files and bad
            // URLs give null.
            String realPath = getRealPath(DONT_COLLAPSE ? path : collapseParentDirs(path), true);
            
            if (realPath != null) {
                // Tested on the raw path, because collapsing has already removed the dots from the
                // mapped one.
                if (path.indexOf("..") >= 0) {
                    if (!isPublicPath(realPath))
                        return null;
                }
                
                File file = new File(realPath);
                try {
                    if (!file.exists()) return null;
                    return file.toURL();
                } catch (MalformedURLException e) {
                }
            }
        
        return null;
    }

    public boolean isLegalFileSystemPath(String path, boolean checkCache) {
        // On Windows, rejects a segment that ends with a space, a path ending in '.', any of < > ?
        // * : | ", and a segment equal to a reserved device name in any case, such as CON, NUL,
        // COM1 or LPT1. A '.' also ends a segment, so "/docs/con.txt" is refused while "/docs/a
        // b/x" passes. Other platforms accept every path.
        if (!WINDOWS)
            return true;
        
        int end = path.length();
        
        // The empty path and "/" are always legal.
        if (end == 0 || (end == 1 && path.charAt(0) == '/'))
            return true;
        
        // With checkCache, a path already in filePaths answers directly: NULL_FILE means illegal,
        // any other file legal.
        if (checkCache) {
            Object file;
            boolean z;
            
            synchronized (filePaths) {
                file = filePaths.get(path);
                
                z = (file != NULL_FILE);
            }
            
            // not cached yet: fall through to the full check
            if (file != null)
                return z;
        }
        
        char[] data = new char[end];
        
        path.getChars(0, end, data, 0);
        
        int start = 0;
        int length;

        // One leading slash is skipped so the first segment starts at a name character.
        if (data[start] == '/') {
            start++;
        }

        // Each pass scans one segment up to '/' or '.', leaving i on that separator, then compares
        // the segment with the device names.
        while (start < end) {
            boolean wasSep = false;
            int i = start;
            
            do {
                switch (data[i]) {
                    case ' ':
                        if (i == end-1 || data[i+1] == '/')
                            return false;
                        i++;
                        break;
                    case '.':
                        if (i == end-1) return false;
                        wasSep = true;
                        break;
                    case '/':
                        wasSep = true;
                        break;
                    case '<':
                    case '>':
                    case '?':
                    case '*':
                    case ':':
                    case '|':
                    case '"':
                        return false;
                    default:
                        i++;
                        wasSep = false;
                        break;
                }
            } while (!wasSep && i < end);       
            
            // length counts the segment's characters before the separator; for "CON.txt" it is 3,
            // which matches CON.
            length = i-start;
            
            switch (data[start]) {
                case 'A':
                case 'a': {
                    // AUX
                    char c;
                    if (length == 3 && 
                        ((c = data[start+1]) == 'U' || c == 'u') &&
                        ((c = data[start+2]) == 'X' || c == 'x'))
                            return false;
                    break;
                }
                case 'C':
                case 'c': {
                    // CON
                    {
                        char c;
                        if (length == 3 &&
                            ((c = data[start+1]) == 'O' || c == 'o') &&
                            ((c = data[start+2]) == 'N' || c == 'n'))
                                return false;
                    }
                    
                    // COM[1-9]
                    {
                        char c;
                        if (length == 4 &&
                            ((c = data[start+1]) == 'O' || c == 'o') &&
                            ((c = data[start+2]) == 'M' || c == 'm') &&
                            ((c = data[start+3]) >= '1' && c <= '9'))
                                return false;
                    }
                    
                    // CLOCK$
                    {
                        char c;
                        if (length == 6 &&
                            ((c = data[start+1]) == 'L' || c == 'l') &&
                            ((c = data[start+2]) == 'O' || c == 'o') &&
                            ((c = data[start+3]) == 'C' || c == 'c') &&
                            ((c = data[start+4]) == 'K' || c == 'k') &&
                            data[start+5] == '$')
                                return false;
                    }
                    break;
                }
                case 'L':
                case 'l': {
                    // LPT[1-9]
                    char c;
                    if (length == 4 &&
                        ((c = data[start+1]) == 'P' || c == 'p') &&
                        ((c = data[start+2]) == 'T' || c == 't') &&
                        ((c = data[start+3]) >= '1' && c <= '9'))
                            return false;
                    break;
                }
                case 'N':
                case 'n': {
                    // NUL
                    char c;
                    if (length == 3 &&
                        ((c = data[start+1]) == 'U' || c == 'u') &&
                        ((c = data[start+2]) == 'L' || c == 'l'))
                            return false;
                    break;
                }
                case 'P':
                case 'p': {
                    // PRN
                    char c;
                    if (length == 3 &&
                        ((c = data[start+1]) == 'R' || c == 'r') &&
                        ((c = data[start+2]) == 'N' || c == 'n'))
                            return false;
                    break;
                }
            }

            // Moves past the segment and its separator to the next segment.
            start += length+1;
        }
        
        return true;
    }

    public boolean isPublicPath(String path) {
        // Canonicalizes the path and accepts it when it lies under documentRoot or under one of
        // the virtualDirectory entries; a canonicalization IOException gives false.
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            
            if (documentRoot != null && isUnder(canonicalPath, documentRoot)) {
                return true;
            }
            
            boolean found = false;
            if (virtualDirectory != null) {
                for (int i=0; i<virtualDirectory.length; i++) {
                    if (isUnder(canonicalPath, virtualDirectory[i])) {
                        found = true;
                        break;
                    }
                }
            }
            
            if (found)
                return true;

            
        } catch (IOException e) {
            return false;
        }
            
        return false;
    }

    private static boolean isUnder(String path, String base) {
        // Component-aware prefix test: base "/a/b" covers "/a/b" and "/a/b/c" but not "/a/bc".
        if (!path.startsWith(base))
            return false;
        if (path.length() == base.length() || base.endsWith("/") || base.endsWith(File.separator))
            return true;
        char c = path.charAt(base.length());
        return c == File.separatorChar || c == '/';
    }

    
    public HttpQueryParser getQueryParser() {
        // Created on first use and kept until the field is replaced.
        if (queryParser == null) {
            queryParser = new HttpQueryParser();
        }
        
        return queryParser;
    }

    
    public InputStream getResourceAsStream(String path) {
        // IO failures while opening the file give null.
        try {
            URL resource = getResource(path);

            if (resource == null) return null;

            return resource.openConnection().getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    // RequestDispatcher
    public RequestDispatcher getRequestDispatcher(String path) {
        // Resolved through the site inside doPrivileged, so the lookup runs with this code's
        // permissions rather than the calling servlet's.
        return (RequestDispatcher) AccessController.doPrivileged(new java.security.PrivilegedAction() {
            public Object run() {
                return site.getRequestDispatcher(HttpApplication.this, new ByteString(path));
            }
        });
    }

    
    public Servlet getServlet(String name) {
        // getServlet, getServlets and getServletNames all return null instead of exposing servlet
        // instances.
        return null;
    }

    public Enumeration getServlets() {
        return null;
    }

    
    public Enumeration getServletNames() {
        return null;
    }

    
    public void logAndPrint(String message, Throwable t) {
        // Every log method prefixes the message with the module's short name before handing it to
        // the application log.
        application.logAndPrint(config.getShortName() + ": " + message, t);
    }

    
    public void logAndPrint(String message) {
        application.logAndPrint(config.getShortName() + ": " + message);
    }

    
    public void log(String message) {        
        application.log(config.getShortName() + ": " + message);
    }

    
    public void log(Exception e, String message) {
        log(message, e);
    }

    
    public void log(String message, Throwable t) {
        application.log(config.getShortName() + ": " + message, t);
    }

    public void log(String message, Throwable t, DorbevelHttpServletRequest request) {
        // Falls back to the request of the current thread, swallowing the failure when the thread
        // has none, and appends the formatted request headers when the site logs request
        // information.
        String requestInfo = null;
        // if request hasn't been passed in, see if we can get it off the current thread
        if (request == null) {
            try {
                ApplicationServerThread ast = (ApplicationServerThread)Thread.currentThread();
                request = ast.httpHandler.request;
            } catch (Throwable tt) {
            }
        }
        // if we are supposed to log request information, see if we have it accessible
        if ((request != null) && site.logRequestInfo) {
            StringBuffer requestInfoBuffer = new StringBuffer();

            requestInfoBuffer.append("\r\n\r\nRequest information:\r\n");
            requestInfoBuffer.append(request.getHeadersFormatted());
            requestInfoBuffer.append("\r\n");

            message = message + requestInfoBuffer.toString();
        }

        if (t == null)
            log(message);
        else
            log(message, t);
    }

    
    public String getRealPath(String path) {
        return getRealPath(DONT_COLLAPSE ? path : collapseParentDirs(path), true);
    }

    
    private String getRealPath(String path, boolean checkCache) {
        // Virtual directories win: the first prefix that matches a whole segment maps the rest
        // below its real directory, so with /img mapped to /data/pics, "/img/a.gif" becomes
        // /data/pics/a.gif. Otherwise a legal path goes under documentRoot; null when neither
        // applies.
        if (virtualDirectory != null) {
            for (int i=0; i<virtualDirectory.length; i++) {
                if (path.startsWith(virtualDirectory[i]) && (path.length() == virtualDirectory[i].length() || path.charAt(virtualDirectory[i].length()) == '/')) {
                    return realDirectory[i] + path.substring(virtualDirectory[i].length()).replace('/', File.separatorChar);
                }
            }
        }
        
        if (documentRoot != null && isLegalFileSystemPath(path, checkCache)) {
            // A separator is inserted when neither side supplies one, so "a.jsp" under /web gives
            // /web/a.jsp.
            if (path.length() > 0 && documentRoot.length() > 0 && !path.startsWith("/") && !documentRoot.endsWith("/")) {
                path = '/' + path;
            }
            
            return documentRoot + path.replace('/', File.separatorChar);
        }
        
        return null;
    }

    public String getServerInfo () {
        // Returns a fixed server identification string.
        return "Oracle Application Server Containers for J2EE 10g (10.1.2.0.2)";
    }

    public void setAttribute (String name, Object value) {
        // Fires attributeReplaced with the old value when a non-null value was replaced, otherwise
        // attributeAdded, all while holding the attributes lock.
        synchronized (attributes) {
            Object oldValue=null;
            if ((oldValue=attributes.put (name, value))!=null) {
                if (contextAttributeListeners!=null) {
                    for(int i=0;i<contextAttributeListeners.length;i++) {
                        contextAttributeListeners[i].attributeReplaced
                            (new ServletContextAttributeEvent (this, name, oldValue));
                    }
                }
            }
            else {
                if (contextAttributeListeners!=null) {
                    for(int i=0;i<contextAttributeListeners.length;i++) {
                        contextAttributeListeners[i].attributeAdded
                            (new ServletContextAttributeEvent (this, name, value));
                    }
                }
            }
        }
	// Outside the lock, modules with context replication send serializable values to their peers
	// and refresh the remote entry for every value.
	if (clusterService!=null && clusterService.replicateServletContext) {
	    if (value instanceof Serializable) {
		clusterService.sendContextValueUpdate(name, (Serializable)value);
	    }
	    clusterService.updateContextRMIValue(name);
	}
        
    }

    void setAttributeSilently (String name, Object value) {
        // Stores without notifying listeners or the cluster.
        synchronized (attributes) {
            attributes.put(name, value);
        }
    }

    public Object getAttribute (String name) {


        // A few names are answered before the map is consulted: user.manager, one
        // application-object name and the servlet temp directory.
        if (name.equals("user.manager"))
            return userManager;

        if (name.startsWith("orion.")) {
            if (name.equals("orion.application"))
                return application;
        }

        if (name.equals("javax.servlet.context.tempdir")) {
            // The temp directory is resolved on first request and created if missing.
            if (temporaryDirectory==null) {
                temporaryDirectory=config.getTemporaryDirectory();
                if (!temporaryDirectory.exists())
                    temporaryDirectory.mkdir();
            }
            return temporaryDirectory;
        }

        synchronized (attributes) {
            return attributes.get(name);
        }
    }

    public void removeAttribute (String name) {
        // Listeners hear only the removal of an existing value; replication sends a null value for
        // the name either way.
        synchronized (attributes) {
            Object value=attributes.remove(name);
            if (contextAttributeListeners!=null && value!=null) {
                for(int i=0;i<contextAttributeListeners.length;i++) {
                    contextAttributeListeners[i].attributeRemoved
                        (new ServletContextAttributeEvent (this, name, value));
                }
            }
        }
	if (clusterService!=null && clusterService.replicateServletContext) {
	    clusterService.sendContextValueUpdate(name,null);
	}
    }

    void removeAttributeSilently (String name) {
        synchronized (attributes) {
            attributes.remove(name);
        }
    }

    public synchronized Enumeration getAttributeNames () {
        // The enumeration wraps the live key set, so it is read after the lock has been released.
        synchronized (attributes) {
            return Collections.enumeration(attributes.keySet());
        }
    }

    protected User tryFindUser(ByteString id) {
	// Scans every other module of the site for a session with this id and returns its user;
	// modules that fail to load are skipped.
	for (int i = 0; site.application != null && i < site.application.length; i++) {
	    HttpApplication ra = null;
	    try {
		ra = site.getApplication(site.applicationRoots[i]);
	    } catch (Throwable e) {
	    }
	    if (ra == null || this==ra)
		continue;
	    DorbevelHttpSession h = (DorbevelHttpSession)ra.sessions.get(id);
	    if (h!=null && h.user != null) {
		return h.user;
	    }
	}
	return null;
    }

    private boolean isSessionIdInUse(ByteString id) {
	// True when another module of the site holds a session with this id; each module's map is
	// checked under its own lock.
	for (int i = 0; site.application != null && i < site.application.length; i++) {
	    HttpApplication ra = null;
	    try {
		ra = site.getApplication(site.applicationRoots[i]);
	    } catch (Throwable e) {
	    }
	    if (ra == null || ra == this)
		continue;
	    synchronized (ra.sessions) {
		if (ra.sessions.get(id) != null)
		    return true;
	    }
	}
	return false;
    }

    void createSession(DorbevelHttpServletRequest request,
                       DorbevelHttpServletResponse response,
		       ByteString requestedId,
		       boolean useSSLSession) {
	// A requested id is reused only when another module already uses it and, for a secure request,
	// when this module does not; otherwise a new id is encoded with the site's cookie suffix.
	boolean secureRequest = request.isSecure();
	if (secureRequest && requestedId != null) {
	    if (sessions.get(requestedId) != null) {
		requestedId = null;
	    }
	}
	if (requestedId != null && !isSessionIdInUse(requestedId)) {
	    requestedId = null;
	}
	// A reused id keeps its requested bytes; a new id is generated in full here.
	byte [] idByte =
	    requestedId == null
	    ? DorbevelHttpSession.encodeSession
	      (site.cookieSuffix)
	    : requestedId.getBytes(true);
	ByteString id;
	// For a reused id the request's ByteString object itself becomes the map key, repointed to
	// start at offset 0 of idByte.
	if (requestedId == null) {
	    id = new ByteString(idByte);
	} else {
	    id = requestedId;
	    id.offset = 0;
	    id.length = idByte.length;
	    id.data = idByte;
	}

	DorbevelHttpSession session;
	// Unclustered modules create a plain session; clustered ones create a ClusteredHttpSession and
	// register it with the cluster service.
	if (clusterService == null) {
	    session = new DorbevelHttpSession
		(this, id, idByte, sessionTimeout);
	    if (sessionHostmask != 0) {
		byte ip [] = request.socket.getInetAddress().getAddress();
		session.ip =
		    (ip[0] << 24) +
		    (ip[1] << 16 & 0xFF0000) +
		    (ip[2] <<  8 & 0x00FF00) +
		    (ip[3]       & 0x0000FF);
	    }
	} else {
	    session = new ClusteredHttpSession
		(clusterService, this, id, idByte, sessionTimeout);
	    if (sessionHostmask != 0) {
		byte ip [] = request.socket.getInetAddress().getAddress();
		session.ip =
		    (ip[0] << 24) +
		    (ip[1] << 16 & 0xFF0000) +
		    (ip[2] <<  8 & 0x00FF00) +
		    (ip[3]       & 0x0000FF);
	    }
	    clusterService.registerSession(session);
	}

	// The request holds the session before listeners and trackers run, so they can reach it
	// through the request.
	request.session = session;

	if (DEBUG_HTTP_SESSIONS) {
	    System.out.println("Created session with id '" + id + "' at " +
			       new Date(session.getCreationTime()) +
			       ", secureRequest: " + secureRequest);
	}
	// The cookie is only queued when the config sends session cookies and the id does not come
	// from the SSL session.
	if (config.getSendSessionCookie() && !useSSLSession) {
	    response.sessionCookiePrefix = sessionCookiePrefix;
	    response.sessionCookieValue = idByte;
	}
	// The session is in the map before any listener or tracker sees it.
	synchronized (sessions) {
	    sessions.put(id,session);
	}

	// With SHARE_AUTH_USER, a user logged into another module under the same id is copied into the
	// new session.
	if (SHARE_AUTH_USER) {
	    session.user = tryFindUser (id);
	}

        if (ApplicationServer.DMS_GATE) {
            session.setSessionActivationToken(session.getSessionActivationMetric().start());
        }

        if (sessionListeners != null) {
	    HttpSessionListener [] sl = sessionListeners;
	    for (int i = 0; i < sl.length; i++)
		sl[i].sessionCreated
		    (new HttpSessionEvent(session));
	}
	// Every session tracker servlet is serviced with the new session; one that is an
	// HttpSessionBindingListener is stored in the session as sessionTracker, sessionTracker1 and
	// so on, so it is told when the session ends. Errors are logged per tracker and do not stop
	// the others.
	if (sessionTracker != null) {
	    for (int i = 0; i < sessionTracker.length; i++) {
		try {
		    // reload the tracker if it was invalidated or its class or source changed
		    if (sessionTracker[i].autoReload
                        && (sessionTracker[i].invalidated
                            || (
                                    sessionTracker[i].file != null
                                    && (
                                        sessionTracker[i].file.lastModified() >
                                        sessionTracker[i].binaryLastModified
                                        || (
                                            sessionTracker[i].sourceFile != null
                                            && sessionTracker[i].sourceFile.lastModified() >
                                            sessionTracker[i].sourceLastModified
                                            )))
                                )) {
			// flushServlet with true resets the whole module before the tracker is looked up
			// again.
			flushServlet(sessionTracker[i].name, true);
			sessionTracker[i] = findServlet(sessionTracker[i].name);
		    }
		    try {
			sessionTracker[i].servlet.service(request, response);
			
			if (sessionTracker[i].servlet instanceof HttpSessionBindingListener) {
			    session.putValue((i == 0
					      ? "sessionTracker"
					      : "sessionTracker" + i),
					     sessionTracker[i].servlet);
			}
		    } catch (Throwable e) {
			log("Error in " + sessionTracker[i].name, e, request);
		    }
		} catch (ServletException e) {
		    log("Error calling SessionTracker", e);
		}
	    }
	}
    }

    public JSPBeanInfo getBean(String implementationType, String type, List prefixes) {
	// Resolves a JSP bean's type and implementation classes through fLoader. A primitive type with
	// no implementation returns at once; unqualified names are retried against ".*" page imports
	// and finally with java.lang. in front, so "String" resolves to java.lang.String. Class and
	// source files are recorded for change checks.
	JSPBeanInfo result = new JSPBeanInfo();
	result.application = this;

	if (implementationType == null && type != null) {
	    if (type.equals("int")) {
		result.type = Integer.TYPE;
	    } else if (type.equals("long")) {
		result.type = Long.TYPE;
	    } else if (type.equals("float")) {
		result.type = Float.TYPE;
	    } else if (type.equals("double")) {
		result.type = Double.TYPE;
	    } else if (type.equals("boolean")) {
		result.type = Boolean.TYPE;
	    } else if (type.equals("byte")) {
		result.type = Byte.TYPE;
	    } else if (type.equals("char")) {
		result.type = Character.TYPE;
	    } else if (type.equals("short")) {
		result.type = Short.TYPE;
	    }

	    if (result.type != null)
		return result;
	}

	try {
	    try {
		if (implementationType != null) {
		    result.implementationType =
			implementationType.endsWith("[]")
			? ClassUtils.findClass(ClassUtils.getCodedNotation(implementationType), fLoader)
			: Class.forName(implementationType, true, fLoader);
		}
	    } catch (ClassNotFoundException e) {
		if (prefixes != null && implementationType.indexOf('.') < 0) {
		    for (int i = 0; i < prefixes.size(); i++) {
			try {
			    String pp = (String)prefixes.get(i);
			    if (!pp.endsWith(".*"))
				continue;

			    // An import such as "java.util.*" loses its '*' and gets the name appended, giving
			    // "java.util.List" for "List".
			    String s =
				pp.substring
				(0, pp.length() - 1).concat
				(implementationType);

			    result.implementationType =
				s.endsWith("[]")
				? ClassUtils.findClass(ClassUtils.getCodedNotation(s), fLoader)
				: Class.forName(s, true, fLoader);
			    // The qualified name is kept, so the java.lang retry below only applies to names
			    // still unqualified.
			    implementationType = s;
			    break;
			} catch (ClassNotFoundException e2) {
			    /*IGNORE*/
			}
		    }
		}

		if (result.implementationType == null)
		    throw e;
	    }

	    try {
		result.type = type.endsWith("[]")
		    ? ClassUtils.findClass(ClassUtils.getCodedNotation(type), fLoader)
		    : Class.forName(type, true, fLoader);
	    } catch (ClassNotFoundException e) {
		if (prefixes != null && type.indexOf('.') < 0) {
		    for (int i = 0; i < prefixes.size(); i++) {
			try {
			    String pp = (String)prefixes.get(i);
			    if (!pp.endsWith(".*"))
				continue;

			    String s =
				pp.substring
				(0, pp.length() - 1).concat
				(type);

			    result.type = s.endsWith("[]")
				? ClassUtils.findClass(ClassUtils.getCodedNotation(s), fLoader)
				: Class.forName(s, true, fLoader);
			    type = s;
			    break;
			} catch (ClassNotFoundException e2) {
			    /*IGNORE*/
			}
		    }
		}

		if (result.type == null)
		    throw e;
	    }

	    // Without an implementation class, the declared type is the one instantiated.
	    if (result.implementationType == null)
		result.implementationType = result.type;

	    if (implementationType != null) {
		result.file = getClassFile(result.implementationType, false);
	    } else {
		result.file = getClassFile(result.type, false);
	    }
	    // lastModified is -1 when no class file is found in the loader's file contexts, which
	    // turns off change checks for the bean.
	    if (result.file != null) {
		result.lastModified = result.file.lastModified();

		if (implementationType != null) {
		    result.sourceFile = getClassFile(result.implementationType, true);
		} else {
		    result.sourceFile = getClassFile(result.type, true);
		}
		if (result.sourceFile != null) {
		    result.sourceLastModified = result.sourceFile.lastModified();
		}
	    } else {
		result.lastModified = -1;
	    }
	    return result;
	} catch (ClassNotFoundException e) {
	    // The java.lang retry recurses once per unqualified name; a name that still fails, or is
	    // already qualified, gives null.
	    if (implementationType != null && implementationType.indexOf('.') < 0) {
		return getBean("java.lang." + implementationType, type, prefixes);
	    } else if (type != null && type.indexOf('.') < 0) {
		return getBean(implementationType, "java.lang." + type, prefixes);
	    } else {
		return null;
	    }
	}
    }

    public void includeFile
	(HttpServletRequest request, HttpServletResponse response, File file)
	throws ServletException, IOException {

	// Serves the file as an include under the URI "/", with no cached information and no header
	// changes.
	include(request, response, file, SLASH_BYTESTRING, true, null);
    }

    public String getInitParameter(String name) {
	if (initParameters == null)
	    return null;
	return (String)initParameters.get(name);
    }

    public RequestDispatcher getNamedDispatcher(String name) {
	return getNamedDispatcher(new ByteString(name));
    }

    public RequestDispatcher getNamedDispatcher(ByteString servletName) {
	// Splits off a query after '?', targets servletDir plus the name, and wraps the dispatcher to
	// add the query parameters: "report?id=7" reaches servlet "report" with id=7 added. Unknown
	// servlets and load errors give null.
	ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
	ByteString query = null;
	int index = servletName.indexOf('?');
	if (index >= 0) {
	    query = servletName.substring(index + 1, servletName.length());
	    servletName = servletName.substring(0, index);
	}
	dispatcher.requestURI = servletDir.concat(servletName);
	dispatcher.servletPath = dispatcher.requestURI;
	dispatcher.named = true;
	try {
	    ServletInstanceInfo sii = findServlet(servletName);
	    if (sii == null)
		return null;
	    dispatcher.info = sii;
	    // A servlet that belongs to another module dispatches within that module.
	    if (sii.application != null)
		dispatcher.setApplication(sii.application);
	    if (query == null)
		return dispatcher;
	    return new GetParametersRequestDispatcher(this, dispatcher, query);
	} catch (ServletException e) {
	    return null;
	}
    }

    ServletInstanceInfo loadServlet (ByteString name)
	throws ClassNotFoundException, ServletException, IOException, JSPCompilationException {

	// Creates and initializes one ServletInstanceInfo. jsp-file servlets go to the JSP engine
	// attribute when present and otherwise through getJSP, whose registration is then read back. A
	// shared servlet already loaded on the server is returned as is.
	ThreadState state = ThreadState.getCurrentState();

	ServletDescriptor jspd =
	    config.getJSPDescriptor(name.toString());
	if (jspd != null) {
	    // jsp-file servlets are compiled by OJSP when it is available
	    Oc4jOjsp ojsp = (Oc4jOjsp) getAttribute("oracle.jsp.oc4jojsp.Oc4jOjsp");
            if (ojsp != null) {
		return getOjspJspFileServletInst(state, ojsp, name, jspd);
            }

	    getJSP((application.getServer().byteStringCache.getByteString(jspd.getJSPPage())));
	    ServletInstanceInfo sii;
	    synchronized (servletInstancesLock) {
		sii = (ServletInstanceInfo)servletInstances.get(application.getServer().byteStringCache.getByteString(jspd.getName()));
	    }
            return sii;
	}

	ServletDescriptor d = config.getServletDescriptor(name.toString(), true);
        if (d == null) {
            return null;
        }

	boolean shared = d.isShared();
        String clsname = d.getClassName();
        ByteString className;
        // A descriptor without a class name uses the servlet name as the class name; surrounding
        // whitespace is trimmed.
        if (clsname == null) {
            className  = name;
        } else {
            className = application.getServer().byteStringCache.getByteString(clsname);
        }

        className = className.trim();
        Class servletClass = null;

        DynamicClassLoaderContext dlc = null;

	if (shared) {
	    ServletInstanceInfo sii = site.server.getSharedServlet(name);
	    if (sii != null) {
		return sii;
	    }
	}

	ServletInstanceInfo sii = new ServletInstanceInfo();
	sii.shared = shared;
	sii.name = (ByteString)name.clone();

        try {
            sii.type = servletClass = Class.forName(className.toString(), true, fLoader);
        } catch (NoClassDefFoundError ee) {
            // with DISALLOW_ALIAS a ClassNotFoundException is thrown instead
            if (DISALLOW_ALIAS)
                throw new ClassNotFoundException();
            // re-throw otherwise...
            throw ee;
        }

	// Class and source files are recorded for reload checks; -1 means the file was not found in a
	// file context.
	sii.file = getClassFile(servletClass, false);
	if (sii.file != null) {
	    sii.binaryLastModified = sii.file.lastModified();

	    sii.sourceFile = getClassFile(servletClass, true);
	    if (sii.sourceFile != null) {
		sii.sourceLastModified = sii.sourceFile.lastModified();
	    } else {
		sii.sourceLastModified = -1;
	    }
	} else {
	    sii.binaryLastModified = -1;
	    sii.sourceLastModified = -1;
	}

	// A class that is not a Servlet or cannot be instantiated surfaces as ClassNotFoundException,
	// which findServlet reports with hints on where the class was expected.
	try {
	    sii.servlet = (Servlet)servletClass.newInstance();
	} catch (ClassCastException e) {
	    throw new ClassNotFoundException(className.toString() + " does not implement Servlet", e);
	} catch (Exception e) {
	    throw new ClassNotFoundException(className.toString(), e);
	}

	sii.config =
	    new DorbevelServletConfig(this, d.getInitParameters(), sii.name);
	sii.autoReload = d.getAutoReload();
	sii.runAsRoleName = d.getRunAsRoleName();

	// init runs with this module as context container and the new instance as the thread's current
	// servlet; both are restored in finally, even when init throws.
	ContextContainer tmpContext = state.contextContainer;
	ApplicationServerThread ast = (ApplicationServerThread)
	    Thread.currentThread();
	ServletInstanceInfo parentSII = ast.servletInfo;
	ast.servletInfo = sii;
	try {
	    state.contextContainer = this;
	    sii.servlet.init(sii.config);
	} finally {
	    ast.servletInfo = parentSII;
	    state.contextContainer = tmpContext;
	}

	// Shared instances are published to the server only after init succeeds.
	if (shared) {
	    site.server.putSharedServlet(name, sii);
	}

	if (sii.servlet instanceof SingleThreadModel) {
	    sii.singleThreaded = true;
	}

	// The first loaded instance of each JSP servlet type becomes the target of the JSP dispatcher
	// shortcuts.
	if (sii.servlet instanceof JSPServlet) {
	    if (jspServletInstance == null)
		jspServletInstance = sii;
	}
	if (sii.servlet instanceof JspServlet) {
	    if (ojspServletInstance == null) {
		ojspServletInstance = sii;
		ojsp = (JspServlet)sii.servlet;
	    }
	}

	return sii;
    }

    private boolean isJspPageExists(ByteString servletPath) throws ServletException {
	    // With simple JSP mapping only the extension decides; otherwise the JSP engine is asked
	    // whether the page exists.
	    if (config.getSimpleJspMapping()) {
		if (isJspExtension(servletPath)){
	            return true;
        	}
        	return false;
    	    }
    	    return ojsp.isJspPageExists(servletPath.toString());
    }

    private boolean isJspExtension(ByteString servletPath) {
    	if (servletPath.endsWith(jspextn) || servletPath.endsWith(JSPextn)) {
	    return true;
	}
	return false;
    }

    // loads a jsp-file servlet whose class is compiled by OJSP
    ServletInstanceInfo getOjspJspFileServletInst(ThreadState state, Oc4jOjsp ojsp, ByteString name, ServletDescriptor d)
	throws ClassNotFoundException, ServletException, IOException {

	// Mirrors loadServlet, but the class and class file come from the JSP engine, the source is
	// the page under the document root, and the instance is recorded by page path for the
	// dispatcher shortcut.
	boolean shared = d.isShared();
	Class servletClass = ojsp.getJspClass(null, d.getJSPPage());
	String clsname = servletClass.getName();

	if (shared) {
	    ServletInstanceInfo sii = site.server.getSharedServlet(name);
	    if (sii != null) {
		return sii;
	    }
	}

	ServletInstanceInfo sii = new ServletInstanceInfo();
	sii.shared = shared;
	sii.name = (ByteString)name.clone();
	sii.type = servletClass;
	sii.file = ojsp.getJspClassFile(null, d.getJSPPage());
	if (sii.file != null)
	    sii.binaryLastModified = sii.file.lastModified();

	sii.sourceFile = getJspSrcFile(d.getJSPPage());
	if (sii.sourceFile != null) {
	    sii.sourceLastModified = sii.sourceFile.lastModified();
	}

	try {
	    sii.servlet = (Servlet)servletClass.newInstance();
	} catch (ClassCastException e) {
	    throw new ClassNotFoundException(clsname.toString() + " does not implement Servlet", e);
	} catch (Exception e) {
	    throw new ClassNotFoundException(clsname.toString(), e);
	}

	sii.config = new DorbevelServletConfig(this, d.getInitParameters(), sii.name);
	sii.autoReload = d.getAutoReload();
	sii.runAsRoleName = d.getRunAsRoleName();

	ContextContainer tmpContext = state.contextContainer;
	ApplicationServerThread ast = (ApplicationServerThread)Thread.currentThread();
	ServletInstanceInfo parentSII = ast.servletInfo;
	ast.servletInfo = sii;
	try {
	    state.contextContainer = this;
	    sii.servlet.init(sii.config);
	} finally {
	    ast.servletInfo = parentSII;
	    state.contextContainer = tmpContext;
	}

	if (shared) {
	    site.server.putSharedServlet(name, sii);
	}

	if (sii.servlet instanceof SingleThreadModel) {
	    sii.singleThreaded = true;
	}

	// Keyed by the page path as given in the descriptor; getRequestDispatcher looks it up with the
	// request path string, so both must be spelled alike.
	setJspFileServletInstanceInfo(d.getJSPPage(), sii);
	return sii;
    }

    private void setJspFileServletInstanceInfo(String jspfile, ServletInstanceInfo sii) {
	jspfileServletInstances.put(jspfile, sii);
    }

    private ServletInstanceInfo getJspFileServletInstanceInfo(String jspfile)
    {
        ServletInstanceInfo info = null;

        synchronized(jspfileServletInstances)
        {
            info = (ServletInstanceInfo)jspfileServletInstances.get(jspfile);
        }
        return info;
    }

    File getJspSrcFile(String jspFile)
    {
        // Appends the page path to the real path of "/"; null when no such file exists.
        File f = new File(getRealPath("/") + jspFile);
        if (f.exists())
            return f;
        else
            return null;
    }

    void removeUnusedCacheFiles()
    {
        // Periodic sweep: times out idle JSPs, then drops every cached file not served since the
        // last sweep and clears the used bit on the rest, so a file survives only while it is
        // requested between sweeps.
        timeoutJSPs();
        synchronized (cachedFiles)
        {
            for (Iterator iterator = cachedFiles.values().iterator(); iterator.hasNext();)
            {
                FileInformation info = (FileInformation) iterator.next();
                if ((info.flags & 1) == 0)
                    iterator.remove();
                info.flags &= ~1;
            }
        }
    }

    // Builds a quoted ETag from the modification time and the path hash.
    public byte[] getETag(String path, long lastModified, long length)
    {
        // Produces 15 bytes: a quote, eight characters from the low 48 bits of lastModified minus
        // length, five from the low 30 bits of the path's hash, and a closing quote. Each
        // character takes the six lowest bits before the value shifts right by six.
        lastModified -= length;
        int nameHash = path.hashCode();

        byte[] id = new byte[15];
        id[0] = id[14] = '"';
        for (int i = 1; i < 9; i++)
        {
            id[i] = (byte)base64CharTable[(int)lastModified & 0x3f];
            lastModified >>= 6;
        }
        for (int i = 9; i < 14; i++)
        {
            id[i] = (byte)base64CharTable[nameHash & 0x3f];
            nameHash >>= 6;
        }
        return id;
    }

    public RequestDispatcher getRequestDispatcher(ByteString path,
                                                  DorbevelHttpServletRequest request,
                                                  DorbevelHttpServletResponse response)
          throws IOException, ServletException
    {
        // A non-root module asked for the empty path wraps the dispatcher for "/" and records the
        // empty URI as requested.
        if ((root != null) && (path.length == 0)) {
            FixPathRequestDispatcher fixDispatcher;
            fixDispatcher = new FixPathRequestDispatcher(getRequestDispatcher(SLASH_BYTESTRING, null, null));
            fixDispatcher.requestURI = EMPTY_BYTESTRING;
            fixDispatcher.application = this;
            return fixDispatcher;
        }

        // Resolves in stages: JSP shortcuts, the servlet directory, servlet mappings, then the
        // file system with welcome files, MIME handlers and finally a file or default dispatcher.
        // Every stage that returns with a request calls authenticate first and throws
        // SecurityException on refusal.
        ByteString originalPath = path;
        HttpSite site = this.site;


        // With the JSP engine loaded and the shortcut enabled, an existing page goes straight to
        // its jsp-file servlet or to the engine, skipping the mappings; localized resources turn
        // the shortcut off.
        if (ojspServletInstance != null && config.getEnableJSPDispatcherShortCut())
        {
            if (isJspPageExists(path) && !internationalizeResources)
            {
                ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
                dispatcher.requestURI = path;
                dispatcher.servletPath = path;
                dispatcher.pathInfo = null;

                ServletInstanceInfo info = getJspFileServletInstanceInfo(path.toString());
                if (info != null)
                    dispatcher.info = info;
                else
                    dispatcher.info = ojspServletInstance;

                if ((request != null) && !authenticate(request, response, path))
                    throw new SecurityException();

                return dispatcher;
            }
        }
        else
        {
            // Otherwise a page already compiled into jspPages goes directly to the built-in JSP
            // servlet.
            synchronized (jspPages)
            {
                if ((jspPages.get(path) != null) && (jspServletInstance != null)
                    && !internationalizeResources)
                {
                    ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
                    dispatcher.requestURI = path;
                    dispatcher.servletPath = path;
                    dispatcher.pathInfo = null;
                    dispatcher.info = jspServletInstance;


                    if ((request != null) && !authenticate(request, response, path))
                        throw new SecurityException();


                    return dispatcher;
                }
            }
        }



        // Paths under the servlet directory name the servlet by their next segment: with
        // servletDir "/servlet/" and path "/servlet/Hello/x/y", servletPath is "/servlet/Hello",
        // pathInfo "/x/y" and the name "Hello". Unknown names fall through to the mappings.
        if ((servletDir.length() > 0) && path.startsWith(servletDir)) {
            ServletRequestDispatcher dispatcher;
            dispatcher = new ServletRequestDispatcher(this);
            dispatcher.requestURI = path;

            int servletDirNameLength = servletDir.length();
            int servletNameEndPos = originalPath.indexOf('/', servletDirNameLength + 1);
            if (servletNameEndPos < 0) {
                dispatcher.servletPath = originalPath;
                servletNameEndPos = originalPath.length();
            } else {
                dispatcher.servletPath =
                   originalPath.substring(0, servletNameEndPos);
                dispatcher.pathInfo =
                   originalPath.substring(servletNameEndPos, originalPath.length());
            }

            ByteString servletName =
               path.substring(servletDirNameLength, servletNameEndPos);
            ServletInstanceInfo info = findServlet(servletName);

            if (info != null) {
                dispatcher.requestURI = path;
                dispatcher.info = info;


                if ((request != null) && !authenticate(request, response, path))
                    throw new SecurityException();


                return dispatcher;
            }


        }


        // remove trailing '/' from path
        boolean endsWithSlash = false;
        // Trailing slashes are stripped and remembered; "/" becomes the empty path, which ends the
        // loop.
        while (path.charAt(path.length - 1) == '/')
        {
            path = path.substring(0, path.length() - 1);
            endsWithSlash = true;
            if (path.length == 0)
                break;
        }



        if (servletMappings != null) {
            // do fast path check.
            int matchResult = ServletMapping.findMatch(originalPath, path, endsWithSlash, USE_CTS_PATH_INFO, servletMappings);
            if (matchResult != Integer.MIN_VALUE)
            {
                boolean doTrailingSlashRedirect = false;
                if (matchResult < 0)
                {
                    doTrailingSlashRedirect = true;
                    matchResult = -matchResult;
                }
                ServletMapping mapping = servletMappings[matchResult];
                int mappingType = mapping.getType();
                ByteString prefix = mapping.getPrefix();

                ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
                // Type 1 uses the mapping prefix as servlet path and the original path as URI;
                // type 0 uses the prefix with the trimmed path as URI; other types use the trimmed
                // path for both.
                if (mappingType == 1)
                {
                    dispatcher.servletPath = prefix;
                    dispatcher.requestURI = originalPath;
                }
                else if (mappingType != 0)
                {
                    dispatcher.servletPath = path;
                    dispatcher.requestURI = path;
                }
                else
                {
                    dispatcher.servletPath = prefix;
                    dispatcher.requestURI = path;
                }

                // Path info starts after the prefix minus any trailing slash: prefix "/app/" and
                // path "/app/x/y" give pathInfo "/x/y".
                if (mappingType == 1) {
                    int prefixLength;
                    if (prefix == null) {
                        prefixLength = 0;
                    } else if (prefix.length > 0 && prefix.data[prefix.offset + prefix.length - 1] == '/') {
                        prefixLength = prefix.length() - 1;
                    } else {
                        prefixLength = prefix.length();
                    }
                    int pathLength = 0;
                    // USE_CTS_PATH_INFO chooses which path length decides whether any path info is
                    // left after the prefix.
                    if (USE_CTS_PATH_INFO)
                    {
                        pathLength = path.length();
                    }
                    else
                    {
                        pathLength = originalPath.length();
                    }
                    if (prefixLength < pathLength) {
                        dispatcher.pathInfo = originalPath.substring(prefixLength, originalPath.length());
                    }
                }

                // A servlet cached on the mapping is dropped when invalidated or, for autoReload
                // servlets checked at most every two seconds, when its class or source timestamp
                // differs; it is then looked up again and cached on the mapping.
                ServletInstanceInfo info = mapping.getServletInfo();
                if (info != null)
                {
                    if (info.invalidated)
                    {
                        info = null;
                    }
                    else if (info.autoReload && (info.lastModifiedCheck < HttpDateFormat.currentTimeLong) && (info.file != null))
                    {
                        info.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000L;
                        if ((info.file.lastModified() != info.binaryLastModified)
                            || ((info.sourceFile != null) && (info.sourceFile.lastModified() != info.sourceLastModified)))
                        {
                            flushServlet(mapping.getServletNameAsByteString(), true);
                            info = null;
                        }
                    }
                }
                if (info == null)
                {
                    info = findServlet(mapping.getServletNameAsByteString());
                    mapping.setServletInfo(info);
                }
                // Without a servlet the client gets a 500 dispatcher, wrapped for the redirect
                // when the match asked for a trailing slash.
                if (info == null) {
                    if ((request != null) && !authenticate(request, response, path))
                        throw new SecurityException();
                    if (doTrailingSlashRedirect) {
                        FixPathRequestDispatcher fixDispatcher = new FixPathRequestDispatcher(new ErrorRequestDispatcher(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to find/initialize parser for " + path.toString() + " (" + mapping.getServletName() + ")"));
                        fixDispatcher.requestURI = path;
                        fixDispatcher.application = this;
                        return fixDispatcher;
                    }
                    return new ErrorRequestDispatcher(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to find/initialize parser for " + path.toString() + " (" + mapping.getServletName() + ")");
                }
                dispatcher.info = info;
                // A servlet serves this path, so no file information is attached.
                dispatcher.fileInformation = null;
                dispatcher.requestedFile = null;

                if ((request != null) && !authenticate(request, response, path))
                    throw new SecurityException();
                if (doTrailingSlashRedirect) {
                    FixPathRequestDispatcher fixDispatcher = new FixPathRequestDispatcher(dispatcher);
                    fixDispatcher.requestURI = path;
                    fixDispatcher.application = this;
                    return fixDispatcher;
                }
                return dispatcher;
            }
        }

        FileInformation fileInformation;
        File requestedFile = null;
        boolean isDirectory = false;
        try
        {
            // File lookup uses cachedFiles first and getFileForPath otherwise. A cached entry past
            // its recheck time is dropped when the file timestamp changed, or given a new recheck
            // time otherwise.
            fileInformation = (FileInformation)cachedFiles.get(path);
            if (fileInformation == null)
                requestedFile = getFileForPath(path);
            else
                requestedFile = fileInformation.file;
            if (requestedFile != null) {
                if (fileInformation != null)
                {
                    if (HttpDateFormat.currentTimeLong > fileInformation.lastModifiedCheckExpires)
                    {
                        if (requestedFile.lastModified() != fileInformation.modifiedDate)
                        {
                            // invalidate cache
                            synchronized (cachedFiles)
                            {
                                cachedFiles.remove(path);
                            }
                            // force new lookup of type
                            fileInformation = null;
                        }
                        else
                        {
                            // The recheck time is shared with include, which also updates it under
                            // HttpDateFormat.lock.
                            synchronized (HttpDateFormat.lock)
                            {
                                fileInformation.lastModifiedCheckExpires = HttpDateFormat.currentTimeLong + lastModifiedCheckExpires;
                            }
                        }
                    }
                }
                // A directory asked for without a trailing slash is wrapped to the slash form,
                // unless a type-0 mapping has exactly this prefix.
                if ((fileInformation == null) && requestedFile.isDirectory()) {
                    isDirectory = true;
                    if (!endsWithSlash) {
                        if (servletMappings != null) {
                            for (int i = 0; i < servletMappings.length; i++) {
                                ServletMapping mapping = servletMappings[i];
                                if ((mapping.getType() == 0)
                                    && mapping.getPrefix().equals(path)) {
                                    isDirectory = false;
                                    break;
                                }

                            }
                        }
                        if (isDirectory) {
                            // requested a dir without trailing '/'
                            FixPathRequestDispatcher fixDispatcher;
                            fixDispatcher = new FixPathRequestDispatcher(getRequestDispatcher(originalPath.concat(SLASH_BYTESTRING), request, response));
                            fixDispatcher.requestURI = path;
                            fixDispatcher.application = this;
                            return fixDispatcher;
                        }
                    }

                    // search default files...
                    ByteString pathWithSlash = path.concat(File.separatorChar);
                    for (int i = 0; i < defaultDocument.length; i++) {

                        ByteString newPath = pathWithSlash.concat(defaultDocument[i]);
                        File subFilePath = getFileForPath(newPath);
                        if ((subFilePath != null) && subFilePath.exists()) {
                            isDirectory = false;
                            requestedFile = subFilePath;

                            int pathLength = path.length;
                            if ((pathLength != 0) && (path.data[path.offset + pathLength - 1] == (byte)'/'))
                                break;


                            byte[] newData = new byte[pathLength + 1 + defaultDocument[i].length];
                            System.arraycopy(path.data, path.offset, newData, 0, pathLength);
                            newData[path.length] = (byte)'/';
                            System.arraycopy(path.data, path.offset, newData, 0, pathLength);
                            System.arraycopy(defaultDocument[i].data, defaultDocument[i].offset, newData, path.length + 1, defaultDocument[i].length);


                            path = application.getServer().byteStringCache.getByteString(newData);
                            return getRequestDispatcher(path, request, response);
                        }

                    }


                }


                // A new lookup must exist and pass a case check: when the canonical path matches
                // the real path only ignoring case, the file is refused, so "/Index.HTML" does not
                // serve index.html.
                if (fileInformation == null)
                    if (!requestedFile.exists())
                        requestedFile = null;
                    else {
                        // do case-sensitivity check
                        String requestedPath = requestedFile.getPath();
                        String realPath = getRealPath(path.toString());
                        if (realPath == null)
                            requestedFile = null;
                        else if (!requestedPath.endsWith(realPath)) {
                            if (requestedPath.toLowerCase().endsWith(realPath.toLowerCase()))
                                requestedFile = null;
                        }
                    }



            }
        }
        catch (java.io.IOException e)
        {
            // An IO error while resolving the file is treated as no file.
            fileInformation = null;
            requestedFile = null;
        }

        // A trailing slash on a path that is not a directory gives null, with the original path
        // "/" excepted.
        if (endsWithSlash && !isDirectory && !originalPath.equals("/"))
            return null;


        // No file: the path is authenticated and the original path handed to getDefaultDispatcher,
        // which may return null.
        if (requestedFile == null) {
            if ((request != null) && !authenticate(request, response, path))
                throw new SecurityException();
            return getDefaultDispatcher(originalPath);
        } else if (isDirectory) {

            // Directories are authenticated in their slash form so constraints written for it
            // apply.
            if (request != null)
            {
                // Add the trailing slash to the path
                // Checking authentication for directory browsing
                ByteString investigatePath;
                if (path.endsWith(SLASH_BYTESTRING))
                    investigatePath = path;
                else
                    investigatePath = path.concat(SLASH_BYTESTRING);

                if ((request != null) && !authenticate(request, response, investigatePath))
                    throw new SecurityException();
            }

            // do something with the directory.
            RequestDispatcher defaultDisaptcher = getDefaultDispatcher(originalPath);
            if (defaultDisaptcher != null)
                return defaultDisaptcher;
            else if (directoryBrowsingAllowed)
            {
                return new DirectoryRequestDispatcher(requestedFile, this, path.length > 1, path.toString());
            }
            else
            {
                // directory browsing not allowed
                // try to authenticate the directory again
                if ((request != null) && !authenticate(request, response, path))
                    throw new SecurityException();
                return com.dorbevel.server.http.ErrorRequestDispatcher.DIRECTORY_BROWSING_NOT_ALLOWED;
            }
        }

        String contentTypeNameString = null;
        ByteString contentTypeName = null;

        // dotPos is the index after the last '.', or 0 when there is none: "/a/b.css" gives 5 and
        // the suffix "css".
        int dotPos = path.lastIndexOf('.') + 1;
        if (dotPos > 0) 
        {
            ContentType type = null;

            // lastType is read once into a local so a concurrent update cannot change it during
            // the compare.
            ContentType lastType = this.lastType;
            if (lastType != null)
            {
                ByteString lastSuffix = lastType.extension;
                // Matching lengths allow a byte compare of the suffix, skipping the map lookup for
                // repeated extensions.
                if (lastSuffix.length == path.length - dotPos)
                {
                    boolean correct = true;
                    for (int i = 0; i < lastSuffix.length; i++)
                    {
                        if (lastSuffix.data[lastSuffix.offset + i] != path.data[path.offset + dotPos + i])
                        {
                            correct = false;
                            break;
                        }
                    }
                    if (correct)
                    {
                        type = lastType;
                    }
                }
            }
            if (type == null)
            {
                ByteString suffix = path.substring(dotPos);
                type = (ContentType) contentTypes.get(suffix);
                // A hit is remembered in lastType for later requests.
                if (type != null)
                    this.lastType = type;
            }
            if (type != null)
            {
                // A MIME type with a handler servlet dispatches to it, with the same reload rules
                // as mappings except that the class file must be newer; the resolved name replaces
                // handlerName.
                if (type.handlerName != null)
                {
                    ServletRequestDispatcher dispatcher;
                    dispatcher = new ServletRequestDispatcher(this);
                    dispatcher.requestURI = path;
                    dispatcher.servletPath = path;
                    dispatcher.pathInfo = null;

                    ServletInstanceInfo info = type.handler;
                    if (info != null)
                    {
                        if (info.invalidated)
                        {
                            info = null;
                        }
                        else if (info.autoReload && (info.lastModifiedCheck < HttpDateFormat.currentTimeLong) && (info.file != null))
                        {
                            info.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000L;
                            if ((info.file.lastModified() > info.binaryLastModified)
                                || ((info.sourceFile != null) && (info.sourceFile.lastModified() != info.sourceLastModified)))
                            {
                                flushServlet(type.handlerName, true);
                                info = null;
                            }
                        }
                    }
                    if (info == null)
                    {
                        ByteString servletName = type.handlerName;
                        info = findServlet(servletName);
                        type.handler = info;
                        if (info != null)
                            type.handlerName = info.name;
                    }
                    if (info == null) {
                        if ((request != null) && !authenticate(request, response, path))
                            throw new SecurityException();
                        return new ErrorRequestDispatcher(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to find/initialize parser for " + path.toString() + " (" + type.handlerName + ")");
                    }
                    dispatcher.info = info;


                    if ((request != null) && !authenticate(request, response, path))
                        throw new SecurityException();
                    return dispatcher;
                }

                // Without a handler, the MIME name goes to the file dispatcher for the
                // Content-Type.
                contentTypeName = type.nameArray;
                contentTypeNameString = type.name;
            }
        }


        if ((request != null) && !authenticate(request, response, path))
            throw new SecurityException();

        // A default servlet serves every remaining file; otherwise a FileRequestDispatcher does,
        // reusing any cached FileInformation.
        if (defaultServletName != null) {
            return getDefaultDispatcher(originalPath);
        } else {

            RequestDispatcher dispatcher = new FileRequestDispatcher(this, requestedFile, path, contentTypeName, contentTypeNameString, fileInformation);
            return dispatcher;
        }
    }

    /**
     * Empty body; calls have no effect.
     */
    protected void addCachedDispatcher(ByteString originalPath, ByteString path, RequestDispatcher dispatcher)
    {
    }

    public RequestDispatcher getDefaultDispatcher(ByteString path)
          throws ServletException {
        // Post mappings, the extension mappings moved out by mapContentTypes, are checked by
        // suffix first, then the default servlet. Null when neither applies.
        if (postServletMappings != null) {
            for (int i = 0; i < postServletMappings.length; i++) {
                ServletMapping mapping = postServletMappings[i];

                if (path.endsWith(mapping.getSuffix())) {
                    ServletRequestDispatcher dispatcher;
                    dispatcher = new ServletRequestDispatcher(this);
                    dispatcher.requestURI = path;
                    dispatcher.servletPath = path;
                    dispatcher.pathInfo = null;

                    ServletInstanceInfo info = mapping.getServletInfo();
                    if (info != null)
                    {
                        if (info.invalidated)
                        {
                            info = null;
                        }
                        else if (info.autoReload && (info.lastModifiedCheck < HttpDateFormat.currentTimeLong) && (info.file != null))
                        {
                            info.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000L;
                            if ((info.file.lastModified() > info.binaryLastModified)
                                || ((info.sourceFile != null) && (info.sourceFile.lastModified() != info.sourceLastModified)))
                            {
                                flushServlet(mapping.getServletNameAsByteString(), true);
                                info = null;
                            }
                        }
                    }
                    if (info == null)
                    {
                        info = findServlet(mapping.getServletNameAsByteString());
                        mapping.setServletInfo(info);
                    }


                    if (info == null) {
                        return new ErrorRequestDispatcher(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to find/initialize parser for " + path.toString() + " (" + mapping.getServletName() + ")");
                    }
                    dispatcher.info = info;

                    return dispatcher;


                }
            }
        }



        if (defaultServletName != null) {
            ServletRequestDispatcher dispatcher;
            dispatcher = new ServletRequestDispatcher(this);
            dispatcher.requestURI = path;
            dispatcher.servletPath = path;


            // The cached default servlet follows the same invalidation and two-second reload rules
            // as mapped servlets.
            if (defaultServletInstance != null)
            {
                if (defaultServletInstance.invalidated)
                {
                    defaultServletInstance = null;
                }
                else if (defaultServletInstance.autoReload && (defaultServletInstance.lastModifiedCheck < HttpDateFormat.currentTimeLong) && (defaultServletInstance.file != null))
                {
                    defaultServletInstance.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000L;
                    if ((defaultServletInstance.file.lastModified() > defaultServletInstance.binaryLastModified)
                        || ((defaultServletInstance.sourceFile != null) && (defaultServletInstance.sourceFile.lastModified() != defaultServletInstance.sourceLastModified)))
                    {
                        flushServlet(defaultServletName, true);
                        defaultServletInstance = null;
                    }
                }
            }
            if (defaultServletInstance == null)
                defaultServletInstance = findServlet(defaultServletName);

            dispatcher.info = defaultServletInstance;

            // A default servlet that cannot be loaded throws; the detailed hint is built only when
            // the module has a context.
            if (dispatcher.info == null)
            {
                String className;
                ServletDescriptor descriptor = config.getServletDescriptor(defaultServletName.toString(), true);
                if (descriptor != null && descriptor.getClassName() != null)
                    className = descriptor.getClassName();
                else
                    className = defaultServletName.toString();

                try
                {
                    if (config.getContext() != null)
                    {
                        throw new ServletException("Error instantiating default servlet '" 
                           + defaultServletName + "' (servlet class not found, make sure it exists at " 
                           + config.getContext() + "/WEB-INF/classes/" + className.replace('.', '/') + ".class, "
                           + "in a jar in " + config.getContext().getNameInNamespace() + "/WEB-INF/lib/, "
                           + "in an orion-web.xml specified classpath or global server classpath)");
                    }
                }
                catch (NamingException e)
                {
                }
                // Reached when the module has no context or reading its name failed.
                throw new ServletException("Error instantiating default servlet '" + defaultServletName + "' (servlet class not found)");
            }

            return dispatcher;


        } else {
            return null;


        }

    }

  /**
   * Serves a static file: answers conditional and range requests,
   * handles the non-GET/POST methods and caches small files.
   */
  public void include(ServletRequest genericRequest,
                      ServletResponse genericResponse,
                      File file, ByteString requestURI,
                      boolean include, FileInformation info)
    throws ServletException, IOException
  {
    try
    {
      // Order: localize, resolve cached information and the modification time, set headers unless
      // including, check conditional and Range headers for GET and POST, then write from the cache
      // or from disk.
      DorbevelHttpServletRequest request = (DorbevelHttpServletRequest) genericRequest;
      DorbevelHttpServletResponse response = (DorbevelHttpServletResponse) genericResponse;

      // A localized variant replaces the file and its URI, and the cached information is dropped
      // since it belongs to the original.
      File localizedFile = internationalizeResources ? request.localize(file, info, false) : null;
      if (localizedFile != null)
      {
        file = localizedFile;
        info = null;
        requestURI = request.requestURI;
      }

      String filePath = file.getPath();

      long fileLastModified;
      // A cache entry past its check time is rechecked against the file; a changed timestamp
      // discards it so the file is read again.
      if (info == null)
      {
        synchronized (cachedFiles)
        {
          ByteString lookupInfo = requestURI;
          info = (FileInformation)
            cachedFiles.get(lookupInfo);
        }
        if (info != null)
        {
          fileLastModified = info.modifiedDate;
          synchronized (HttpDateFormat.lock)
          {
            if (info.lastModifiedCheckExpires < HttpDateFormat.currentTimeLong)
            {
              info.lastModifiedCheckExpires = HttpDateFormat.currentTimeLong + lastModifiedCheckExpires;
              if (info.modifiedDate != file.lastModified())
              {
                fileLastModified = file.lastModified();
                info = null;
              }
            }
          }
        }
        else
          fileLastModified = file.lastModified();
      }
      else
        fileLastModified = info.modifiedDate;

      int fileLength;
      byte[] eTag = null;
      if (info != null)
      {
        fileLength = info.data.length;
        eTag = info.eTag;
      }
      else
      {
        // An uncached length is the file size plus anything already counted on the output stream;
        // pending writer output is flushed first.
        fileLength = (int) file.length();
        if (response.outputFetchStatus == 2)
          response.writer.flush();
        if (response.out != null && response.out.contentLength > 0)
          fileLength += response.out.contentLength;
        if (site.sendETag)
          eTag = getETag(filePath, fileLength, fileLastModified);
      }

      // Headers are only set for a forward or top-level request; a cache entry supplies its stored
      // header bytes.
      if (!include)
      {
        request.requestURI = requestURI;

        if (info != null)
        {
          response.lastModifiedHeader = info.lastModifiedHeader;
          response.contentLengthHeader = info.contentLengthHeader;
          response.eTagHeader = info.eTagHeader;
          response.lastModified = fileLastModified;
          response.contentLength = fileLength;
          if (info.expires != 0)
          {
            // An expires value of -1 sends the never-expires header; other non-zero values are
            // seconds from now, so 60 gives a date one minute ahead.
            if (info.expires == -1)
              response.expiresHeader = HttpDateFormat.neverExpiresHeader;
            else
              response.expiresHeader = ("Expires: " + HttpDateFormat.format(System.currentTimeMillis() + (info.expires * 1000L))).getBytes();
          }
        }
        else
        {
          response.lastModifiedHeader = ("Last-Modified: " + HttpDateFormat.format(fileLastModified)).getBytes();
          response.lastModified = fileLastModified;
          response.contentLengthHeader = ("Content-Length: " + fileLength).getBytes();
          if (site.sendETag)
            response.eTagHeader = ("ETag: " + new String(eTag)).getBytes();
          response.contentLength = fileLength;

          int expires = getExpires(requestURI);
          if (expires != 0)
          {
            if (expires == -1)
              response.expiresHeader = HttpDateFormat.neverExpiresHeader;
            else
              response.expiresHeader = ("Expires: " + HttpDateFormat.format(System.currentTimeMillis() + (expires * 1000L))).getBytes();
          }
        }
      }

      String method = request.method;

      if (method == "GET" || method == "POST")
      {
        int start = -1;
        int end = -1;

        if (!include && !response.isLoginOrErrorPage)
        {
          // Conditional headers are read from the raw request buffer: each header line starts with
          // a two-byte little-endian length, a zero length ends the list, and pos starts five
          // bytes in so input[pos-3..pos-1] are the name's first three characters, tested for
          // "if-".
          int lineStart = request.headerLineLength;
          int pos = lineStart + 5;
          byte[] input = request.getInput();
          try
          {
            int lineLength;

            while ((lineLength = ((char) input[lineStart] & 0xff) + (input[lineStart + 1] * 256)) != 0)
            {
              if (lineLength > 4)
              {
                if (input[pos - 3] == 'i' && input[pos - 2] == 'f' && input[pos - 1] == '-')
                {
                  // The rest of the name is compared with the header constant from index 3 on, one
                  // byte at a time.
                  while (input[pos] == DorbevelHttpServletRequest.IF_MODIFIED_SINCE_HEADER[pos - lineStart - 2])
                  {
                    pos++;
                    if ((pos - lineStart - 2) == DorbevelHttpServletRequest.IF_MODIFIED_SINCE_HEADER.length)
                    {
                      try
                      {
                        int i;
                        // i is where the value starts, skipping one space when present.
                        if (input[pos] == ' ')
                          i = pos + 1;
                        else
                        {
                          pos--;
                          i = pos + 1;
                        }
                        // If-Modified-Since: when the date, in whole seconds, is not before the
                        // file time, a 304 is sent.
                        if ((HttpDateFormat.parse(input, i, lineStart + lineLength - pos - 1).getTime() / 1000) >= (fileLastModified / 1000))
                        {
                          // Digits are read backwards from the line end, so "...; length=1234"
                          // gives 1234 and leaves lengthPos on '='.
                          int lengthPos = lineStart + lineLength - 1;
                          int testLength = 0;
                          int base = 1;
                          while ((input[lengthPos] >= '0') && (input[lengthPos] <= '9'))
                          {
                            testLength += (input[lengthPos--] - '0') * base;
                            base *= 10;
                          }

                          // Without a length=N suffix, or when N equals the file length, the 304
                          // is sent with all body headers removed.
                          if (input[lengthPos] != '=' ||
                              input[lengthPos - 1] != 'h' ||
                              input[lengthPos - 2] != 't' ||
                              input[lengthPos - 3] != 'g' ||
                              input[lengthPos - 4] != 'n' ||
                              input[lengthPos - 5] != 'e' ||
                              input[lengthPos - 6] != 'l' ||
                              (testLength == fileLength))
                          {
                            response.status = 304;
                            response.contentLength = -1;
                            response.contentLengthHeader = null;
                            response.lastModifiedHeader = null;
                            response.lastModified = -1;
                            response.eTagHeader = null;

                            return;
                          }
                        }
                      }
                      catch (ParseException e) {}
                      break;
                    }
                  }
                }
              }
              // Rewinds pos to test the same line for If-Unmodified-Since.
              pos = lineStart + 5;

              if (lineLength > 4 &&
                  input[pos - 3] == 'i' && input[pos - 2] == 'f' && input[pos - 1] == '-')
              {
                do
                {
                  if (input[pos] != DorbevelHttpServletRequest.IF_UNMODIFIED_SINCE_HEADER[pos - lineStart - 2])
                    break;

                  pos++;

                  if (((pos - lineStart - 2) == DorbevelHttpServletRequest.IF_UNMODIFIED_SINCE_HEADER.length))
                  {
                    try
                    {
                      int i;
                      if (input[pos] == ' ')
                        i = pos + 1;
                      else
                      {
                        pos--;
                        i = pos + 1;
                      }
                      // If-Unmodified-Since: a file modified after the date gets 412 with the
                      // fixed body, unless a length=N suffix equals the file length.
                      if ((HttpDateFormat.parse(input, i, lineStart + lineLength - pos - 1).getTime() / 1000) < (fileLastModified / 1000))
                      {
                        int lengthPos = lineStart + lineLength - 1;
                        int testLength = 0;
                        int base = 1;
                        while ((input[lengthPos] >= '0') && (input[lengthPos] <= '9'))
                        {
                          testLength += (input[lengthPos--] - '0') * base;
                          base *= 10;
                        }

                        if (input[lengthPos] != '=' ||
                            input[lengthPos - 1] != 'h' ||
                            input[lengthPos - 2] != 't' ||
                            input[lengthPos - 3] != 'g' ||
                            input[lengthPos - 4] != 'n' ||
                            input[lengthPos - 5] != 'e' ||
                            input[lengthPos - 6] != 'l' ||
                            testLength != fileLength)
                        {
                          response.status = 412;
                          response.setContentType("text/html");
                          response.contentLengthHeader = null;
                          response.setContentLength(PRECONDITION_FAILED_MESSAGE.length);
                          OutputStream out = response.getOutputStream();
                          out.write(PRECONDITION_FAILED_MESSAGE);

                          return;
                        }
                      }
                    }
                    catch (ParseException e) {}
                    break;
                  }
                } while (true);
              }

              // ETag checks run only when the site sends ETags, comparing the whole header value
              // byte for byte with the tag.
              if (site.sendETag)
              {
                pos = lineStart + 5;
                if (lineLength > 4 &&
                    input[pos - 3] == 'i' && input[pos - 2] == 'f' && input[pos - 1] == '-')
                {
                  do
                  {
                    if (input[pos] != DorbevelHttpServletRequest.IF_MATCH_HEADER[pos - lineStart - 2])
                      break;

                    pos++;

                    if ((pos - lineStart - 2) == DorbevelHttpServletRequest.IF_MATCH_HEADER.length)
                    {
                      int i;
                      if (input[pos] == ' ')
                        i = pos + 1;
                      else
                      {
                        pos--;
                        i = pos + 1;
                      }
                      // If-Match with a different tag gives 412.
                      if (!ArrayUtils.compare(input, i, lineStart + lineLength - pos - 1, eTag, 0, eTag.length))
                      {
                        response.status = 412;
                        response.setContentType("text/html");
                        response.contentLengthHeader = null;
                        response.setContentLength(PRECONDITION_FAILED_MESSAGE.length);
                        OutputStream out = response.getOutputStream();
                        out.write(PRECONDITION_FAILED_MESSAGE);

                        return;
                      }
                      break;
                    }
                  } while (true);
                }

                pos = lineStart + 5;
                if (lineLength > 4 &&
                    input[pos - 3] == 'i' && input[pos - 2] == 'f' && input[pos - 1] == '-')
                {
                  do
                  {
                    if (input[pos] != DorbevelHttpServletRequest.IF_NONE_MATCH_HEADER[pos - lineStart - 2])
                      break;

                    pos++;

                    if ((pos - lineStart - 2) == DorbevelHttpServletRequest.IF_NONE_MATCH_HEADER.length)
                    {
                      int i;
                      if (input[pos] == ' ')
                        i = pos + 1;
                      else
                      {
                        pos--;
                        i = pos + 1;
                      }
                      // If-None-Match with the same tag gives 304 for GET and 412 for POST.
                      if (ArrayUtils.compare(input, i, lineStart + lineLength - pos - 1, eTag, 0, eTag.length))
                      {
                        if (method == "GET")
                        {
                          response.status = 304;
                          response.contentLength = -1;
                          response.contentLengthHeader = null;
                          response.lastModifiedHeader = null;
                          response.lastModified = -1L;
                          return;
                        }
                        response.status = 412;
                        response.setContentType("text/html");
                        response.contentLengthHeader = null;
                        response.setContentLength(PRECONDITION_FAILED_MESSAGE.length);
                        OutputStream out = response.getOutputStream();
                        out.write(PRECONDITION_FAILED_MESSAGE);

                        return;
                      }
                      break;
                    }
                  } while (true);
                }
              }
              // Advances to the next header line by its length; running past the buffer ends the
              // scan through the caught exception.
              lineStart += lineLength;
              pos = lineStart + 5;
            }
          }
          catch (ArrayIndexOutOfBoundsException e) {}

          // A bytes= Range is honored only when If-Range is absent, equals the ETag, or is an
          // unquoted date equal to the file time to the second; a length=N at the end of If-Range
          // must also match the file length.
          String interval = request.getHeader(DorbevelHttpServletRequest.RANGE_HEADER);

          if (interval != null && interval.startsWith("bytes="))
          {
            try
            {
              String ifRange = request.getHeader(DorbevelHttpServletRequest.IF_RANGE_HEADER);
              if (ifRange == null ||
                  site.sendETag &&
                  ifRange.startsWith("\"") &&
                  ifRange.equals(new String(eTag)) ||
                  !ifRange.startsWith("\"") &&
                  (HttpDateFormat.parse(ifRange).getTime() / 1000) == (fileLastModified / 1000))
              {
                // lengthPos stops at 7 so there is room for "length=" before the digits.
                int lengthPos = (ifRange == null) ? -1 : ifRange.length() - 1;
                int testLength = 0;
                int base = 1;
                while ((lengthPos >= 7) && (ifRange.charAt(lengthPos) >= '0') && (ifRange.charAt(lengthPos) <= '9'))
                {
                  testLength += (ifRange.charAt(lengthPos--) - '0') * base;
                  base *= 10;
                }

                if (ifRange == null ||
                    lengthPos < 7 ||
                    ifRange.charAt(lengthPos) != '=' ||
                    ifRange.charAt(lengthPos - 1) != 'h' ||
                    ifRange.charAt(lengthPos - 2) != 't' ||
                    ifRange.charAt(lengthPos - 3) != 'g' ||
                    ifRange.charAt(lengthPos - 4) != 'n' ||
                    ifRange.charAt(lengthPos - 5) != 'e' ||
                    ifRange.charAt(lengthPos - 6) != 'l' ||
                    (testLength == fileLength))
                {
                  // Each comma-separated range is parsed: "-500" is the last 500 bytes, "100-"
                  // runs to the end, "0-99" is the first 100. For a 1000-byte file "-500" gives
                  // 500 to 999. A malformed or out-of-file range sets starts to null and turns
                  // partial content off.
                  interval = interval.substring(6);
                  StringTokenizer tokenizer = new StringTokenizer(interval, ", ");
                  List starts = new ArrayList();
                  List ends = new ArrayList();
                  int suggestedContentLength = 0;
                  while (tokenizer.hasMoreElements() && starts != null)
                  {
                    String rangeString = tokenizer.nextToken();
                    int lineIndex = rangeString.indexOf('-');
                    if (lineIndex < 0)
                      starts = null;
                    else
                    {
                      int parseSectionEnd;
                      int parseSectionStart;
                      if (lineIndex == 0)
                      {
                        parseSectionEnd = Integer.parseInt(rangeString.substring(1));
                        parseSectionStart = fileLength - parseSectionEnd;
                        parseSectionEnd = fileLength - 1;
                      }
                      else if (lineIndex == (rangeString.length() - 1))
                      {
                        parseSectionStart = Integer.parseInt(rangeString.substring(0, lineIndex));
                        parseSectionEnd = fileLength - 1;
                      }
                      else
                      {
                        parseSectionStart = Integer.parseInt(rangeString.substring(0, lineIndex));
                        parseSectionEnd = Integer.parseInt(rangeString.substring(lineIndex + 1, rangeString.length()));
                      }

                      if (parseSectionStart < 0 ||
                          parseSectionEnd < 0 ||
                          (parseSectionStart > parseSectionEnd) ||
                          parseSectionEnd >= fileLength)
                        starts = null;
                      else
                      {
                        starts.add(new Integer(parseSectionStart));
                        ends.add(new Integer(parseSectionEnd));
                        suggestedContentLength += (end - start + 1);
                      }
                    }
                  }

                  // One valid range is served as 206 with Content-Range, e.g. "bytes 0-99/1000"
                  // and length 100; with several valid ranges the cache entry is dropped and the
                  // whole file is sent.
                  if (!(starts == null || starts.size() < 1))
                  {
                    info = null;

                    if (starts.size() == 1)
                    {
                      start = ((Integer) starts.get(0)).intValue();
                      end = ((Integer) ends.get(0)).intValue() + 1;

                      response.status = 206;
                      response.contentLengthHeader = ("Content-Length: " + (end - start)).getBytes();
                      response.contentLength = end - start;

                      response.setHeader("Content-Range", "bytes " + start + '-' + (end - 1) + '/' + fileLength);
                    }
                  }
                }
              }
            }
            catch (ParseException e) {}
            catch (NumberFormatException e) {}
          }
        }

        try
        {
          byte[] cache;

          // Uncached files of up to 100 KB with no range are read whole and cached under a clone
          // of the URI; larger files and ranges are streamed from disk.
          if (info == null)
          {
            FileInputStream fileIn = new FileInputStream(file);
            try
            {
            if ((fileLength <= 100 * 1024) && (start < 0 || end < 0))
            {
              cache = new byte[fileLength];
              fileIn.read(cache);

              fileIn.close();

              synchronized (cachedFiles)
              {
                // The key is a clone so it does not share the caller's ByteString.
                ByteString toPut = (ByteString) requestURI.clone();
                cachedFiles.put(toPut,
                                new FileInformation(file.lastModified(), cache,
                                                    response.lastModifiedHeader,
                                                    response.contentLengthHeader,
                                                    response.eTagHeader, eTag, file, getExpires(requestURI)));
              }
            }
            else
            {
              // For a range, fileLength becomes the range size and the stream skips to its start.
              if (end >= 0)
                fileLength = end - start;

              if (start > 0)
                fileIn.skip(start);

              // When outputFetchStatus is 2 the file is decoded with the response character
              // encoding and sent through the writer.
              if (response.outputFetchStatus == 2)
              {
                PrintWriter out = response.getWriter();

                InputStreamReader r = new InputStreamReader(fileIn, response.getCharacterEncoding());
                char[] buf = new char[100 * 256];
                int count = 0;
                while ((count = r.read(buf)) != -1)
                  out.write(buf, 0, count);
                r.close();
              }
              else
              {
                OutputStream out = response.getOutputStream();
                byte[] cache1 = new byte[100 * 1024];

                // Whole 100 KB chunks are copied first, then the remainder.
                while (fileLength > 100 * 1024)
                {
                  fileIn.read(cache1);
                  out.write(cache1);
                  fileLength -= 100 * 1024;
                }
                fileIn.read(cache1, 0, fileLength);
                out.write(cache1, 0, fileLength);
              }

              fileIn.close();

              return;
            }
            }
            finally
            {
              fileIn.close();
            }
          }
          else
          {
            cache = info.data;
            // Marks the entry as used for removeUnusedCacheFiles.
            info.flags |= 1;
          }

          // Cached bytes follow the same writer or stream choice as streamed files.
          if (response.outputFetchStatus == 2)
          {
            PrintWriter out = response.getWriter();
            out.write(new String(cache, 0, cache.length, response.getCharacterEncoding()));
          }
          else
          {
            OutputStream out = response.getOutputStream();
            out.write(cache, 0, cache.length);
          }
        }
        catch (ClassCastException e) {}
      }
      else if (method == "HEAD")
        return;
      else if (method == "DELETE")
      {
        // DELETE is refused: 405 for HTTP/1.1 clients, 400 for older ones. HEAD above returns with
        // headers only.
        if (request.getProtocol().endsWith("1.1"))
          response.sendError(response.SC_METHOD_NOT_ALLOWED, "DELETE is not supported by this URL");
        else
          response.sendError(response.SC_BAD_REQUEST, "DELETE is not supported by this URL");

        return;
      }
      else if (method == "OPTIONS")
      {
        // OPTIONS only lists the allowed methods.
        response.setHeader("Allow", "GET, HEAD, OPTIONS, TRACE");
        return;
      }
      else if (method == "TRACE")
      {
        // TRACE echoes the request line and headers as message/http, leaving out the Cookie,
        // Authorization and Proxy-Authorization headers.
        String CRLF = "\r\n";

        String responseString = ("TRACE " + request.getRequestURI() + " " + request.getProtocol());
        for (Enumeration reqHeaderEnum = request.getHeaderNames(); reqHeaderEnum.hasMoreElements(); )
        {
          String headerName = (String) reqHeaderEnum.nextElement();
          if (isCredentialHeader(headerName))
            continue;
          responseString = responseString + CRLF + headerName + ": " + request.getHeader(headerName);
        }
        responseString = responseString + CRLF;
        int responseLength = responseString.length();

        response.setContentType("message/http");
        response.contentLengthHeader = null;
        response.setContentLength(responseLength);

        ServletOutputStream out = response.getOutputStream();
        out.print(responseString);
        out.close();

        return;
      }
      else if (request.getProtocol().endsWith("1.1"))
      {
        // Any other method gets 405 on HTTP/1.1 and 400 otherwise.
        response.sendError(response.SC_METHOD_NOT_ALLOWED, method + " is not supported by this URL");
        return;
      }
      else
      {
        response.sendError(response.SC_BAD_REQUEST, method + " is not supported by this URL");
        return;
      }
    }
    catch (IOException e)
    {
      // On IO failure the content length is reset to -1 before the exception is rethrown.
      genericResponse.setContentLength(-1);
      throw e;
    }
  }

  public void includeGeneric
  (
    ServletRequest _genericRequest,
    ServletResponse _genericResponse,
    File _file,
    ByteString _requestURI,
    boolean _includeOnly,
    FileInformation _fileInformation
  )
    throws ServletException, IOException
  {
    // Variant of include for wrapped requests that only implement the servlet interfaces: it uses
    // header and status setters instead of raw buffers, checks conditions through checkModifieds,
    // and does not use the ETag for conditional requests.
    try
    {
      HttpServletRequest request;
      HttpServletResponse response; 

      // A failed cast is rethrown with advice naming the class that is not an HTTP request or
      // response.
      try
      {
        request = (HttpServletRequest)_genericRequest;
        response = (HttpServletResponse)_genericResponse; 
      }
      catch(ClassCastException ce)
      {
        if(!(_genericRequest instanceof HttpServletRequest)) throw new ClassCastException(_genericRequest.getClass().getName() + " does not implement javax.servlet.http.HttpServletRequest, if you're extending javax.servlet.ServletRequestWrapper then try extending javax.servlet.http.HttpServletRequestWrapper instead");
        else throw new ClassCastException(_genericResponse.getClass().getName() + " does not implement javax.servlet.http.HttpServletResponse, if you're extending javax.servlet.ServletResponseWrapper then try extending javax.servlet.http.HttpServletRequestWrapper instead");
      }
      
      File localizedFile = null;

      String filePath = _file.getPath();

      FileInformation fileInformation = _fileInformation;

      long fileLastModified;
      // The cache entry is used and rechecked exactly as in include.
      if(fileInformation == null)
      {
        synchronized(cachedFiles)
        {
          ByteString lookupInfo = _requestURI;
          
          fileInformation = (FileInformation)cachedFiles.get(lookupInfo);
        }
        if(fileInformation != null)
        {
          fileLastModified = fileInformation.modifiedDate;
            
          synchronized(HttpDateFormat.lock)
          {
            if(fileInformation.lastModifiedCheckExpires < HttpDateFormat.currentTimeLong)
            {
              fileInformation.lastModifiedCheckExpires = HttpDateFormat.currentTimeLong + lastModifiedCheckExpires;
              if(fileInformation.modifiedDate != _file.lastModified())
              {
                fileLastModified = _file.lastModified();
                fileInformation = null;
              }
            }
          }
        }
        else fileLastModified = _file.lastModified();
      }
      else fileLastModified = fileInformation.modifiedDate;

      int fileLength;
      byte[] eTag = null;
      if(fileInformation != null)
      {
        fileLength = fileInformation.data.length;
        eTag = fileInformation.eTag;
      }
      else
      {
        fileLength = (int)_file.length();

        if(site.sendETag) eTag = getETag(filePath, fileLength, fileLastModified);
      }
        
      // Headers are set only when not including.
      if(!_includeOnly)
      {
        response.setDateHeader("Last-Modified", fileLastModified);
        response.setContentLength(fileLength);
      }

      // Methods are handled before any condition or range check; only GET and POST go on to send
      // content.
      String method = request.getMethod();
      if(method == "GET" || method == "POST")
      {
        // Content is sent below
      }
      else if(method == "HEAD")
      {
        return;
      }
      else if(method == "DELETE")
      {
        if(request.getProtocol().endsWith("1.1")) response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "DELETE is not supported by this URL");
        else response.sendError(HttpServletResponse.SC_BAD_REQUEST, "DELETE is not supported by this URL");
        return;
      }
      else if(method == "OPTIONS")
      {
        response.setHeader("Allow", "GET, HEAD, OPTIONS, TRACE");
        return;
      }
      else if(method == "TRACE")
      {
        String CRLF = "\r\n";
        String responseString = "TRACE " + request.getRequestURI() + " " + request.getProtocol();
        Enumeration reqHeaderEnum = request.getHeaderNames();
        while(reqHeaderEnum.hasMoreElements())
        {
          String headerName = (String) reqHeaderEnum.nextElement();
          if(isCredentialHeader(headerName)) continue;
          responseString += CRLF
           + headerName + ": " + request.getHeader(headerName);
        }
        responseString += CRLF;
        int responseLength = responseString.length();
        response.setContentType("message/http");
        response.setContentLength(responseLength);
        ServletOutputStream out = response.getOutputStream();
        out.print(responseString);
        out.close();
        return;
      }
      else
      {
        if(request.getProtocol().endsWith("1.1"))
          response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " is not supported by this URL");
        else
          response.sendError(HttpServletResponse.SC_BAD_REQUEST, method + " is not supported by this URL");
        return;
      }

      int start, end;
      start = end = -1;

      // Handle modified checking unless we're performing an include
      if(!_includeOnly)
      {
        // A 304 or 412 from checkModifieds ends the request.
        if(checkModifieds(request, response, fileLastModified)) return;


        // Handle byte ranges
        try
        {
          String interval = request.getHeader("range");
          if(interval != null && interval.startsWith("bytes="))
          {
            // Check If-Range
            String ifRange = request.getHeader("if-range");
            // If-Range may only be a date here; any quoted value turns range handling off.
            if(ifRange == null || (!ifRange.startsWith("\"") && HttpDateFormat.parse(ifRange).getTime() / 1000L == fileLastModified / 1000L))
            {
              interval = interval.substring(6);
              StringTokenizer tokenizer = new StringTokenizer(interval, ", ");
              List starts = new ArrayList();
              List ends = new ArrayList();

              int suggestedContentLength = 0;
              while(tokenizer.hasMoreElements() && starts != null)
              {
                String rangeString = tokenizer.nextToken();
                int lineIndex = rangeString.indexOf('-');
                if(lineIndex < 0)
                {
                  starts = null;
                }
                else
                {
                  int parseSectionStart;
                  int parseSectionEnd;

                  if(lineIndex == 0)
                  {
                    // Last x bytes
                    parseSectionEnd = Integer.parseInt(rangeString.substring(1));
                    parseSectionStart = fileLength - parseSectionEnd;
                    parseSectionEnd = fileLength - 1;
                  }
                  else if(lineIndex == rangeString.length() - 1)
                  {
                    // Starting at byte x
                    parseSectionStart = Integer.parseInt(rangeString.substring(0, lineIndex));
                    parseSectionEnd = fileLength - 1;
                  }
                  else
                  {
                    // specified range
                    parseSectionStart = Integer.parseInt(rangeString.substring(0, lineIndex));
                    parseSectionEnd = Integer.parseInt(rangeString.substring(lineIndex + 1, rangeString.length()));
                  }

                  if(parseSectionStart < 0 || parseSectionEnd < 0 || parseSectionStart > parseSectionEnd || parseSectionEnd >= fileLength)
                    starts = null;
                  else
                  {             
                    starts.add(new Integer(parseSectionStart));
                    ends.add(new Integer(parseSectionEnd));
                    suggestedContentLength += end - start + 1;
                  }
                }
              }

              if(starts != null && !(starts.size() < 1))
              {
                // send the partial content
                // TODO: multipart/bytes (when multiple ranges specified)

                fileInformation = null;

                if(starts.size() == 1)
                {
                  start = ((Integer)starts.get(0)).intValue();
                  end = ((Integer)ends.get(0)).intValue() + 1;
                  // Only a single range is answered as 206; several ranges send the whole file.
                  response.setStatus(response.SC_PARTIAL_CONTENT);
                  response.setContentLength(end - start);
                  response.setHeader("Content-Range", "bytes " + start + '-' + (end - 1) + '/' + fileLength);
                }
              }
            }
          }
        }
        catch(ParseException pe)
        {
          // The If-Range date was invalid
        }
        catch(NumberFormatException ne)
        {
          // Malformed range; the whole file is sent
        }


      }

      try
      {
        // just send the file
        byte cache[];
        if(fileInformation == null)
        {
          FileInputStream in = new FileInputStream(_file);
          try
          {

          // Larger files and ranges are streamed in 100 KB chunks; smaller whole files are read
          // fully and cached with freshly built Last-Modified and Content-Length headers and no
          // ETag.
          if(fileLength > 100 * 1024 || (start >= 0 && end >= 0))
          {
            if(end >= 0) fileLength = end - start;
            OutputStream out = response.getOutputStream();
            if(start > 0)
            {
              in.skip(start);
            }

            int bufCount = 100 * 1024;
            byte buf[] = new byte[bufCount];
          
            while(fileLength > bufCount)
            {
              in.read(buf);
              out.write(buf);
              fileLength -= bufCount;
            }

            // read the remainder
            in.read(buf, 0, fileLength);
            out.write(buf, 0, fileLength);

            in.close();

            return;
          }

          // construct the byte array
          cache = new byte[fileLength];
          in.read(cache);
          }
          finally
          {
            in.close();
          }

          synchronized(cachedFiles)
          {
            ByteString toPut = (ByteString)_requestURI.clone();
            cachedFiles.put(toPut, new FileInformation
              (
                _file.lastModified(),
                cache,
                ("Last-Modified: " + HttpDateFormat.format(fileLastModified)).getBytes(),
                ("Content-Length: " + String.valueOf(fileLength)).getBytes(),
                null,
                null, _file,
                getExpires(_requestURI)
              )
            );
          }
        }
        else
        {
          cache = fileInformation.data;
          
          // Marks the entry as used for removeUnusedCacheFiles.
          fileInformation.flags |= 1;
        }

        // Send the resource
        try
        {
          // getOutputStream is tried first; a response whose writer is already in use falls back
          // to it.
          OutputStream out = response.getOutputStream();
          out.write(cache, 0, cache.length);
        }
        catch(IllegalStateException ie)
        {
          // If the servlet utilizes the writer instead of the output stream, cast the cache to chars
          PrintWriter writer = response.getWriter();
          for(int i = 0; i < cache.length; i++) writer.write(cache[i]);
        }
      }
      catch(ClassCastException cce)
      {
      }
    }
    catch(IOException ie)
    {
      _genericResponse.setContentLength(-1);
      throw ie;
    }
  }

  private static boolean isCredentialHeader(String headerName)
  {
    // Case-insensitive match for the three headers TRACE responses leave out.
    return "cookie".equalsIgnoreCase(headerName)
      || "authorization".equalsIgnoreCase(headerName)
      || "proxy-authorization".equalsIgnoreCase(headerName);
  }

  public synchronized void flushServlet(ByteString name, boolean flushClass)
  {
    // With flushClass the whole module is reset; otherwise one instance is removed, dropped from
    // the server's shared table when shared, and marked invalidated so holders look it up again.
    synchronized(servletInstancesLock)
    {
      if(flushClass) // Wait a moment! Don't flush the class, reset() the servlets, ok?
      {
        try
        {
          reset(); // Refresh data based on whatever was updated
        }
        catch(InstantiationException ie)
        {
      	    log("Error resetting state: " + ie);
        }
      }
      else // nope, just flush the servlet instance but not the class
      {
        ServletInstanceInfo info;
        try
        {
         // A placeholder from a load in progress fails the cast and counts as absent.
         info = (ServletInstanceInfo)servletInstances.get(name);
        }catch(ClassCastException cce){info=null;}
        if(info == null) return;
        servletInstances.remove(name);
        if(info.shared) site.server.removeSharedServlet(info.name);
        info.invalidated = true;
      }
    }
    return;
  }

  protected boolean checkModifieds(HttpServletRequest request, HttpServletResponse response, long fileLastModified)
    throws IOException
  {

  // Check If-Modified-Since
      String ifModifiedSince = request.getHeader("if-modified-since");
      // Returns true when it has answered: 304 if If-Modified-Since is not before the file time,
      // 412 with the fixed body if If-Unmodified-Since is before it. Times compare in whole
      // seconds, so 12:00:00.900 equals 12:00:00; unparseable dates are ignored.
      if(ifModifiedSince != null)
      {
        try
        {
          if(HttpDateFormat.parse(ifModifiedSince).getTime() / 1000L >= fileLastModified / 1000L)
          {
            response.setStatus(response.SC_NOT_MODIFIED);
            response.setContentLength(-1);

            return true;
          }
        }
        catch(ParseException pe)
        {
          // if the date is invalid
        }
      }

      // Check If-Unmodified-Since
      String ifUnmodifiedSince = request.getHeader("if-unmodified-since");
      if(ifUnmodifiedSince != null)
      {
        try
        {
          if(HttpDateFormat.parse(ifUnmodifiedSince).getTime() / 1000L < fileLastModified / 1000L)
          {
            response.setStatus(response.SC_PRECONDITION_FAILED);
            response.setContentType("text/html");
            response.setContentLength(PRECONDITION_FAILED_MESSAGE.length);
            OutputStream out = response.getOutputStream();
            out.write(PRECONDITION_FAILED_MESSAGE);

            return true;
          }
        }
        catch(ParseException pe)
        {
          // if the date is invalid
        }

      }

      return false;
  }

  public Map mapChainingHandlers(Properties _properties)
  {
    // Null properties give null; otherwise each property name maps to its value as a cached
    // ByteString.
    if(_properties == null) return null;
    Map handlers = new HashMap();
    Iterator it = _properties.entrySet().iterator();
    while(it.hasNext())
    {
      Map.Entry e = (Map.Entry)it.next();
      String key = (String)e.getKey();
      ByteString value = application.getServer().byteStringCache.getByteString((String)e.getValue());
      handlers.put(key, value);
    }
    return handlers;
  }

  /**
    Maps the extensions to the appropriate content types.
  */
  public Map mapContentTypes(List _contentTypeProperties)
  {
    //
    // Map the content type extensions
    //
    Iterator it;
    Map map;

    // For each MIME mapping a ContentType is built with extension, name and optional handler
    // servlet; an extension servlet mapping for the same ".ext" is moved from servletMappings to
    // postServletMappings and becomes the type's handler.
    map = new HashMap();
    it = _contentTypeProperties.iterator();
    List postMappings = new ArrayList();
    while(it.hasNext())
    {
      ContentType type = new ContentType();
      MimeMapping mimeMapping = (MimeMapping)it.next();

      // entry of mime mapping
      String key;

      // Store the extension
      key = (String)mimeMapping.getKey();

      type.extension = application.getServer().byteStringCache.getByteString(key.getBytes());
      // Store the mime type
      type.name = (String)mimeMapping.getValue();
      type.nameArray = application.getServer().byteStringCache.getByteString(((String)mimeMapping.getValue()).getBytes());
      if(mimeMapping.getRequestHandler() != null)
        type.handlerName = application.getServer().byteStringCache.getByteString(mimeMapping.getRequestHandler().getBytes());
      
      // The mapping suffix includes the dot, so extension "gif" is compared as ".gif".
      String abbrev = "." + key;
      if(servletMappings != null)
      {
        for(int i = 0; i < servletMappings.length; i++)
        {
          ServletMapping mapping = servletMappings[i];
          // type 2 is an extension mapping
          if(mapping.getType() != 2) continue;
          else if(!mapping.getSuffix().toString().equals(abbrev)) continue;
          postMappings.add(mapping);
          type.handler = mapping.getServletInfo();
          type.handlerName = mapping.getServletNameAsByteString();
          // Mapping i is removed by copying around it and i steps back to test the element that
          // moved into its slot; removing the last mapping sets servletMappings to null.
          ServletMapping[] newMappings = new ServletMapping[servletMappings.length - 1];
          System.arraycopy(servletMappings,0,newMappings,0,i);
          System.arraycopy(servletMappings,i+1,newMappings,i,newMappings.length - i);
          if(newMappings.length == 0)
          {
            servletMappings = null;
            break;
          }
          else servletMappings = newMappings;
          i--;
        }
      }

      // Keys are lowercased; a cached ByteString with upper-case bytes is cloned first so the
      // shared cache entry is not changed.
      ByteString byteKey = application.getServer().byteStringCache.getByteString(key);
      for(int i = 0; i < byteKey.length; i++)
      {
        if(byteKey.data[i + byteKey.offset] >= 0x41 && byteKey.data[i + byteKey.offset] <= 0x5A)
        {
          byteKey = (ByteString)byteKey.clone();
        }
      }
      byteKey.makeLowerCase();

      map.put(byteKey, type);
    }

    // postServletMappings keeps its previous value when no mapping moved.
    if(!postMappings.isEmpty()) postServletMappings = (ServletMapping[])postMappings.toArray(new ServletMapping[postMappings.size()]);
    return map;
  }

  private File getFileForPath(ByteString _rawPath)
    throws IOException
  {
    File file;
    // Maps a request path to a canonical File, caching results under both the raw and the
    // collapsed path, with NULL_FILE recording misses.
    file = (File)filePaths.get(_rawPath);
    if(file != null)
    {
      if(file == NULL_FILE) return null;
      return file;
    }

    String path = _rawPath.toString();
	
    // Non-empty bytes that turn into an empty string are replaced by "/" plus U+FFFD rather than
    // resolving as the root.
    if(_rawPath.length != 0 && path.length() == 0) path = "/\ufffd";

    path = collapseParentDirs(path);

    // If the path without the parent dirs is already cached, return
    file = (File)filePaths.get(path);
    if(file != null)
    {
      if(file == NULL_FILE) return null;
      return file;
    }

    // Resolution and insertion happen under the filePaths lock; the unlocked reads above serve
    // cache hits.
    synchronized(filePaths)
    {
      String realPath = getRealPath(path, false);
      if(realPath == null)
      {
        // don't look it up again
        filePaths.put(_rawPath.clone(), NULL_FILE);
        filePaths.put(path, NULL_FILE);
        return null;
      }

      file = new File(realPath);
      file = file.getCanonicalFile();

      // With DISALLOW_ALIAS, a path whose canonical form differs from the computed real path, such
      // as a symbolic link or a different case, is cached as a miss.
      if(DISALLOW_ALIAS && !file.getCanonicalPath().equals(realPath))
      {
        // don't look it up again
        filePaths.put(_rawPath.clone(), NULL_FILE);
        filePaths.put(path, NULL_FILE);
        return null;
      }

      filePaths.put(_rawPath.clone(), file);
      filePaths.put(path, file);
      
      return file;
    }
  }

  // Returns an active instance of the servlet loaded by the class loader
  protected ServletInstanceInfo findServlet(ByteString name)
    throws ServletException
  {
    // The first caller for an unknown name stores a plain Object placeholder under the lock and
    // later loads; any caller that reads the placeholder fails the cast and waits, rechecking
    // every 500 ms, until an info appears or the entry is gone.
    ByteString clonedName = null;
    ServletInstanceInfo info;

    try
    {
      info = (ServletInstanceInfo)servletInstances.get(name);
      // The unlocked get serves loaded servlets quickly; the locked recheck decides who places the
      // placeholder.
      if(info == null)
      {
        synchronized(servletInstancesLock)
        {
          info = (ServletInstanceInfo)servletInstances.get(name);
          if(info == null)
          {
            // Keys go through the byte string cache so the stored key does not share the caller's
            // ByteString.
            if(clonedName == null) clonedName = getApplication().getServer().byteStringCache.getByteString(name);
            servletInstances.put(clonedName, new Object());
          }
        }
      }
    }
    catch(ClassCastException ce)
    {
      // Another thread is loading the servlet; wait until it is done
      Object loaderObject;
      synchronized(servletInstancesLock)
      {
        info = null;
        while(info == null)
        {
          loaderObject = servletInstances.get(name);
          if(loaderObject instanceof ServletInstanceInfo)
          {
            info = (ServletInstanceInfo)loaderObject;
            break;
          }
          else if(loaderObject == null) break;
          else try{servletInstancesLock.wait(500);}catch(InterruptedException ie){}
        }
      }
    }

    // At most every two seconds, a stale JSP page, newer class file or changed source file resets
    // the module, if the entry is still this info, and the lookup starts over.
    if(info != null && info.autoReload)
    {
      if(info.lastModifiedCheck < HttpDateFormat.currentTimeLong && info.file != null)
      {
        info.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000;

        if((info.page != null && !info.page.isUpToDate()) || info.file.lastModified() > info.binaryLastModified || (info.sourceFile != null && info.sourceFile.lastModified() != info.sourceLastModified))
        {
          synchronized(this)
          {
          synchronized(servletInstancesLock)
          {
            if(servletInstances.get(name) == info) flushServlet(info.name, true);
          }
          }

          return findServlet(name);
        }
      }
    }
    try
    {
      if(info== null)
      {
        Object compilerObject = null;

        // compilerObject is what the map holds now, normally this thread's placeholder; if
        // loadServlet throws, finally removes it only when it is still the same object, and
        // notifyAll wakes waiters, which then find no entry and load it themselves.
        synchronized(servletInstancesLock)
        {
          compilerObject = servletInstances.get(name);

          // Try to load the servlet
          try
          {
            info = loadServlet(name);
            if(clonedName == null) clonedName = getApplication().getServer().byteStringCache.getByteString(name);
            servletInstances.put(clonedName, info);
            servletInstancesLock.notifyAll();
          }
          finally
          {
            if(servletInstances.get(name) == compilerObject)
            {
              servletInstances.remove(name);
              servletInstancesLock.notifyAll();
            }
          }
        }
      }
    }
    catch(ClassNotFoundException cnfe)
    {
      // A missing class for a name with no descriptor means no such servlet and gives null; with a
      // descriptor a ServletException names where the class was expected.
      if(config.getServletDescriptor(name.toString(), false) == null)
      {
	    // The name of the servlet was not found
        return null;
      }

      String className;
      if(config.getServletDescriptor(name.toString(),false).getClassName() != null) className = config.getServletDescriptor(name.toString(),false).getClassName();
      else className = name.toString();

	  try
	  {
        if(config.getContext() != null)
        {
          throw new ServletException("Error instantiating servlet '" + name + "' (servlet class not found, make sure it exists at " + config.getContext() + "/WEB-INF/classes/" + className.replace('.', '/').concat(".class") + ", in a jar in " + config.getContext().getNameInNamespace() + "/WEB-INF/lib/, in an orion-web.xml specified classpath or global server classpath)");
        }
	  } catch(NamingException ne) {}
	  throw new ServletException("Error instantiating servlet '" + name + "' (servlet class not found)");
      
    }
    catch(ServletException se)
    {
      throw se;
    }
    catch(Throwable t)
    {
      // Any other failure is logged and wrapped in a ServletException.
      log("Error initializing servlet", t);
      throw new ServletException("Error initializing servlet", t);
    }
    return info;
  }

  public void initPreloadServlets()
  {
    // Preload any servlets
    List descriptors = config.getServlets();
    List preloadServlets = new ArrayList();
    for(int i = 0; i < descriptors.size(); i++)
    {
      ServletDescriptor d = (ServletDescriptor)descriptors.get(i);
      if(d.getLoadOnStartup()) preloadServlets.add(d);
    }
    descriptors = config.getJSPs();
    for(int i = 0; i < descriptors.size(); i++)
    {
      ServletDescriptor d = (ServletDescriptor)descriptors.get(i);
      if(d.getLoadOnStartup()) preloadServlets.add(d);
    }

    // Sort the startup servlets
    Collections.sort(preloadServlets);
    
    // Load in order
    for(Iterator i = preloadServlets.iterator(); i.hasNext();)
    {
      ServletDescriptor descriptor = (ServletDescriptor)i.next();

      try
      {
        ServletInstanceInfo info = findServlet(new ByteString(descriptor.getName()));
        if(info == null) log("load-on-startup servlet " + descriptor.getName() + " not found");
      }
      catch(ServletException se)
      {
        log("Error preloading servlet", se);
      }
    }
  }

  public RequestDispatcher getLocalDispatcher(ByteString pathInfo, ThreadState thread)
  {
    // Cuts the path at the first ';' and uses the last '?' before it to split off a query, so
    // "/a/b?x=1;y" dispatches "/a/b" with query "x=1".
    byte[] data = pathInfo.data;
    int end = pathInfo.offset + pathInfo.length;

    int queryIndex = -1;

    // ';' cuts off the path, '?' marks the start of the query string
    for (int pos = pathInfo.offset; pos < end; ++pos) {
      switch (data[pos]) {
      case 59:
        pathInfo = new ByteString(data, pathInfo.offset, pos - pathInfo.offset);
        end = pos;

        break;
      case 63:
        queryIndex = pos - pathInfo.offset;
      }

    }

    if (queryIndex >= 0) {
      ByteString uri = pathInfo.substring(0, queryIndex);
      ByteString query = pathInfo.substring(queryIndex + 1, pathInfo.length());
      try
      {
        // The dispatcher for the part before '?' is wrapped to add the query parameters; errors
        // here fall through to a lookup of the whole path.
        RequestDispatcher dispatcher = getRequestDispatcher(uri, thread.applicationThread.httpHandler.request, thread.applicationThread.httpHandler.response);

        if (dispatcher == null)
          return null;

        return new GetParametersRequestDispatcher(this, dispatcher, query);
      }
      catch (IOException e)
      {
      } catch (ServletException e) {
      }
    }
    try {
      // Dispatcher errors are swallowed and give null.
      return getRequestDispatcher(pathInfo, thread.applicationThread.httpHandler.request, thread.applicationThread.httpHandler.response);
    } catch (IOException e) {
    }
    catch (ServletException e) {
    }
    return null;
  }

  public void initServletMappings()
  {
    // Each configured mapping is copied and initialized against the context path; a mapping whose
    // init returns false names the default servlet instead, and the last such wins. The rest are
    // sorted into servletMappings, or null when none remain.
    this.servletMappings = null;
    this.defaultServletName = null;
    this.defaultServletInstance = null;

    List mappings = this.config.getServletMappings();
    if (mappings.isEmpty()) {
      return;
    }
    List list = new ArrayList();
    ByteStringCache cache = this.application.getServer().byteStringCache;

    Iterator iterator = mappings.iterator();
    while (iterator.hasNext()) {
      ServletMapping mapping = new ServletMapping((ServletMapping)iterator.next());

      if (mapping.init(this.contextPath, cache))
        list.add(mapping);
      else
        this.defaultServletName = mapping.getServletNameAsByteString();
    }
    if (list.isEmpty()) {
      this.servletMappings = null;
      return;
    }
    Collections.sort(list);

    this.servletMappings = ((ServletMapping[])list.toArray(new ServletMapping[list.size()]));
  }

  private void initDefaultServlets()
    throws InstantiationException
  {
    // Builds the per-deployment runtime objects: the security filter, runtime filter mappings, TLD
    // caches, listener instances from web.xml and the TLDs, filter servlets, and session and
    // request trackers.
    if ((this.userManager instanceof JAZNUserManager)) {
      this.securityFilter = ((JAZNUserManager)this.userManager).getFilter(this.config.getJAZNWebAppConfig());

      this.securityFilterInited = false;
    }

    List filterMappingList = this.config.getFilterMappings();
    if (!filterMappingList.isEmpty()) {
      RuntimeFilterMapping[] runtimeFilterMappings = new RuntimeFilterMapping[filterMappingList.size()];

      for (int i = 0; i < runtimeFilterMappings.length; ++i) {
        FilterMapping mapping = (FilterMapping)filterMappingList.get(i);
        runtimeFilterMappings[i] = new RuntimeFilterMapping();
        FilterDescriptor filter = this.config.getFilter(mapping.getFilterName());
        if (filter == null) {
          // A mapping to an undeclared filter throws InstantiationError, an Error, rather than the
          // declared InstantiationException.
          throw new InstantiationError(new StringBuffer().append("No filter named '").append(mapping.getFilterName()).append("' as specified by filter-mapping found in the web-app").toString());
        }

        runtimeFilterMappings[i].filter = filter;

        String urlPattern = mapping.getURLPattern();
        String servletName = mapping.getServletName();
        if (servletName != null) {
          runtimeFilterMappings[i].servletName = this.application.getServer().byteStringCache.getByteString(servletName);
        }

        if (urlPattern == null) {
          urlPattern = "*";
        }
        // patterns matching everything leave start and end unset
        if (!urlPattern.equals("*") && !urlPattern.equals("/*") && !urlPattern.equals("/*.*"))
        {
          // Patterns are split at the first '*' (character 42) exactly as in
          // initExpirationSettings.
          int wildcardPos = urlPattern.indexOf(42);

          if (wildcardPos < 0) {
            runtimeFilterMappings[i].start = this.application.getServer().byteStringCache.getByteString(urlPattern);
          } else if (wildcardPos == urlPattern.length() - 1) {
            runtimeFilterMappings[i].start = this.application.getServer().byteStringCache.getByteString(urlPattern.substring(0, wildcardPos));
          } else {
            runtimeFilterMappings[i].start = this.application.getServer().byteStringCache.getByteString(urlPattern.substring(0, wildcardPos));

            runtimeFilterMappings[i].end = this.application.getServer().byteStringCache.getByteString(urlPattern.substring(wildcardPos + 1));
          }
        }

        // Starts are normalized as in initExpirationSettings, with 47 being '/'.
        if (runtimeFilterMappings[i].start != null) {
          if (runtimeFilterMappings[i].start.length == 0) {
            runtimeFilterMappings[i].start = null;
          } else if ((runtimeFilterMappings[i].start.length == 1) && (runtimeFilterMappings[i].start.data[runtimeFilterMappings[i].start.offset] == 47))
          {
            runtimeFilterMappings[i].start = null;
          } else if (runtimeFilterMappings[i].start.data[runtimeFilterMappings[i].start.offset] != 47)
          {
            runtimeFilterMappings[i].start = SLASH_BYTESTRING.concat(runtimeFilterMappings[i].start);
          }
        }
      }
      this.filterMappings = runtimeFilterMappings;
    }

    TldCache globalTldCache = null;
    TldCache applicationTldCache = null;
    // Levels below 2 use TLD caches: a global cache kept on the default application and built once
    // if absent, plus a per-module cache when a JSP cache directory is set; errors are printed and
    // the module goes on without its cache.
    if (this.jspTldCacheLevel < 2) {
      globalTldCache = this.site.server.getApplicationServer().getDefaultApplication().getTldCache();

      if (globalTldCache == null) {
        globalTldCache = buildGlobalTldCache(globalTldCache, this.site.server.getApplicationServer().getConfig().getURL(), this.jspTldCacheLevel);
      }

      URL jspCacheDirectory = this.config.getJSPCacheDirectoryURL();

      try
      {
        if (jspCacheDirectory != null) {
          if (this.application.getServer().getVerbosityLevel() > 3) {
            System.out.println(new StringBuffer().append("Building Application TagLibrary Persistent Cache for ").append(this.config.getName()).toString());
          }

          applicationTldCache = new ApplicationTldCacheImpl(getRealPath("/"), getClassLoader(), (GlobalTldCacheImpl)globalTldCache, jspCacheDirectory, this.application.getServer().getVerbosityLevel(), this.jspTldCacheLevel);

          this.config.setTldCache(applicationTldCache);
        }
      }
      catch (Throwable t)
      {
        System.err.println(new StringBuffer().append("Error creating Tag Library Descriptor Cache : ").append(t.getMessage()).toString());

        t.printStackTrace();
      }
    }

    List listeners = this.config.getListeners();

    List tldListeners = new ArrayList();

    // Listener class names come from the module cache when it exists, otherwise from scanning the
    // module's TLDs.
    if ((applicationTldCache != null) && (this.jspTldCacheLevel < 2))
    {
      try
      {
        tldListeners = applicationTldCache.getTldListeners();
      } catch (Exception e) {
        System.err.println(new StringBuffer().append("Exception obtaining TLD Listeners ").append(e.getMessage()).toString());
      }
    }
    else
    {
      tldListeners = XMLUtil.getJspTaglibListeners(getRealPath("/"), getClassLoader(), null);
    }

    // The names are wrapped as ListenerDescriptors and added to the list config.getListeners()
    // returned when it is non-empty, otherwise copied into a new list.
    tldListeners = getTLDListeners(tldListeners);
    if (!tldListeners.isEmpty()) {
      if (!listeners.isEmpty()) {
        listeners.addAll(tldListeners);
      }
      else {
        listeners = new ArrayList(tldListeners);
      }
    }

    // Each listener is created through the module loader and registered for every listener
    // interface it implements; one that implements none, or whose class cannot be loaded or
    // accessed, aborts with InstantiationException.
    if (!listeners.isEmpty()) {
      for (int i = 0; i < listeners.size(); ++i) {
        ListenerDescriptor listener = (ListenerDescriptor)listeners.get(i);
        try
        {
          Class type = Class.forName(listener.getClassName(), true, getClassLoader());

          Object instance = type.newInstance();
          boolean hit = false;

          if ((instance instanceof ServletContextListener)) {
            addServletContextListener((ServletContextListener)instance);
            hit = true; }
          if ((instance instanceof ServletContextAttributeListener)) {
            addServletContextAttributeListener((ServletContextAttributeListener)instance);
            hit = true; }
          if ((instance instanceof HttpSessionListener)) {
            addSessionListener((HttpSessionListener)instance);
            hit = true; }
          if ((instance instanceof HttpSessionAttributeListener)) {
            addSessionAttributeListener((HttpSessionAttributeListener)instance);
            hit = true; }
          if (!hit)
            throw new InstantiationException(new StringBuffer().append("Listener class '").append(listener.getClassName()).append("' was dit not implement 'javax.servlet.ServletContextListener', 'javax.servlet.ServletContextAttributeListener', 'javax.servlet.http.HttpSessionListener' or 'javax.servlet.http.HttpSessionAttributeListener'").toString()); 
        } catch (IllegalAccessException e) {
          throw new InstantiationException(new StringBuffer().append("Error loading listener '").append(listener.getClassName()).append("', it could not be instantiated due to access problems: ").append(e.getMessage()).toString());
        } catch (ClassNotFoundException e) {
          throw new InstantiationException(new StringBuffer().append("Error loading listener '").append(listener.getClassName()).append("', class not found").toString());
        }
      }
    }

    // Each URL pattern of a filter servlet maps to a servlet loaded now, with its pattern split
    // into prefix and suffix; load errors are ignored but a servlet that is still missing aborts
    // startup.
    Map orionFilters = this.config.getOrionFilters();
    if ((orionFilters != null) && (orionFilters.size() > 0)) {
      this.orionFilter = new ServletFilter[orionFilters.size()];

      int i = 0;
      Iterator iterator = orionFilters.entrySet().iterator();

      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        String servletName = entry.getValue().toString();
        ServletDescriptor descriptor = this.config.getServletDescriptor(servletName, true);

        String urlPattern = (String)entry.getKey();
        if (urlPattern == null) {
          urlPattern = "*";
        }
        this.orionFilter[i] = new ServletFilter();
        try
        {
          this.orionFilter[i].info = findServlet(new ByteString(descriptor.getName()));
        }
        catch (ServletException e)
        {
        }
        if (!urlPattern.equals("*") && !urlPattern.equals("/*") && !urlPattern.equals("/*.*"))
        {
          int wildcardPos = urlPattern.indexOf(42);

          if (wildcardPos < 0) {
            this.orionFilter[i].prefix = this.application.getServer().byteStringCache.getByteString(urlPattern);
          } else if (wildcardPos == urlPattern.length() - 1) {
            this.orionFilter[i].prefix = this.application.getServer().byteStringCache.getByteString(urlPattern.substring(0, wildcardPos));
          } else {
            this.orionFilter[i].prefix = this.application.getServer().byteStringCache.getByteString(urlPattern.substring(0, wildcardPos));

            this.orionFilter[i].suffix = this.application.getServer().byteStringCache.getByteString(urlPattern.substring(wildcardPos + 1));
          }
        }

        if (this.orionFilter[i].info == null) {
          throw new InstantiationException(new StringBuffer().append("Error initializing ").append(this.config.getName()).append(", Filter Servlet '").append(descriptor.getName()).append("' not found").toString());
        }
        i++;
      }
    }
    else
    {
      this.orionFilter = null;
    }

    // Session trackers must exist: a load error skips a tracker while a missing one aborts; the
    // array is only assigned when at least one loaded, so a rebuild with none keeps the previous
    // array.
    List sessionTrackers = this.config.getSessionTrackers();
    if (sessionTrackers.size() > 0) {
      List sessionTrackerInstances = new ArrayList();

      for (int i = 0; i < sessionTrackers.size(); ++i) {
        try {
          String servletName = (String)sessionTrackers.get(i);

          ServletInstanceInfo info = findServlet(new ByteString(servletName));

          if (info == null) {
            throw new InstantiationException(new StringBuffer().append("session-tracker servlet '").append(servletName).append("' not found").toString());
          }

          sessionTrackerInstances.add(info);
        }
        catch (ServletException e)
        {
        }
      }

      if (sessionTrackerInstances.size() > 0) {
        this.sessionTracker = ((ServletInstanceInfo[])sessionTrackerInstances.toArray(new ServletInstanceInfo[sessionTrackerInstances.size()]));
      }
    }

    // Request trackers follow the same rules as session trackers.
    List requestTrackers = this.config.getRequestTrackers();
    if (requestTrackers.size() > 0) {
      List requestTrackerInstances = new ArrayList();

      for (int i = 0; i < requestTrackers.size(); ++i) {
        try {
          String servletName = (String)requestTrackers.get(i);

          ServletInstanceInfo info = findServlet(new ByteString(servletName));

          if (info == null) {
            throw new InstantiationException(new StringBuffer().append("request-tracker servlet '").append(servletName).append("' not found").toString());
          }

          requestTrackerInstances.add(info);
        } catch (ServletException e) {
        }
      }
      if (requestTrackerInstances.size() > 0)
        this.requestTracker = ((ServletInstanceInfo[])requestTrackerInstances.toArray(new ServletInstanceInfo[requestTrackerInstances.size()]));
    }
  }

  public String getMimeType(String path)
  {
    int pos;
    // Looks up the text after the last '.' as given and returns the MIME name, or null without an
    // extension or mapping.
    if ((pos = path.lastIndexOf(46)) >= 0) {
      ContentType type = (ContentType)this.contentTypes.get(new ByteString(path.substring(pos + 1)));

      if (type != null)
        return type.name;
    }
    return null;
  }

  void setContentTypes(Map contentTypes)
  {
    this.contentTypes = contentTypes;
  }

  public void initAuthenticator()
    throws InstantiationException
  {
    // SSO configuration uses a WebSSOAuthenticator. Otherwise a JAZNUserManager may supply the
    // authenticator; failing that, method code 4 builds a form authenticator, 8 a
    // client-certificate one, 2 is refused, and anything else gets basic authentication with the
    // realm.
    if (this.config.getSSOAuth())
    {
      WebSSOAuthenticator ssoAuthenticator = new WebSSOAuthenticator();
      this.authenticator = ssoAuthenticator;
    } else {
      this.authenticator = null;

      if ((this.userManager instanceof JAZNUserManager)) {
        this.authenticator = ((JAZNUserManager)this.userManager).getHttpAuthenticator(this.config.getJAZNWebAppConfig());

      }

      if (this.authenticator == null) {
        if (this.config.getAuthMethod() == 4) {
          FormHttpAuthenticator formAuthenticator = new FormHttpAuthenticator(this.config.getFormLoginPage(), this.config.getFormErrorPage());

          this.authenticator = formAuthenticator;
        } else if (this.config.getAuthMethod() == 8) {
          this.authenticator = new CertificateHttpAuthenticator();
        } else {
          if (this.config.getAuthMethod() == 2)
          {
            throw new InstantiationException("Digest-Auth not supported");
          }

          BasicHttpAuthenticator basicAuthenticator = new BasicHttpAuthenticator();
          basicAuthenticator.setRealm(this.config.getRealm());
          this.authenticator = basicAuthenticator;
        }
      }
    }
  }

  public void initAccessController()
    throws InstantiationException
  {
    List constraints = this.config.getSecurityConstraints();

    if (constraints.size() == 0) {
      this.protectedRegions = null;
      return;
    }
    ArrayList regions = new ArrayList();

    Iterator iterator = constraints.iterator();
    while (iterator.hasNext())
    {
      SecurityConstraint constraint = (SecurityConstraint)iterator.next();

      List resources = constraint.getResourceCollections();

      for (int i = 0; i < resources.size(); ++i) {
        ResourceCollection collection = (ResourceCollection)resources.get(i);

        List urlPatterns = collection.getURLPatterns();

        for (int x = 0; x < urlPatterns.size(); ++x) {
          ProtectedRegion region = new ProtectedRegion();
          String pattern = (String)urlPatterns.get(x);

          int wildcardPos = pattern.indexOf(42);

          if (wildcardPos < 0) {
            region.prefix = this.application.getServer().byteStringCache.getByteString(pattern);
          } else if (wildcardPos == pattern.length() - 1) {
            region.prefix = this.application.getServer().byteStringCache.getByteString(pattern.substring(0, wildcardPos));
          } else {
            region.prefix = this.application.getServer().byteStringCache.getByteString(pattern.substring(0, wildcardPos));

            region.suffix = this.application.getServer().byteStringCache.getByteString(pattern.substring(wildcardPos + 1));
          }

          region.method = collection.getMethodMask();

          region.constraint = constraint;

          // Any non-zero transport guarantee requires SSL.
          if (constraint.getTransportGuarantee() != 0) {
            region.requiresSSL = true;
          }
          regions.add(region);
        }
      }

    }

    ProtectedRegion[] regionArray = (ProtectedRegion[])regions.toArray(new ProtectedRegion[regions.size()]);

    this.protectedRegions = regionArray;
  }

  public void initVirtualDirectories(Map map)
    throws InstantiationException
  {
    // Keeps entries whose virtual path is empty or absolute, dropping one trailing slash; file:
    // URLs become paths and real paths are canonicalized when possible, so "/docs/" mapped to
    // "file:/srv/docs/" becomes "/docs" to "/srv/docs".
    if (map == null) {
      return;
    }
    Iterator iterator = map.entrySet().iterator();
    List virtualList = new ArrayList();
    List realList = new ArrayList();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();

      String virtualPath = (String)entry.getKey();
      // only empty or absolute virtual paths are used
      if ((virtualPath.length() == 0) || (virtualPath.charAt(0) == '/'))
      {
        if (virtualPath.endsWith("/")) {
          virtualPath = virtualPath.substring(0, virtualPath.length() - 1);
        }

        String realPath = (String)entry.getValue();

        if (realPath.startsWith("file:/")) {
          try {
            realPath = new URL(realPath).getFile();
          }
          catch (MalformedURLException e)
          {
            throw new InstantiationException(new StringBuffer().append("Bad virtual path, ").append(realPath).append(": ").append(e.getMessage()).toString());
          }

          if (realPath.endsWith(File.separator)) {
            realPath = realPath.substring(0, realPath.length() - 1);
          }

        }

        try
        {
          realPath = new File(realPath).getCanonicalFile().getPath();
        }
        catch (Exception e)
        {
        }
        virtualList.add(virtualPath);
        realList.add(realPath);
      } }

    // Arrays are only assigned when at least one entry was kept.
    if (virtualList.size() > 0) {
      this.virtualDirectory = ((String[])virtualList.toArray(new String[virtualList.size()]));
      this.realDirectory = ((String[])realList.toArray(new String[realList.size()]));
    }
  }

  public boolean authenticate(DorbevelHttpServletRequest request
    ,DorbevelHttpServletResponse response
    ,ByteString uri) throws IOException,ServletException
  {


  	// With no protected region for the URI and method the request is marked authenticated and
  	// passes.
  	ProtectedRegion pr = getProtectedRegion(uri,request.method);
    if (pr==null)
    {
      
      request.setAuthenticated(true);
      return true;
    }
	else 
    {
	    // single sign-on check, enabled per application by system property
	    String appName = request.getApplication().getApplication().getName();
	    // The per-application SSO property first lets a login from another module reach this
	    // session.
	    if ("true".equalsIgnoreCase(System.getProperty("oracle.application.sso." + appName))) {
	    	checkAuthenticationSession(request, response, appName);
	    }
	     
	    User user = request.getUserPrincipalInternal();

      SecurityConstraint sc = pr.constraint;
      // The region's role is built once from its role names; "*" replaces the collected set with
      // all declared roles and ends the loop, while i only advances for named roles.
      if (pr.role==null && sc.hasAuthorizationConstraint())
      {
        Set rset = new HashSet();
        List list = sc.getRoleNames();
        for (int i=0;i<list.size();)
        {
          String r = (String)list.get(i);
          if ( r.equals ( "*" ) )
          {
              SecurityRoleContainer container = (SecurityRoleContainer)config;
              list = container.getSecurityRoles();
              for (Iterator it=list.iterator();it.hasNext();)
                rset.add(it.next());
              break;
          }
          else
          {
            // An undeclared role name sends 403 and refuses the request.
            SecurityRole role = config.getSecurityRole(r);
            if (role==null)
            {
                response.sendError(403,"Error initializing security, security-role not found: "+list.get(i));
                return false;
            }
            rset.add(role);
            i++;
          }
        }

        // Cached on the region, so later requests skip building it.
        pr.role = new RuntimeSecurityRole(userManager, rset);
      }

      // A region requiring SSL refuses a non-secure request without writing any response.
      if(pr.requiresSSL && !request.isSecure()) {
    	  return false;
      }
      
      if (pr.role==null ||  pr.role.impliesUser(user,request))
      {
          request.setAuthenticated(true);
      } else
      {
          // A refused user still reaches the form login and error pages, which are marked
          // authenticated.
          response.isLoginOrErrorPage = true;
          if ( (authenticator instanceof FormHttpAuthenticator)
              &&
             (   (((FormHttpAuthenticator)authenticator).loginPage.equals(uri) )
               || (((FormHttpAuthenticator)authenticator).errorPage.equals(uri) )
             )
            ) 
          {
              request.setAuthenticated(true);
              return true;
          }
          else
          if (
             (!config.getAuthenticateOnDispatch()) && request.isAuthenticated() // authentication complete
             ) 
          {
              // An earlier successful authentication in this request counts unless the config asks
              // to authenticate on every dispatch.
              return true;
          }
          else
          {
              // Otherwise the authenticator writes the challenge or login response.
              authenticator.reject(request,response);
              return false;
          }
      }
    }
    return true;
  }

  public UserManager getUserManager()
  {
    return userManager;
  }

  public static PasswordAuthentication getAuthentication(String userName,String password,DorbevelHttpServletRequest request)
  {
    // Null without a user name; a null password becomes an empty one, and the request's session is
    // created as a side effect.
    if (userName==null) return null;
    char[] pw = null;
    if (password!=null) pw = password.toCharArray();
    else pw = new char[0];

    // create the session if it is not there
	request.getSession(true);
	
    return new PasswordAuthentication(userName,pw);
  }

  public JSPPage getJSPPageCore(ByteString path)
  {
    Object o;
    // Callers must hold the jspPages monitor, which wait requires; it waits while another thread
    // compiles the page and returns null when interrupted.
    for(o=jspPages.get(path);o==COMPILING_JSP;o=jspPages.get(path))
    {
      try
      {
        jspPages.wait();
      }
      catch( InterruptedException ie )
      {
         return (JSPPage)null;
      }
    }
    return (JSPPage)o;
  }

  public void initDynamicLoaders()
    throws InstantiationException
  {
    // Picks the module loader and builds beansClasspath. With class sharing it reuses the loader
    // of a same-named module in another application with the same parent, library paths and
    // archive URL that started at or after this one; otherwise it creates a compiling loader in
    // development or a plain context loader, restricted on a secure server.
    if ( PERSISTENCE_DEBUG )
    {
      System.out.println("HttpApplication.initDynamicLoaders()");
    }


    ContextClassLoader loader = null;
    boolean sharing = false;
    // if there is exactly the same application, share the classloader
    if (application.SHARE_CLASSES)
    {
      Iterator it = application.getServer().getApplications(null).values().iterator();
      while (it.hasNext())
      {
        Application a = (Application)it.next();
        if ( a.getParent() == application.getParent() )
        if (a.getConfig().getLibraryPaths().equals( application.getConfig().getLibraryPaths() ) )
        if (a.getConfig().getURL().equals(application.getConfig().getURL()) )
        {
          HttpApplication webApp = site.server.getHttpApplicationFromSite(a.getName(),name);
          if (webApp!=null &&
            webApp!=this &&
            webApp.fLoader!=null &&
            ( started==0 || webApp.started >= started ) &&
            webApp.fLoader instanceof ContextClassLoader
            )
          {
            fLoader = loader = (ContextClassLoader)webApp.fLoader;
            sharing = true;
            break;
          }
        }
      }
    }

    if (loader==null)
    {
      ByteString[] restricted_packages = 
            site.server.getApplicationServer().isSecure()
          ? ApplicationServer.RESTRICTED_ORION_PACKAGES 
          : (ByteString[])null;

      if (config.isDevelopment())
      {
        loader=(ContextClassLoader)AccessController.doPrivileged(new CompilingClassLoaderAction(
                  application.getBeansClassLoader(),
                  null,
                  null,
                  null,
                  null,
                  restricted_packages,
                  application.getServer().getCompiler(),
                  this
                  ));
      }
      else
      {
        if (restricted_packages == null)
          loader=(ContextClassLoader)AccessController.doPrivileged(new ContextClassLoaderAction( 
               application.getBeansClassLoader(),null,null,
               null ));
        else
          loader=(ContextClassLoader)AccessController.doPrivileged(new RestrictedContextClassLoaderAction( 
               application.getBeansClassLoader(),
               null,
               null,
               null ,
               restricted_packages
               ));
      }
    }

    java.lang.StringBuffer buffer = new java.lang.StringBuffer();
    List codebases = config.getCodebases();
    ArrayList al = new ArrayList();

    Context ctx = config.getDocumentRoot();
    boolean includeLookupClassLoader = config.getSearchLocalClassesFirst();
    // Searching local classes first moves the application classpath from the start of
    // beansClasspath to its end.
    if ( includeLookupClassLoader )
      loader.setSearchLocalClassesFirst(true);
    else
      buffer.append( application.getClasspath() ); // starts with
    // Manifest Class-Path entries of the WAR go to the loader and the classpath; IO errors skip
    // them.
    if (config.getIncludeWarManifestClassPath())
    {
      try
      {
        String jarlp = loader.addManifestClassPath( ctx, ctx, application.getProtectionDomain( ContextUtils.getURL(ctx,false)));
        if (jarlp!=null)
        {
          buffer.append( File.pathSeparator );
          buffer.append( jarlp );
        }
      }
      catch ( IOException ioe ) { }
    }
    // WEB-INF/lib is snapshotted for isLibUpdated, one FileDependency per entry.
    libraryContextFile = ContextUtils.getFile(ctx,"WEB-INF/lib",false);
    if ( libraryContextFile!= null && libraryContextFile.exists() )
    {
      File[] fs = libraryContextFile.listFiles();
      libraryContextContent = new FileDependency[fs.length];
      for (int i=0;i<fs.length;i++)
      {
        libraryContextContent[i]= new FileDependency(fs[i]);
      }
    }
    tldContextFile = ContextUtils.getFile(ctx,"WEB-INF/",false);
    // Unjarred TLD files are snapshotted only when TLD caching is on.
    if ( jspTldCacheLevel<2 && tldContextFile!= null && tldContextFile.exists() )
    {
      File[] fs = TldUtil.listUnjarredTldFiles(tldContextFile, jspTldCacheLevel);
      if (fs!=null)
      {
        tldContextContent = new FileDependency[fs.length];
        for (int i=0;i<fs.length;i++)
        {
          tldContextContent[i]= new FileDependency(fs[i]);
        }
      }
    }



    // WEB-INF/classes is added with WEB-INF/src, or the configured source URL, as its source
    // context, which getClassFile uses to find .java files.
    if (config.getContext()!=null)
    try
    {
      Object o = config.getContext().lookup("WEB-INF/classes");
      Context wci = (Context)o;
      Context wc = wci;

      try
      {
        wc = (Context)config.getContext().lookup("WEB-INF/src");
      }
      catch (NamingException ne) { }
      catch (ClassCastException cce) { }

      try
      {
        URL srcurl = config.getSourceURL();
        if(srcurl != null)
        wc = ContextUtils.getContext(srcurl,false);
      } catch ( IOException e){}

      al.add( wci );
      // A shared loader already holds the contexts, so only the classpath and the codebase list
      // are updated.
      if (!sharing)
      loader.addContext(wci,wc,application.getProtectionDomain(ContextUtils.getURL(wci,false)));
      File f = ContextUtils.getFile(wci,false);
      if (f!=null)
      {
        buffer.append( File.pathSeparatorChar );
        buffer.append( f.getAbsolutePath());
      }
    }
    catch (NamingException ne) { }
    catch (ClassCastException cce) { }
    catch ( IOException ioe) { }


    // Each WEB-INF/lib entry becomes a context: a directory or archive context as looked up, or an
    // in-memory archive built from .jar, .war or .zip bytes; other entries are ignored.
    try
    {
      Object o = ctx.lookup("WEB-INF/lib");
      Context wci = (Context)o;
      NamingEnumeration nmne = ctx.list("WEB-INF/lib");
      while(nmne.hasMore())
      {
        NameClassPair ncp = (NameClassPair)nmne.next();
        String n  = ncp.getName();
        String np = "WEB-INF/lib/"+n;

        o = null;

        if ( ctx instanceof MemoryArchiveContext )
          o = ((MemoryArchiveContext)ctx).lookupString(np);
        else
          o = ContextUtils.getContext(ctx,np,false);
        if (o==null)
          o = ctx.lookup(np);


        Context cix = null;
        if (o instanceof Context)
          cix = (Context)o;
        else
        if ( o instanceof byte[] && ( n.endsWith(".jar") || n.endsWith(".war") || n.endsWith(".zip") || n.toLowerCase().endsWith(".jar") || n.toLowerCase().endsWith(".zip") ) )
        {
          try
          {
            byte[] bytes = (byte[])o;
            cix = new MemoryArchiveContext( wci,n,bytes,0,bytes.length,false );
          }
          catch (java.io.IOException ioe)
          {
            throw new InstantiationException("Error loading lib "+np+": "+ioe.getMessage() );
          }
        }
        else
        if ( o instanceof ByteString && ( n.endsWith(".jar") || n.endsWith(".war") || n.endsWith(".zip") || n.toLowerCase().endsWith(".jar") || n.toLowerCase().endsWith(".zip") ) )
        {
          try
          {
            ByteString bytes = (ByteString)o;
            cix = new MemoryArchiveContext( wci, n,bytes.data,bytes.offset,bytes.length,false );
          }
          catch (java.io.IOException ioe)
          {
            throw new InstantiationException("Error loading lib "+np+": "+ioe.getMessage() );
          }
        }



        if (cix!=null)
        {
          al.add(cix);
          if (!sharing)
          loader.addContext(cix,cix,application.getProtectionDomain(ContextUtils.getURL(cix,false)));
          File f = ContextUtils.getFile(cix,false);
          if (f!=null)
          {
            buffer.append( File.pathSeparatorChar );
            buffer.append( f.getAbsolutePath());
          }

          // Archives are recorded by their WEB-INF/lib path for TagLibraryStorage.
          if (libraries==null)
          {
            libraries = new HashMap();
          }
          libraries.put( np, cix );
        }
      }
    }
    catch (NamingException ne) { }
    catch ( IOException ioe )
    {
      throw new InstantiationException("IO error: "+ioe.getMessage());
    }
    catch (ClassCastException cce) { }


    // Add the HttpApplication codebases
    if ( codebases != null )
    {
      URL cc;

      for (int i=0;i<codebases.size();i++)
      {
        cc = (URL)codebases.get(i);
        try
        {
          Context closed = ContextUtils.getContext(cc,false);
          al.add(closed);
          if (!sharing)
          loader.addContext(closed,closed,application.getProtectionDomain(cc));
        }
        catch ( IOException e )
        {
          throw new InstantiationException("Invalid codebase: "+cc);
        }

        buffer.append(File.pathSeparatorChar).append(ConfigUtils.toFile(cc).getAbsolutePath());
      }
    }

    this.codebases = (Context[])al.toArray(new Context[al.size()]);

    if (includeLookupClassLoader)
    {
      buffer.append( File.pathSeparatorChar );
      buffer.append( application.getClasspath());
    }
    beansClasspath = buffer.toString();

    // A loader with no contexts is not used; the application's beans loader serves instead.
    if (!loader.containsContexts())
      fLoader = application.getBeansClassLoader();
    else
    fLoader = loader;
  }

  synchronized void destroy()
  {
    // Shuts the module down with itself as context container: extension hooks, context listeners,
    // cluster deregistration, persistence for unclustered modules, then waiting for request
    // threads, invalidating sessions and destroying servlets, JSPs and filters.
    ThreadState tx = ThreadState.getCurrentState();
    ContextContainer cc = tx.contextContainer;
    try
    {
      tx.contextContainer=this;
      destroyed = true;

      if ( ApplicationServer.serverExtensionProviders!=null)
        for (int i = 0;i<ApplicationServer.serverExtensionProviders.length;i++)
          ApplicationServer.serverExtensionProviders[i].preDestroyHttpApplication((AttributeContainer)config,this);

      // A failing listener is printed and the rest are still called.
      if (contextListeners!=null)
      {
        for (int i=0;i<contextListeners.length;i++)
        try
        {
          contextListeners[i].contextDestroyed(new ServletContextEvent(this));
        }
        catch (Throwable t)
        {
          System.out.println("Waring: Context listener destroy call back failed, "+t.getMessage());
          t.printStackTrace(System.out);
        }
        contextListeners = null;
      }

      try
      {
        if ( clusterService!=null )
          site.server.getApplicationServer().getClusterListener(
                    config.getClusterAddress(),
                    config.getClusterPort(site.getConfig().getIslandID()),
                    config.getClusterID() ).removeService( config.getName() );
      }
      catch (InstantiationException ie)
      {
        System.err.println("Error disabling service: "+ie.getMessage());
      }


      try
      {
        // Sessions are persisted before they are invalidated, so restore on the next start finds
        // them.
        if (!config.isClustered())
        persist();
      }
      catch (Throwable t)
      {
        System.err.println("Error persisting application state: "+t.getClass().getName()+" ("+t.getMessage()+")");
      }


      // Request threads are drained first so sessions and servlets are not torn down under a
      // running request.
      shutdownThreads();
      destroySessions();
      destroyServlets();


      if ( ApplicationServer.serverExtensionProviders!=null)
        for (int i = 0;i<ApplicationServer.serverExtensionProviders.length;i++)
          ApplicationServer.serverExtensionProviders[i].postDestroyHttpApplication((AttributeContainer)config,this);

      log("Stopped");

    }
    finally
    {
      tx.contextContainer = cc;
    }
  }

  private void destroySessions()
  {
    // Invalidates through an array copy of the values rather than iterating the live map.
    synchronized(sessions)
    {
      int p = sessions.size();
      DorbevelHttpSession sesA[] = new DorbevelHttpSession[p];
      sessions.values().toArray(sesA);
      for (int i=0; i<p;i++)
        if (sesA[i].isValid())
          sesA[i].invalidate();
    }
  }

  private void destroyServlets()
  {
    // destroy servlets

    synchronized(servletInstancesLock)
    {
      // Destroys every loaded servlet except JSP-backed entries, skipping placeholders, drops
      // shared ones from the server table and marks them invalidated.
      for (Iterator i =servletInstances.values().iterator();i.hasNext();)
      {
        ServletInstanceInfo si;
        try
        {
          si = (ServletInstanceInfo)i.next();
        }
        catch (ClassCastException cce)
        {
          continue;
        }
        if (si.page!=null) continue; // JSP Page

        try
        {
          si.destroy();
        }
        catch (Throwable t)
        {
          log("Error in servlet '"+si.name+"' destroy()", t);
        }

        if (si.shared)
          site.server.removeSharedServlet(si.name);

        si.invalidated = true;
      }
      servletInstances.clear();
    }

    // JSP instances are destroyed but the pages stay in jspPages; reset clears them afterwards
    // through flushAllJSP.
    synchronized(jspPages)
    {
      for (Iterator i =jspPages.values().iterator();i.hasNext();)
      {
        Object o = i.next();
        if (!(o instanceof JSPPage))
          continue;

        JSPPage si = (JSPPage)o;
        try
        {
          if (si.instance!=null)
          si.instance.destroy();
        }
        catch (Throwable t)
        {
          log("Error in JSP's destroy()", t);
        }
      }
    }

    if (filterInstances!=null)
    for (Iterator i = filterInstances.values().iterator();i.hasNext();)
    {
      DorbevelFilterConfig si = (DorbevelFilterConfig)i.next();
      si.instance.destroy();
    }

    if (securityFilter!=null)
      securityFilter.destroy();

    securityFilter=null;
    filterInstances = null;
  }

  protected synchronized void shutdownThreads()
  {
    // Waits for threads of the server group that serve a request for this module, using a snapshot
    // of the group taken once and skipping the current thread.
    ThreadGroup tg = site.server.getThreadGroup();

    int aCount = tg.activeCount();
    int counter = 0;
    Thread threads[] = new Thread[aCount];
    tg.enumerate(threads);

    boolean tryagain;
    do
    {
      tryagain = false;
      counter++;

      for (int i=0;i<threads.length;i++)
      if (threads[i]!=null)
      if (threads[i]!=Thread.currentThread())
      if (threads[i].isAlive())
      {
        DorbevelHttpServletRequest req = null;
        try
        {
          if (((ApplicationServerThread)threads[i]).httpHandler!=null)
          req = ((ApplicationServerThread)threads[i]).httpHandler.request;
        }
        catch (ClassCastException cce)
        {
          continue;
        }
        // Each pass closes the request input; after ten passes the thread gets minimum priority
        // and is interrupted, and beyond sixteen passes it is interrupted and dropped on every
        // third pass and left alone on other even passes.
        if (req!=null && req.application == this )
        {
          tryagain = true;

          try
          {
            if (req.in!=null) req.in.close();
          }
          catch (java.io.IOException ioe) { }

          if (counter>10)
          {
            try
            {
              threads[i].setPriority(Thread.MIN_PRIORITY);
              if ((counter%3)==0 && counter>16)
              {
                threads[i].interrupt();
                System.out.println("Thread named: "+threads[i].toString()+" cannot be interrupted");
                threads[i]=null;
              }
              else if ((counter%2)==0 && counter>16)
              {
              }
              else
              threads[i].interrupt();
            }
            catch (Throwable t)
            {
            }
          }
        }
      }
      // Passes repeat every 100 ms until no thread of this module remains.
      if (tryagain)
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (Throwable ie)
        {
        }
      }
    } while(tryagain);
  }

  public void setErrorPages(List elist) throws InstantiationException
  {
    // Codes 1 to 999 go into a 1000-slot array indexed by code, so 404 goes to errorPage[404] and
    // a later entry for the same code replaces it; other entries with an exception type are kept
    // in order.
    if (elist.isEmpty())
      return;

    for (Iterator it=elist.iterator();it.hasNext();)
    {
      ErrorPage ep = (ErrorPage)it.next();
      int code = ep.getErrorCode();
      if ( code > 0 && code < 1000  )
      {
        if (errorPage==null)
          errorPage = new String[1000];
        errorPage[code]= ep.getLocation();
      }
      else
      if ( ep.getExceptionType() != null)
      {
        if (exceptionPages==null)
          exceptionPages = new ArrayList();
        exceptionPages.add(ep);
      }
    }
  }

  public ProtectedRegion getProtectedRegion(ByteString uri, String method)
  {
    // Returns the first region whose prefix starts the URI, whose suffix if any ends it, and whose
    // method set is empty or holds the upper-cased method.
    if (protectedRegions==null) return null;
    int lm = protectedRegions.length;

    for(int i=0;i<lm;i++)
    {
      ProtectedRegion pr = protectedRegions[i];
      if ( uri.startsWith(pr.prefix) && ( protectedRegions[i].suffix==null || uri.endsWith(pr.suffix) ) )
      {
        if (pr.method.isEmpty())
          return pr;
        else
        if (pr.method.containsKey(method.toUpperCase()))
          return pr;
      }
    }
    return null;
  }

    public JSPPage getJSP(ByteString servletPath) 
        throws JSPCompilationException, IOException, ServletException
    {
        // Returns the compiled page for a path, compiling each path at most once at a time; a
        // missing page surfaces as an exception from the compile step.
        JSPPage     page = null;
        long        currentTime = HttpDateFormat.currentTimeLong;
        boolean     changed = false;
        String      servletPathString = null;
        File        cacheFile = null;
        
        synchronized(jspPages)
        {
            // Under the lock: wait for any compile, recheck freshness when due, flush pages or
            // reset the module as configured, try the cache file, and mark the path COMPILING_JSP
            // when nothing usable was found.
            page = getJSPPageCore(servletPath);
            // Freshness is rechecked only once lastModifiedCheck has passed, then deferred by
            // lastModifiedCheckExpires.
            if(page != null && page.lastModifiedCheck < currentTime)
            {
                changed = !page.isUpToDate();
                page.lastModifiedCheck = currentTime + lastModifiedCheckExpires;
                page.lastUsed = currentTime;
            }
            
            if(page == null  ||  changed)
            {
                if(flushAllJSP && page != null
                    && (page.beans != null || flushAllJSPAtPageUpdate))
                    flushAllJSP();
                // Changed beans or an updated tag library storage make the module reset.
                if(page != null
                        && (page.flushBeans() || (tagLibraryStorage != null && tagLibraryStorage.isUpdated())))
                {
                    try
                    {
                        reset();
                    }
                    catch (InstantiationException e)
                    {
                        log("Error updating application: " + e.getMessage()); 
                    }
                }
                
                page = null;
                servletPathString = servletPath.toString();
                
                // Cache file path is the cache directory plus the servlet path with platform
                // separators plus ".jspCache": /tmp/jsp and /a/b.jsp give
                // /tmp/jsp/a/b.jsp.jspCache.
                cacheFile = jspCacheFile == null ? null : new File(jspCacheFile.getPath()
                    + (servletPathString).replace('/', File.separatorChar)
                    + ".jspCache");
                
                if(cacheFile != null  &&  cacheFile.exists())
                {
                    try
                    {
                        FileInputStream fileIn = new FileInputStream(cacheFile);
                        try
                        {
                            HttpApplicationInputStream in = new HttpApplicationInputStream(fileIn, this);
                            
                            // A cached page is used only when its leading version string matches
                            // the one written below and it is still up to date; any read failure
                            // falls back to compiling.
                            if("10.1.2.0.2".equals(in.readUTF()))
                            {
                                page = (JSPPage) in.readObject();
                                page.application = this;
                                
                                if (!page.isUpToDate())
                                    page = null;
                            }
                        }
                        finally
                        {
                            fileIn.close();
                        }
                    }
                    catch (Throwable t)
                    {
                        page = null;
                    }
                }
            }

            // The marker makes other threads wait in getJSPPageCore instead of compiling the same
            // page.
            if(page == null)
                jspPages.put(servletPath.clone(), COMPILING_JSP);
        }

        try
        {            
            if(page == null  &&  servletPathString != null)
            {
                // Compilation runs outside the lock so other pages can still be served.
                page = JSPPage.compile(this, servletPathString, config.getJSPDescriptor(servletPathString));

                page.lastUsed = HttpDateFormat.currentTimeMillis();
                
                if(cacheFile != null)
                {
                    try
                    {
                        // Writing the cache file is best effort; failures are ignored.
                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                        EJBOutputStream out = new EJBOutputStream(byteOut);

                        out.writeUTF("10.1.2.0.2");
                        out.writeObject(page);
                        
                        out.close();
                        
                        IOUtils.makePath(cacheFile);
                        IOUtils.writeContent(cacheFile, byteOut.toByteArray());
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }
            
            if (servletPathString == null)
                servletPathString = servletPath.toString();
            
            ServletDescriptor descriptor = config.getJSPDescriptorByPath(servletPathString);
                
            // The instance is created and initialized once; afterwards the class bytes and tag
            // library names are released.
            if(page.instance == null)
            {
                page.getInstance(this);
                page.instance.init(new DorbevelServletConfig(this, 
                    descriptor == null ? null : descriptor.getInitParameters(), (ByteString) servletPath.clone()));
                page.classData = null;
                page.tagLibraryNames = null;
            }
            
            // Pages declared as named servlets are also registered in servletInstances, which is
            // where loadServlet reads them back by name.
            if (descriptor != null)
            {
            ServletInstanceInfo info = new ServletInstanceInfo();
            
            info.servlet = page.instance;
            info.name = application.getServer().byteStringCache.getByteString(descriptor.getName());
            info.page = page;
            info.file = page.file;
            info.autoReload = true;
            servletInstances.put(info.name, info);
            
            // grab the run-as role name, if available
            info.runAsRoleName = descriptor.getRunAsRoleName();
            }

            // Stored under a key from the server's byte string cache, replacing the COMPILING_JSP
            // marker.
            synchronized(jspPages)
            {
                jspPages.put(application.getServer()
                             .byteStringCache.getByteString(
                                 servletPath.data,
                                 servletPath.offset,
                                 servletPath.length),
                             page);
            }
        }
        finally
        {
            // After a failed compile the marker is still present and is removed; notifyAll wakes
            // every waiter, which then rereads the map.
            synchronized(jspPages)
            {
                if(jspPages.get(servletPath) == COMPILING_JSP)
                    jspPages.remove(servletPath);
                
                jspPages.notifyAll();
            }
        }

        return page;
    }

    public void serviceJSP(ServletRequest request, ServletResponse response) 
    throws IOException, ServletException
    {
        JSPPage     page;
        ByteString  servletPath;
        // Finds the page for the servlet path, using the include path for includes, and serves it.
        // A jsp_precompile value of true only reports success, false or a missing value serves
        // normally, and other values give 500.
        DorbevelHttpServletRequest erequest = (request instanceof DorbevelHttpServletRequest) ? (DorbevelHttpServletRequest) request : null;
        
        if(erequest != null)
            servletPath = erequest.includeServletPath == null ? erequest.servletPath : erequest.includeServletPath;
        else
        {
            // if the path is an include, we *need* to get it from the
            // attribute, otherwise we only get the root servlet path,
            // instead of, e.g., jspMYJSP.jsp, which is the JSP
            // attribute.
            String isServletPath =
                (String)request.getAttribute("javax.servlet.include.servlet_path");
            if (isServletPath != null)
                servletPath = new ByteString(isServletPath);
            else
                servletPath = new ByteString(((HttpServletRequest) request).getServletPath());
        }
        
        try
        {
            try
            {
                page = getJSP(servletPath);
            }
            catch(IOException e)
            {
                // An IOException from getJSP is answered as a missing page with 404.
                if(response instanceof HttpServletResponse)
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
    
                return;
            }
            
            if(erequest != null
                    ? (erequest.queryString != null && erequest.queryString.indexOf(JSP_PRECOMPILE_BYTESTING) >= 0)
                    : (((HttpServletRequest) request).getQueryString() != null && ((HttpServletRequest) request).getQueryString().indexOf("jsp_precompile=") >= 0))
            {
                String p = request.getParameter("jsp_precompile");
                
                if(p != null && !p.equals("true") && !p.equals("false") && !p.equals("\"true\"") && !p.equals("\"false\""))
                {
                    if(response instanceof HttpServletResponse)
                        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                            "jsp_precompile parameter can only contain the value \"true\" or \"false\"");
                }
                else if("true".equals(p) || "\"true\"".equals(p))
                {
                    response.setContentType("text/html");
                    
                    ServletOutputStream out = response.getOutputStream();
                    
                    out.println("<html><head><title>Precompilation succeeded</title></head><body><h1>Precompilation succeeded.</h1></body></html>");
                }
                else
                    page.instance.service(request, response);
            }
            else
                page.instance.service(request, response);
        }
        catch(JSPFileNotFoundException e)
        {
            // Compile errors give 500 with the message HTML-encoded and, when the position is
            // known, the page and line of the static include it came from.
            if(response instanceof HttpServletResponse)
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        catch(JSPCompilationException e)
        {
            try
            {
                String exceptionString = e.getMessage();

                exceptionString = MarkupUtils.encode(exceptionString);

                if(response instanceof HttpServletResponse)
                {
                    String pathString = ((HttpServletRequest) request).getRequestURI();
                    int line = -1;

                    if(e.getPosition() >= 0  &&  e.getCompilation() != null)
                    {
                        JSPStaticInclude inc = e.getCompilation().getMappedStaticInclude().getInclude(e.getPosition());
                        pathString = inc.path.toString();
                        line = inc.getLineNumber(e.getPosition());
                    }
                    
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                              "Error parsing JSP page "
                              + DorbevelHttpServletResponse.escapeHTML(pathString)
                              + (line < 1 ? "" : " line " + line)
                              + "<BR><PRE>"+exceptionString+"</PRE>");
                }
            }
            catch(Exception e2)
            {
            }
        }
    }

    public void flushAllJSP()
    {
        // Clears every page and any compiling marker without destroying instances.
        synchronized(jspPages)
        {
            jspPages.clear();
        }
    }

    
    void checkSessionTimeouts()
    {
        // Periodic sweep: clears the query parser, collects timed-out sessions, removes the
        // still-valid ones from the map and queues them for asynchronous invalidation, all under
        // the sessions lock with this module as context container.
        if(queryParser != null)
            queryParser.clear();
            
        long tn = HttpDateFormat.currentTimeLong;

        ThreadState current = ThreadState.getCurrentState();
        ContextContainer old = current.contextContainer;
        
        try
        {
            current.contextContainer = this;
            
            synchronized(sessions)
            {
                Iterator i = sessions.values().iterator();

                while(i.hasNext())
                {
                    DorbevelHttpSession h = (DorbevelHttpSession) i.next();
                    
                    if(h.isTimedOut(tn))
                        invalidateSessions.add(h);
                }

                if(!invalidateSessions.isEmpty())
                {
                    i = invalidateSessions.iterator();

                    while(i.hasNext())
                    {
                        DorbevelHttpSession h = (DorbevelHttpSession) i.next();
                        
                        if(h.isValid())
                        {
                            sessions.remove(h.id);
                            sessionAsyncInvalidateHandler.addSession(h);
                        }
                    }
                    
                    // The list is emptied for the next sweep.
                    invalidateSessions.clear();
                }
            }
        }
        finally
        {
            current.contextContainer = old;
        }
    }

    public boolean checkActivity(long timeout)
    {
        // Returns false once the module has been unused for longer than timeout; a non-positive
        // timeout always gives true. Finding used set clears it and restarts the idle clock, so
        // idleness counts from the first check after the last use.
        if(timeout > 0)
        {
            if(used)
            {
                used = false;
                lastUsed = HttpDateFormat.currentTimeLong;
            }
            else
            {
                if(HttpDateFormat.currentTimeLong - lastUsed > timeout)
                    return false;
            }
        }

        return true;
    }

    protected void finalize()
    {
        // Remove any restart hooks
        removeRestartHook();
        
        site.server.server.getThreadPool().launch(new HttpApplicationDestroyer(this));
    }

    public Context getEnvironmentContext()
        throws NamingException
    {
        // Built once from environment entries, resource and EJB references and mail sessions; an
        // InstantiationException becomes a NamingException.
        if (componentContext == null)
        {
            try
            {
                List mailsessions = null;
                
                if (application != null  &&  application.getConfig() != null)
                    mailsessions = application.getConfig().getAllMailSessions();

                componentContext = ApplicationClientContext.createContext(
                    config.getDisplayName(),
                    new ApplicationResourceFinder(application),
                    application.getContext(),
                    config.getEnvironmentEntries(),
                    config.getResourceReferences(),
                    config.getResourceEnvironmentReferences(),
                    config.getEJBReferences(),
                    mailsessions);
            }
            catch (InstantiationException e)
            {
                throw new NamingException("Error instantiating web-app JNDI-context: "+e.getMessage());
            }
        }
        return componentContext;
    }

    public ClassLoader getDynamicLoader()
    {
        return fLoader;
    }

    public HttpApplicationConfig getConfig()
    {
        return config;
    }

    public void persist()
        throws IOException
    {
        // Nothing is written when there are no sessions or no persistence URL; serialization and
        // file errors are logged, not thrown.
        if(sessions.size() == 0)
            return;
        
        if(config.getPersistenceURL() != null)
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            try
            {
                writeState(byteOut);

                File file = new File(config.getPersistenceURL().getFile());
                // Parent directories are created before the bytes are written.
                IOUtils.makePath(file);
                IOUtils.writeContent(file, byteOut.toByteArray());                
            }
            catch(Throwable t)
            {
                log("Error persisting state", t);
            }
        }
    }

    
    public void restore()
        throws IOException, ClassNotFoundException
    {
        // The map is cleared first; a missing persistence file is not an error.
        sessions.clear();
        
        try
        {
            if(config.getPersistenceURL() != null)
            {
                InputStream in = config.getPersistenceURL().openStream();
                readState(in);
                in.close();
            }
        }
        catch(FileNotFoundException e)
        {
        }
    }

    
    public TagLibraryArchive getTagLibContext(String rootPath, String href)
    throws InstantiationException
    {
        // Maps a taglib URI through the web.xml taglib entries to a location made absolute with a
        // leading "/".
        List prefixes = config.getTagLibraries();
        int i;

        for(i=0; i<prefixes.size(); i++)
        {
            TagLibraryUse use = (TagLibraryUse) prefixes.get(i);
            
            if(use.getURI().equals(href))
            {
                if(use.getLocation() != null)
                {
                    href = use.getLocation();
                    
                    if(!href.startsWith("/"))
                        href = "/" + href;
                }
                
                break;
            }
        }

        String url = null;
        boolean local = false;
        
        try
        {
            // Locations without ":/" are local: a relative one resolves against the directory of
            // rootPath, so "/a/b.jsp" with "tags.tld" gives "/a/tags.tld", and a name not ending
            // in "/" or an archive or .tld extension gets a trailing "/".
            if(href.indexOf(":/") < 0)
            {
                local = true;
                String file = href;
                
                if(!file.startsWith("/"))
                    file = rootPath.substring(0, rootPath.lastIndexOf('/')+1) + file;
                    
                if(!(file.endsWith("/") || file.endsWith(".jar")  ||  file.endsWith(".war") 
                    ||  file.endsWith(".zip")  ||  file.endsWith(".ear") || file.endsWith(".tld")))
                    file += "/";
                    
                file = getRealPath(file);

                if(file != null)
                {                    
                    File f = new File(file);
                    url = f.toURL().toExternalForm();
                }
            }
            else
                url = new URL(href).toExternalForm();
        }
        catch(MalformedURLException e)
        {
            throw new InstantiationException(
                    "Error loading taglib at "+href+", invalid URL: "+e.getMessage());
        }
        
        // Local libraries load through tagLibraryStorage, others through the server's shared
        // libraries; in development mode this module is passed along.
        if(local)
        {
            if(tagLibraryStorage == null)
                tagLibraryStorage = new TagLibraryStorage(getDynamicLoader(), libraries, application);
            
            return tagLibraryStorage.getTagLibContext(href, config.getContext(), url, config.isDevelopment() ? this : null);
        }
        else
            return site.server.getTagLibContext(url, config.isDevelopment() ? this : null);
    }

    /**
     * For a uri with ":/" that web.xml maps to no taglib, the library of a WEB-INF/lib jar whose tld declares it
     * (JSP 1.2's implicit taglib map), else null: getTagLibContext sends such a uri to the server's libraries.
     */
    TagLibraryArchive getDeclaredTagLibrary(String uri)
    throws InstantiationException
    {
        if(uri.indexOf(":/") < 0)
            return null;

        for(Iterator it = config.getTagLibraries().iterator(); it.hasNext();)
            if(((TagLibraryUse) it.next()).getURI().equals(uri))
                return null;

        // Storage is created lazily here as in getTagLibContext.
        if(tagLibraryStorage == null)
            tagLibraryStorage = new TagLibraryStorage(getDynamicLoader(), libraries, application);

        return tagLibraryStorage.declaring(uri);
    }

    public String[][] getSessionIDs()
    {
        String[][] response;
        // Snapshot of id and user-name pairs; the user name is null for sessions without a user.
        synchronized (sessions)
        {
            response = new String[sessions.size()][];
            int i = 0;
            for (Iterator it = sessions.values().iterator(); it.hasNext();)
            {
                DorbevelHttpSession item =
                    (DorbevelHttpSession)it.next();
                response[i] = new String[] {
                    item.getId(),
                    (item.user == null) ? null : item.user.getName() };
                i++;
            }
        }
        
        return response;
    }

    public HttpSessionRuntimeInfo getSessionByID(String id)
    {
        synchronized (sessions) 
        {
            DorbevelHttpSession session =
                (DorbevelHttpSession)sessions.get(new ByteString(id));
            if (session != null)
                return session.getRuntimeInfo();
            else
                return null;
        }
    }

    public void flushTagLibrary(String path)
    {
        if(tagLibraryStorage == null)
            return;
        
        tagLibraryStorage.flush(path);
    }

    
    public synchronized boolean isUserInRole(
        User user, String actualroleName,
        AddressContainer address)
    {
        // Requires the current thread to be an ApplicationServerThread with a current servlet,
        // whose security-role-ref entries rename the role: each ref whose name matches the current
        // role name, ignoring case, replaces it with its link.
        ApplicationServerThread current = (ApplicationServerThread)
            Thread.currentThread();
        ServletConfig invoc =
            current.servletInfo.config;
        String roleName = actualroleName;

        ServletDescriptor sd =
            config.getServletDescriptor(invoc.getServletName(), false);
        List roleRefs = null;
        if (sd != null)
            roleRefs = sd.getSecurityRoleReferences();
        if (roleRefs != null)
        {
            for (int i = 0; i < roleRefs.size(); i++)
            {
                SecurityRoleReference ref =
                    (SecurityRoleReference)roleRefs.get(i);
                if (ref.getName().equalsIgnoreCase(roleName))
                {
                    roleName = ref.getLink();
                }
            }
        }

        // get role out of cache
        if (roles == null)
        {
            roles = new HashMap();
        }
        // A cached role answers directly; otherwise one is built from the declared role and
        // cached, and an undeclared role is false.
        RuntimeSecurityRole role = (RuntimeSecurityRole)roles.get(roleName);
        if (role != null)
        {
            return role.impliesUser(user, address);
        }

        // role not found - check config
        SecurityRole roleDesc = config.getSecurityRole(roleName);
        if (roleDesc == null)
        {
            return false;
        }
        // new role - make a RuntimeSecurityRole
        Set tempSet = new HashSet();
        tempSet.add(roleDesc);
        role = new RuntimeSecurityRole(userManager, tempSet);
        roles.put(roleName, role);
        return role.impliesUser(user, address);
    }

    public Application getApplication()
    {
        return application;
    }

    public synchronized void addRestartHook(HttpSite site, String jsp)
    {
        // Stores the pair as two consecutive list entries.
        if (restartHookList == null)
            restartHookList = new ArrayList();

        restartHookList.add(site);
        restartHookList.add(jsp);
    }

    protected void fireRestartHooks() 
    {
        if (restartHookList == null)
            return;
        
        // Launches one restarter per pair on the thread pool and removes the pair.
        while(!restartHookList.isEmpty())
        {
            application.getServer().getThreadPool().launch(
                new HttpApplicationRestarter(this, (HttpSite) restartHookList.get(0), 
                    new ByteString(restartHookList.get(1).toString())));
    
            restartHookList.remove(0);
            restartHookList.remove(0);
        }
    }

    
    synchronized void removeRestartHook()
    {
        if(restartHookList == null  ||  restartHookList.isEmpty())
            return;
        
        restartHookList.clear();
        
        restartHookList = null;
    }

    
    public String getContextPath()
    {
        return contextPath;
    }

    
    protected boolean isClustered()
    {
        return config.isClustered();
    }

    
    public boolean isShared()
    {
        return shared;
    }

    
    public void timeoutJSPs()
    {
        // Removes and destroys pages unused for longer than the JSP timeout in seconds, so 600
        // drops pages idle more than ten minutes; compiling markers are skipped.
        if(config.getJSPTimeout() > 0)
        {
            long tnow = HttpDateFormat.currentTimeMillis();
            long lastUsedTime = tnow - (config.getJSPTimeout() * 1000);
            
            synchronized(jspPages)
            {
                Iterator i = jspPages.entrySet().iterator();

                while(i.hasNext())
                {
                    Map.Entry entry = (Map.Entry) i.next();
                    
                    Object o = entry.getValue();
                    
                    if(!(o instanceof JSPPage))
                        continue;
                     
                    final JSPPage v = (JSPPage) entry.getValue();
                    
                    // Pages with no recorded use, or a last use in the future, get the current
                    // time instead.
                    if(v.lastUsed > 0  &&  v.lastUsed < lastUsedTime)
                    {
                        i.remove(); 
                        
                        if(v.instance != null)
                        {
                            v.instance.destroy();
                            v.instance = null;
                        }
                    }
                    else if(v.lastUsed == 0  ||  v.lastUsed > HttpDateFormat.currentTimeLong)
                        v.lastUsed = HttpDateFormat.currentTimeLong;
                }
            }
        }
    }

    
    public File getClassFile(Class c, boolean returnSourceFile)
    {
        // Searches the loader's locations in order for com/x/Foo.class, or with returnSourceFile
        // for com/x/Foo.java in the source contexts, returning the first existing file of a
        // FileContext; other contexts give nothing.
        String fileName;
        if (returnSourceFile)
            fileName = c.getName().replace('.','/')+".java";
        else
            fileName = c.getName().replace('.','/')+".class";
        
        ContextClassLoader loader = (ContextClassLoader)fLoader;
        ContextLocation[] locations = loader.getLocations();
        if (locations != null)
        {
            for (int i=0; i<locations.length; i++)
            {
                Context ctx = returnSourceFile
                    ? locations[i].sourceContext
                    : locations[i].context;
                if (ctx instanceof FileContext)
                {
                    File fileInContext = ((FileContext)ctx).getFile(fileName);
                    if (fileInContext != null && fileInContext.exists())
                    {
                        return fileInContext;
                    }
                }
            }
        }

        return null;
    }

    /*
     * Translates __jspPage class names found in a stack trace into the
     * paths of the JSP pages, and appends the JSP page line that matches
     * the generated Java line number where one is known.
     */
    public String jspPageNameEncode(String s, JSPPage overridingPage) {
        // Text without "__jspPage" comes back unchanged. Otherwise each line is tokenized: the
        // first number becomes the Java line and a token naming a page class picks the page,
        // either the overriding page or one in jspPages.
        if (s.indexOf("__jspPage") < 0)
            return s;

        // Line ends are normalized to the system separator in the result.
        String lineSep = System.getProperty("line.separator");

        StringBuffer sb = new StringBuffer();

        for (StringTokenizer st = new StringTokenizer(s, "\r\n" + lineSep); st.hasMoreElements(); ) {
            String line = st.nextToken();
            if (s.indexOf("__jspPage") >= 0) {
                JSPPage thePage = null;
                String theName = null;
                int theLine = -1;

                StringTokenizer linest = new StringTokenizer(line, ":() .-/\\");
                boolean first = true;
                while (linest.hasMoreElements()) {
                    String tok = linest.nextToken();

                    if (Character.isDigit(tok.charAt(0)) && theLine < 0) {
                        try {
                            theLine = Integer.parseInt(tok);

                            // A number as the very first token is attributed to the overriding
                            // page.
                            if (first && overridingPage != null) {
                                theName = overridingPage.requestURI;
                                thePage = overridingPage;
                            }
                        }
                        catch (Throwable t) {}
                    }
                    else if (tok.indexOf("__jspPage") >= 0) {
                        if (overridingPage != null && tok.equals(overridingPage.pageClassName)) {
                            theName = overridingPage.requestURI;
                            thePage = overridingPage;
                        }
                        else {
                            synchronized (jspPages) {
                                Iterator iter = jspPages.entrySet().iterator();
                                while (iter.hasNext()) {
                                    Map.Entry entry = (Map.Entry)iter.next();

                                    Object test = entry.getValue();
                                    if (!(test instanceof JSPPage))
                                        continue;  // skip entries that are not pages

                                    JSPPage currentPage = (JSPPage)entry.getValue();
                                    if (currentPage.pageClassName.equals(tok)) {
                                        theName = entry.getKey().toString();
                                        thePage = currentPage;
                                    }
                                }
                            }
                        }
                    }

                    first = false;
                }

                if (thePage != null) {
                    if (theLine > 0) {
                        // The page maps the Java line to its JSP line when it can, and the class
                        // name is then replaced by the page path.
                        int jspLine = thePage.getJSPLine(theLine);

                        if (jspLine > 0)
                            line = line + " (JSP page line " + jspLine + ")";
                    }

                    line = StringUtils.replace(line, thePage.pageClassName, theName);
                }
            }

            sb.append(line);
            sb.append(lineSep);
        }

        return sb.toString();
    }

    public ClassLoader getClassLoader() {
        return fLoader;
    }

    /**
     * Check whether this HttpApplication is updated.
     */
    public synchronized boolean isUpdated() {
        // Evaluates the library check first; isTldUpdated, and its counter, only run when the
        // library reports no change.
        return isLibUpdated() || isTldUpdated();
    }

    /**
     * Check whether the library directory of this HttpApplication was updated.<br>
     * The check is only made on every sixth call; the other calls return false.
     */
    public boolean isLibUpdated() {
        // skip the check on the first five calls
        if (libraryContextCheckCount++ < 5)
            return false;

        libraryContextCheckCount = 0;

        // let the hit counts of cached request dispatchers decay
        if (requestDispatcherCache != null) {
            for (int i = 0; i < 10; i++) {
                RequestDispatcherCache cachedItem = requestDispatcherCache[i];

                if (cachedItem == null)
                    break;
                else if (cachedItem.hits > 0)
                    cachedItem.hits--;
            }
        }

        // check if lib files have been changed
        if (libraryContextFile != null) {
            // no recorded content: updated if the lib dir exists now
            if (libraryContextContent == null)
                return libraryContextFile.exists();
            else {
                // lib dir existed before, but doesn't any more
                if (!libraryContextFile.exists())
                    return true;

                // Any difference from the snapshot in count, order, names or timestamps counts as
                // an update, comparing listFiles results in the order returned.
                File[] list = libraryContextFile.listFiles();

                if (list != null && list.length != libraryContextContent.length)
                    return true;

                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        if (libraryContextContent == null || libraryContextContent[i] == null)
                            return true;

                        if (!list[i].equals(libraryContextContent[i].file))
                            return true;
                        else if (list[i].lastModified() != libraryContextContent[i].lastModified)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check whether the TLD files of this HttpApplication were updated.<br>
     * The check is only made on every sixth call; the other calls return false.
     */
    public boolean isTldUpdated() {
        // Levels above 1 keep no TLD snapshot, so no change is ever reported.
        if (jspTldCacheLevel > 1)
            return false;

        // skip the check on the first five calls
        if (tldContextCheckCount++ < 5)
            return false;

        tldContextCheckCount = 0;

        // check if TLD files have been changed
        if (tldContextFile != null) {
            // no recorded content: updated if the TLD dir exists now
            if (tldContextContent == null)
                return tldContextFile.exists();
            else {
                // TLD dir existed before, but doesn't any more
                if (!tldContextFile.exists())
                    return true;

                // TLD files are compared with the snapshot in the same way as the library
                // directory.
                File[] list = TldUtil.listUnjarredTldFiles(tldContextFile, jspTldCacheLevel);

                if (list != null && list.length != tldContextContent.length)
                    return true;

                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        if (tldContextContent == null || tldContextContent[i] == null)
                            return true;

                        if (!list[i].equals(tldContextContent[i].file))
                            return true;
                        else if (list[i].lastModified() != tldContextContent[i].lastModified)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Clears this application's cache.
     */
    public void flushCache() {
        // Only a ContextClassLoader has a cache to flush; tag library caches are flushed as well.
        ClassLoader loader = fLoader;
        // only context class loaders are flushed
        if (loader != null && loader instanceof ContextClassLoader)
            ((ContextClassLoader)loader).flushCache();

        if (tagLibraryStorage != null)
            tagLibraryStorage.flushCache();
    }

    /**
     * Sets an attribute on the session with the given ID, if it exists.
     */
    public void setSessionAttribute(String sessionID, String name, Object value) {
        HttpSession session;
        // Only the map lookup holds the sessions lock. setAttribute runs outside it.
        synchronized (sessions) {
            session = (HttpSession)sessions.get(new ByteString(sessionID));
        }
        if (session != null)
            session.setAttribute(name, value);
    }

    /**
     * Invalidates the existing sessions with the given IDs.
     */
    public void invalidateSessions(Collection sessionIDs) {
        // Each element is used directly as a map key; unknown ids are skipped and each session is
        // invalidated outside the lookup.
        for (Iterator iter = sessionIDs.iterator(); iter.hasNext(); ) {
            HttpSession session;
            synchronized (this) {
                session = (HttpSession)sessions.get(iter.next());
            }
            if (session != null)
                session.invalidate();
        }
    }

    public synchronized DorbevelFilterConfig getFilterConfig(FilterDescriptor fd)
            throws InstantiationException, ServletException {
        // Returns the cached config for the filter name, or loads the class through the module
        // loader, records its files for change checks in development mode, calls init and caches
        // the result.
        if (filterInstances == null)
            filterInstances = new HashMap();

        DorbevelFilterConfig fc = (DorbevelFilterConfig)filterInstances.get(fd.getName());
        if (fc != null)
            return fc;

        fc = new DorbevelFilterConfig(this, fd.hasInitParameters() ? fd.getInitParameters() : null, fd.getName(), fd);

        try {
            Class cls = Class.forName(fd.getClassName(), true, getClassLoader());

            javax.servlet.Filter servlet = (javax.servlet.Filter)cls.newInstance();
            fc.instance = servlet;

            if (development) {
                fc.file = getClassFile(cls, false);
                fc.sourceFile = getClassFile(cls, true);
                if (fc.file != null)
                    fc.lastModified = fc.file.lastModified();
                if (fc.sourceFile != null)
                    fc.sourceLastModified = fc.sourceFile.lastModified();
                fc.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000;
            }

            // A failing init propagates as ServletException and nothing is cached, so the next
            // call tries again.
            servlet.init(fc);
        }
        catch (IllegalAccessException iae) {
            // Load failures become InstantiationException carrying the filter's display and class
            // names.
            throw new InstantiationException("Error loading filter '" + fd.getDisplayName() + "', filter-class '"
                                             + fd.getClassName() + "' could not be" + " instantiated due to"
                                             + " access problems: " + iae.getMessage());
        }
        catch (ClassNotFoundException cnfe) {
            throw new InstantiationException("Error loading filter '" + fd.getDisplayName() + "', filter-class '"
                                             + fd.getClassName() + "' not found");
        }
        catch (ClassCastException cce) {
            throw new InstantiationException("Specified filter-class for"
                                             + " filter '" + fd.getDisplayName() + "' does not implement"
                                             + " javax.servlet.Filter: " + fd.getClassName());
        }
        catch (InstantiationException ie) {
            throw new InstantiationException("Unable to instantiate filter class '" + fd.getClassName() + "': "
                                             + ie.getMessage());
        }

        filterInstances.put(fd.getName(), fc);

        return fc;
    }

    // Not implemented; always returns null.
    public DorbevelFilterConfig getFilterConfig(FilterDescriptor[] fd, int length) throws InstantiationException {
        return null;
    }

    public void readState(InputStream stream) throws IOException, ClassNotFoundException {
        // Reads the format writeState writes: a compressed int that must be 1, a compressed
        // session count, each session as a plain or clustered one, then a flag followed by context
        // attributes.
        if (PERSISTENCE_DEBUG)
            System.out.println("HttpApplication.readState()");
        Map sessions = this.sessions;

        int compat = IOUtils.readCompressedInt(stream);
        if (compat != 1) {
            throw new IOException("Incompatible serialization format, the most common reasons for this is either due to a corrupt persistence file or due to a server software upgrade, if it's due to an upgrade then it is natural and will only happen once per major upgrade");
        }

        ClassLoader loader = fLoader;

        EJBInputStream ejb = new EJBInputStream(stream, loader);
        ejb.setContext(application.getContext());
        ejb.setHttpApplication(this);

        synchronized (sessions) {
            int len = IOUtils.readCompressedInt(stream);
            if (PERSISTENCE_DEBUG)
                System.out.println("Restoring " + len + " sessions...");
            for (int i = 0; i < len; i++) {
                try {
                    DorbevelHttpSession hs;
                    if (clusterService == null)
                        hs = DorbevelHttpSession.read(ejb, this);
                    else
                        hs = ClusteredHttpSession.read(ejb, clusterService);
                    if (PERSISTENCE_DEBUG)
                        System.out.println("Imported session '" + hs.id + "'");
                    sessions.put(hs.id, hs);
                }
                catch (ClassNotFoundException e) {
                    if (PERSISTENCE_DEBUG) {
                        System.out.println("Class not found while importing session:" + e);
                        e.printStackTrace();
                    }

                    application.log("Caught exception while importing session:" + e);
                }
                catch (IOException e) {
                    if (PERSISTENCE_DEBUG) {
                        System.out.println("Caught exception while importing session:" + e);
                        e.printStackTrace();
                    }

                    application.log("Caught exception while importing session:" + e);
                    throw e;
                }
            }
            if (PERSISTENCE_DEBUG)
                System.out.println("End of Session stream");

            // Attributes follow only when the writer had context replication on.
            if (ejb.readBoolean()) {
                synchronized (attributes) {
                    readEntries(ejb, attributes);
                }
            }
        }

        ejb.close();
    }

    public static void writeEntries(ObjectOutputStream out, int length, Object[] attributes) throws IOException {
        // Writes pairs from a flat key, value array, so {"a", x, "b", y} with length 4 writes two
        // entries; no terminator is written, unlike the Map version.
        for (int i = 0; i < length; i += 2) {
            String const_key = (String)attributes[i];
            Object value = attributes[i + 1];
            writeEntry(out, const_key, value);
        }
    }

    public void writeState(OutputStream stream) throws IOException {
        if (PERSISTENCE_DEBUG) {
            System.out.println("Persisting state");
        }

        // serialization format version
        IOUtils.writeCompressedInt(stream, 1);

        Map sessions = this.sessions;

        EJBOutputStream ejb = new EJBOutputStream(stream);

        // Sessions are locked while writing so the count matches the entries that follow.
        synchronized (sessions) {
            int size = sessions.size();
            if (PERSISTENCE_DEBUG)
                System.out.println("Storing " + size + " sessions...");
            IOUtils.writeCompressedInt(stream, size);

            for (Iterator iter = sessions.values().iterator(); iter.hasNext(); ) {
                DorbevelHttpSession session = (DorbevelHttpSession)iter.next();
                session.write(ejb);
                if (PERSISTENCE_DEBUG)
                    ClusteredHttpService.debugPrint("Wrote session '" + session.id + "'");
            }

            if (config.getReplicateServletContext()) {
                ejb.writeBoolean(true);
                writeEntries(ejb, attributes);
            }
            else
                ejb.writeBoolean(false);
        }

        ejb.close();
    }

    public static void writeEntries(ObjectOutputStream out, Map attributes) throws IOException {
        // Writes each storable entry and then the byte 3 as terminator; readEntries stops at any
        // byte other than 1.
        synchronized (attributes) {
            for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry)iter.next();
                Object const_key = entry.getKey();
                Object value = entry.getValue();

                writeEntry(out, (String)const_key, value);
            }

            out.write(3);
        }
    }

    public static void writeEntry(ObjectOutputStream out, String const_key, Object value) throws IOException {
        // values that are not serializable, byte arrays or remote objects are skipped
        if (value instanceof Serializable || value instanceof byte[] || value instanceof Remote) {
            // Each kept entry is a 1 marker, the key in UTF and the value.
            out.write(1);
            out.writeUTF(const_key);
            ApplicationServer.writeSimpleObject(out, value);
        }
    }

    public void readEntries(ObjectInputStream in, Map attributes) throws IOException {
        // Reads entries until a marker other than 1, which also covers end of stream; a value
        // whose class is missing is logged and skipped.
        for (;;) {
            switch (in.read()) {
            case 1:
                String const_key = in.readUTF();

                try {
                    attributes.put(const_key, ApplicationServer.readSimpleObject(in));
                }
                catch (ClassNotFoundException e) {
                    application.log("Error deserializing attribute", e);
                    /* okay, we ignore it */
                }
                break;

            default:
                return;
            }
        }
    }

    public String getClasspath() {
        return beansClasspath;
    }

    public String toString() {
        return ((config == null ? ("uninitialized") : (config.getName())) + " web-app");
    }

    public Context getAssemblyContext() {
        return config.getContext();
    }

    public String getDefaultCharSet() {
        return defaultCharSet;
    }

    public File getJSPCacheFile() {
        return jspCacheFile;
    }

    public LinkedCompiler getCompiler() throws InstantiationException {
        return site.server.getApplicationServer().getCompiler();
    }

    public URL getArchiveURL() {
        return config.getURL();
    }

    public String getBeansClasspath() {
        return beansClasspath;
    }

    public String getServletContextName() {
        return config.getDisplayNameOnly();
    }

    public String getName() {
        // Returns the enclosing application's name; getWebAppName gives the module name.
        return application.getConfig().getName();
    }

    public PhaseEventIntf getResolveServletMetric() {
        // Created lazily under the context noun; a failure is logged and leaves null, so creation
        // is tried again on the next call.
        if (resolveServletPhase == null) {
            try {
                resolveServletPhase = ApplicationServer.phaseEventFactory()
                                                       .create(this.getNoun(), "resolveServlet", "oc4j_context");
                resolveServletPhase.deriveMetric(511);
            }
            catch (Exception e) {
                getApplication().log("Unable to create phase sensor", e);
            }
        }

        return resolveServletPhase;
    }

    public NounIntf getNoun() {
        // Creating the context noun also creates the session activation phase under it.
        if (noun == null) {
            NounIntf parentNoun = getWebNoun();
            try {
                noun = ApplicationServer.nounFactory().create(parentNoun, getWebAppName(), "oc4j_context");
                sessionActivationPhase = ApplicationServer.phaseEventFactory()
                                                          .create(noun, "sessionActivation", "oc4j_context");
                sessionActivationPhase.deriveMetric(511);
            }
            catch (Throwable t) {
                log("*** failed to create context noun", t);
            }
        }
        return noun;
    }

    public NounIntf getWebNoun() {
        if (webNoun == null) {
            NounIntf parentNoun = application.getApplicationNoun();
            try {
                webNoun = ApplicationServer.nounFactory().create(parentNoun, "WEBs", "oc4j_web_module");
            }
            catch (Throwable t) {
                log("*** failed to create WEBs noun", t);
            }
        }
        return webNoun;
    }

    public NounIntf getServletsNoun() {
        if (servletsNoun == null) {
            NounIntf parentNoun = getNoun();
            try {
                servletsNoun = ApplicationServer.nounFactory().create(parentNoun, "SERVLETs", "");
            }
            catch (Throwable t) {
                log("*** failed to create WEBs noun", t);
            }
        }
        return servletsNoun;
    }

    public PhaseEventIntf getParseRequestMetric() {
        // The request metrics hang off the web noun and are retried on later calls when creation
        // fails.
        if (parseRequestPhase == null) {
            try {
                parseRequestPhase = ApplicationServer.phaseEventFactory()
                                                     .create(getWebNoun(), "parseRequest", "service_metric");
                parseRequestPhase.deriveMetric(511);
            }
            catch (Exception e) {}
        }
        return parseRequestPhase;
    }

    public PhaseEventIntf getResolveContextMetric() {
        if (resolveContextPhase == null) {
            try {
                resolveContextPhase = ApplicationServer.phaseEventFactory()
                                                       .create(getWebNoun(), "resolveContext", "service_metric");
                resolveContextPhase.deriveMetric(511);
            }
            catch (Exception e) {}
        }
        return resolveContextPhase;
    }

    public PhaseEventIntf getProcessRequestMetric() {
        if (processRequestPhase == null) {
            try {
                processRequestPhase = ApplicationServer.phaseEventFactory()
                                                       .create(getWebNoun(), "processRequest", "service_metric");
                processRequestPhase.deriveMetric(511);
            }
            catch (Exception e) {}
        }
        return processRequestPhase;
    }

    public PhaseEventIntf getContextProcessRequestMetric() {
        if (contextProcessRequestPhase == null) {
            try {
                contextProcessRequestPhase = ApplicationServer.phaseEventFactory()
                                                              .create(getNoun(), "processRequest", "oc4j_context");
                contextProcessRequestPhase.deriveMetric(511);
            }
            catch (Exception e) {}
        }
        return contextProcessRequestPhase;
    }

    private String getWebAppName()
    {
        return this.getConfig().getName();
    }

    public Set getResourcePaths(String partialPath)
    {
        // Null or empty input gives null, a relative path throws, and a path without a real
        // location gives an empty set.
        if(partialPath == null || partialPath.length() == 0)
            return null;
        if(!partialPath.startsWith("/"))
            throw new IllegalArgumentException("Partial path must start with a /");
        boolean wildcard = false;
        // A trailing '*' is removed and later put back on both paths to mark a name prefix.
        if(partialPath.charAt(partialPath.length() - 1) == '*')
        {
            wildcard = true;
            partialPath = partialPath.substring(0, partialPath.length() - 1);
        }
        Set paths = null;
        String realPath = getRealPath(partialPath);
        if(realPath == null)
            return Collections.EMPTY_SET;
        realPath = realPath.replace(File.separatorChar, '/');
        if(wildcard)
        {
            partialPath = (new StringBuffer()).append(partialPath).append("*").toString();
            realPath = (new StringBuffer()).append(realPath).append("*").toString();
        }
        // A path ending in "/" lists the directory as that path plus each name, with "/" added for
        // subdirectories; an empty directory gives null.
        if(partialPath.endsWith("/"))
        {
            File dir = new File(realPath);
            if(dir.isDirectory())
            {
                File files[] = dir.listFiles();
                if(files != null)
                {
                    if(files.length > 0)
                        paths = new HashSet();
                    for(int i = 0; i < files.length; i++)
                        if(files[i].isDirectory())
                            paths.add((new StringBuffer()).append(partialPath).append(files[i].getName()).append("/").toString());
                        else
                            paths.add((new StringBuffer()).append(partialPath).append(files[i].getName()).toString());

                }
            }
        } else
        {
            // Otherwise the last segment is a name prefix, and matches are returned as the real
            // directory path with '/' separators plus the name.
            int idx = realPath.lastIndexOf("/");
            String dirPath = realPath.substring(0, idx + 1);
            String partialFileName = realPath.substring(idx + 1);
            if(partialFileName.endsWith("*"))
                partialFileName = partialFileName.substring(0, partialFileName.length() - 1);
            File dir = new File(dirPath);
            if(dir.exists() && dir.isDirectory())
            {
                File files[] = dir.listFiles();
                if(files != null)
                {
                    String fileName = null;
                    for(int i = 0; i < files.length; i++)
                    {
                        fileName = files[i].getName();
                        if(fileName.startsWith(partialFileName))
                        {
                            if(paths == null)
                                paths = new HashSet();
                            if(files[i].isDirectory())
                                paths.add((new StringBuffer()).append(dirPath).append(fileName).append("/").toString());
                            else
                                paths.add((new StringBuffer()).append(dirPath).append(fileName).toString());
                        }
                    }

                }
            }
        }
        return paths;
    }

    public Map getAttributes()
    {
        // Returns null rather than the attribute map.
        return null;
    }

    private TldCache buildGlobalTldCache(TldCache globalTldCache, URL persistenceURL, int jspTldCacheLevel)
    {
        // The global cache lives one level above the directory of the server config URL, so
        // /srv/config/server.xml gives /srv/config/../; it is stored on the default application,
        // and errors are printed and return the cache passed in.
        String temp = (new StringBuffer()).append(persistenceURL.getPath().substring(0, persistenceURL.getPath().lastIndexOf("/") + 1)).append("../").toString();
        try
        {
            if(application.getServer().getVerbosityLevel() > 3)
                System.out.println("Building Global TagLibrary Persistent Cache");
            globalTldCache = GlobalTldCacheImpl.getInstance(getRealPath("/"), getClassLoader(), application.getServer().getVerbosityLevel(), config.getTaglibLocations(), temp.replace('/', File.separatorChar), jspTldCacheLevel);
            site.server.getApplicationServer().getDefaultApplication().setTldCache(globalTldCache);
        }
        catch(Exception e)
        {
            System.err.println((new StringBuffer()).append("Error instantiating Global Tld Cache: ").append(e.getMessage()).toString());
        }
        return globalTldCache;
    }

    private List getTLDListeners(List tldListeners)
    {
        // Wraps each listener class name from a TLD in a ListenerDescriptor.
        List tldListenerClasses = new ArrayList();
        for(int i = 0; i < tldListeners.size(); i++)
            tldListenerClasses.add(new ListenerDescriptor((String)tldListeners.get(i)));

        return tldListenerClasses;
    }

    // Removes doubled slashes and resolves "." and ".." segments in the location.
    public static String collapseParentDirs(String location)
    {
        // Works in place: at each '/', a doubled slash loses one, "/./" loses "/.", and "/../"
        // drops the previous segment, so "/a//b/./c/../d" becomes "/a/b/d". A "/.." left at the
        // start is cut off, so "/../x" gives "/x".
        int pos;
        for(pos = 0; pos < location.length();)
            if(location.charAt(pos) == '/')
            {
                if(pos > 0 && location.charAt(pos - 1) == '/')
                    location = (new StringBuffer()).append(location.substring(0, pos - 1)).append(location.substring(pos, location.length())).toString();
                else
                if(pos > 1 && location.charAt(pos - 1) == '.' && location.charAt(pos - 2) == '/')
                {
                    location = (new StringBuffer()).append(location.substring(0, pos - 2)).append(location.substring(pos, location.length())).toString();
                    pos--;
                } else
                if(pos > 3 && location.charAt(pos - 1) == '.' && location.charAt(pos - 2) == '.' && location.charAt(pos - 3) == '/')
                {
                    int prevSegmentStart;
                    for(prevSegmentStart = pos - 4; prevSegmentStart > 0 && location.charAt(prevSegmentStart) != '/'; prevSegmentStart--);
                    location = (new StringBuffer()).append(location.substring(0, prevSegmentStart)).append(location.substring(pos, location.length())).toString();
                    pos = prevSegmentStart;
                } else
                {
                    pos++;
                }
            } else
            {
                pos++;
            }

        if(location.length() > 2 && location.charAt(0) == '/' && location.charAt(1) == '.' && location.charAt(2) == '.')
            location = location.substring(3);
        return location;
    }

    final void addServletMBean(ServletCallBackIf servlet, String servletName)
    {
        // Registers a management bean for the servlet under this application and module, replacing
        // any bean already registered under the same object name; every management failure is
        // printed and rethrown unchecked with only its message.
        MBeanServer _mbeanServer = Oc4jMBeanServerFactory.getMBeanServer();
        String app = application.getName();
        String jar = config.getName();
        String id = servletName;
        oracle.oc4j.admin.management.mbeans.Servlet mbean = new oracle.oc4j.admin.management.mbeans.Servlet(servlet, app, jar, id);
        try
        {
            if(_mbeanServer.isRegistered(mbean.getobjectName()))
                _mbeanServer.unregisterMBean(mbean.getobjectName());
            _mbeanServer.registerMBean(mbean, mbean.getobjectName());
        }
        catch(MalformedObjectNameException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(MBeanRegistrationException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(InstanceAlreadyExistsException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(InstanceNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(NotCompliantMBeanException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    final void removeServletMBean(String servletName)
    {
        // Unregisters the servlet's management bean if present, with the same error handling as
        // addServletMBean.
        MBeanServer _mbeanServer = Oc4jMBeanServerFactory.getMBeanServer();
        String app = application.getName();
        String jar = config.getName();
        String id = servletName;
        oracle.oc4j.admin.management.mbeans.Servlet mbean = new oracle.oc4j.admin.management.mbeans.Servlet(null, app, jar, id);
        try
        {
            if(_mbeanServer.isRegistered(mbean.getobjectName()))
                _mbeanServer.unregisterMBean(mbean.getobjectName());
        }
        catch(MalformedObjectNameException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(MBeanRegistrationException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(InstanceNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    private int getJspTldCacheLevel(String jspCacheTlds)
    {
        // null, "on" or "true" give 0, "standard" gives 1, anything else 2; levels below 2 turn on
        // TLD caching and change tracking.
        if(jspCacheTlds == null || "on".equalsIgnoreCase(jspCacheTlds) || "true".equalsIgnoreCase(jspCacheTlds))
            return 0;
        if("standard".equalsIgnoreCase(jspCacheTlds))
            return 1;
        else
            return 2;
    }

}
