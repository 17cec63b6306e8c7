package com.dorbevel.server.http;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.deployment.ExpirationSetting;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.naming.Context;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionListener;
import oracle.oc4j.server.ejb.httpSession.HttpSessionSharingSFSB;

public class HttpApplication implements HttpSessionContext, ServletContext, ContextContainer, JSPPageCompilationContext, AttributeContainer
{
    private static final boolean DONT_COLLAPSE = SystemUtils.getSystemBoolean("http.file.dont.collapse", false);
    public static final boolean PERSISTENCE_DEBUG = ClusteredHttpService.DEBUG;
    static final ByteString SLASH_BYTESTRING = new ByteString("/");

    HttpApplicationConfig config;

    ByteString servletDir;

    public HttpQueryParser queryParser;
    
    protected ServletContextListener[] contextListeners;
    protected ServletContextAttributeListener[] contextAttributeListeners;
    protected HttpSessionAttributeListener[] sessionAttributeListeners;
    protected HttpSessionListener[] sessionListeners;


    protected Application application;

    protected File jspCacheFile;
    protected boolean flushAllJSP = true;
    protected TagLibraryStorage tagLibraryStorage;

    private String documentRoot;
    private Context documentRootContext;
    protected String[] virtualDirectory;
    protected String[] realDirectory;

    Map sessions = new HashMap();
    
    HttpSite site;

    Map contentTypes;
    Map chainingHandlers;
    
    protected Map initParameters;

    protected RuntimeExpirationSetting[] expirationSettings;

    /**
     * Ten slots, matching the loop in reset.
     */
    protected RequestDispatcherCache[] requestDispatcherCache = new RequestDispatcherCache[10];
    
    ContentType lastType;

    // cache of checked file system paths; NULL_FILE marks an illegal path
    private ConcurrentReaderHashMap filePaths = new ConcurrentReaderHashMap();
    private static final File NULL_FILE = new File("");

    /**
     * Restores a login from an SSO session bean named by a per-application cookie. The lookup runs
     * only when the session is not already using SSO and the request principal is the anonymous
     * user. Any Throwable is logged, not thrown.
     */
    private void checkAuthenticationSession(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, String appName) {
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

      // The application name is appended, so each application has its own cookie.
      String authCookieName = new StringBuffer().append("ORA_OC4J_AuthSessionID").append(appName).toString();
      try {
        long id = getSSOCookieID(request,authCookieName);
        // A negative id ends the check with nothing changed.
        if (id < 0)
          return;
        if (DorbevelHttpServletRequest.DEBUG_EJB_SSO) {
          System.out.println("SSO - checkAuthSession, looking for ejb with id: "  + id);
        }

        // lookup session bean based on id
        HttpSessionSharingSFSB bean = getSSOBean(request,id);

        // With no bean, the cookie is sent back with max age 0, which tells the browser to delete
        // it; path "/" so it replaces a cookie set on that path.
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
        
        // A bean without a username means the user is no longer authenticated.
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
    
    /**
     * Grows the array by one per call, keeping registration order; synchronized so concurrent adds
     * do not lose entries.
     */
    public synchronized void addServletContextAttributeListener(ServletContextAttributeListener listener) {
        if (contextAttributeListeners == null) {
            contextAttributeListeners = new ServletContextAttributeListener[1];
        } else {
            ServletContextAttributeListener[] newListeners = new ServletContextAttributeListener[contextAttributeListeners.length+1];
            System.arraycopy(contextAttributeListeners, 0, newListeners, 0, contextAttributeListeners.length);
            
            contextAttributeListeners = newListeners;
        }
        
        contextAttributeListeners[contextAttributeListeners.length-1] = listener;
    }


    /**
     * Same one-slot growth as addServletContextAttributeListener.
     */
    public synchronized void addSessionAttributeListener(HttpSessionAttributeListener listener) {
        if (sessionAttributeListeners == null) {
            sessionAttributeListeners = new HttpSessionAttributeListener[1];
        } else {
            HttpSessionAttributeListener[] newListeners = new HttpSessionAttributeListener[sessionAttributeListeners.length+1];
            System.arraycopy(sessionAttributeListeners, 0, newListeners, 0, sessionAttributeListeners.length);
            
            sessionAttributeListeners = newListeners;
        }
        
        sessionAttributeListeners[sessionAttributeListeners.length-1] = listener;
    }
    
    
    /**
     * Same one-slot growth as addServletContextAttributeListener.
     */
    public synchronized void addSessionListener(HttpSessionListener listener) {
        if (sessionListeners == null) {
            sessionListeners = new HttpSessionListener[1];
        } else {
            HttpSessionListener[] newListeners = new HttpSessionListener[sessionListeners.length+1];
            System.arraycopy(sessionListeners, 0, newListeners, 0, sessionListeners.length);
            
            sessionListeners = newListeners;
        }
        
        sessionListeners[sessionListeners.length-1] = listener;
    }
    

    /**
     * Tears the application down and rebuilds it from the same config.
     */
    public synchronized void reset() throws InstantiationException {
        lastType = null;
        
        // Clears all ten dispatcher cache slots; the bound matches the array size.
        for (int i=0; i<10; i++)
            requestDispatcherCache[i] = null;

        this.destroyServlets();
        this.flushAllJSP();
        
        tagLibraryStorage = null;
        
        
        // Listeners are dropped in finally, so if one throws, later listeners are not notified and
        // the exception leaves reset, skipping persist and initDynamic.
        if (contextListeners != null) {
            try {
                for (int i=0; i<contextListeners.length; i++)
                    contextListeners[i].contextDestroyed(new ServletContextEvent(this));
            } finally {
                contextListeners = null;
            }        
        }

        // State is saved before initDynamic, which restores it for non-clustered applications. A
        // save failure is only printed so the rebuild still happens.
        try {
            persist();
        } catch (Throwable t) {
            System.err.println("Error saving application state: " + t.getClass().getName() + " (" + t.getMessage() + ")");
        }
        
        
        initDynamic(config);
        
     
    }
    
    
    public void initDynamic(HttpApplicationConfig config) throws InstantiationException {
        // Listener arrays start empty, so nothing registered before a rebuild is kept.
        contextListeners = null;
        contextAttributeListeners = null;
        sessionListeners = null;
        sessionAttributeListeners = null;

        initDynamicLoaders();
        
        initExpirationSettings();

        initDefaultServlets();
        initServletMappings();
        
        List mimeTypes = config.getMimeMappings();
        
        if (mimeTypes == null) {
            contentTypes = new HashMap();
        } else {
            contentTypes = mapContentTypes(mimeTypes);
        }
            
        chainingHandlers = mapChainingHandlers(config.getChainingProperties());
        
        // An empty handler map is stored as null.
        if (chainingHandlers != null && chainingHandlers.size() == 0)
            chainingHandlers = null;
        
        String inputServletDir = config.getServletDirectory();
        // The servlet directory always ends in "/": "servlet" becomes "servlet/"; null or empty
        // becomes an empty ByteString.
        if (inputServletDir != null && inputServletDir.length() > 0) {
            if (!inputServletDir.endsWith("/"))
                inputServletDir = inputServletDir.concat("/");
            
            this.servletDir = application.getServer().byteStringCache.getByteString(inputServletDir);
        } else {
            this.servletDir = application.getServer().byteStringCache.getByteString("");
        }

        URL jspCacheURL = config.getJSPCacheDirectoryURL();
        
        if (jspCacheURL != null) {
            String filename = jspCacheURL.getFile();
            // A trailing slash is dropped from the JSP cache directory.
            if (filename.endsWith("/")) {
                filename = filename.substring(0, filename.length() - 1);
            }
            jspCacheFile = new File(filename);
        }

        initAuthenticator();
        initAccessController();
        
        // State is restored only when not clustered; a failure is logged and initialization
        // continues.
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
        
        ThreadState state = ThreadState.getCurrentState();
        
        // The thread's context container is this application during contextInitialized and servlet
        // preload, and is put back in finally even when one of them throws.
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
    
    private static final boolean WINDOWS = File.separatorChar == '\\';
    
    /**
     * The first matching setting wins, in config order; 0 when none match or none are set.
     */
    public int getExpires(ByteString requestURI) {
        if (expirationSettings == null) return 0;
        
        // Reads the field once so the loop runs over a single array.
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
        // config.getExpirationSettings() must not return null.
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

   
    
   
    
    /**
     * Only a FileContext yields a file-system documentRoot; with any other context, getRealPath
     * can resolve only through virtual directories.
     */
    protected void setDocumentRoot(Context context) throws InstantiationException {
        if (context == null) {
            throw new InstantiationException("No document root set");
        }
        
        documentRootContext = context;
        
        try {
            if (context instanceof FileContext) {
                // Kept canonical so isPublicPath can compare it with canonical paths.
                documentRoot = ((FileContext)context).getFile().getCanonicalFile().toString();
            }
        } catch (Exception e) {
            throw new InstantiationException("Invalid document root");
        }
    }
    
    /**
     * Lookups through HttpSessionContext always give null or an empty enumeration.
     */
    public HttpSession getSession(String name) {
        return null;
    }
    
    
    public Enumeration getIds() {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }
    
    /**
     * The sessions map is guarded by its own monitor.
     */
    DorbevelHttpSession getExistingSession(ByteString name) {
        DorbevelHttpSession session;

        synchronized (sessions) {
            session = (DorbevelHttpSession) sessions.get(name);
        }
        
        return session;
    }

    /**
     * The checked InstantiationException is logged and rethrown unchecked, since
     * ServletContext.getContext declares none; only the message is kept.
     */
    public ServletContext getContext(String path) {
        try {
            return site.getApplication(new ByteString(path));
        } catch (InstantiationException e) {
            site.log("Error initializing application for " + path + ": " + e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
    }
    
    /**
     * Servlet API 2.3.
     */
    public int getMajorVersion() {
        return 2;
    }
    
    public int getMinorVersion() {
        return 3;
    }
    
    /**
     * Example: "/msg" with en_US looks up "/msg_en_US". There is no fallback to the plain path
     * when that resource is missing.
     */
    public URL getResource(String path, Locale locale) {
        if (locale == null) return getResource(path);
        
        String language = locale.getLanguage();
        if (language == null) return getResource(path);
        
        path = path + '_' + language;
        
        if (locale.getCountry() != null)
            path = path + '_' + locale.getCountry();
        
        return getResource(path);
    }
    
    /**
     * Uses only the language: "/msg" with en_US looks up "/msg_en".
     */
    public InputStream getResourceAsStream(String path, Locale locale) {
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
            // Parent references are collapsed unless the http.file.dont.collapse system property
            // is true.
            String realPath = getRealPath(DONT_COLLAPSE ? path : collapseParentDirs(path), true);
            
            if (realPath != null) {
                // A path that contained ".." must resolve, after canonicalization, inside the
                // document root or a virtual directory; otherwise no resource is returned.
                if (path.indexOf("..") >= 0) {
                    if (!isPublicPath(realPath))
                        return null;
                }
                
                File file = new File(realPath);
                try {
                    // A missing file gives null rather than a URL to nothing.
                    if (!file.exists()) return null;
                    return file.toURL();
                } catch (MalformedURLException e) {
                }
            }
        
        return null;
    }

    /**
     * Rejects paths with segments Windows treats specially. Only Windows is checked; on other
     * systems every path is legal. An empty path or a lone "/" is always legal.
     */
    public boolean isLegalFileSystemPath(String path, boolean checkCache) {
        if (!WINDOWS)
            return true;
        
        int end = path.length();
        
        if (end == 0 || (end == 1 && path.charAt(0) == '/'))
            return true;
        
        if (checkCache) {
            Object file;
            boolean z;
            
            // An entry equal to NULL_FILE means the path was found illegal; any other entry means
            // legal.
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

        if (data[start] == '/') {
            start++;
        }

        while (start < end) {
            boolean wasSep = false;
            int i = start;
            
            do {
                switch (data[i]) {
                    // A space ending a segment or the whole path is rejected, because Windows
                    // drops trailing spaces and two names would reach one file.
                    case ' ':
                        if (i == end-1 || data[i+1] == '/')
                            return false;
                        i++;
                        break;
                    // A dot stops the scan without advancing i, so the segment length excludes it
                    // and the device-name check sees only the part before the first dot: "con.txt"
                    // is checked as "con" and rejected. A dot as the last character is rejected
                    // outright.
                    case '.':
                        if (i == end-1) return false;
                        wasSep = true;
                        break;
                    case '/':
                        wasSep = true;
                        break;
                    // Characters Windows does not allow in file names; ':' also rules out drive
                    // letters.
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
            
            length = i-start;
            
            // Device names match case-insensitively and only when the name part is exactly the
            // device name, so "console" and "com10" pass.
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

            // Skips the segment and the separator or dot that ended it. Example: "/a/con.txt"
            // checks "a", then "con", which fails.
            start += length+1;
        }
        
        return true;
    }

    /**
     * Compares canonical forms, so ".." is resolved before the prefix test; documentRoot is stored
     * canonical as well. An IOException while canonicalizing counts as not public.
     */
    public boolean isPublicPath(String path) {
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

    /**
     * Prefix test on a segment boundary: "/web/docs" is under "/web" but "/webapps" is not. A base
     * ending in a separator already supplies the boundary.
     */
    private static boolean isUnder(String path, String base) {
        if (!path.startsWith(base))
            return false;
        if (path.length() == base.length() || base.endsWith("/") || base.endsWith(File.separator))
            return true;
        char c = path.charAt(base.length());
        return c == File.separatorChar || c == '/';
    }
    
    public HttpQueryParser getQueryParser() {
        if (queryParser == null) {
            queryParser = new HttpQueryParser();
        }
        
        return queryParser;
    }
    
    public InputStream getResourceAsStream(String path) {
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
        return site.getRequestDispatcher(this, new ByteString(path));
    }
    
    public Servlet getServlet(String name) {
        return null;
    }

    public Enumeration getServlets() {
        return null;
    }
    
    public Enumeration getServletNames() {
        return null;
    }
    
    public void logAndPrint(String message, Throwable t) {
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

    /**
     * Without a request argument, takes the current ApplicationServerThread's request; on any
     * other thread the failed cast is ignored. Headers are appended only when site.logRequestInfo
     * is set.
     */
    public void log(String message, Throwable t, DorbevelHttpServletRequest request) {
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
    
    /**
     * Virtual directories are tried first and are not passed through isLegalFileSystemPath.
     */
    private String getRealPath(String path, boolean checkCache) {
        if (virtualDirectory != null) {
            for (int i=0; i<virtualDirectory.length; i++) {
                // Matches only on a whole segment: "/img" maps "/img" and "/img/x" but not
                // "/images". realDirectory must have an entry for every index of virtualDirectory.
                if (path.startsWith(virtualDirectory[i]) && (path.length() == virtualDirectory[i].length() || path.charAt(virtualDirectory[i].length()) == '/')) {
                    return realDirectory[i] + path.substring(virtualDirectory[i].length()).replace('/', File.separatorChar);
                }
            }
        }
        
        if (documentRoot != null && isLegalFileSystemPath(path, checkCache)) {
            // Adds a separator when neither side has one: root "/srv/www" and "a/b.html" give
            // "/srv/www/a/b.html".
            if (path.length() > 0 && documentRoot.length() > 0 && !path.startsWith("/") && !documentRoot.endsWith("/")) {
                path = '/' + path;
            }
            
            return documentRoot + path.replace('/', File.separatorChar);
        }
        
        // Null when no document root is set or the path is illegal.
        return null;
    }
}
