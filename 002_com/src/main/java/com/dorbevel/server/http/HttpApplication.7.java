package com.dorbevel.server.http;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.FilterMapping;
import com.dorbevel.server.http.deployment.ListenerDescriptor;
import com.dorbevel.server.http.deployment.ResourceCollection;
import com.dorbevel.server.http.deployment.SecurityConstraint;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.server.http.deployment.ServletMapping;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ByteStringCache;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.Filter;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionListener;
import oracle.jsp.parse.XMLUtil;
import oracle.jsp.parse.tldcache.ApplicationTldCacheImpl;
import oracle.jsp.parse.tldcache.GlobalTldCacheImpl;
import oracle.jsp.parse.tldcache.TldCache;
import oracle.security.jazn.oc4j.JAZNUserManager;
import oracle.security.jazn.oc4j.WebSSOAuthenticator;

public class HttpApplication
  implements HttpSessionContext, ServletContext, ContextContainer, JSPPageCompilationContext, AttributeContainer
{
  /**
   * Prepended to filter-mapping prefixes that lack a leading slash.
   */
  static final ByteString SLASH_BYTESTRING = new ByteString("/");

  HttpApplicationConfig config;
  protected Application application;
  protected ByteString defaultServletName;
  protected ServletInstanceInfo defaultServletInstance;
  protected int jspTldCacheLevel;
  protected ServletMapping[] servletMappings = new ServletMapping[0];

  HttpAuthenticator authenticator;

  protected String[] virtualDirectory;

  protected String[] realDirectory;

  String contextPath;
  HttpSite site;
  String name;
  ServletInstanceInfo[] sessionTracker;
  ServletFilter[] orionFilter;
  ServletInstanceInfo[] requestTracker;
  RuntimeFilterMapping[] filterMappings;
  Filter securityFilter;
  boolean securityFilterInited = false;

  Map contentTypes;
  protected UserManager userManager;
  protected ProtectedRegion[] protectedRegions;

  public RequestDispatcher getLocalDispatcher(ByteString pathInfo, ThreadState thread)
  {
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

    // If dispatching the part before '?' throws, the exceptions are swallowed and the whole path,
    // query included, is tried again below.
    if (queryIndex >= 0) {
      ByteString uri = pathInfo.substring(0, queryIndex);
      ByteString query = pathInfo.substring(queryIndex + 1, pathInfo.length());
      try
      {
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
      return getRequestDispatcher(pathInfo, thread.applicationThread.httpHandler.request, thread.applicationThread.httpHandler.response);
    } catch (IOException e) {
    }
    catch (ServletException e) {
    }
    return null;
  }

  public void initServletMappings()
  {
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

      // A mapping whose init returns false is not kept as a pattern; its servlet name becomes the
      // default servlet instead. If several do this, the last one wins.
      if (mapping.init(this.contextPath, cache))
        list.add(mapping);
      else
        this.defaultServletName = mapping.getServletNameAsByteString();
    }
    // With no pattern mappings this stays null rather than the empty array the field starts with.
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
    // Only a JAZN user manager supplies a security filter. The flag is reset so the new filter is
    // treated as not yet initialised.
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
          // An unknown filter name aborts with an Error, which is not the InstantiationException
          // this method declares.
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
    // Tag library caching is used only below level 2. The global cache comes from the default
    // application and is built here only if that application has none.
    if (this.jspTldCacheLevel < 2) {
      globalTldCache = this.site.server.getApplicationServer().getDefaultApplication().getTldCache();

      if (globalTldCache == null) {
        globalTldCache = buildGlobalTldCache(globalTldCache, this.site.server.getApplicationServer().getConfig().getURL(), this.jspTldCacheLevel);
      }

      URL jspCacheDirectory = this.config.getJSPCacheDirectoryURL();

      // Any failure, a failed cast included, is logged and leaves applicationTldCache null.
      // Listeners are then read by scanning the tag libraries directly.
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

    tldListeners = getTLDListeners(tldListeners);
    if (!tldListeners.isEmpty()) {
      if (!listeners.isEmpty()) {
        listeners.addAll(tldListeners);
      }
      else {
        listeners = new ArrayList(tldListeners);
      }
    }

    // Listeners are loaded in list order, configured listeners before those found in tag
    // libraries. Any load failure stops initialisation.
    if (!listeners.isEmpty()) {
      for (int i = 0; i < listeners.size(); ++i) {
        ListenerDescriptor listener = (ListenerDescriptor)listeners.get(i);
        try
        {
          Class type = Class.forName(listener.getClassName(), true, getClassLoader());

          Object instance = type.newInstance();
          boolean hit = false;

          // One listener may implement several interfaces and is registered once for each. It is
          // an error only if it implements none of them.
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
        // A ServletException leaves info null, which is reported as a missing servlet just below.
        try
        {
          this.orionFilter[i].info = findServlet(new ByteString(descriptor.getName()));
        }
        catch (ServletException e)
        {
        }
        // Unlike filter mappings, these prefixes get no leading '/' and no empty-prefix
        // normalisation. Match-all patterns leave prefix and suffix null.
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

    // A tracker servlet that throws ServletException is skipped silently, but one that is not
    // found aborts. If no tracker resolves, the field keeps whatever it held before.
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
    // The extension is whatever follows the last '.', so "a.tar.gz" looks up "gz". The lookup is
    // by exact bytes, and the method returns null when there is no match.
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
    // Single sign-on overrides both the user manager and the configured auth method.
    if (this.config.getSSOAuth())
    {
      WebSSOAuthenticator ssoAuthenticator = new WebSSOAuthenticator();
      this.authenticator = ssoAuthenticator;
    } else {
      this.authenticator = null;

      if ((this.userManager instanceof JAZNUserManager)) {
        this.authenticator = ((JAZNUserManager)this.userManager).getHttpAuthenticator(this.config.getJAZNWebAppConfig());

      }

      // Method 4 selects form login and 8 selects certificates. Method 2 is rejected, and every
      // other value falls back to Basic with the configured realm.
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

    // No constraints means the field is null, not an empty array.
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

        // Each URL pattern of each collection becomes its own region, in declaration order,
        // sharing the constraint and method mask.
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

          // Any non-zero transport guarantee requires SSL; the kind of guarantee is not
          // distinguished.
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
        // Only one trailing '/' is stripped, so "/docs/" becomes "/docs" and "/" becomes "".
        if (virtualPath.endsWith("/")) {
          virtualPath = virtualPath.substring(0, virtualPath.length() - 1);
        }

        String realPath = (String)entry.getValue();

        // A file URL is turned into a plain path, for example "file:/data/docs/" becomes
        // "/data/docs".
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
          // If canonicalisation fails, the path is kept as it is.
          realPath = new File(realPath).getCanonicalFile().getPath();
        }
        catch (Exception e)
        {
        }
        virtualList.add(virtualPath);
        realList.add(realPath);
      } }

    // The two arrays stay aligned by index. If nothing qualifies, or the map is null, earlier
    // values are kept.
    if (virtualList.size() > 0) {
      this.virtualDirectory = ((String[])virtualList.toArray(new String[virtualList.size()]));
      this.realDirectory = ((String[])realList.toArray(new String[realList.size()]));
    }
  }
}
