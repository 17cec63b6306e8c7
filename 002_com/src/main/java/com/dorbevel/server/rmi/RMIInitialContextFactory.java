/*
 * Builds JNDI contexts for the RMI client from a comma-separated list of provider URLs.
 * getInitialContext copies the environment and picks either the shared RMIServer or a new
 * dedicated one. It then parses each URL into host, port, application and optional HTTP tunnel
 * path, and opens connections on that server. A URL is connected to directly, or, for lookup and
 * OPMN URLs, every server the lookup reports is connected to. lookupUrl resolves hosts through a
 * static cache keyed by host and port and decides whether a target is the local server, and the
 * returned context is bound to the address and port left by the last URL.
 */
package com.dorbevel.server.rmi;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.dorbevel.net.GetInetAddressPrivilegedAction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.util.OpmnHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class RMIInitialContextFactory
        implements InitialContextFactory {
    // Must be set before the local host is resolved below
    static {
        System.setProperty("java.net.preferIPv4Stack", "true");
    }

    /**
     * Cleared by resetContexts; nothing else in this class reads or writes it.
     */
    private static final Map contexts = new HashMap();
    /**
     * Resolved once at class load; lookupUrl compares each resolved target against it to tell this
     * host from remote ones.
     */
    private static final InetAddress _localhost =  getLocalHost();
    /**
     * True when sun.net.inetaddr.ttl is unset or -1; when false, lookupUrl resolves a
     * single-address host again on every call instead of reusing the cached address.
     */
    private static final boolean networkaddress_cache_ttl = 
        System.getProperty("sun.net.inetaddr.ttl", "-1").equals("-1");

    /**
     * Read from the tunneling.shortcut system property; with no HTTP proxy configured, true
     * selects the /invoke.tunnelrmi path.
     */
    public static boolean tunneling_shortcut = 
        Boolean.getBoolean("tunneling.shortcut");     

    /**
     * When set, this system property overrides any http.tunnel.path in the JNDI environment, for
     * every URL in the list.
     */
    private static String sysEnvTunnelPath = 
        System.getProperty("http.tunnel.path");

    public static void main(String args[])
            throws Throwable {
    }  

    private static boolean usingProxy() 
    {
        return System.getProperty("http.proxyHost") != null;
    }

    public static boolean usingProperTunneling() 
    {
        // Proper tunneling applies whenever an HTTP proxy host is configured, and otherwise only
        // while the shortcut flag is off.
        return usingProxy() || !tunneling_shortcut;
    }

    /**
     * Asks the platform for the local host first and falls back to resolving the name localhost;
     * each failure is only printed to stderr, so the result is null when both fail.
     */
    public static final InetAddress getLocalHost()
    {
        InetAddress localhost = null;

        try
        {
            localhost = InetAddress.getLocalHost();
        }
        catch ( UnknownHostException e )
        {
            System.err.println( "Cannot get Localhost: " + e.getMessage() );
        }

        try
        {
            if ( localhost == null ) {
                localhost = InetAddress.getByName( "localhost" );
            }

        }
        catch ( UnknownHostException e )
        {
            System.err.println( "Cannot get Localhost: " + e.getMessage() );
        }

        return localhost;
    }

    public static String getTunnelingURL()
    {
    	// Only used as the default tunnel path when neither the system property nor the
    	// environment supplies one.
    	if ( usingProperTunneling() )
    	{
    		return "/invoke.tunnelrmip";
    	}
        else
        {
            return "/invoke.tunnelrmi";
        }
    }

    public Context getInitialContext(Hashtable environment)
        throws NamingException {
        // The server's look-ups take a principal and credentials given as system properties first
        // (RMIServer.getEnvironmentValue), so the connections made here take the same ones.
        environment = environment == null ? new Hashtable() : new Hashtable(environment);
        // Copying first leaves the caller's Hashtable untouched; a set system property then
        // replaces any principal or credentials the caller passed.
        for (String key : new String[] { Context.SECURITY_PRINCIPAL, Context.SECURITY_CREDENTIALS }) {
            if (System.getProperty(key) != null) {
                environment.put(key, System.getProperty(key));
            }
        }
        // These hold per-URL results; address and port keep the values of the last URL processed
        // and become the returned context's target after the loop.
        InetAddress address = null;
        int port = 0;
        String application = null;
        String defaultWebMapping = null;
        boolean lookupURLServerFound = false;
        boolean remoteServerFound = false;
        boolean providedURLFound = false;
        boolean needDefaultWebAppMapping = false;

        Object dedicatedConnectionObject = environment.get("dedicated.connection");

        // An environment entry wins over the dedicated.connection system property, and it counts
        // as true only as the string "true" or Boolean.TRUE.
        boolean dedicated = (
            dedicatedConnectionObject == null ? Boolean.getBoolean("dedicated.connection") :
                "true".equals(dedicatedConnectionObject) ||
                  Boolean.TRUE.equals(dedicatedConnectionObject)
        );

        // A dedicated request gets its own new RMIServer, so its connections are kept apart from
        // those of the singleton instance.
        RMIServer server =
            (dedicated ? new RMIServer(null) : RMIServer.getInstance());

        // Sets the shared static RMIServer flag; this method never sets it back to false.
        if (dedicated) {
            RMIServer.dedicatedConnection = dedicated;
        }

        String comboURLString = (environment == null ? null :
                                 (String) environment.
                                 get(Context.PROVIDER_URL));
        if (comboURLString == null) {
            throw new NamingException("Environment is missing a " +
                                      Context.PROVIDER_URL +
                                      " attribute - nowhere to connect");
        }

        URLProfile profile;
        boolean secure = false;        
        
        if (comboURLString != null) {
            // Each comma-separated URL is handled in turn; the per-URL flags are reset at the top
            // of the loop, while application, address and port carry over between iterations.
            StringTokenizer t = new StringTokenizer(comboURLString, ",");
            while (t.hasMoreTokens()) {
	            boolean lookupURL = false;
                boolean isOPMNLookup = false;
                secure = false;
                needDefaultWebAppMapping = false;
                String urlInstance = t.nextToken();

                String httpTunnelPath = (
                    sysEnvTunnelPath != null ? sysEnvTunnelPath : 
                    (String) environment.get("http.tunnel.path")
                );
                if (urlInstance.startsWith("lookup:")) {
                    lookupURL = true;
                    urlInstance = urlInstance.substring("lookup:".length());
                }

                // HTTP and HTTPS go through a tunnel; when the default path is taken, /j2ee may be
                // prefixed later if no web mapping follows an @.
                if (urlInstance.startsWith("http:")) {
	                urlInstance = urlInstance.substring("http:".length());
                    if (httpTunnelPath == null) {
                        httpTunnelPath = getTunnelingURL();
                        needDefaultWebAppMapping = true;
                    }
                } else if (urlInstance.startsWith("https:")) {
	                urlInstance = urlInstance.substring("https:".length());
                    if (httpTunnelPath == null) {
                        httpTunnelPath = getTunnelingURL();
                        needDefaultWebAppMapping = true;
                    }                    
                    secure = true;
                } else if (urlInstance.startsWith("ormis:")) {
                    // The prefix stays because the cut at :// below drops any scheme, the same as
                    // for plain ormi:.
                    secure = true;
                } else if (urlInstance.startsWith("opmn:")){
                    lookupURL = true;
                    isOPMNLookup = true;
                    urlInstance = urlInstance.substring("opmn:".length());
                }

                int slashIndex = urlInstance.indexOf("://");
                if (slashIndex < 0) {
                    throw new NamingException("Invalid provider URL");
                }
                urlInstance = urlInstance.substring(slashIndex + 3);

                //parse application name
                int slashPos = urlInstance.indexOf("/");

                // Example: host:8888/myapp gives application myapp and, for a default HTTP tunnel,
                // the path /j2ee plus the default; host:8888/myapp@/web gives myapp and prefixes
                // /web to the tunnel path. A slash at index 0 is not taken as a path.
                if (slashPos > 0) {

                    application = urlInstance.substring(slashPos+1);
                    int atSign = application.indexOf("@");

                    if (atSign == -1) {
                        if (needDefaultWebAppMapping) {
                            httpTunnelPath = "/j2ee" + httpTunnelPath;
                        }
                    }
                    else {
                        String bigAppNm = application;
                        application = bigAppNm.substring(0, atSign);
                        httpTunnelPath =
                            bigAppNm.substring(atSign+1) +
                            httpTunnelPath;
                    }

                    urlInstance = urlInstance.substring(0, slashPos);
                }

                int colonPos = urlInstance.indexOf(":");

                // Default ports are 23791 without a tunnel, 443 for HTTPS tunnels, 80 for HTTP
                // tunnels and 6003 for OPMN lookups; a port in the URL replaces them.
                port = (httpTunnelPath == null ? 23791 : (secure ? 443 : 80)  );
                if (isOPMNLookup) port = 6003;
                // Instance name used for OPMN queries when the URL names none.
                String oc4jInstanceName = "home";

                if (colonPos > 0) {
                    try {
                        if(isOPMNLookup)
                        {
                            //format of url string is - opmn:host:portnumber:oc4jInstanceName
                            // or - opmn:host:portnumber
                            // or - opmn:host:oc4jInstanceName

                            int nextColonPos = urlInstance.indexOf(":", colonPos + 1);

                            // Example: host:6004:inst gives port 6004 and instance inst, while
                            // host:inst fails to parse as a number and becomes the instance name
                            // with port 6003.
                            if (nextColonPos > 0)
                            {
                                //port number
                                port = Integer.parseInt(urlInstance.substring(colonPos + 1, nextColonPos));
                                //oc4j instance name
                                oc4jInstanceName = urlInstance.substring(nextColonPos + 1);
                            }
                            else
                            {
                                try
                                {
                                    // try to convert to port number
                                    port = Integer.parseInt(urlInstance.substring(colonPos + 1));
                                }
                                catch(NumberFormatException nfe)
                                {
                                    // failed. This then must be oc4jInstanceName
                                    oc4jInstanceName = urlInstance.substring(colonPos + 1);
                                }
                            }
                        }
                        else
                        {
                            port = Integer.parseInt(urlInstance.substring(colonPos + 1));    
                        }
                    } catch (NumberFormatException e) {
                        // A non-numeric port is only printed; the default port stays and the host
                        // is still cut at the colon below.
                        e.printStackTrace();
                    }
                    urlInstance = urlInstance.substring(0, colonPos);
                }

                try {
                    try {
                        // Passes the local server's own port so lookupUrl can tell whether this
                        // URL points back at it.
                        profile = lookupUrl(urlInstance, server.port, port);
                                                
                        if(profile != null){
                            address = profile.address;
                            remoteServerFound = profile.isRemote;
                            providedURLFound = profile.hasProvidedURL;
                        }

                        // A local target whose application differs from the calling thread's is
                        // handled like a remote one.
                        if (!remoteServerFound && !isMatchingApplication(application)) {
                            remoteServerFound = true;
                            providedURLFound = false;
                        }
                    }
                    catch(AccessControlException ace) {
                        // If in lookupURL we get an AccessControlException then we
                        // simply do not support caching
                        address = (InetAddress)AccessController.doPrivileged(
                                  new GetInetAddressPrivilegedAction(urlInstance));
                    }

                    
                    // For lookup URLs the URL itself only serves to find servers; the continue
                    // below skips the direct connection to it.
                    if(lookupURL) {                        
                        // lookup URL: connect to every server the lookup reports
                        try {
                            ServerIdentification[] servers;
                            if (isOPMNLookup) {
                                if (OpmnHelper._debug) {
                                    System.out.println("Querying opmn at host: "+
                                                       address.getHostName() + ", port: " +
                                                       port + "for oc4jInstanceName: "+
                                                       oc4jInstanceName );
                                }
                                // OPMN is queried at the URL's host and port for the RMI endpoints
                                // of the named instance.
                                servers = OpmnHelper.getOc4jServers(address.getHostName(),
                                                                    port,
                                                                    oc4jInstanceName,
                                                                    "rmi");

                                if (OpmnHelper._debug) {
                                    for (int i = 0; i < servers.length; i++ ){
                                        System.out.println("servers["+i+"]: " + servers[i].getAddress() + ", port: " +servers[i].getPort() );
                                    }
                                }
                                
                            } else {
                                // An open connection to the same host name, port and application
                                // is reused to ask for cluster members; otherwise
                                // RMIConnection.getServers asks the host directly.
                                RMIConnection cx =
                                    getExistingConnection(server, urlInstance, 
                                                          port, application);
                                
                                if (cx != null) {
                                    servers = 
                                        cx.
                                        clusterAvailabilityLookup(application);                                        
                                } else {
                                    if (RMIServer.DEBUG) {
                                        System.out.println("Cx not found ... " +
                                                           urlInstance + 
                                                           " " + port + 
                                                           " " + application);
                                    }
                                
                                    servers = 
                                        RMIConnection.
                                        getServers(urlInstance, port, 
                                                   application);
                                }                                    

                                if (RMIServer.DEBUG) {
                                    System.out.println("Servers: " +
                                                       servers.toString());
                                }                                    
                            }

                            if (servers != null) {
                                // Principal and credentials come from the copied environment, so
                                // the system-property values set above apply here too.
                                String _username = (String) environment.get("java.naming.security.principal");
                                String _password = (String) environment.get("java.naming.security.credentials");
                                // A context is requested for each reported server, and
                                // lookupURLServerFound records whether any connection was
                                // returned.
                                for (int i = 0; i < servers.length; i++) {
                                    InetAddress _address = InetAddress.getByName(servers[i].getAddress());
                                    int _port = servers[i].getPort();
                                    RMIContext _ctx = server.getContext(application, environment, null, false, dedicated);
                                    if (server.getConnection(_address, _port, _username, _password, _ctx, false, httpTunnelPath, secure) != null){
                                        lookupURLServerFound = true;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // An I/O failure is fatal only on the last URL when no lookup server
                            // has connected yet; otherwise the next URL is tried.
                            if ( !t.hasMoreElements() && !lookupURLServerFound ) {
                                throw new NamingException("Unable to connect to lookup server: " + e);
                            }
                        }
                        continue;
                    }                                    
                    // For a URL naming this local server, an existing connection with the same
                    // domain, port and address is sought before a new one is opened.
                    if (providedURLFound) {
                        Iterator iter = server.serverConnections.iterator();
                        RMIContext tempContext = server.getContext(application,
                            environment, null,
                            false, dedicated);

                        while (iter.hasNext()) {
                            RMIConnection connection = (RMIConnection) iter.next();

                            // A matching connection leaves the flag true and stops the loop; each
                            // non-matching connection sets it to false.
                            if (connection.domain != null && connection.domain.domain != null && tempContext.domain != null) {                        
                                if (connection.domain.domain.equals(tempContext.domain) && connection.getPort() == port &&
                                        (connection.getRemoteAddress() != null && connection.getRemoteAddress().equals(address))) {
                                    providedURLFound = true;
                                    break;
                                }
                            }
                            providedURLFound=false;
                        }
                        if (!providedURLFound){                 
                            server.getConnection(address, port,
                                                 (String) environment.
                                                 get(Context.SECURITY_PRINCIPAL
                                                 ),

                                                 (String) environment.
                                                 get(Context.
                                                     SECURITY_CREDENTIALS),


                                                     tempContext,

                                                     false, httpTunnelPath, secure);
                        }
                        // Cleared so this URL's result does not carry into the next one.
                        providedURLFound=false;
                    } else {
                        

                        // Remote targets get a connection whose context is bound to this URL's
                        // address and port.
                        server.getConnection(address, port,
                                             (String) environment.
                                                     get(Context.SECURITY_PRINCIPAL
                                                         ),

                                             (String) environment.
                                                     get(Context.
                                             SECURITY_CREDENTIALS),


                                             server.getContext(application,
                            environment, null,
                            false, dedicated, 
                            address, port),


                            false, httpTunnelPath, secure);
                    }
                } catch (UnknownHostException e) {
                    // A host that fails to resolve ends the whole call, and the remaining URLs are
                    // not tried.
                    throw new NamingException("Unknown host: " + urlInstance);
                }
            }
        }



        RMIContext context;
        // Uses the address, port and application left by the last URL in the list.
        context = server.getContext(application, environment, null, false, dedicated, address, port);

        // Contexts that reach a remote server are marked not to be cached.
        if(remoteServerFound) {
            context.setNoRMIContextCache(true);
        }
        // When no loader is set yet, the thread context loader is used if it can load the
        // administrator class, and this factory's own loader otherwise.
        if (context.server.server == null && context.classLoader == null) {
            try {
                Class.forName("com.dorbevel.server.administration.ApplicationServerAdministrator", true, Thread.currentThread().getContextClassLoader());
                context.setClassLoader(Thread.currentThread().getContextClassLoader());
            }
            catch (ClassNotFoundException e) {
                context.setClassLoader(getClass().getClassLoader());
            }
        }
        // Stores a copy of the final environment in the context.
        context.environment = new HashMap(environment);
        return context;
    }

    /**
     * Result of resolving one host and port: the chosen address, whether it counts as remote,
     * whether it names the local server, its text IP, and all addresses when the name resolves to
     * more than one.
     */
    public class URLProfile {
        InetAddress address;
        boolean isRemote = false;
        boolean hasProvidedURL = false;
        String ipString = null;        
        InetAddress[] addresses = null;
    }
    
    /**
     * Keeps one profile per host string and port in _map; if two threads resolve the same key at
     * once, only the first profile stored is kept and both receive it.
     */
    final URLProfile lookupUrl(String urlInstance, int serverPort, int port) throws UnknownHostException {
        URLProfile p;
        // The key is plain concatenation, e.g. host myhost and port 23791 give myhost23791.
        final String key = urlInstance + port;
        
        p = (URLProfile)_map.get(key);


        if(p == null) {
            p = new URLProfile();
            InetAddress address = InetAddress.getByName(urlInstance);
            
            if (address != null) {
                p.address = address;
                p.ipString = address.getHostAddress();
                                
                if ((_localhost.equals(address) || p.ipString.equals("127.0.0.1") || p.ipString.equals("0.0.0.0"))
                    && (serverPort == port)) {                       
                    p.isRemote = false;
                    p.hasProvidedURL = true;
                } else {
                    p.isRemote = true;
                }
                
                // The array is kept only for names with several addresses, which turns on the
                // random choice below.
                InetAddress addresses[] = InetAddress.getAllByName(urlInstance);
                if(addresses.length > 1) {
                    p.addresses = addresses;    
                }
                
                synchronized(_map) {
                    if(!_map.containsKey(key)) {
                        _map.put(key, p);
                    }
                    else {
                        p= (URLProfile)_map.get(key);
                    }
                }                
            }            
        }

        // Each call picks a random address; with three addresses random()*3 floors to 0, 1 or 2.
        if(p.addresses != null) {
            int idx = (int)Math.floor(Math.random()*p.addresses.length);
            p.address = p.addresses[idx % p.addresses.length];
        }
        else if (!networkaddress_cache_ttl) {
            p.address = InetAddress.getByName(urlInstance);
        }
        
        return p;
    }

    /**
     * Static, so the cache is shared by all factory instances, and this class never removes
     * entries.
     */
    final static ConcurrentHashMap _map = new ConcurrentHashMap(); 
    
    /**
     * Scans the server's connections in order; the first whose host name text, port and domain
     * name all match is returned, otherwise null.
     */
    private static RMIConnection getExistingConnection(RMIServer server, 
                                                       String urlInstance, 
                                                       int port, 
                                                       String domain) 
    {
        RMIConnection foundConnection = null;
        Iterator iter = server.serverConnections.iterator();

        while (iter.hasNext()) {
            RMIConnection connection = (RMIConnection) iter.next();
            if (connection.getAddress().getHostName().equals(urlInstance) &&
                connection.getPort() == port && 
                connection.domain.domain.equals(domain)) {
                
                foundConnection = connection;
                break;
            }
        }
            
        return foundConnection;
    }

    /**
     * Clears all of the cached RMIContext's
     */
    public static void resetContexts(){
        contexts.clear();
    }

    /**
     * True only when the calling thread runs in an application whose name equals the target, or
     * both names are default names; a missing thread state or application, or a NamingException,
     * gives false.
     */
    private static boolean isMatchingApplication(String targetApplicationName) {
        ThreadState ts = ThreadState.getCurrentState();

        if (ts != null && ts.getContextContainer() != null) {
            try {
                if (ts.getContextContainer().getApplication() == null)
                    return false;

                String callerApplicationName = ts.getContextContainer().getApplication().getName();

                if (isDefaultApplicationName(callerApplicationName) && isDefaultApplicationName(targetApplicationName)) {
                    return true;
                } else if (callerApplicationName != null && callerApplicationName.equals(targetApplicationName)) {
                    return true;
                } else {
                    return false;
                }
            } catch (NamingException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * null, the empty string and default all count as the default application.
     */
    private static boolean isDefaultApplicationName(String applicationName) {
        return applicationName == null || applicationName.length() == 0 ||
                applicationName.equals("default");
    }
}
