/*
 * Runs the HTTP side of an application server by turning the site configurations from an
 * HttpServerConfig into HttpSite objects held by shared HttpConnectionListener instances. There is
 * one listener per address and port, and every protocol-2 (AJP) site shares a single AJP listener.
 * setConfig derives connection limits and redirect replies, then calls setSites, which diffs old
 * and new site configurations, moves sites between wildcard and specific-address listeners,
 * registers a management MBean per site and restarts the session timeout task. The listeners list
 * is the source of truth, and the sites list is rebuilt from it. Other methods look up web
 * applications across sites, keep servlets shared between sites, and map status codes to reason
 * phrases.
 */
package com.dorbevel.server.http;

import com.dorbevel.net.DynamicClassLoaderContext;
import com.dorbevel.net.NetUtils;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.NativeSupport;
import com.dorbevel.server.Server;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.cluster.ClusterListener;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEWebSiteCallBackIf;
import oracle.oc4j.admin.management.mbeans.J2EEWebSite;

public class HttpServer extends Server {

	/**
	 * Set by setConfig before setSites runs; setSites reads its site configurations from here.
	 */
	protected HttpServerConfig config;

	protected Map sharedApplications;

	public static final boolean DEBUG = ApplicationServer.DEBUG;

	public static final int DEFAULT_HTTP_PORT = 80;

	public static final int DEFAULT_HTTPS_PORT = 443;

	public static final int MAJOR_SERVLET_VERSION = 2;

	public static final int MINOR_SERVLET_VERSION = 3;

	protected ApplicationServer server;

	protected SessionTimeoutTask sessionTimeoutTask;

	/**
	 * A complete raw HTTP 302 response, headers and HTML body, that setConfig builds from the
	 * configured connection-limit redirect URL; null when no URL is configured.
	 */
	byte[] maxConnectionsRedirectReply;

	/**
	 * Keeps this default only until setConfig copies the configured limit over it.
	 */
	int maxConnections = 1000000;

	/**
	 * Built like maxConnectionsRedirectReply, but from the AJP redirect URL.
	 */
	byte[] maxAjpConnectionsRedirectReply;

	int maxAjpConnections = 1000000;

	/**
	 * All four hit timestamps start at the same construction time.
	 */
	public long hitsLastHourCleared = System.currentTimeMillis();

	public long hitsLastHourClearedPrevious = hitsLastHourCleared;

	public long hitsLastMinuteCleared = hitsLastHourCleared;

	public long hitsLastMinuteClearedPrevious = hitsLastHourCleared;

	HttpConnectionBooster booster;

	int queueLength = 0;

	int waitingHandlers = 0;

	int runningHandlers = 0;

	int runningAjpHandlers = 0;

	/**
	 * getRunningHandlers reads runningHandlers while holding this lock.
	 */
	public Object handlerLock = new Object();

	/**
	 * Fixed capacity of 1024; queueSites is allocated with the same length.
	 */
	Socket[] queue = new Socket[1024];

	HttpSite[][] queueSites = new HttpSite[1024][];

	int activeSockets = 0;

	ThreadGroup threadGroup;

	private TagLibraryStorage tagLibraryStorage;

	protected PrintWriter requestWriter;

	/**
	 * Rebuilt by setSites from the listeners, so a site appears here only once a listener holds
	 * it.
	 */
	List sites = new ArrayList();

	List sitesInProgress;

	/**
	 * The configurations applied by the last setSites; the next call diffs against this list.
	 */
	List siteConfigs = new ArrayList();

	List listeners = new ArrayList();

	private boolean active = true;

	/**
	 * Guarded by synchronizing on the map itself; as a TreeMap without a comparator, its
	 * ByteString keys must be mutually comparable.
	 */
	private final Map sharedServlets = new TreeMap();

	public HttpServer(ApplicationServer server) {
		this.server = server;
		// Captures the group of the constructing thread; getThreadGroup returns the application
		// server's group, not this field.
		threadGroup = Thread.currentThread().getThreadGroup();
	}

	public void setConfig(HttpServerConfig config)
	        throws InstantiationException {
		// The fields must be set before setSites is called at the end, because setSites reads
		// this.config.
		super.setConfig(config);
		this.config = config;

		maxConnections = config.getConnectionLimit();

		String maxConnectionsRedirectString = config
		        .getConnectionLimitRedirectURL();
		if (maxConnectionsRedirectString != null) {
			// getBytes uses the platform default charset, and the URL appears in the Location
			// header, the title and the link.
			maxConnectionsRedirectReply = (("HTTP/1.1 302 Moved Temporarily\r\nLocation: " + maxConnectionsRedirectString) + "\r\n\r\n"
			        + "<HTML><HEAD><TITLE>Redirect to "
			        + maxConnectionsRedirectString + "</TITLE></HEAD><BODY>"
			        + "<A HREF=\"" + maxConnectionsRedirectString + "\">"
			        + maxConnectionsRedirectString + "</A></BODY></HTML>")
			        .getBytes();
		} else {
			maxConnectionsRedirectReply = null;
		}
		maxAjpConnections = config.getAjpConnectionLimit();

		String maxAjpConnectionsRedirectString = config
		        .getAjpConnectionLimitRedirectURL();
		if (maxAjpConnectionsRedirectString != null) {
			maxAjpConnectionsRedirectReply = (("HTTP/1.1 302 Moved Temporarily\r\nLocation: " + maxAjpConnectionsRedirectString) + "\r\n\r\n"
			        + "<HTML><HEAD><TITLE>Redirect to "
			        + maxAjpConnectionsRedirectString + "</TITLE></HEAD><BODY>"
			        + "<A HREF=\"" + maxAjpConnectionsRedirectString + "\">"
			        + maxAjpConnectionsRedirectString + "</A></BODY></HTML>")
			        .getBytes();
		} else {
			maxAjpConnectionsRedirectReply = null;
		}
		setSites();
	}

	public synchronized void setSites() throws InstantiationException {
		// The timeout task is taken off the task manager while sites change; a new one, built over
		// the new site list, is added at the end.
		server.getTaskManager().removeTask(sessionTimeoutTask);

		List oldSiteConfigs = siteConfigs;
		// The diff uses equals, so a configuration present in both lists is left untouched and
		// only removed or added ones cause work.
		siteConfigs = config.getSiteConfigs();

		List sitesToRemove = new ArrayList(oldSiteConfigs);
		sitesToRemove.removeAll(siteConfigs);

		List sitesToAdd = new ArrayList(siteConfigs);
		sitesToAdd.removeAll(oldSiteConfigs);

		Iterator iterator = sitesToRemove.iterator();
		// Collects ports where some protocol-1 site binds the wildcard address; sites on such a
		// port are attached to the wildcard listener instead of one for their own address.
		Set bindToAllPorts = new HashSet();
		for (int i = 0; i < siteConfigs.size(); i++) {
			HttpSiteConfig config = (HttpSiteConfig) siteConfigs.get(i);
			if (config.getProtocol() != 1) {
				continue;
			}
			if (config.getAddress().equals(NetUtils.ZERO_ADDRESS)) {
				bindToAllPorts.add(new Integer(config.getPort()));
			}
		}
		while (iterator.hasNext()) {
			HttpSiteConfig config = (HttpSiteConfig) iterator.next();
			InetAddress address = config.getAddress();
			// A removed protocol-1 site on a wildcard port sits in the wildcard listener, so that
			// listener is looked up to detach it.
			if (config.getProtocol() == 1
			        && bindToAllPorts.contains(new Integer(config.getPort())))
				address = NetUtils.ZERO_ADDRESS;

			HttpConnectionListener listener = getListener(address, config);
			listener.remove(config);

			removeJ2EEWebSiteMBean(getWebSiteName((XMLHttpSiteConfig) config));
		}
		// Wildcard HTTP listeners whose port no longer has a wildcard site are dismantled, and
		// each of their sites returns to a listener for its own address, which getListener creates
		// if needed.
		for (int i = 0; i < listeners.size(); i++) {
			HttpConnectionListener listener = (HttpConnectionListener) listeners
			        .get(i);
			if (listener.address.equals(NetUtils.ZERO_ADDRESS)
			        && !bindToAllPorts.contains(new Integer(listener.port))
			        && !(listener instanceof AJPConnectionListener)) {
				HttpSite[] removedSites = listener.sites;
				if (removedSites != null) {
					for (int x = 0; x < removedSites.length; x++) {
						// move the site back to a listener on its own address
						removedSites[x].address = removedSites[x].particularAddress;
						// Cleared so the site is no longer marked as held on behalf of the
						// wildcard address.
						removedSites[x].particularAddress = null;

						HttpSiteConfig config = removedSites[x].config;
						HttpConnectionListener addListener = getListener(
						        config.getAddress(), config);
						addListener.add(removedSites[x]);
					}
				}
				listeners.remove(listener);
				listener.destroy();
				// Steps back because the removal shifted the next listener into index i.
				i--;
			}
		}
		iterator = sitesToAdd.iterator();
		while (iterator.hasNext()) {
			HttpSiteConfig config = (HttpSiteConfig) iterator.next();

			InetAddress address = config.getAddress();
			// The port alone decides here: any added site whose port is in bindToAllPorts is
			// attached to the wildcard listener.
			if (bindToAllPorts.contains(new Integer(config.getPort())))
				address = NetUtils.ZERO_ADDRESS;
			HttpConnectionListener listener = getListener(address, config);
			HttpSite site = new HttpSite(this);
			try {
				site.setConfig(config);

				// When the site moves onto the wildcard listener, it keeps its configured address
				// in particularAddress so the block above can later move it back.
				if (!config.getAddress().equals(address)) {
					site.address = address;
					site.particularAddress = config.getAddress();
				}
				listener.add(site);

				addJ2EEWebSiteMBean(site, getWebSiteName((XMLHttpSiteConfig) config));
			} catch (InstantiationException e) {
				System.err.println("Error initializing site " + config + ": "
				        + e.getMessage());
				siteConfigs.remove(config);
				iterator.remove();
			}
		}

		// Listeners left without sites are destroyed, again stepping the index back after each
		// removal.
		for (int i = 0; i < listeners.size(); i++) {
			HttpConnectionListener listener = (HttpConnectionListener) listeners
			        .get(i);
			if (listener.sites == null || listener.sites.length == 0) {
				listeners.remove(listener);
				listener.destroy();
				i--;
			}
		}

		// Follows listener order; for example, listeners holding [a, b] and [c] give [a, b, c].
		sites = getSites();
		sessionTimeoutTask = new SessionTimeoutTask(this, sites);

		// The native user is set once, after the first listeners have been created; on failure the
		// ThreadDeath leaves setSites before the timeout task is added back.
		if (firstRun) {
			firstRun = false;

			if (System.getProperty("native.user") != null) {
				try {
					setNativeUser(System.getProperty("native.user"));
				} catch (Throwable t) {
					System.err.println("Error setting native user ("
					        + System.getProperty("native.user") + "): " + t);
					throw new ThreadDeath();
				}
			}
		}
		server.getTaskManager().addTask(sessionTimeoutTask);
	}

	private final static void setNativeUser(String user) {
		NativeSupport.setUserInternal(user);
	}

	/**
	 * Walks the listeners rather than the sites list, skips null entries, and lets each site
	 * append its matching HTTP applications to the shared result.
	 */
	public List getHttpApplicationsOf(Application application) {
		List httpApplications = new ArrayList();
		if (listeners != null) {
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) {
				HttpConnectionListener listener = (HttpConnectionListener) iterator
				        .next();
				HttpSite[] sites = listener.sites;
				if (sites != null) {
					for (int i = 0; i < sites.length; i++) {
						HttpSite site = sites[i];
						if (site != null) {
							site.addHttpApplicationsOf(application,
							        httpApplications);
						}
					}
				}
			}
		}
		return httpApplications;
	}

	// Lets every site check for updates once no deployment transaction
	// is in progress.
	public void forceCheckForUpdates() throws InstantiationException {

		// Wait until no deployment transaction is in progress.

		synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_) {
			// Loops because wait can return while a transaction is still in progress; an interrupt
			// returns without checking any site.
			while (DefaultApplicationServerAdministrator.isIASDeploymentTransaction()) {
				try {
					DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_
					        .wait();
				} catch (InterruptedException ie) {
					return;
				}
			}
			// Copies to an array so the checks run over a fixed snapshot.
			HttpSite[] siteArray = (HttpSite[]) sites
			        .toArray(new HttpSite[sites.size()]);

			for (int i = 0; i < siteArray.length; i++) {
				HttpSite site = siteArray[i];
				if (site != null) {
					site.doCheckForUpdates();
				}
			}
		}
	}

	/**
	 * Builds a fresh list on each call, so callers may change it; setSites stores one as sites.
	 */
	public List getSites() {
		List sites = new ArrayList();
		if (listeners != null) {
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) {
				HttpConnectionListener listener = (HttpConnectionListener) iterator
				        .next();
				if (listener.sites != null)
					sites.addAll(Arrays.asList(listener.sites));
			}
		}
		return sites;
	}

	public ServletInstanceInfo getSharedServlet(ByteString name) {
		synchronized (sharedServlets) {
			return (ServletInstanceInfo) sharedServlets.get(name);
		}
	}

	public void putSharedServlet(ByteString name, ServletInstanceInfo info) {
		synchronized (sharedServlets) {
			sharedServlets.put(name, info);
		}
	}

	public void removeSharedServlet(ByteString name) {
		synchronized (sharedServlets) {
			sharedServlets.remove(name);
		}
	}

	/**
	 * Linear search in list order; returns null when no site has that name.
	 */
	public HttpSite getSite(String name) {
		for (int i = 0; i < sites.size(); i++) {
			if (((HttpSite) sites.get(i)).getName().equals(name)) {
				return (HttpSite) sites.get(i);
			}
		}
		return null;
	}

	public void start() {
	}

	public synchronized HttpConnectionListener getListener(
	        InetAddress address, HttpSiteConfig site)
	        throws InstantiationException {

		HttpConnectionListener listener;

		// Protocol 2 is treated as AJP: any existing AJP listener is reused whatever the address
		// and port.
		int protocol = site.getProtocol();
		// check existing listeners for a match
		for (int i = 0; i < listeners.size(); i++) {
			listener = (HttpConnectionListener) listeners.get(i);

			if (protocol == 2) {
				if (listener instanceof AJPConnectionListener)
					return listener;
			} else if (listener.address.equals(address)
			        && listener.port == site.getPort()) {
				// A listener is keyed by address and port only, so a secure and a non-secure site
				// cannot share one.
				if (listener.isSecure() == site.isSecure()) {
					return listener;
				}
				throw new IllegalArgumentException(
				        "Mixing secure and non-secure sites on the same ip + port");
			}
		}

		try {// start a new listener
			if (protocol == 2) {
				listener = getAJPConnectionListener(address, site);
			} else {
				listener = new HttpConnectionListener(this, address, site);
			}
			// Added before launch so later lookups in the same setSites call reuse it; launch runs
			// it on the application server's connection thread pool.
			listeners.add(listener);

			server.getConnectionThreadPool().launch(listener);
			return listener;
		} catch (IOException e) {
			// An IOException from creating the listener becomes an InstantiationException carrying
			// only its message.
			throw new InstantiationException(e.getMessage());
		}
	}

	private HttpConnectionListener getAJPConnectionListener(InetAddress address,
	        HttpSiteConfig config) throws IOException, InstantiationException {
		return new AJPConnectionListener(this, address, config);
	}

	public static void parseServletProperties(Properties properties) {
		// Without properties.directory nothing is rewritten.
		String base = properties.getProperty("properties.directory");
		if (base != null) {
			// parse out init-args
			Iterator iterator = properties.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				if (!key.endsWith(".relativeInitArgs")) {
					continue;
				}
				String newValue = ConfigUtils.canonicalizeEntries(base,
				        (String) entry.getValue(), true);
				// For example, the value of servlet.relativeInitArgs becomes
				// ConfigUtils.canonicalizeEntries(base, value, true); replacing an existing key's
				// value is no structural change, so the iteration continues.
				properties.put(key, newValue);
			}
		}
	}

	public void flushClasses(DynamicClassLoaderContext loader) {
		loader.flush();
		synchronized (sharedServlets) {
			Iterator iterator = sharedServlets.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				ServletInstanceInfo info = (ServletInstanceInfo) entry
				        .getValue();
			}
		}
	}

	public ApplicationServer getApplicationServer() {
		return server;
	}

	public boolean validate(String username, String password) {
		return server.validate(username, password);
	}

	public void updateSites() throws InstantiationException {
		setSites();
	}

	public synchronized void destroy(String reason) {
		try {
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) {
				HttpConnectionListener listener = (HttpConnectionListener) iterator
				        .next();
				// Each listener is unlinked before it is destroyed.
				iterator.remove();
				listener.destroy();
			}

			iterator = sites.iterator();
			while (iterator.hasNext()) {
				HttpSite site = (HttpSite) iterator.next();
				// A Throwable from any listener or site ends this phase silently, but the island
				// listener is still destroyed and booster cleared.
				site.destroy(false);
			}
		} catch (Throwable t) {
			// ignore
		}

		if (islandListener != null) {
			islandListener.destroy();
		}
		booster = null;
	}

	public ThreadGroup getThreadGroup() {
		return server.getThreadGroup();
	}

	public HttpServerConfig getConfig() {
		return config;
	}

	public TagLibraryArchive getTagLibContext(String url,
	        Object compilationContext) throws InstantiationException {
		// Created on first use from the server's library class loader and default application,
		// then reused for every URL.
		if (tagLibraryStorage == null) {
			tagLibraryStorage = new TagLibraryStorage(server
			        .getLibraryClassLoader(), null, server
			        .getDefaultApplication());
		}

		return tagLibraryStorage.getTagLibContext(null,
		        null, url, compilationContext);
	}

	public HttpApplication getHttpApplication(HttpApplicationReference reference, HttpSite site)
			throws InstantiationException {
		// A missing application and a missing web module both surface as InstantiationException.
		Application application = server.getApplication(
				reference.getApplicationName(), null);
		if (application == null) {
			throw new InstantiationException("No application named '"
					+ reference.getApplicationName() + "' found in the server");
		}

		HttpApplication httpApplication = application.getHttpApplication(reference.getHttpApplicationName(),
				reference.getRoot(), reference.isShared(),
				reference.getMaxInactivityTime(),
				reference.isAccessLog(), site, true);
		if (httpApplication == null) {
			// The message lists the application's web-module names, for example 'a', 'b', so a
			// misspelt web-app name is easy to spot.
			Collection webApps = application.getConfig().getWebApplications();
			String detail;
			if (webApps == null || webApps.isEmpty()) {
				detail = "no web-modules at all are defined in the application";
			} else {
				detail = "found web-modules are: ";
				try {
					Iterator iterator = webApps.iterator();
					detail += "'" + ((WebModule) iterator.next()).getName()
							+ "'";
					while (iterator.hasNext()) {
						detail += ", '" + ((WebModule) iterator.next()).getName()
								+ "'";
					}
				} catch (ConcurrentModificationException e) {
					// If the module collection changes during iteration, the list is replaced by a
					// short note instead of failing the lookup.
					detail = "web-modules unknown: access error.";
				}
			}
			throw new InstantiationException("No web-app named '"
					+ reference.getHttpApplicationName()
					+ "' found in application '"
					+ reference.getApplicationName()
					+ "' (" + detail + ")");
		}
		return httpApplication;
	}

	public HttpApplication getHttpApplicationFromSite(String applicationName,
	        String name) {
		// #### Optimize by keeping a dictonary for http applications.
		List sites;
		// Only the snapshot is taken under the lock; the search runs outside it, and the first
		// site in listener order with a match wins.
		synchronized (this) {
			sites = getSites();
		}

		Iterator iterator = sites.iterator();
		while (iterator.hasNext()) {
			HttpSite site = (HttpSite) iterator.next();
			HttpApplication application = site.getHttpApplication(
			        applicationName, name);
			if (application != null) {
				return application;
			}
		}
		return null;
	}

	public void invalidateHttpApplications(HttpApplicationReference reference) {
		// #### Optimize by keeping a dictonary for http applications.
		List sites;

		synchronized (this) {
			// Copies under the lock so the invalidation runs without holding it.
			sites = new ArrayList(this.sites);
		}

		for (int i = 0; i < sites.size(); i++) {
			HttpSite site = (HttpSite) sites.get(i);
			site.invalidateHttpApplications(reference);
		}
	}

	public synchronized void flushCache() {
		for (int i = 0; i < sites.size(); i++) {
			HttpSite site = (HttpSite) sites.get(i);
			site.flushCache();
		}

		if (tagLibraryStorage != null) {
			tagLibraryStorage.flushCache();
		}
	}

	protected String getVersion() {
		return "10.1.2.0.2";
	}

	private boolean firstRun = true;

	private ClusterListener islandListener;

	private IslandBroadcastClusteredService islandBroadcaster;

	private static final String DEFAULT_ISLAND_MULTICAST_GROUP = "230.230.0.2";

	public IslandBroadcastClusteredService getIslandBroadcaster()
	        throws JMSException, UnknownHostException, IOException {
		// Created on the first call: a ClusterListener on a fixed multicast group and port 27512
		// with one service named islands, launched on the connection thread pool; later calls
		// return the same broadcaster.
		if (islandListener == null) {
			islandListener = new ClusterListener(server, InetAddress
			        .getByName("230.230.0.2"), 27512, 1L);

			islandBroadcaster = new IslandBroadcastClusteredService("islands");

			islandListener.addService(islandBroadcaster);
			server.getConnectionThreadPool().launch(islandListener);
		}
		return islandBroadcaster;
	}

	public List getListeners() {
		// Returns the live list, not a copy.
		return listeners;
	}

	/**
	 * Has 506 slots so codes 0 to 505 index it directly; slots left unfilled stay null.
	 */
	private static String[] statusCodeDescription = new String[506];

	public int getRunningHandlers() {
		synchronized (handlerLock) {
			return runningHandlers;
		}
	}

	// Reason phrases indexed by HTTP status code.
	static {
		statusCodeDescription[100] = "Continue";
		statusCodeDescription[101] = "Switching Protocols";
		statusCodeDescription[200] = "OK";
		statusCodeDescription[201] = "Created";
		statusCodeDescription[202] = "Accepted";
		statusCodeDescription[203] = "Non Authoritative Information";
		statusCodeDescription[204] = "No Content";
		statusCodeDescription[205] = "Reset Content";
		statusCodeDescription[206] = "Partial Content";
		statusCodeDescription[300] = "Multiple Choices";
		statusCodeDescription[301] = "Moved Permanently";
		statusCodeDescription[302] = "Moved Temporarily";
		statusCodeDescription[303] = "See Other";
		statusCodeDescription[304] = "Not Modified";
		statusCodeDescription[305] = "Use Proxy";
		statusCodeDescription[400] = "Bad Request";
		statusCodeDescription[401] = "Unauthorized";
		statusCodeDescription[402] = "Payment Required";
		statusCodeDescription[403] = "Forbidden";
		statusCodeDescription[404] = "Not Found";
		statusCodeDescription[405] = "Method Not Allowed";
		statusCodeDescription[406] = "Not Acceptable";
		statusCodeDescription[407] = "Proxy Authentication Required";
		statusCodeDescription[408] = "Request Timeout";
		statusCodeDescription[409] = "Conflict";
		statusCodeDescription[410] = "Gone";
		statusCodeDescription[411] = "Length Required";
		statusCodeDescription[412] = "Precondition Failed";
		statusCodeDescription[413] = "Request Entity Too Large";
		statusCodeDescription[414] = "Request URI Too Long";
		statusCodeDescription[415] = "Unsupported Media Type";
		statusCodeDescription[500] = "Internal Server Error";
		statusCodeDescription[501] = "Not Implemented";
		statusCodeDescription[502] = "Bad Gateway";
		statusCodeDescription[503] = "Service Unavailable";
		statusCodeDescription[504] = "Gateway Timeout";
		statusCodeDescription[505] = "HTTP Version Not Supported";
	}

	protected static final String getStatusCodeDescription(int sc, String message) {
		// Codes outside 0 to 505 fall back to the caller's message, so 600 returns message.
		if (sc < 0 || sc >= statusCodeDescription.length)
			return message;
		
		// For 470, 480 and 499 a non-null caller message wins; other in-range codes use the table,
		// so 404 gives Not Found and 207 gives null.
		if ((sc == 499 || sc == 470 || sc == 480) && message != null)
			return message;
		return statusCodeDescription[sc];
	}

	private void addJ2EEWebSiteMBean(J2EEWebSiteCallBackIf cback, String name) {
		MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();
		J2EEWebSite mbean = new J2EEWebSite(cback, name);

		try {
			// A bean already registered under this name is unregistered first, so re-adding a site
			// replaces its bean.
			if (oc4jMBeanServer.isRegistered(mbean.getobjectName())) {
				removeJ2EEWebSiteMBean(name);
			}
			oc4jMBeanServer.registerMBean(mbean, mbean.getobjectName());
		} catch (MalformedObjectNameException e) {
			// Each checked JMX failure is printed and rethrown unchecked with only its message.
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (MBeanRegistrationException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (InstanceAlreadyExistsException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (NotCompliantMBeanException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	private void removeJ2EEWebSiteMBean(String name) {
		try {
			// The bean is built without a callback only to obtain its object name.
			J2EEWebSite mbean = new J2EEWebSite(null, name);
			MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory
			        .getMBeanServer();

			if (oc4jMBeanServer.isRegistered(mbean.getobjectName())) {
				oc4jMBeanServer.unregisterMBean(mbean.getobjectName());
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

	private final String getWebSiteName(XMLHttpSiteConfig site) {
		String websitePath = site.getName();
		websitePath = XMLUtils.encode(websitePath);
		// keep only the last path segment, without its extension
		int begin = websitePath.lastIndexOf('/') + 1;
		int end = websitePath.lastIndexOf('.');
		// For example, if encoding leaves the name /sites/main.xml unchanged, the result is main.
		return websitePath.substring(begin, end);
	}

}
