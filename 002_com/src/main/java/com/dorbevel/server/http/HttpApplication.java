package com.dorbevel.server.http;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.cluster.ClusterListener;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletMapping;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.Base64Utils;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.StringUtils;
import com.dorbevel.util.SystemUtils;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.Context;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.jsp.runtimev2.JspServlet;
import oracle.oc4j.admin.management.util.NotifyingMap;
import oracle.oc4j.server.ejb.httpSession.HttpSessionSharingSFSB;
import oracle.oc4j.server.ejb.httpSession.HttpSessionSharingSFSBHome;

public class HttpApplication implements HttpSessionContext
, ServletContext, ContextContainer
, JSPPageCompilationContext, AttributeContainer
{
  private static final boolean WINDOWS = File.separatorChar == '\\';

  public static final String HTTP_SESSION_SHARING_SFSB_JAR = "OC4JINTERNAL_httpSession.jar";
  public static final String HTTP_SESSION_SHARING_SFSB_BEAN = "WebAppsClusterBean";

  private static final boolean DISALLOW_ALIAS = SystemUtils.getSystemBoolean("http.file.allowAlias", false);

  private static final boolean DONT_COLLAPSE = SystemUtils.getSystemBoolean("http.file.dont.collapse", false);

  public static final int SERIALIZATION_VERSION = 1;
  public static final Object COMPILING_JSP = new Object();
  public static final boolean RETURN_LOGIN = false;


  public static final boolean DEBUG_HTTP_SESSIONS = SystemUtils.getSystemBoolean("http.session.debug", false);
  public static final boolean PERSISTENCE_DEBUG = ClusteredHttpService.DEBUG;

  public static final boolean USE_CTS_PATH_INFO = SystemUtils.getSystemBoolean("oc4j.developer.useCTSPathInfo", true);
  public static final boolean SHARE_AUTH_USER = SystemUtils.getSystemBoolean("oracle.authorization.share", false);

  private static final ByteString jspextn = new ByteString(".jsp");

  private static final ByteString JSPextn = new ByteString(".JSP");

  static final ByteString SPECIFIC_END_HOLDER = new ByteString("");
  static final ByteString SLASH_BYTESTRING = new ByteString("/");
  static final ByteString JSP_PRECOMPILE_BYTESTING = new ByteString("jsp_precompile");
  static final ByteString EMPTY_BYTESTRING = new ByteString("");

  static final byte[] SECURE_COOKIE_ATTRIBUTE = "; secure".getBytes();

  static final String DEFAULT_CHARSET_ENCODING = "ISO-8859-1";


  boolean shared, internationalizeResources, retrieveLocaleFromUser;
  boolean isAccessLog = true;
  int sessionTimeout = 1200;
  Context componentContext;
  HttpApplicationConfig config;
  String defaultContentType;
  ByteString servletDir;

  protected boolean distributable;

  public HttpQueryParser queryParser;

  protected ServletContextListener[] contextListeners;
  protected ServletContextAttributeListener[] contextAttributeListeners;
  protected HttpSessionAttributeListener[] sessionAttributeListeners;
  protected HttpSessionListener[] sessionListeners;
  protected boolean initializing;
  protected int responseBufferSize = 2048;

  protected List restartHookList;

  protected ArrayList invalidateSessions = new ArrayList(3);

  protected Application application;
  protected String defaultCharSet;
  protected ByteString defaultServletName;
  protected ServletInstanceInfo defaultServletInstance;



  protected File jspCacheFile;
  protected String jspCacheTlds;
  protected int jspTldCacheLevel;
  protected String jspTaglibLocations;

  protected boolean jspPrintNull = true;

  protected boolean flushAllJSP = true;
  protected boolean flushAllJSPAtPageUpdate = false;

  protected final HashMap jspPages = new HashMap();
  protected Set compilingJSPPages = null;

  protected File libraryContextFile;
  protected FileDependency[] libraryContextContent;
  protected int libraryContextCheckCount;
  protected File tldContextFile;
  protected FileDependency[] tldContextContent;
  protected int tldContextCheckCount;

  protected boolean development;
  protected boolean secure;

  String beansClasspath;

  protected TagLibraryStorage tagLibraryStorage;

  ServletInstanceInfo jspServletInstance;
  ServletInstanceInfo ojspServletInstance;

  JspServlet ojsp;

  private boolean destroyed;
  private String documentRoot;
  private Context documentRootContext;
  long configLastModifiedCheckExpires;

  protected ServletMapping[] servletMappings = new ServletMapping[0]; // initially empty
  protected ServletMapping[] postServletMappings;

  ClusteredHttpService clusterService;
  ByteString[] defaultDocument;



  // Servlet content
  HttpAuthenticator authenticator;
  Servlet accessController;

  protected String[] virtualDirectory;
  protected String[] realDirectory;

  /**
   * Time of initiation.
   */
  protected long started;

  private Map servletInstancesLock = new ConcurrentReaderHashMap();
  private Map servletInstances = new NotifyingMap(servletInstancesLock);
  private Map jspfileServletInstances = new HashMap();


  /**
   * Context-Path for the web-module plus leading "/".
   * If the context-path is the root context then it is "" (empty).
   */
  String contextPath;


  protected long lastModifiedCheckExpires;

  Map sessions = new HashMap();
  HttpSite site;

  String name;
  ByteString root;

  Map attributes = new HashMap();

  boolean used = true;
  long lastUsed;

  String[] errorPage;

  List exceptionPages;

  ServletInstanceInfo[] sessionTracker;
  ServletFilter[] orionFilter;
  ServletInstanceInfo[] requestTracker;
  RuntimeFilterMapping[] filterMappings;
  Filter securityFilter;
  boolean securityFilterInited = false;


  HttpSessionManager sessionManager;

  Map contentTypes;

  Map chainingHandlers;
  protected Map initParameters;

  public static final int SESSION_ID_LENGTH = 32;
  private static final byte SESSIONID_ROUTE_SEP = '.';
  protected byte[] sessionCookiePrefix;
  private StringBuffer sessionCookieSuffixBuffer;
  protected byte[] sessionCookieSuffix;

  AccessRegionSet accessRegion;


  boolean useHttpCompression = false;


  private File temporaryDirectory;

  protected UserManager userManager;

  private Context[] codebases;

  private ClassLoader fLoader;
  private Map libraries;

  protected RuntimeExpirationSetting[] expirationSettings;
  protected boolean autoJoinSession;

  protected boolean directoryBrowsingAllowed;

  protected Map roles;

  protected RequestDispatcherCache[] requestDispatcherCache = new RequestDispatcherCache[10];


  private static final String OVERRIDE_COOKIEPATH_KEY = "oc4j.cookie.overridePath";
  private static final String m_overrideCookiePath;

  static
  {
    m_overrideCookiePath = System.getProperty(OVERRIDE_COOKIEPATH_KEY, null);
  }

  ContentType lastType;

  int sessionHostmask;

  private ConcurrentReaderHashMap filePaths = new ConcurrentReaderHashMap();
  private static final File NULL_FILE = new File("");


  /******* for cluster info ************************/

  private SessionAsyncInvalidateHandler sessionAsyncInvalidateHandler;


  /******* for dms **********************/
  private NounIntf noun;
  private PhaseEventIntf resolveServletPhase;
  protected NounIntf webNoun;
  protected NounIntf servletsNoun;
  PhaseEventIntf processRequestPhase;
  PhaseEventIntf contextProcessRequestPhase;

  PhaseEventIntf resolveContextPhase;
  PhaseEventIntf parseRequestPhase;
  PhaseEventIntf sessionActivationPhase;

  protected final ConcurrentReaderHashMap cachedFiles = new ConcurrentReaderHashMap();
  static final int MAXIMUM_CACHE_SIZE = 100 * 1024;
  static final byte[] PRECONDITION_FAILED_MESSAGE = "<HTML><HEAD><TITLE>304 Not Modified</TITLE></HEAD><BODY><H1>412 Precondition Failed</H1></BODY></HTML>".getBytes();


  private static final char[] base64CharTable = Base64Utils.getCharTable();

  protected ProtectedRegion[] protectedRegions;

  private Map filterInstances;

  public HttpApplication(Application application, HttpSite site, HttpApplicationConfig config,
                         String p_root, String uriPathPrefix, boolean shared) throws InstantiationException
  {
    this(application, site, config, p_root, uriPathPrefix, shared, true);
  }

  public HttpApplication(Application application, HttpSite site, HttpApplicationConfig config,
                         String p_root, String uriPathPrefix, boolean shared, boolean accessLog) throws InstantiationException
  {
    this.application = application;

    ((NotifyingMap)servletInstances).addCollectionModificationListener(new ServletInstancesCollectionModificationListener(this));

    secure = application.isSecure();
    sessionHostmask = config.getSessionHostmask();
    jspCacheTlds = config.getJspCacheTlds();
    jspTldCacheLevel = getJspTldCacheLevel ( jspCacheTlds );
    jspTaglibLocations = config.getTaglibLocations();
    jspPrintNull = config.getJspPrintNull();
    development = config.isDevelopment();

    if (ApplicationServer.serverExtensionProviders != null)
    {
      for (int i = 0; i < ApplicationServer.serverExtensionProviders.length; i++)
        ApplicationServer.serverExtensionProviders[i].preInitHttpApplication((AttributeContainer) config, this);
    }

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

    if ( this.contextPath == null )
      this.contextPath = "";

    setDocumentRoot(config.getDocumentRoot());
    directoryBrowsingAllowed = config.getDirectoryBrowsingAllowed();

    userManager = application.getUserManager();


    if ( this.contextPath != null && this.contextPath.length() > 1)
    {
      this.root = application.getServer().byteStringCache.getByteString( this.contextPath );
    } else
      this.contextPath = "";


    List  aList = config.getErrorPages();

    setErrorPages(aList );

    autoJoinSession = config.getAutoJoinSession();
    lastModifiedCheckExpires = config.getLastModifiedCheckInterval();
    this.defaultDocument = StringUtils.toByteString(config.getDefaultDocuments());
    accessRegion = config.getAccessRegionSet();
    defaultContentType = config.getDefaultContentType();
    this.initParameters = config.getInitParameters();
    initVirtualDirectories(config.getVirtualMappings() );
    sessionCookiePrefix = "Set-Cookie: JSESSIONID=".getBytes();
    String cookieDomain = config.getSessionCookieDomain();

    sessionCookieSuffixBuffer = new StringBuffer();
    if (cookieDomain != null)
    {
      sessionCookieSuffixBuffer.append("; Domain=");
      sessionCookieSuffixBuffer.append(cookieDomain);
    }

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
    sessionCookieSuffix = sessionCookieSuffixBuffer.toString().getBytes();

    if (config.isClustered() && !config.isDistributable())
    {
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

    sessionAsyncInvalidateHandler = new SessionAsyncInvalidateHandler(application.getServer()
      .getThreadPool());

    initDynamic(config);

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

    started = System.currentTimeMillis();
    log("Started");
  }

  protected byte[] getSessionCookieSuffix()
  {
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
    if ( session != null ) {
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
    DorbevelHttpServletRequest request = getRequestFromThread();

    if (request == null)
      return;

    try
    {
      String appName = request.getApplication().getApplication().getName();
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

        site.getSSOSessionTracker().invalidateSessions(session);
      }
    }
    catch (Throwable t)
    {
      request.getApplication().log("Error processing session authentication ejb", t);
    }
  }
}
