/*
 * Represents one HTTP site, identified by its bound address, port and optional host-name headers,
 * and maps each request path to one of the site's web applications. setConfig copies the site
 * configuration into fields, derives the host name and cluster cookie suffix, then rebuilds the
 * application table through initApplications. getApplication finds the application for a path:
 * "/~user" paths first, then the longest matching context root, then a "/" root, then the default
 * application, creating applications lazily on first use. Lifecycle methods (destroy,
 * checkApplicationActivity, invalidateHttpApplications, doCheckForUpdates) tear applications down,
 * null their slots and let later lookups recreate them. Config swaps and lookups both hold
 * serveRequestLock, then the application server's monitor, then this site's monitor, so they never
 * run at the same time.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.Server;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.util.Base64Utils;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.servlet.RequestDispatcher;

import oracle.oc4j.admin.management.callbackinterfaces.J2EEWebSiteCallBackIf;

/**
 * Sites order by address, then port, then host headers. Equality uses the same fields, but
 * equalsAjp leaves out the port.
 */
public class HttpSite extends Server
    implements Comparable, J2EEWebSiteCallBackIf
{
    /**
     * Created and started on the first call to getSSOSessionTracker, then reused.
     */
    protected SSOSessionTracker ssoSessionTracker;

    HttpSiteConfig config;

    String beansClasspath;

    /**
     * Read once per instance from the "http.send.etag" system property, default false.
     */
    boolean sendETag
        = SystemUtils.getSystemBoolean("http.send.etag", false);

    RequestLogger requestLogger;

    /** Check if servlets-properties changed */
    boolean checkServletProperties;

    private long servletPropertiesLastModified;

    private File servletPropertiesFile;

    /**
     * How much time until we destroy an application for a user that has not
     * been used?
     */
    protected long userApplicationMaxInactivityTime;

    public boolean useKeepAlives;

    boolean logRequestInfo;

    HttpServer           server;
    private HttpApplication      defaultApplication;
    /**
     * application, applicationConfigReferences and applicationRoots are parallel arrays: index i
     * in each describes the same web application. initApplications sorts all three together by
     * root length, longest first. A null entry in application means that application has not been
     * created yet, or was dropped for inactivity or invalidation, and getApplication will create
     * it again on demand.
     */
    HttpApplication[]          application;
    HttpApplicationReference[] applicationConfigReferences;
    ByteString[]               applicationRoots;

    InetAddress address;
    InetAddress particularAddress;
    String      addressString;
    int         boundToPort;
    /**
     * The port advertised for this site. It equals boundToPort unless the config gives a positive
     * posing-as port.
     */
    int         posingAsPort;
    ByteString  host;
    /**
     * Null when the config lists no host-name headers. Otherwise its first entry takes part in
     * host selection, ordering and toString.
     */
    ByteString[] hostNameHeader;
    boolean secure;

    /**
     * Per-user applications keyed by the ByteString user name taken from "/~name" paths. The map
     * is created lazily, and its contents are guarded by the map's own monitor.
     */
    protected Map userApplications;

    private String[] errorMailAddresses;

    public int hits;
    public int hitsLastHourPrevious;
    public int hitsLastHour;
    public int hitsLastMinutePrevious;
    public int hitsLastMinute;
    public long startTime = System.currentTimeMillis();
    public int requestMaxSize;

    private int state_ = 1;
    /**
     * Outermost lock taken by setConfig, getApplication and doCheckForUpdates, so an application
     * lookup never sees a half-applied configuration.
     */
    private Object serveRequestLock = new Object ();


    public HttpSite(HttpServer server)
    {
        this.server = server;
    }


    public SSOSessionTracker getSSOSessionTracker ()
    {
        if (ssoSessionTracker == null)
        {
            ssoSessionTracker = new SSOSessionTracker (server);
            ssoSessionTracker.start ();
        }

        return ssoSessionTracker;
    }

    /**
     * Looks up an already created application by enclosing-application name and web-application
     * name, without creating one. The default application is checked first against the config's
     * default reference, then each configured reference by its parallel index. Null is returned
     * when nothing matches or when the matching slot is not instantiated.
     */
    public HttpApplication getHttpApplication (String applicationName, String name)
    {
        HttpApplication application;

        /**
         * Default application.
         */
        application = defaultApplication;
        if (application != null
            && config.getDefaultApplication ().getApplicationName ()
            .equals (applicationName)
            && config.getDefaultApplication ().getHttpApplicationName ()
            .equals (name))
            return application;

        /**
         * Other applications
         */
        if (applicationConfigReferences == null || this.application == null)
            return null;
        for (int i = 0; i < applicationConfigReferences.length; i++)
        {
            if (applicationConfigReferences[i] != null
                && applicationConfigReferences[i].getApplicationName ().equals (applicationName)
                && applicationConfigReferences[i].getHttpApplicationName ().equals (name))
            {
                application = this.application[i];
                if (application != null)
                    return application;
            }
        }

        return null;
    }

    /**
     * Writes an application's sessions to storage unless it is clustered. Null input is ignored,
     * and IOExceptions are only logged, loudly when session or persistence debugging is on.
     */
    void persistApplication (HttpApplication app)
    {
        if (app != null && !app.isClustered ())
        {
            try
            {
                app.persist ();
            }
            catch (IOException ex)
            {
                if (HttpApplication.PERSISTENCE_DEBUG
                    || HttpApplication.DEBUG_HTTP_SESSIONS)
                    app.logAndPrint ("Error persisting sessions", ex);
                else app.log ("Error persisting sessions", ex);
            }
        }
    }

    /**
     * Covers the default application and every non-null slot in the application table.
     */
    protected void persist ()
    {
        persistApplication (defaultApplication);
        if (application != null)
            for (int i = 0; i < application.length; i++)
                persistApplication (application[i]);
    }

    /**
     * Applies a new site configuration under serveRequestLock. Sessions are persisted first
     * because initApplications, near the end, destroys every current application. The island
     * heart-beat is sent last, once address and ports are set.
     */
    public void setConfig (HttpSiteConfig config)
        throws InstantiationException
    {
        synchronized (serveRequestLock)
        {
            persist ();

            super.setConfig (config);

            requestMaxSize = config.getRequestMaxSize ();

            // A non-negative island ID puts the site in a cluster island, so a 9-byte cookie
            // suffix is built: 6 characters from the IPv4 address, then 3 from the port.
            if (config.getIslandID () >= 0)
            {
                cookieSuffix = new byte[9];
                int pos = 0;

                // The four address bytes are packed with byte 0 in the low bits, so the first
                // suffix character comes from the low 6 bits of the first address byte.
                byte[] addressBytes = config.getAddress ().getAddress ();
                int addressInt = (addressBytes[3] << 24)
                                 + (addressBytes[2] << 16)
                                 + (addressBytes[1] << 8)
                                 + addressBytes[0];

                if (addressInt == 0)
                    throw new InstantiationException ("Cannot use host=\"[ALL]|0.0.0.0\" when using "
                        + "cluster-island=\"x\", a specific public IP/hostname for the balancer to connect to must be supplied");

                // Each step encodes the low 6 bits through Base64Utils.getCharacter and then
                // shifts them away. Six steps cover 36 bits, enough for the 32-bit address.
                for (; pos < 6; pos++)
                {
                    cookieSuffix[pos] = ObjectUtils.toByte (Base64Utils.getCharacter (addressInt & 63));
                    addressInt >>= 6;
                }

                addressInt = config.getPort ();

                // Three 6-bit digits cover 18 bits, enough for a 16-bit port. For port 8080 the
                // digits are 16, 62 and 1, lowest first (8080 & 63 = 16, 126 & 63 = 62, 1 & 63 =
                // 1).
                for (; pos < 9; pos++)
                {
                    cookieSuffix[pos] = ObjectUtils.toByte (Base64Utils.getCharacter (addressInt & 63));
                    addressInt >>= 6;
                }

                // Replacing '+' with '-' and '/' with '_' keeps the suffix to characters that are
                // usable in cookie values and URLs.
                for (int i = 0; i < 9; i++)
                    if (cookieSuffix[i] == '+')
                        cookieSuffix[i] = '-';
                    else if (cookieSuffix[i] == '/')
                        cookieSuffix[i] = '_';
            }

            this.config = config;
            this.useKeepAlives = config.getUseKeepAlives ();
            this.secure =
                config.isSecure ();

            this.userApplicationMaxInactivityTime =
                config.getUserApplicationMaxInactivityTime ();

            this.address =
                config.getAddress ();

            this.host =
                new ByteString (address.getHostName ());

            this.logRequestInfo =
                config.getLogRequestInfo ();

            // An empty header list leaves hostNameHeader null, which compareTo, equals and
            // toString treat as "no host header".
            List headers
                = config.getHostNameHeaders ();
            if (headers.size () > 0)
            {
                hostNameHeader = new ByteString[headers.size ()];
                for (int i = 0; i < headers.size (); i++)
                    hostNameHeader[i] = new ByteString ((String) headers.get (i));
            }
            else hostNameHeader = null;

            // Host name precedence: the configured posing-as hostname, then the first host-name
            // header, then the reverse-resolved name of the bound address.
            if (config.getPosingAsHostname () != null)
                host = new ByteString (config.getPosingAsHostname ());
            else
            if (hostNameHeader != null)
                host = hostNameHeader[0];
            else if (address != null)
                host = new ByteString (address.getHostName ());

            addressString = address.getHostAddress ();

            initSSLProperties ();

            requestLogger = config.getRequestLogger ();
            if (requestLogger != null)
                requestLogger.setErrorLogger (config.getLogger ());

            boundToPort = config.getPort ();
            // A posing-as port of zero or less means the site advertises the port it is actually
            // bound to.
            if (config.getPosingAsPort() > 0)
            {
                posingAsPort = config.getPosingAsPort ();
            }
            else posingAsPort = boundToPort;
            // Runs after every field above is set, because it destroys the old applications and
            // builds the new table from this.config.
            this.initApplications ();

            sendIslandAlive ();
        }
    }


    public String getHost ()
    {
        if (host == null) return null;
        return host.toString ();
    }

    public ApplicationServer getApplicationServer ()
    {
        return server.getApplicationServer ();
    }

    /**
     * Appends the request's formatted headers to the message when logRequestInfo is on. With no
     * request given, it falls back to the request held by the current thread's HTTP handler.
     */
    public void log (String message, Throwable t, DorbevelHttpServletRequest request)
    {
        String requestInfo = null;

        if (request == null)
        {
            try
            {
                // A non-ApplicationServerThread caller, or a thread with no handler, throws here.
                // The Throwable is swallowed, so the message is then logged without request
                // details.
                request = ((ApplicationServerThread) (Thread.currentThread ())).httpHandler.request;
            }
            catch (Throwable t1)
            {
            }
        }

        if (request != null
            && logRequestInfo)
        {
            StringBuffer requestInfoBuffer = new StringBuffer ();
            requestInfoBuffer.append ("\r\n\r\nRequest information:\r\n");
            requestInfoBuffer.append (request.getHeadersFormatted ());
            requestInfoBuffer.append ("\r\n");

            message = message + requestInfoBuffer.toString ();
        }

        if (t == null)
            logger.log (new LogEvent (message));
        else
            logger.log (new LogEvent (message, t));
    }


    /**
     * Resolves a dispatch path relative to the calling application. Paths that reach a nested
     * application rooted below from.root are sent to that application with the nested part
     * removed. Everything else stays inside from.
     */
    public RequestDispatcher getRequestDispatcher (HttpApplication from, ByteString path)
    {
try {

        // An application with no root resolves the path from the top of the site, then removes the
        // target's own root from the path before dispatching into it.
        if (from.root == null)
        {
            HttpApplication application = getApplication (path);
            return application.getLocalDispatcher
                (application.root == null ? path
                : path.substring (application.root.length), ThreadState.getCurrentState ());
        }


        // Roots are sorted longest first, so deeper nested roots are tried before the loop reaches
        // from.root itself.
        for (int i = 0; i < applicationRoots.length; i++)
        {
            // Compared by reference: roots come from the server's ByteString cache, and reaching
            // from's own root means no nested application matched.
            if (applicationRoots[i] == from.root)
                return from.getLocalDispatcher (path, ThreadState.getCurrentState ());

            // Example: from.root "/a", root "/a/b", path "/b/x". The root's part beyond "/a" is
            // "/b", the path starts with it, and removing 4 − 2 = 2 bytes leaves "/x" for the
            // "/a/b" application.
            if (applicationRoots[i].startsWith (from.root)
                && path.startsWith (applicationRoots[i].substring (from.root.length)))
            {
                path = path.substring (applicationRoots[i].length - from.root.length);

                return getApplication (applicationRoots[i])
                    .getLocalDispatcher (path, ThreadState.getCurrentState ());
            }
        }

} catch (InstantiationException e) {
log ("Error initializing web-application for " + path + ": " + e.getMessage ());
throw new RuntimeException (e.getMessage ());
}

        // Reached when no application root in the loop matches, so the path stays in the calling
        // application.
        return from.getLocalDispatcher (path, ThreadState.getCurrentState ());
    }




    /**
     * Returns the application that owns a path, creating it through the server if its slot is
     * empty and setting its used flag. The locks follow the same order as doCheckForUpdates, so
     * two threads cannot both create the same application.
     */
    public HttpApplication getApplication (ByteString path)
        throws InstantiationException
    {
        //
        // Prevent multiple threads from initializing the same
        // application multiple times.

        synchronized (serveRequestLock)
        {
            synchronized (getApplicationServer ())
            {
                synchronized (this)
                {
                    // "/~bob/index" gives slashPos 5, so the user name is "bob". "/~bob" with no
                    // slash uses everything after "~". If no user application exists, the normal
                    // root lookup below still runs.
                    if (path.length > 2
                        && path.charAt (1) == '~')
                    {
                        HttpApplication userApplication;

                        int slashPos = path.indexOf ('/', 2);
                        if (slashPos < 0)
                            userApplication = getUserApplication (path.substring (2));
                        else
                            userApplication = getUserApplication (path.substring (2, slashPos));

                        if (userApplication != null)
                        {
                            userApplication.used = true;
                            return userApplication;
                        }
                    }

                    // With no configured application table, every path goes to the default
                    // application.
                    if (application == null)
                    {
                        if (defaultApplication == null)
                            defaultApplication = server.getHttpApplication (config.getDefaultApplication (), this);

                        defaultApplication.used = true;
                        return defaultApplication;
                    }

                    int slashContextRootIndex = -1;

                    for (int i = 0; i < application.length; i++)
                    {
                        // A root matches only at a path-segment boundary. Root "/shop" matches
                        // "/shop" and "/shop/cart" but not "/shopping". Because the roots are
                        // sorted longest first, the most specific root wins.
                        if (path.startsWith (applicationRoots[i])
                            && (path.length == applicationRoots[i].length
                                || path.data[path.offset + applicationRoots[i].length] == '/'))
                        {
                            if (application[i] == null)
                                application[i] = server.getHttpApplication (applicationConfigReferences[i], this);

                            application[i].used = true;
                            return application[i];
                        }

                        // A "/" root rarely passes the boundary test (for "/x" the byte after "/"
                        // is 'x'), so the first "/" root is remembered as a fallback.
                        if (slashContextRootIndex == -1
                            && path.startsWith (applicationRoots[i])
                            && applicationRoots[i].equals ("/"))
                            slashContextRootIndex = i;
                    }

                    if (slashContextRootIndex > -1)
                    {
                        if (application[slashContextRootIndex] == null)
                            application[slashContextRootIndex] = server.getHttpApplication (applicationConfigReferences[slashContextRootIndex], this);

                        application[slashContextRootIndex].used = true;
                        return application[slashContextRootIndex];
                    }

                    /**
                     * We didn't find an application for twiddle,
                     * or any other application-path, so we use
                     * the default application.
                     */
                    if (defaultApplication == null)
                        defaultApplication = server.getHttpApplication (config.getDefaultApplication (), this);

                    defaultApplication.used = true;
                    return defaultApplication;
                }
            }
        }
    }




    /**
     * Returns the per-user application for a name, or null if the site config defines none. An
     * existing instance has its config checked at most once a second. If that config changed, the
     * application is rebuilt, and the old instance is destroyed on the thread pool so the caller
     * does not wait.
     */
    protected HttpApplication getUserApplication (ByteString username)
    {
        if (userApplications == null)
            userApplications = new HashMap ();

        synchronized (userApplications)
        {
            HttpApplication application = (HttpApplication) userApplications.get (username);

            if (application != null)
            {
                //
                // Check at most once a second whether the configuration has
                // been updated.
                //

                if (application.configLastModifiedCheckExpires
                    < HttpDateFormat.currentTimeLong)
                {
                    // Sets the next check for one second later, using the shared HTTP clock value
                    // rather than a system call.
                    application.configLastModifiedCheckExpires = HttpDateFormat.currentTimeLong + 1000;

                    if (application.config.isUpdated ())
                    {
                        try
                        {
                            application.config.update ();

                            /**
                             * The config is updated, destroy and rebuild the application.
                             */
                            HttpApplication oldApplication = application;
                            // The replacement keeps the old instance's context path and shared
                            // flag, and it is stored in the map before the old one is destroyed.
                            application = new HttpApplication
                                (server.getApplicationServer ().getDefaultApplication (),
                                 this,
                                 application.config,
                                 oldApplication.getContextPath (),
                                 "<user-app>",
                                 oldApplication.isShared ());

                            userApplications.put (username, application);

                            server.getApplicationServer ()
                                .getThreadPool ().launch
                                (new HttpApplicationDestroyer (oldApplication));
                        }
                        catch (InstantiationException e)
                        {
                            // A failed rebuild drops the entry, so the next request tries to build
                            // the application from the config again.
                            userApplications.remove (username);
                            return null;
                        }
                    }

                    return application;
                }
                else return application;
            }

            try
            {
                HttpApplicationConfigContext configContext = config.getUserApplication (username.toString ());
                if (configContext == null)
                    return null;

                // The context path is "/~" plus the user name, matching the prefix that
                // getApplication removes.
                application = new HttpApplication
                    (server.getApplicationServer ().getDefaultApplication (),
                     this,
                     configContext.getConfiguration (),
                     "/~" + username,
                     "<user-app>",
                     false);

                userApplications.put (username, application);

                return application;
            }
            catch (InstantiationException e)
            {
                // Creation failures reach callers as an unchecked IllegalArgumentException, while
                // a missing user config returns null.
                throw new IllegalArgumentException (e.getMessage ());
            }
        }
    }

    /**
     * Matches only instantiated applications in the table, by their name field. The default
     * application and user applications are not searched.
     */
    public HttpApplication getApplicationByName (String name)
    {
        if (application == null)
            return null;

        for (int i = 0; i < application.length; i++)
        {
            HttpApplication app = application[i];

            if (app != null
                && name.equals (app.name))
                return app;
        }

        return null;
    }

    /**
     * Adds each instantiated table application whose enclosing Application is the given one,
     * compared by reference.
     */
    public void addHttpApplicationsOf (Application enclosing, List list)
    {
        if (application == null)
            return;

        for (int i = 0; i < application.length; i++)
        {
            HttpApplication httpApplication = application[i];

            if (httpApplication != null
                && httpApplication.getApplication () == enclosing)
                list.add (httpApplication);
        }
    }

    /**
     * Destroys every current application and builds fresh parallel arrays from the config.
     * Preloaded applications are created now, and the rest stay null until getApplication needs
     * them.
     */
    protected void initApplications ()
        throws InstantiationException
    {
        /**
         * Force HttpApplications to recreate.
         */
        if (defaultApplication != null)
        {
            // The restart hook is removed before destroy, presumably so that destroying an
            // application does not trigger its own restart.
            defaultApplication.removeRestartHook ();
            defaultApplication.destroy ();
            defaultApplication = null;
        }

        if (application != null)
        {
            for (int i = 0; i < application.length; i++)
                if (application[i] != null)
                {
                    application[i].removeRestartHook ();
                    application[i].destroy ();
                }
        }

        application = null;

        List              applicationConfigs = config.getApplications ();
        HttpApplicationReference defaultAppRef       = config.getDefaultApplication ();

        // A preload failure is logged and leaves defaultApplication null, so getApplication or
        // getDefaultApplication tries again later.
        if (defaultAppRef != null
            && defaultAppRef.preload ())
        {
            try
            {
                defaultApplication = server.getHttpApplication (defaultAppRef, this);
            }
            catch (InstantiationException e)
            {
                server.getApplicationServer ()
                    .log ("Internal error raised trying to instantiate web-application", e);
                System.err.println ("Error initializing site " + config + ": " + e.getMessage ());
            }
        }

        if (!applicationConfigs.isEmpty ())
        {
            application = new HttpApplication[applicationConfigs.size ()];
            applicationConfigReferences = new HttpApplicationReference[applicationConfigs.size ()];
            applicationRoots            = new ByteString[applicationConfigs.size ()];

            for (int i = 0; i < application.length; i++)
            {
                applicationConfigReferences[i] = (HttpApplicationReference) applicationConfigs.get (i);

                // Roots are taken from the server's ByteString cache, which gives the same
                // instance that getRequestDispatcher compares by reference.
                applicationRoots[i] = server.getApplicationServer ().byteStringCache
                    .getByteString (applicationConfigReferences[i].getRoot ());

                if (applicationConfigReferences[i].preload ())
                {
                    // When the default reference is also listed among the applications, both share
                    // one instance instead of creating a second one.
                    if (applicationConfigReferences[i] == defaultAppRef)
                        application[i] = defaultApplication;
                    else
                    {
                        try
                        {
                            application[i] = server.getHttpApplication (applicationConfigReferences[i], this);
                        }
                        catch (InstantiationException e)
                        {
                            server.getApplicationServer ()
                                .log ("Internal error raised trying to instantiate web-application", e);

                            System.err.println ("Error initializing site " + config + ": " + e.getMessage ());
                        }
                    }
                }
            }

            /**
             * Sort the applications on path length
             */
            boolean dirty = true;
            // Bubble sort by root length, descending, that swaps all three arrays together so
            // index i stays consistent. Roots "/", "/a/b", "/a" end up as "/a/b", "/a", "/".
            while (dirty)
            {
                dirty = false;

                for (int i = 0; i < applicationConfigReferences.length - 1; i++)
                {
                    if (applicationRoots[i].length () < applicationRoots[i + 1].length ())
                    {
                        dirty = true;
                        ByteString temp                 = applicationRoots[i];
                        HttpApplicationReference appReference       = applicationConfigReferences[i];
                        HttpApplication application = this.application[i];

                        applicationRoots[i]            = applicationRoots[i + 1];
                        this.application[i]            = this.application[i + 1];
                        applicationConfigReferences[i] = applicationConfigReferences[i + 1];

                        applicationRoots[i + 1]            = temp;
                        applicationConfigReferences[i + 1] = appReference;
                        this.application[i + 1]            = application;
                    }
                }
            }
        }
    }

    /**
     * Does nothing while a deployment transaction is open, and holds the transaction mutex so a
     * transaction cannot start during the check.
     */
    public void checkForUpdates ()
        throws InstantiationException
    {
        synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_)
        {
            if (DefaultApplicationServerAdministrator.isIASDeploymentTransaction () == true)
            {
                return;
            }
            else
            {
                this.doCheckForUpdates ();
            }
        }
    }

    /**
     * Reloads a changed site config, then reloads changed user managers and resets changed
     * applications. Takes the same three locks, in the same order, as getApplication.
     */
    public void doCheckForUpdates ()
        throws InstantiationException
    {
        synchronized (serveRequestLock)
        {
        synchronized (getApplicationServer ())
        {
            synchronized (this)
            {
                if (config.isUpdated ())
                {
                    /**
                     * Rebuild application, if necessary.
                     */
                    try
                    {
                        // A failed update is only reported, and the checks below still run against
                        // whatever config is in place.
                        config.update ();
                    }
                    catch (InstantiationException e)
                    {
                        System.err.println ("Error initializing site " + config + ": " + e.getMessage ());
                    }

                    // If the bound address, port and security flag are unchanged, the site
                    // reconfigures in place, and setConfig persists sessions first. Otherwise the
                    // config is invalidated and the server rebuilds its sites.
                    if (config.getAddress ().equals (particularAddress == null ? address : particularAddress)
                        && boundToPort == config.getPort ()
                        && secure == config.isSecure ())
                        setConfig (config);
                    else
                    {
                        /**
                         * We cannot preserve sessions this way, unfortunately
                         */
                        config.invalidate ();
                        server.updateSites ();
                    }
                }

                if (defaultApplication != null)
                {
                    // After a changed user manager is reloaded, the access controller is rebuilt
                    // so it uses the new users.
                    if (defaultApplication.userManager != null)
                        if (defaultApplication.userManager.isUpdated ())
                        {
                            defaultApplication.userManager.update ();
                            defaultApplication.initAccessController ();
                        }

                    if (defaultApplication.isUpdated ())
                        defaultApplication.reset ();
                }

                if (application != null)
                {
                    for (int i = 0; i < application.length; i++)
                    {
                        HttpApplication application = this.application[i];

                        if (application != null)
                        {
                            if (application.userManager != null)
                                if (application.userManager.isUpdated ())
                                {
                                    application.userManager.update ();
                                    application.initAccessController ();
                                }

                            if (application.isUpdated ())
                                application.reset ();
                        }
                    }
                }
            }
        }
        }
    }

    public static final Comparator COMPARATOR_ADDRESS = new HttpSiteClosure ();

    public int compareTo (Object otherObject)
    {
        HttpSite other = (HttpSite) otherObject;

        if (other.address == null)
        {
            if (address != null)
                return 1;
        }
        else
        if (address == null)
            return -1;
        else
        {
            String otherName = other.address.getHostAddress ();
            String thisName  = address.getHostAddress ();

            int hostOffset = thisName.compareTo (otherName);
            if (hostOffset != 0)
                return -hostOffset;
        }

        int portDiff = boundToPort - other.boundToPort;
        if (portDiff != 0)
            return portDiff;

        // The first header decides the order when both sites have one. A site without a header
        // sorts after one with a header.
        if (hostNameHeader != null)
        {
            if (other.hostNameHeader == null)
                return -1;
            return hostNameHeader[0].compareTo (other.hostNameHeader[0]);
        }
        else if (other.hostNameHeader == null)
        {
            if (particularAddress != null)
                return -1;
            else if (other.particularAddress != null)
                return 1;
            else return 0;
        }
        else
            return 1;
    }

    /**
     * Starts preload servlets in the default application and in every instantiated table
     * application. User applications are not included.
     */
    public void initPreloadServlets ()

    {
        if (defaultApplication != null)
            defaultApplication.initPreloadServlets ();

        if (application != null)
            for (int i = 0; i < application.length; i++)
                if (application[i] != null)
                    application[i].initPreloadServlets ();
    }

    /**
     * Matches on host address text and bound port, then on hostNameHeader. Header arrays are
     * compared with Object.equals, which for Java arrays compares references. Two sites with no
     * header are equal when address and port match.
     */
    public boolean equals (Object otherObject)
    {
        HttpSite other = (HttpSite) otherObject;

        if (other.address == null)
        {
            if (address != null)
                return false;
        }
        else
        if (address == null)
            return false;
        else
        {
            String otherName = other.address.getHostAddress ();
            String thisName  = address.getHostAddress ();

            if (!thisName.equals (otherName))
                return false;
        }

        int portDiff = boundToPort - other.boundToPort;
        if (portDiff != 0)
            return false;

        if (hostNameHeader != null)
        {
            if (other.hostNameHeader == null)
            {
                return false;
            }
            return hostNameHeader.equals (other.hostNameHeader);
        }
        else if (other.hostNameHeader == null)
        {
            return true;
        }
        else
            return false;
    }



    /**
     * Same comparison as equals, but the bound port is left out.
     */
    public boolean equalsAjp (Object otherObject)
    {
        HttpSite other = (HttpSite) otherObject;

        // address
        if (other.address == null)
        {
            if (address != null)
                return false;
        }
        else
        if (address == null)
            return false;
        else
        {
            String otherName = other.address.getHostAddress ();
            String thisName  = address.getHostAddress ();

            if (!thisName.equals (otherName))
                return false;
        }

        if (hostNameHeader != null)
        {
            if (other.hostNameHeader == null) return false;
            return hostNameHeader.equals (other.hostNameHeader);
        }
        else
        if (other.hostNameHeader == null)
            return true;
        else
            return false;
    }


    /**
     * Prints the particular address if one is set, otherwise the bound address, followed by the
     * port and any host-name headers.
     */
    public String toString ()
    {
        return (particularAddress == null ? address : particularAddress) + ":" + boundToPort + (hostNameHeader == null ? "" : ":" + Arrays.asList (hostNameHeader));
    }

    public void initSSLProperties ()
        throws InstantiationException
    {
        if (!secure) return;
    }


    /**
     * Announces that the site is going down before destroying the default, table and user
     * applications. With async true, each destroy runs on the application server's thread pool.
     */
    public synchronized void destroy (boolean async)
    {
        sendIslandDestroy ();

        if (defaultApplication != null)
        {
            if (async)
                server.getApplicationServer ()
                    .getThreadPool ().launch
                    (new HttpApplicationDestroyer (defaultApplication));
            else
                defaultApplication.destroy ();
        }

        if (application != null)
        {
            for (int i = 0; i < application.length; i++)
            {
                if (application[i] != null)
                {
                    if (async)
                        server.getApplicationServer ()
                            .getThreadPool ().launch
                            (new HttpApplicationDestroyer (application[i]));
                    else
                        application[i].destroy ();
                }
            }
        }

        if (userApplications != null)
        {
            synchronized (userApplications)
            {
                Iterator iterator = userApplications.values ().iterator ();

                while (iterator.hasNext ())
                {
                    HttpApplication application = (HttpApplication) iterator.next ();

                    if (async)
                        server.getApplicationServer ()
                            .getThreadPool ().launch
                            (new HttpApplicationDestroyer (application));
                    else
                        application.destroy ();
                }
            }
        }
    }

    /**
     * Reads the default application into a local first, so one reference is used for both the null
     * check and the call.
     */
    public synchronized void removeUnusedCacheFiles ()
    {
        HttpApplication defaultApplication = this.defaultApplication;

        if (defaultApplication != null)
            defaultApplication.removeUnusedCacheFiles ();

        if (application != null)
        {
            for (int i = 0; i < application.length; i++)
                if (application[i] != null)
                    application[i].removeUnusedCacheFiles ();
        }
    }

    public HttpSiteConfig getConfig ()
    {
        return config;
    }

    /**
     * Creates the default application on first call and keeps it for later calls.
     */
    public synchronized HttpApplication getDefaultApplication ()
        throws InstantiationException
    {
        if (defaultApplication == null)
            defaultApplication = server.getHttpApplication (config.getDefaultApplication (), this);

        return defaultApplication;
    }

    /**
     * Sends the island heart-beat with the site name, island ID, bound address and port, plus the
     * posing-as values. It does nothing when the site is not in an island, and failures are only
     * logged.
     */
    public void sendIslandAlive ()
    {
        if (config.getIslandID () >= 0)
        {
            try
            {
                server.getIslandBroadcaster ().sendImAlive
                    (config.getName (),
                     config.getIslandID (),
                     address,
                     boundToPort,
                     config.getPosingAsHostname (),
                     config.getPosingAsPort ());
            }
            catch (JMSException e)
            {
                server.getApplicationServer ()
                    .log ("Error sending heart-beat for HTTP-site " + config.getName () + " to cluster", e);
            }
            catch (IOException e)
            {
                server.getApplicationServer ()
                    .log ("Error sending heart-beat for HTTP-site " + config.getName () + " to cluster", e);
            }
        }
    }

    /**
     * Counterpart of sendIslandAlive that tells the island this site is leaving. It does not send
     * posing-as values.
     */
    public void sendIslandDestroy ()
    {
        if (config.getIslandID () >= 0)
        {
            try
            {
                server.getIslandBroadcaster ().sendImGoingDown
                    (config.getName (),
                     config.getIslandID (),
                     address,
                     boundToPort);
            }
            catch (JMSException e)
            {
                server.getApplicationServer ()
                    .log ("Error sending heart-beat for HTTP-site " + config.getName () + " to cluster", e);
            }
            catch (IOException e)
            {
                server.getApplicationServer ()
                    .log ("Error sending heart-beat for HTTP-site " + config.getName () + " to cluster", e);
            }
        }
    }


    /**
     * Sends an island heart-beat and checks session timeouts in all applications.
     */
    public synchronized void checkSessionTimeouts ()
    {
        sendIslandAlive ();

        if (defaultApplication != null)
            defaultApplication.checkSessionTimeouts ();

        if (application != null)
            for (int i = 0; i < application.length; i++)
                if (application[i] != null)
                    application[i].checkSessionTimeouts ();
    }


    /**
     * Destroys applications that have been inactive for too long.
     */
    public synchronized void checkApplicationActivity ()
    {
        long time = HttpDateFormat.currentTimeLong;

        //
        // Check inactivity of default application.
        if (defaultApplication != null
            && !defaultApplication.checkActivity
            (config.getDefaultApplication ().getMaxInactivityTime ()))
        {
            // Destruction runs on the thread pool and the slot is cleared, so the next request
            // recreates the default application through getApplication.
            server.getApplicationServer ()
                .getThreadPool ().launch
                (new HttpApplicationDestroyer (defaultApplication));

            defaultApplication = null;
        }

        if (application != null)
            for (int i = 0; i < application.length; i++)
                //
                // Check inactivity of applications.
                if (application[i] != null
                    && !application[i].checkActivity
                    (applicationConfigReferences[i].getMaxInactivityTime ()))
                {
                    // Inactivity limits come from each application's own reference, looked up by
                    // the parallel index.
                    server.getApplicationServer ()
                        .getThreadPool ().launch
                        (new HttpApplicationDestroyer (application[i]));

                    application[i] = null;
                }

        if (userApplications != null)
            synchronized (userApplications)
            {
                // User applications use the site-wide userApplicationMaxInactivityTime, and
                // inactive ones are removed through the iterator so the map can change during
                // iteration.
                Iterator iterator = userApplications.entrySet ().iterator ();

                while (iterator.hasNext ())
                {
                    Map.Entry       entry       = (Map.Entry) iterator.next ();

                    HttpApplication application = (HttpApplication) entry.getValue ();

                    //
                    // Check inactivity of each user application.
                    if (!application.checkActivity
                        (userApplicationMaxInactivityTime))
                    {
                        server.getApplicationServer ()
                            .getThreadPool ().launch
                            (new HttpApplicationDestroyer (application));

                        iterator.remove ();
                    }
                }
            }
    }

    /**
     * Clears the slot holding the given application and destroys it. Unless isBeingDestroyed is
     * set, a preloaded application's root is queued in appsToRestart so the caller can recreate
     * it. Exceptions thrown by destroy are printed, not propagated.
     */
    public synchronized void updateApplication (HttpApplication application, boolean isBeingDestroyed, List appsToRestart)
    {
        if (application == defaultApplication)
        {
            defaultApplication = null;

            // The default application is queued for restart under "/", which getApplication
            // resolves back to it when no table root matches.
            if (!isBeingDestroyed
                && config.getDefaultApplication ().preload ())
                appsToRestart.add (new ByteString ("/"));
        }

        else
        {
            for (int i = 0; i < this.application.length; i++)
            {
                if (this.application[i] == application)
                {
                    this.application[i] = null;

                    if (!isBeingDestroyed
                        && applicationConfigReferences[i].preload ())
                        appsToRestart.add (new ByteString (applicationConfigReferences[i].getRoot ()));
                }
            }
        }

        try
        {
            application.destroy ();
        }
        catch (Throwable t)
        {
            System.out.println ("Caught exception while trying to destroy application : "
                + application.name + t.getMessage ());
        }
    }

    /**
     * Invalidates every instantiated application whose reference implies the pattern. Restarts
     * happen after this site's monitor is released, so getApplication takes its locks in its usual
     * order: serveRequestLock, then the server, then this site.
     */
    public void invalidateHttpApplications (HttpApplicationReference pattern)
    {
        List appsToRestart = new ArrayList ();

        HttpApplicationReference defaultWebApp = config.getDefaultApplication ();
        synchronized (this)
        {
            if (defaultWebApp != null
                && defaultWebApp.implies (pattern))
            {
                if (defaultApplication != null)
                    updateApplication (defaultApplication, pattern.getIsBeingDestroyed (), appsToRestart);
            }

            if (applicationConfigReferences != null)
            {
                for (int i = 0; i < applicationConfigReferences.length; i++)
                    if (application != null)
                    {
                        // The length check guards against the reference array holding more entries
                        // than the application table.
                        if (application.length > i)
                            if (application[i] != null
                                && applicationConfigReferences[i].implies (pattern))
                            {
                                updateApplication (application[i], pattern.getIsBeingDestroyed (), appsToRestart);
                            }
                    } else break;
            }
        }

        // Each queued root is looked up again, which creates a new instance in the now-empty slot.
        Iterator iterator = appsToRestart.iterator ();
        while (iterator.hasNext ())
        {
            ByteString httpApplicationToRestart = (ByteString) iterator.next ();

            try
            {
                // This will reinstantiate the app.
                getApplication (httpApplicationToRestart);
            }
            catch (InstantiationException e)
            {
                System.out.println ("Error restarting web-app for site " + getName ()
                + " path " + httpApplicationToRestart + ": " + e.getMessage ());
            }
        }
    }

    /**
     * Reads the field and the array into locals once, so the flush sees a single snapshot even if
     * they are replaced meanwhile.
     */
    public void flushCache ()
    {
        HttpApplication application = defaultApplication;

        if (application != null)
            application.flushCache ();

        HttpApplication[] applications = this.application;

        if (applications != null)
        {
            for (int i = 0; i < applications.length; i++)
            {
                application = applications[i];

                if (application != null)
                    application.flushCache ();
            }
        }
    }


    public HttpServer getServer ()
    {
        return server;
    }


    /**
     * Creates the default application and every table application, and maps a two-element key
     * (root, display name) to each one. Keys are fresh arrays, which Java arrays hash by
     * reference. When creation fails and an error handler is given, the handler decides: if it
     * accepts the event, the value becomes the error message under the name "<unknown>".
     * Otherwise, when no handler is given or it throws RemoteException, the original
     * InstantiationException is rethrown.
     */
    public synchronized Map getApplications (ErrorHandler errorHandler)
        throws InstantiationException
    {
        Map applications = new HashMap ();

        try
        {
            applications.put (new String[]{"/", ((HttpApplicationDescriptor) getDefaultApplication ().getConfig ()).getDisplayName ()}, getDefaultApplication ());
        }
        catch (InstantiationException e)
        {
            if (errorHandler == null)
                throw e;

            try
            {
                if (errorHandler.handleEvent (e.getMessage (), 2))
                    applications.put (new String[]{"/", "<unknown>"}, e.getMessage ());
                else
                    throw e;
            }
            catch (RemoteException re)
            {
                throw e;
            }
        }

        if (application != null)
            for (int i = 0; i < application.length; i++)
            {
                // Calling getApplication with the root itself forces the slot to be created and
                // returns that slot's application.
                try
                {
                    //
                    // Force initialization.
                    HttpApplication application = getApplication (applicationRoots[i]);

                    applications.put (new String[]{applicationRoots[i].toString (), ((HttpApplicationDescriptor) application.getConfig ()).getDisplayName ()}, application);
                }
                catch (InstantiationException e)
                {
                    if (errorHandler == null)
                        throw e;

                    try
                    {
                        if (errorHandler.handleEvent (e.getMessage (), 2))
                            applications.put (new String[]{applicationRoots[i].toString (), "<unknown>"}, e.getMessage ());
                        else
                            throw e;
                    }
                    catch (RemoteException re)
                    {
                        throw e;
                    }
                }
            }

        return applications;
    }


    /**
     * Writes the site config as XML into a memory buffer and returns it as a string in the
     * platform default charset. Returns null if writing fails.
     */
    public String getdescriptor()
    {
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bout);

            ((XMLHttpSiteConfig)config).writeConfig(pw);

            pw.flush();

            // The flush above is needed because PrintWriter buffers output before it reaches the
            // byte stream.
            return bout.toString();

        }
        catch (IOException iox)
        {
            iox.printStackTrace();
        }

        return null;
    }

    public String getdisplayName()
    {
        return ((XMLHttpSiteConfig)config).getDisplayName();
    }

    /**
     * start and stop only set the state value that getstate reports. They do not touch the
     * applications.
     */
    public void start()
    {
        state_ = 1;
    }

    public void stop()
    {
        state_ = 3;
    }

    public void startRecursive()
    {
        start();
    }

    /**
     * The startTime value is captured when the site object is created.
     */
    public final long getstartTime()
    {
        return startTime;
    }

    public final int getstate()
    {
        return state_;
    }


    /*
     * Cookie suffix derived from the site's address and port,
     * used when the site is part of a cluster island.
     */
    protected byte[] cookieSuffix;

}
