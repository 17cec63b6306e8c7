/*
 * Holds the configuration of one web application, read from its standard web.xml and from a
 * server-specific deployment descriptor, and writes both back out as XML. parseMainNode handles
 * the standard elements, while parseDeploymentMainNode and parseDeploymentRootNodeValue handle the
 * server-specific elements and root attributes. All three fill lists and fields that reset() first
 * returns to defaults or copies from a parent descriptor. Descriptors form a chain through parent,
 * and many getters merge with or fall back to the parent, so a child sees inherited servlets,
 * filters, mappings and settings unless it overrides them. postInit turns stored paths into URLs
 * after parsing. writeXML and writeOrionXML serialise the local state, writing many settings only
 * where they differ from the parent or from their reset value.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.url.URLContext;
import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.IPAccessRegion;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.EnvironmentEntryContainer;
import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.deployment.ResourceReferenceContainer;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.deployment.SecurityRoleContainer;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.ejb.deployment.EJBReferenceContainer;
import com.dorbevel.server.http.HttpApplicationConfig;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;

import oracle.jsp.parse.tldcache.TldCache;
import oracle.oc4j.admin.management.callbackinterfaces.WebModuleCallBackIf;
import oracle.security.jazn.JAZNWebAppConfig;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the container interfaces so that shared deployment code can add and look up
 * environment entries, resource references, security roles and EJB references on a web
 * application. List-valued state stays null until its first add. The getters replace that null
 * with Collections.EMPTY_LIST, with the parent's list, or with a merge of both, depending on the
 * member.
 */
public class HttpApplicationDescriptor extends ServerComponent implements HttpApplicationConfig, EnvironmentEntryContainer, ResourceReferenceContainer, SecurityRoleContainer, EJBReferenceContainer, WebModuleCallBackIf  {
    protected String shortName;
    protected String sourceDirectory;
    /**
     * Enclosing descriptor whose settings this one inherits; null for the root. reset() copies
     * many plain values from it once. Getters such as getFilters, getServlets and
     * getServletMappings ask it again on every call, so later changes to the parent show through
     * those getters but not through the copied fields.
     */
    protected HttpApplicationDescriptor parent;
    /**
     * Not cleared by reset() on its own, only copied from a parent when one exists. It is written
     * back as jsp-timeout only when nonzero.
     */
    protected int jspTimeout;
    protected boolean simpleJspMapping;
    protected boolean enableJspDispatcherShortCut;
    /**
     * The filter, filter-mapping and listener lists hold local entries only; the matching getters
     * put the parent's entries in front of them.
     */
    protected List filters;
    protected List filterMappings;
    protected List listeners;
    protected IconDescriptor icon;
    protected boolean distributable;
    protected List parameters;
    /**
     * addServlet files descriptors that have a class name here and those without one into jsps, so
     * a servlet defined only by a JSP page lives in jsps.
     */
    protected List servlets = null;
    protected List jsps = null;
    protected List welcomeFiles;
    protected List securityConstraints;
    protected List servletMappings;
    protected List mimeMappings;
    protected List errorPages;
    protected List environmentEntries;
    protected List resourceReferences;
    protected List resourceEnvironmentReferences;
    protected List ejbReferences;
    protected List securityRoles;
    protected String realmName;
    /**
     * Authentication method code as parseLoginConfig sets it: 1 for BASIC, 2 for DIGEST, 4 for
     * FORM and 8 for CLIENT-CERT. writeXML treats 0 as no method.
     */
    protected int authMethod = 1;
    protected boolean ssoAuth;
    protected Properties securityFilterProperties;
    /**
     * Tri-state value: 0 means not set here and defers to the parent, 1 means true, and any other
     * value means false. includeWarManifestClassPath uses the same encoding; only the root
     * fallback differs (false here, true there).
     */
    protected int searchLocalClassesFirst = 0;
    protected int includeWarManifestClassPath = 0;
    protected String formLoginPage;
    protected String formErrorPage;
    /**
     * Session timeout in seconds. parseSessionConfig multiplies minutes by 60, so the default 1200
     * is 20 minutes, and writeXML leaves out session-config while the value is still 1200.
     */
    protected int sessionTimeout = 1200;
    protected List tagLibraries;
    /**
     * Virtual path to real path pairs from virtual-directory tags. getVirtualMappings returns a
     * copy in which relative real paths have been resolved to URLs.
     */
    protected Properties virtualMappings;
    protected String defaultCharSet;
    protected boolean retrieveLocaleFromUser;
    protected boolean internationalizeResources;
    protected boolean wared;
    protected boolean development;
    protected boolean packaged;
    /**
     * persistenceURLPath holds the configured string and persistenceURL the URL that postInit
     * resolves from it. jspCacheURLPath and jspCacheURL are split the same way.
     */
    protected URL persistenceURL;
    protected String persistenceURLPath;
    protected URL jspCacheURL;
    protected String jspCacheURLPath;
    protected String jspCacheTlds;
    protected TldCache tldCache;
    protected String jspTaglibLocations;
    protected boolean jspPrintNull;
    /**
     * Response buffer size default. The parsers and setDefaultBufferSize turn a negative value
     * into 0, so the field stays at zero or more.
     */
    protected int defaultBufferSize = 2048;
    /**
     * Relative path string that getTemporaryDirectory resolves once and caches as
     * temporaryDirectory.
     */
    protected String temporaryDirectoryString = "./temp";
    protected File temporaryDirectory;
    protected String resourceRoot = "./resources";
    protected String documentRoot = "";
    protected String defaultContentType = "application/octet-stream";
    /**
     * Set to true only by a default-mime-type attribute, so callers can tell a configured content
     * type from the built-in fallback.
     */
    protected boolean explicitDefaultContentType = false;
    /**
     * Read once, when the class loads, from the system property http.webdir.enable, which counts
     * as true when unset. When false, getServletDirectory returns an empty string for every
     * descriptor.
     */
    private static boolean enableServletDirectory = SystemUtils.getSystemBoolean("http.webdir.enable", true);
    /**
     * Servlet web directory from servlet-webdir. Null means it is not set here, and
     * getServletDirectory then falls back to the parent.
     */
    private String servletDirectory = null;
    protected boolean autoJoinSession;
    /**
     * Kept unchanged when a configured value fails to parse as a long.
     */
    protected long fileModificationCheckInterval = 1000L;
    /**
     * URLs built by addClasspath from classpath entries, with duplicates skipped.
     * privateRelativeClasspaths keeps the raw tokens, repeats included, for writing back.
     */
    protected List codebases;
    protected List privateRelativeClasspaths;
    /**
     * Maps a URL pattern to a servlet name from servlet-filter tags. Because the pattern is the
     * key, a later tag for the same pattern replaces the earlier servlet.
     */
    protected Map filterServlets;
    protected List sessionTrackerServlets;
    protected List requestTrackerServlets;
    /**
     * Maps a MIME type to the name of the servlet chained for it; one servlet per type.
     */
    protected Properties servletChainings;
    protected boolean directoryBrowsingAllowed;
    protected boolean clustered;
    protected String clusteringAddress;
    /**
     * 0 means not configured, and getClusterPort then asks the parent or derives a port from the
     * island id.
     */
    protected int clusteringPort;
    /**
     * 0 means not configured, and getClusterID then returns the parent's id.
     */
    protected long clusteringID;
    protected String secureVersion;
    protected boolean sendSessionCookie = true;
    protected int sessionCookieMaxAge;
    protected String sessionCookieDomain;
    protected String sessionCookiePath;
    protected boolean autoEncodeSessionURLs = true;
    protected boolean autoEncodeAbsoluteSessionURLs;
    protected boolean isSSOOptOut = false;
    protected boolean autoReloadDynamicPages = true;
    protected boolean autoReloadBeans = true;
    /**
     * Access rules parsed from access-mask; null when none is configured.
     */
    AccessRegionSet accessRegionSet;
    protected File mimeMappingsFile;
    /**
     * Modification time of mimeMappingsFile, recorded when the mime-mappings file was read. 0
     * means no file is tracked, and isUpdated checks this before it touches mimeMappingsFile.
     */
    protected long mimeMappingsLastModified;
    protected String mimeMappingsPath;
    /**
     * Enclosing archive. It supplies archive-level security roles, the fallback URL in
     * getVirtualMappings and the context root in getWebURL. The security role code checks it for
     * null.
     */
    protected EnterpriseArchive archive;
    protected boolean replicateServletContext;
    protected List expirationSettings;
    protected boolean broadcastSessionsEveryRequest;
    /**
     * IP mask from allowed-hostmask as an int, written back through IPAccessRegion.getIPString. At
     * the root, 0 counts as unset when writing.
     */
    protected int sessionHostmask;
    protected List webAppPermissions;
    protected List jspPermissions;
    protected boolean logCompilationErrors;
    protected boolean storeSourceUsingClassName;
    /**
     * Cleared only by an authenticate-on-dispatch element whose value is false. reset() does not
     * restore it.
     */
    protected boolean authenticateOnDispatch = true;
    public static final String DEFAULT_CLUSTERING_MULTICAST_GROUP = "230.230.0.1";

    /**
     * shortName, archive, wared and parent are assigned before reset() because reset reads parent
     * and isWARed() to choose its defaults. packaged is still false at this point, so the document
     * root starts as an empty string for a WAR and as ./html otherwise. reset() must run again
     * after setPackaged for the packaged defaults to apply. parentUserManager is not stored.
     */
    public HttpApplicationDescriptor(EnterpriseArchive archive, String shortName, HttpApplicationDescriptor parent, UserManager parentUserManager, boolean wared) {
        super(parent);
        this.shortName = shortName;
        this.archive = archive;
        this.wared = wared;
        this.parent = parent;
        this.reset();
    }

    /**
     * Used by getServletDirectory when this descriptor has no servlet-webdir of its own. With a
     * parent it returns the parent's full lookup, so the value walks up the chain; at the root
     * with nothing set it returns an empty string.
     */
    private String getDefaultServletDirectory() {
        if (!enableServletDirectory) {
            return "";
        }
        if (this.parent != null) {
            return this.parent.getServletDirectory();
        }
        if (this.servletDirectory != null) {
            return this.servletDirectory;
        }
        return "";
    }

    public synchronized void setAllowDirectoryBrowsing(boolean allowed) {
        this.directoryBrowsingAllowed = allowed;
    }

    /**
     * Returns parsed settings to their defaults, then copies inherited values over them when a
     * parent exists, so it must run before parsing and whenever the descriptor is rebuilt, as
     * create does. Some fields are not touched here and keep what they held, among them filters,
     * filterMappings, listeners, environmentEntries, expirationSettings, realmName, secureVersion,
     * replicateServletContext and authenticateOnDispatch.
     */
    protected void reset() {
        super.reset();
        this.defaultBufferSize = 2048;
        this.logCompilationErrors = false;
        this.storeSourceUsingClassName = false;
        this.tagLibraries = null;
        this.setDescription(null);
        this.virtualMappings = null;
        this.retrieveLocaleFromUser = false;
        this.authMethod = 1;
        this.formLoginPage = null;
        this.formErrorPage = null;
        this.icon = null;
        this.distributable = false;
        this.parameters = null;
        this.servlets = null;
        this.jsps = null;
        this.welcomeFiles = null;
        this.securityConstraints = null;
        this.ejbReferences = null;
        this.securityRoles = null;
        this.servletMappings = null;
        this.mimeMappings = null;
        this.errorPages = null;
        this.resourceReferences = null;
        this.resourceEnvironmentReferences = null;
        this.sessionTimeout = 1200;
        this.ssoAuth = false;
        this.securityFilterProperties = null;
        this.searchLocalClassesFirst = 0;
        this.includeWarManifestClassPath = 0;
        this.internationalizeResources = false;
        this.development = false;
        this.sourceDirectory = null;
        this.temporaryDirectory = null;
        this.temporaryDirectoryString = "./temp";
        // A packaged application resolves resources from its own URL and documents from the parent
        // directory. An unpacked one uses ./resources and ./html, and a WAR uses its own root for
        // documents. packaged and wared therefore have to be set before this runs.
        this.resourceRoot = this.packaged ? "" : "./resources";
        this.documentRoot = this.isWARed() ? "" : (this.packaged ? "../" : "./html");
        this.defaultContentType = "application/octet-stream";
        this.explicitDefaultContentType = false;
        this.servletDirectory = null;
        this.autoJoinSession = false;
        this.fileModificationCheckInterval = 1000L;
        this.codebases = null;
        this.privateRelativeClasspaths = null;
        this.filterServlets = null;
        this.sessionTrackerServlets = null;
        this.requestTrackerServlets = null;
        this.servletChainings = null;
        this.directoryBrowsingAllowed = false;
        this.clustered = false;
        this.clusteringAddress = null;
        this.clusteringPort = 0;
        this.clusteringID = 0;
        this.mimeMappingsFile = null;
        this.mimeMappingsLastModified = 0;
        this.mimeMappingsPath = null;
        this.sendSessionCookie = true;
        this.sessionCookieMaxAge = 0;
        this.sessionCookieDomain = null;
        this.sessionCookiePath = null;
        this.persistenceURL = null;
        this.persistenceURLPath = null;
        this.jspCacheURL = null;
        this.jspCacheURLPath = null;
        this.jspCacheTlds = null;
        this.jspTaglibLocations = null;
        this.jspPrintNull = true;
        this.simpleJspMapping = false;
        this.enableJspDispatcherShortCut = true;
        this.autoEncodeSessionURLs = true;
        this.autoEncodeAbsoluteSessionURLs = false;
        this.autoReloadDynamicPages = true;
        this.autoReloadBeans = true;
        this.defaultCharSet = null;
        this.accessRegionSet = null;
        this.broadcastSessionsEveryRequest = false;
        // Inherited values overwrite the defaults assigned just above. The four path fields are
        // copied only when the parent has one.
        if (this.parent != null) {
            this.sessionHostmask = this.parent.sessionHostmask;
            this.defaultCharSet = this.parent.defaultCharSet;
            this.defaultBufferSize = this.parent.defaultBufferSize;
            this.logCompilationErrors = this.parent.logCompilationErrors;
            this.storeSourceUsingClassName = this.parent.storeSourceUsingClassName;
            this.jspTimeout = this.parent.jspTimeout;
            this.development = this.parent.development;
            this.sourceDirectory = this.parent.sourceDirectory;
            this.sessionTimeout = this.parent.sessionTimeout;
            this.broadcastSessionsEveryRequest = this.parent.broadcastSessionsEveryRequest;
            this.autoEncodeSessionURLs = this.parent.autoEncodeSessionURLs;
            this.autoEncodeAbsoluteSessionURLs = this.parent.autoEncodeAbsoluteSessionURLs;
            this.sendSessionCookie = this.parent.sendSessionCookie;
            this.sessionCookieMaxAge = this.parent.sessionCookieMaxAge;
            this.sessionCookieDomain = this.parent.sessionCookieDomain;
            this.sessionCookiePath = this.parent.sessionCookiePath;
            if (this.parent.persistenceURLPath != null) {
                this.persistenceURLPath = this.parent.persistenceURLPath;
            }
            if (this.parent.jspCacheURLPath != null) {
                this.jspCacheURLPath = this.parent.jspCacheURLPath;
            }
            if (this.parent.jspCacheTlds != null) {
                this.jspCacheTlds = this.parent.jspCacheTlds;
            }
            if (this.parent.jspTaglibLocations != null) {
                this.jspTaglibLocations = this.parent.jspTaglibLocations;
            }
            this.jspPrintNull = this.parent.jspPrintNull;
            this.simpleJspMapping = this.parent.simpleJspMapping;
            this.enableJspDispatcherShortCut = this.parent.enableJspDispatcherShortCut;
            // Only a standalone child, neither packaged nor a WAR, inherits the parent's document
            // root; the others keep the root chosen above.
            if (!this.packaged && !this.isWARed()) {
                this.documentRoot = this.parent.documentRoot;
            }
            this.defaultContentType = this.parent.defaultContentType;
            this.explicitDefaultContentType = this.parent.explicitDefaultContentType;
            // The parent's mappings come through getVirtualMappings, so their relative real paths
            // are already resolved against the parent's location. If that resolution throws, the
            // exception is swallowed and nothing is copied. After this block the child's
            // virtualMappings is never null, though it may be empty.
            try {
                if (this.virtualMappings == null) {
                    this.virtualMappings = new Properties();
                }
                Properties tempProp = this.parent.getVirtualMappings();
                if (tempProp != null && tempProp.size() > 0) {
                    this.virtualMappings.putAll(tempProp);
                }
            }
            catch (InstantiationException e) {}
            // A new list is made so that addClasspath on the child does not add URLs to the
            // parent's codebases.
            List codebases = this.parent.getCodebases();
            if (codebases != null) {
                this.codebases = new ArrayList(codebases);
            }
            // Copied once here; a later change to the parent's flag does not reach this child.
            this.directoryBrowsingAllowed = this.parent.directoryBrowsingAllowed;
            // Copied into a new list so that a later context-param parsed for this child is not
            // appended to the parent's parameters.
            if (this.parent.parameters != null) {
                this.parameters = new ArrayList(this.parent.parameters);
            }
        }
    }

    /**
     * Dispatches one top-level web.xml element by tag name. Each element adds to a local list or
     * sets a field, and names not handled here go to the superclass. Repeated elements accumulate:
     * two servlet tags give two ServletDescriptor entries.
     */
    public void parseMainNode(Node node) throws InstantiationException {
        String name = node.getNodeName();
        if (name.equals("icon")) {
            this.icon = new IconDescriptor(node);
        } else if (name.equals("display-name")) {
            this.setDisplayName(XMLUtils.getStringValue(node));
        } else if (name.equals("description")) {
            this.setDescription(XMLUtils.getStringValue(node));
        } else if (name.equals("distributable")) {
            this.distributable = true;
        } else if (name.equals("context-param")) {
            this.parseContextParameter(node);
        } else if (name.equals("servlet")) {
            // The descriptor receives this application's URL. addServlet then files it under
            // servlets or jsps, depending on whether it has a class name.
            this.addServlet(new ServletDescriptor(node, this.getURL()));
        } else if (name.equals("filter")) {
            this.addFilter(new FilterDescriptor(node));
        } else if (name.equals("filter-mapping")) {
            this.addFilterMapping(new FilterMapping(node));
        } else if (name.equals("listener")) {
            this.addListener(new ListenerDescriptor(node));
        } else if (name.equals("servlet-mapping")) {
            this.addServletMapping(new ServletMapping(node));
        } else if (name.equals("session-config")) {
            this.parseSessionConfig(node);
        } else if (name.equals("mime-mapping")) {
            this.addMimeMapping(new MimeMapping(node));
        } else if (name.equals("welcome-file-list")) {
            this.parseWelcomeFiles(node);
        } else if (name.equals("error-page")) {
            this.parseErrorPage(node);
        } else if (name.equals("resource-ref")) {
            this.addResourceReference(new ResourceReference(node));
        } else if (name.equals("resource-env-ref")) {
            this.addResourceEnvironmentReference(new ResourceEnvironmentReference(node));
        } else if (name.equals("login-config")) {
            this.parseLoginConfig(node);
        } else if (name.equals("env-entry")) {
            if (this.environmentEntries == null) {
                this.environmentEntries = new ArrayList();
            }
            this.environmentEntries.add(new EnvironmentEntry(node));
        } else if (name.equals("security-role")) {
            this.addSecurityRole(new SecurityRole(node));
        } else if (name.equals("security-constraint")) {
            // The constraint is built with this descriptor as well as its node.
            this.addSecurityConstraint(new SecurityConstraint(this, node));
        } else if (name.equals("ejb-ref")) {
            // ejb-ref and ejb-local-ref share one list and differ only in the boolean passed to
            // EJBReference.
            this.addEJBReference(new EJBReference(node, false));
        } else if (name.equals("ejb-local-ref")) {
            this.addEJBReference(new EJBReference(node, true));
        } else if (name.equals("taglib")) {
            this.addTagLibrary(new TagLibraryUse(node));
        } else {
            super.parseMainNode(node);
        }
    }

    /**
     * Creates the list on first use and fires a property change with null as the old value, so
     * listeners see each call as a new item. Duplicates are not checked.
     */
    public synchronized void addFilter(FilterDescriptor filter) {
        if (this.filters == null) {
            this.filters = new ArrayList();
        }
        this.filters.add(filter);
        this.firePropertyChangeEvent("filters", null, filter);
    }

    /**
     * Same lazy creation and event pattern as addFilter, for filter-mapping entries.
     */
    public synchronized void addFilterMapping(FilterMapping filter) {
        if (this.filterMappings == null) {
            this.filterMappings = new ArrayList();
        }
        this.filterMappings.add(filter);
        this.firePropertyChangeEvent("filterMappings", null, filter);
    }

    public synchronized void addListener(ListenerDescriptor listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList();
        }
        this.listeners.add(listener);
        this.firePropertyChangeEvent("listeners", null, listener);
    }

    /**
     * Replaces the entry at pos and reports the replaced one as the old value. The list must
     * already exist and pos must be in range, as List.set requires.
     */
    public synchronized void setListener(int pos, ListenerDescriptor listener) {
        Object previous = this.listeners.set(pos, listener);
        this.firePropertyChangeEvent("listeners", previous, listener);
    }

    /**
     * Parent filters come first, then local ones. With no local filters it returns the parent's
     * list, or EMPTY_LIST at the root. With local filters and a parent returning EMPTY_LIST, it
     * returns the local list itself. Otherwise it builds a new list: parent [A] and local [B] give
     * [A, B]. The identity test against EMPTY_LIST detects a parent with nothing to add.
     */
    public synchronized List getFilters() {
        if (this.filters == null) {
            return this.parent == null ? Collections.EMPTY_LIST : this.parent.getFilters();
        }
        List parentFilters = this.parent == null ? null : this.parent.getFilters();
        if (parentFilters == null || parentFilters == Collections.EMPTY_LIST) {
            return this.filters;
        }
        ArrayList list = new ArrayList(parentFilters);
        list.addAll(this.filters);
        return list;
    }

    /**
     * Same merge as getFilters: parent mappings precede local ones, so in any ordered use the
     * parent's mappings come earlier.
     */
    public synchronized List getFilterMappings() {
        if (this.filterMappings == null) {
            return this.parent == null ? Collections.EMPTY_LIST : this.parent.getFilterMappings();
        }
        List parentFilterMappings = this.parent == null ? null : this.parent.getFilterMappings();
        if (parentFilterMappings == null || parentFilterMappings == Collections.EMPTY_LIST) {
            return this.filterMappings;
        }
        ArrayList list = new ArrayList(parentFilterMappings);
        list.addAll(this.filterMappings);
        return list;
    }

    /**
     * Same merge rule for listeners: parent entries precede local ones.
     */
    public synchronized List getListeners() {
        if (this.listeners == null) {
            return this.parent == null ? Collections.EMPTY_LIST : this.parent.getListeners();
        }
        List parentListeners = this.parent == null ? null : this.parent.getListeners();
        if (parentListeners == null || parentListeners == Collections.EMPTY_LIST) {
            return this.listeners;
        }
        ArrayList list = new ArrayList(parentListeners);
        list.addAll(this.listeners);
        return list;
    }

    /**
     * Handles one child element of the server-specific deployment descriptor. Text and comment
     * nodes, whose names begin with '#', are skipped. Each registered server extension provider
     * then gets the node first, and one returning true consumes it. The *-mapping elements attach
     * runtime values to entries created from web.xml, so they only take effect when those entries
     * already exist.
     */
    protected void parseDeploymentMainNode(Node node) throws InstantiationException {
        String entryName;
        String name = node.getNodeName();
        if (name.startsWith("#")) {
            return;
        }
        if (ApplicationServer.serverExtensionProviders != null) {
            for (int i = 0; i < ApplicationServer.serverExtensionProviders.length; ++i) {
                if (!ApplicationServer.serverExtensionProviders[i].parseHttpApplicationMainNode(this, node)) continue;
                return;
            }
        }
        if (name.equals("context-param-mapping")) {
            ContextParam entry;
            entryName = XMLUtils.getNodeAttribute(node, "name");
            // A missing name or an unknown context-param is ignored silently, unlike
            // resource-ref-mapping below, which throws.
            if (entryName == null || (entry = this.getContextParameter(entryName)) == null) return;
            entry.parseOrionXML(node);
        } else if (name.equals("env-entry-mapping")) {
            entryName = XMLUtils.getNodeAttribute(node, "name");
            if (entryName == null) {
                throw new InstantiationException("env-entry-mapping with missing name attribute");
            }
            // Here a missing name attribute is an error, but a name with no matching entry is
            // ignored.
            EnvironmentEntry entry = this.getEnvironmentEntry(entryName);
            if (entry == null) return;
            entry.parseOrionXML(node);
        } else if (name.equals("security-role-mapping")) {
            entryName = XMLUtils.getNodeAttribute(node, "name");
            if (entryName == null) return;
            // Looks up the local role without the archive substitution that getSecurityRole(name)
            // performs. It then applies the same mapping to the archive-level role of that name,
            // so both copies carry it.
            SecurityRole role = this.getSecurityRole(entryName, false);
            if (role == null) return;
            role.parseOrionXML(node);
            if (this.archive == null) return;
            SecurityRole parentRole = this.archive.getSecurityRole(entryName);
            if (parentRole == null) return;
            parentRole.parseOrionXML(node);
        } else if (name.equals("web-app-class-loader")) {
            this.parseWebAppLoaderConfig(node);
        } else if (name.equals("jazn-web-app")) {
            this.parseJAZNConfig(node);
        } else if (name.equals("login-config-props")) {
            this.parseLoginConfigProps(node);
        } else if (name.equals("virtual-directory")) {
            this.parseVirtualDirectoryMapping(node);
        } else if (name.equals("development")) {
            // As an element, development is true for any text except 'false', including empty
            // text. The development attribute in parseDeploymentRootNodeValue is true only for
            // 'true'.
            this.development = !"false".equalsIgnoreCase(XMLUtils.getStringValue(node));
        } else if (name.equals("mime-mappings")) {
            // The path attribute must be present, or parseMimeMappings throws.
            if (this.mimeMappings == null) {
                this.mimeMappings = new ArrayList();
            }
            this.parseMimeMappings(XMLUtils.getNodeAttribute(node, "path"));
        } else if (name.equals("servlet-filter")) {
            this.parseServletFilterNode(node);
        } else if (name.equals("mod-osso")) {
            this.parseSSOOptOutNode(node);
        } else if (name.equals("request-tracker")) {
            // A missing servlet-name attribute makes addRequestTracker throw.
            this.addRequestTracker(XMLUtils.getNodeAttribute(node, "servlet-name"));
        } else if (name.equals("classpath")) {
            // path may list several entries separated by ';' or ','; addClasspath splits them.
            String path = XMLUtils.getNodeAttribute(node, "path");
            if (path == null) {
                throw new InstantiationException("classpath tag with missing path attribute");
            }
            this.addClasspath(path);
        } else if (name.equals("cluster-config")) {
            this.parseClusteringNode(node);
        } else if (name.equals("servlet-chaining")) {
            this.parseServletChainingNode(node);
        } else if (name.equals("session-tracking")) {
            this.parseSessionTrackingNode(node);
        } else if (name.equals("ejb-ref-mapping")) {
            // A missing name or an unknown reference is ignored without error.
            String referenceName = XMLUtils.getNodeAttribute(node, "name");
            if (referenceName == null) return;
            EJBReference reference = this.getEJBReference(referenceName);
            if (reference == null) return;
            reference.parseOrionXML(node);
        } else if (name.equals("mime-mapping-deployment")) {
            this.parseMimeMappingDeployment(node);
        } else if (name.equals("resource-ref-mapping")) {
            // An unknown name is an error here, so every resource-ref-mapping must match a
            // resource-ref from web.xml. resource-env-ref-mapping below follows the same rule.
            String resName = XMLUtils.getNodeAttribute(node, "name");
            if (resName == null) return;
            ResourceReference reference = this.getResourceReference(resName);
            if (reference == null) {
                throw new InstantiationException(new StringBuffer().append("resource-ref '").append(resName).append("' referenced from resource-ref-mapping not found").toString());
            }
            reference.parseOrionXML(node);
        } else if (name.equals("resource-env-ref-mapping")) {
            String envName = XMLUtils.getNodeAttribute(node, "name");
            if (envName == null) return;
            ResourceEnvironmentReference reference = this.getResourceEnvironmentReference(envName);
            if (reference == null) {
                throw new InstantiationException(new StringBuffer().append("resource-env-ref '").append(envName).append("' referenced from resource-env-ref-mapping not found").toString());
            }
            reference.parseOrionXML(node);
        } else if (name.equals("access-mask")) {
            try {
                // Any failure while building the access set is rethrown as InstantiationException
                // with the original message.
                this.accessRegionSet = AccessRegionSet.getSet(node);
            }
            catch (Exception e) {
                throw new InstantiationException(new StringBuffer().append("Error initializing AccessRegionSet: ").append(e.getMessage()).toString());
            }
        } else if (name.equals("persistence-path")) {
            this.persistenceURLPath = XMLUtils.getStringValue(node);
        } else if (name.equals("jsp-cache-directory")) {
            this.jspCacheURLPath = XMLUtils.getStringValue(node);
        } else if (name.equals("jsp-cache-tlds")) {
            this.jspCacheTlds = XMLUtils.getStringValue(node);
        } else if (name.equals("jsp-taglib-locations")) {
            this.jspTaglibLocations = XMLUtils.getStringValue(node);
        } else if (name.equals("jsp-print-null")) {
            // Only the text 'false', in any case, turns null printing off; any other text turns it
            // on.
            this.jspPrintNull = !"false".equalsIgnoreCase(XMLUtils.getStringValue(node));
        } else if (name.equals("simple-jsp-mapping")) {
            // Only 'true', in any case, enables it; the shortcut below is instead disabled only by
            // 'false'.
            this.simpleJspMapping = "true".equalsIgnoreCase(XMLUtils.getStringValue(node));
        } else if (name.equals("enable-jsp-dispatcher-shortcut")) {
            this.enableJspDispatcherShortCut = !"false".equalsIgnoreCase(XMLUtils.getStringValue(node));
        } else if (name.equals("autoreload-jsp-beans")) {
            this.autoReloadDynamicPages = !"false".equalsIgnoreCase(XMLUtils.getStringValue(node));
        } else if (name.equals("expiration-setting")) {
            this.addExpirationSetting(new ExpirationSetting(node));
        } else if (name.equals("file-modification-check-interval")) {
            // Text that is not a valid long leaves the previous interval unchanged.
            try {
                this.fileModificationCheckInterval = Long.parseLong(XMLUtils.getStringValue(node));
            }
            catch (Exception e) {
            }
        } else if (name.equals("servlet-webdir")) {
            // Normalises the directory to start and end with a slash: 'servlet' becomes
            // '/servlet/', and '/servlet' also becomes '/servlet/'. Empty text stays empty. The
            // servlet-webdir root attribute in parseDeploymentRootNodeValue stores its value
            // without this normalising.
            String directory = XMLUtils.getStringValue(node);
            if (directory.length() == 0) {
                directory = "";
            } else {
                if (!directory.startsWith("/")) {
                    directory = new StringBuffer().append('/').append(directory).toString();
                }
                if (!directory.endsWith("/")) {
                    directory = new StringBuffer().append(directory).append('/').toString();
                }
            }
            this.servletDirectory = directory;
        } else if (name.equals("web-app") || name.equals("orion-web-app")) {
            // A nested web-app or orion-web-app element is parsed as a root node, with false
            // passed to parseRootNode.
            this.parseRootNode(node, false);
        } else if (name.equals("authenticate-on-dispatch")) {
            String value = XMLUtils.getNodeAttribute(node, "value");
            // Only 'false', in any case, changes the flag, and only to false; no value sets it
            // back to true.
            if ("false".equalsIgnoreCase(value)) {
                this.authenticateOnDispatch = false;
            }
        } else {
            super.parseDeploymentMainNode(node);
            return;
        }
    }

    /**
     * No property change event fires here, unlike addFilter.
     */
    public synchronized void addExpirationSetting(ExpirationSetting setting) {
        if (this.expirationSettings == null) {
            this.expirationSettings = new ArrayList();
        }
        this.expirationSettings.add(setting);
    }

    /**
     * Parent settings come first. A parent never returns null here, so a child with local settings
     * always builds a new list. A child without local settings returns the parent's list.
     */
    public synchronized List getExpirationSettings() {
        if (this.expirationSettings == null) {
            if (this.parent != null) {
                return this.parent.getExpirationSettings();
            }
            return Collections.EMPTY_LIST;
        }
        List parentSettings = this.parent == null ? null : this.parent.getExpirationSettings();
        if (parentSettings == null) {
            return this.expirationSettings;
        }
        ArrayList settings = new ArrayList(parentSettings);
        settings.addAll(this.expirationSettings);
        return settings;
    }

    /**
     * Applies one attribute of the deployment descriptor's root element, given as name and value;
     * unrecognised names go to the superclass. Two conventions appear for true/false values, both
     * ignoring case. Settings that default on are turned off only by 'false', and settings that
     * default off are turned on only by 'true'.
     */
    protected void parseDeploymentRootNodeValue(String name, String value) throws InstantiationException {
        if (name.equals("document-root")) {
            // A packaged application has a fixed document root, so setting one is rejected rather
            // than ignored.
            if (this.packaged) {
                throw new InstantiationException("document-root can only be used when using standalone configs, Servlet 2.2 packaged apps have a preset root");
            }
            this.documentRoot = value;
        } else if (name.equals("directory-browsing")) {
            // Only the exact lower-case values 'allow' and 'deny' are accepted; 'Allow' throws.
            if (value.equals("allow")) {
                this.directoryBrowsingAllowed = true;
            } else if (value.equals("deny")) {
                this.directoryBrowsingAllowed = false;
            } else {
                throw new InstantiationException(new StringBuffer().append("Illegal directory-browsing attribute value: '").append(value).append("', legal values").append(" are 'allow' and 'deny'").toString());
            }
        } else if (name.equals("autoreload-jsp-pages")) {
            this.autoReloadDynamicPages = !"false".equalsIgnoreCase(value);
        } else if (name.equals("autoreload-jsp-beans")) {
            this.autoReloadBeans = !"false".equalsIgnoreCase(value);
        } else if (name.equals("autojoin-session")) {
            this.autoJoinSession = "true".equalsIgnoreCase(value);
        } else if (name.equals("temporary-directory")) {
            this.temporaryDirectoryString = value;
        } else if (name.equals("get-locale-from-user")) {
            this.retrieveLocaleFromUser = "true".equalsIgnoreCase(value);
        } else if (name.equals("internationalize-resources")) {
            this.internationalizeResources = "true".equalsIgnoreCase(value);
        } else if (name.equals("jsp-cache-directory")) {
            // jsp-cache-directory and jsp-cache-path set the same field, so whichever the parser
            // reaches last wins.
            this.jspCacheURLPath = value;
        } else if (name.equals("jsp-cache-path")) {
            this.jspCacheURLPath = value;
        } else if (name.equals("jsp-cache-tlds")) {
            // Accepts on, true, standard, off and false in any case, and stores the value as
            // written, so 'ON' is kept as 'ON'. Anything else throws.
            if (!(value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("standard") || value.equalsIgnoreCase("off"))) {
                if (!value.equalsIgnoreCase("false")) {
                    throw new InstantiationException(new StringBuffer().append("Illegal jsp-cache-tlds attribute value: '").append(value).append("', legal values").append(" are 'on', 'true', 'standard', 'off' and 'false'").toString());
                }
            }
            this.jspCacheTlds = value;
        } else if (name.equals("jsp-taglib-locations")) {
            this.jspTaglibLocations = value;
        } else if (name.equals("jsp-print-null")) {
            this.jspPrintNull = !"false".equalsIgnoreCase(value);
        } else if (name.equals("simple-jsp-mapping")) {
            this.simpleJspMapping = "true".equalsIgnoreCase(value);
        } else if (name.equals("enable-jsp-dispatcher-shortcut")) {
            this.enableJspDispatcherShortCut = !"false".equalsIgnoreCase(value);
        } else if (name.equals("development")) {
            this.development = "true".equalsIgnoreCase(value);
        } else if (name.equals("replicate-servlet-context")) {
            this.replicateServletContext = "true".equalsIgnoreCase(value);
        } else if (name.equals("source-directory")) {
            this.sourceDirectory = value;
        } else if (name.equals("servlet-webdir")) {
            // Unlike the servlet-webdir element, the attribute value is stored without added
            // slashes.
            this.servletDirectory = value;
        } else if (name.equals("persistence-path")) {
            this.persistenceURLPath = value;
        } else if (name.equals("default-charset")) {
            this.defaultCharSet = value;
        } else if (name.equals("default-mime-type")) {
            // Also marks the type as explicitly configured, which isExplicitDefaultContentType
            // reports.
            this.defaultContentType = value;
            this.explicitDefaultContentType = true;
        } else if (name.equals("log-compilation-errors")) {
            this.logCompilationErrors = "true".equalsIgnoreCase(value);
        } else if (name.equals("store-source-by-classname")) {
            this.storeSourceUsingClassName = "true".equalsIgnoreCase(value);
        } else if (name.equals("file-modification-check-interval")) {
            try {
                this.fileModificationCheckInterval = Long.parseLong(value);
            }
            catch (Exception e) {
            }
        } else if (name.equals("default-buffer-size")) {
            try {
                // A negative size is clamped to 0, so '-512' gives 0. A non-numeric value leaves
                // the size unchanged.
                this.defaultBufferSize = Integer.parseInt(value);
                if (this.defaultBufferSize < 0) {
                    this.defaultBufferSize = 0;
                }
            }
            catch (Exception e) {
            }
        } else if (name.equals("jsp-timeout")) {
            try {
                // A non-numeric value leaves the timeout unchanged.
                this.jspTimeout = Integer.parseInt(value);
            }
            catch (Exception e) {
            }
        } else if (name.equals("secure-version")) {
            this.secureVersion = value;
        } else {
            super.parseDeploymentRootNodeValue(name, value);
        }
    }

    /**
     * Reads param-name, param-value and an optional description. Any other named child is an
     * error, and a missing name or value throws. Duplicates are not checked, and a child's list
     * starts as a copy of the parent's, so a child param is appended after a parent param of the
     * same name. getInitParameters then yields the child's value, while getContextParameter(name)
     * returns the parent's entry.
     */
    protected void parseContextParameter(Node node) throws InstantiationException {
        NodeList nodes = node.getChildNodes();
        String paramName = null;
        String paramValue = null;
        String description = null;
        for (int i = 0; i < nodes.getLength(); ++i) {
            String name = nodes.item(i).getNodeName();
            if (name.startsWith("#")) continue;
            if (name.equals("param-name")) {
                paramName = XMLUtils.getStringValue(nodes.item(i));
                continue;
            }
            if (name.equals("param-value")) {
                paramValue = XMLUtils.getStringValue(nodes.item(i));
                continue;
            }
            if (name.equals("description")) {
                description = XMLUtils.getStringValue(nodes.item(i));
                continue;
            }
            throw new InstantiationException(new StringBuffer().append("Unknown context-param subtag: ").append(name).toString());
        }
        if (paramName == null) {
            throw new InstantiationException("context-param with missing param-name subtag");
        }
        if (paramValue == null) {
            throw new InstantiationException("context-param with missing param-value subtag");
        }
        if (this.parameters == null) {
            this.parameters = new ArrayList();
        }
        this.parameters.add(new ContextParam(paramName, paramValue, description));
    }

    /**
     * Resolves the configured persistence and JSP cache paths into URLs against the deployment URL
     * once parsing is done. For a WAR neither is resolved, and both URLs keep their previous
     * value, null after reset(). When the server reports an instance id that the persistence path
     * does not already contain, the id is appended after a dot: 'persist' with id X becomes
     * 'persist.X'. A malformed path becomes InstantiationException naming which setting failed.
     */
    protected void postInit() throws InstantiationException {
        try {
            if (OC4JServer.getInstanceId() != null && this.persistenceURLPath != null && this.persistenceURLPath.indexOf(OC4JServer.getInstanceId()) == -1) {
                this.persistenceURLPath = new StringBuffer().append(this.persistenceURLPath).append(".").append(OC4JServer.getInstanceId()).toString();
            }
            if (this.persistenceURLPath != null && !this.isWARed()) {
                this.persistenceURL = ConfigUtils.getURL(this.getDeploymentURL(), this.persistenceURLPath);
            }
        }
        catch (MalformedURLException e) {
            throw new InstantiationException(new StringBuffer().append("Invalid persistence-path: ").append(e.getMessage()).toString());
        }
        try {
            if (this.jspCacheURLPath != null && !this.isWARed()) {
                this.jspCacheURL = ConfigUtils.getURL(this.getDeploymentURL(), this.jspCacheURLPath);
            }
            return;
        }
        catch (MalformedURLException e) {
            throw new InstantiationException(new StringBuffer().append("Invalid jsp-cache-directory path: ").append(e.getMessage()).toString());
        }
    }

    /**
     * The opt-out attribute is required. Only the exact, case-sensitive value 'true' opts out, so
     * 'TRUE' counts as not opting out.
     */
    protected void parseSSOOptOutNode(Node node) throws InstantiationException {
        node.getChildNodes();
        String isSSOOptOutStr = XMLUtils.getNodeAttribute(node, "opt-out");
        if (isSSOOptOutStr == null) {
            throw new InstantiationException("mod-osso tag with missing 'opt-out' attribute");
        }
        this.isSSOOptOut = "true".equals(isSSOOptOutStr);
    }

    public boolean isOptedOut() {
        return this.isSSOOptOut;
    }

    /**
     * servlet-name is required. A missing url-pattern becomes '*'. A pattern starting with neither
     * '/' nor '*.' gets a leading slash, so 'admin' becomes '/admin', while '*.jsp' stays as it
     * is.
     */
    protected void parseServletFilterNode(Node node) throws InstantiationException {
        node.getChildNodes();
        String servletName = XMLUtils.getNodeAttribute(node, "servlet-name");
        String urlPattern = XMLUtils.getNodeAttribute(node, "url-pattern");
        if (servletName == null) {
            throw new InstantiationException("servlet-filter tag with missing 'servlet-name' attribute");
        }
        if (urlPattern == null) {
            urlPattern = "*";
        } else if (!urlPattern.startsWith("/") && !urlPattern.startsWith("*.")) {
            urlPattern = new StringBuffer().append("/").append(urlPattern).toString();
        }
        this.addOrionFilter(servletName, urlPattern);
    }

    /**
     * A descriptor without a class name is treated as a JSP and goes to jsps with a 'jsps' event.
     * One with a class name goes to servlets with a 'servlets' event. getServletDescriptor
     * searches both lists.
     */
    public synchronized void addServlet(ServletDescriptor servlet) {
        if (servlet.getClassName() != null) {
            if (this.servlets == null) {
                this.servlets = new ArrayList();
            }
            this.servlets.add(servlet);
            this.firePropertyChangeEvent("servlets", null, servlet);
            return;
        }
        if (this.jsps == null) {
            this.jsps = new ArrayList();
        }
        this.jsps.add(servlet);
        this.firePropertyChangeEvent("jsps", null, servlet);
    }

    public synchronized void addServletMapping(ServletMapping mapping) {
        if (this.servletMappings == null) {
            this.servletMappings = new ArrayList();
        }
        this.servletMappings.add(mapping);
        this.firePropertyChangeEvent("servletMappings", null, mapping);
    }

    /**
     * The map is created before the attributes are checked, so a tag missing virtual-path or
     * real-path still leaves a map in place when it throws. A repeated virtual-path replaces the
     * earlier real path.
     */
    protected void parseVirtualDirectoryMapping(Node node) throws InstantiationException {
        node.getChildNodes();
        String paramName = XMLUtils.getNodeAttribute(node, "virtual-path");
        String paramValue = XMLUtils.getNodeAttribute(node, "real-path");
        if (this.virtualMappings == null) {
            this.virtualMappings = new Properties();
        }
        if (paramName == null) {
            throw new InstantiationException("Missing 'virtual-path' attribute in virtual-directory tag");
        }
        if (paramValue == null) {
            throw new InstantiationException("Missing 'real-path' attribute in virtual-directory tag");
        }
        this.virtualMappings.put(paramName, paramValue);
    }

    /**
     * Keyed by MIME type, so a second servlet-chaining for the same type replaces the first
     * servlet. Both attributes are required.
     */
    protected void parseServletChainingNode(Node node) throws InstantiationException {
        node.getChildNodes();
        String mimeType = XMLUtils.getNodeAttribute(node, "mime-type");
        String servletName = XMLUtils.getNodeAttribute(node, "servlet-name");
        if (this.servletChainings == null) {
            this.servletChainings = new Properties();
        }
        if (mimeType == null) {
            throw new InstantiationException("Missing 'mime-type' attribute in servlet-chaining tag");
        }
        if (servletName == null) {
            throw new InstantiationException("Missing 'servlet-name' attribute in servlet-chaining tag");
        }
        this.servletChainings.put(mimeType, servletName);
    }

    /**
     * Only session-timeout may appear, and any other named child throws. Without that tag the
     * timeout is unchanged. '30' and '30m' both give 1800 seconds, and '45s' gives 45. Unparsable
     * text is ignored and keeps the current value.
     */
    protected void parseSessionConfig(Node node) throws InstantiationException {
        NodeList nodes = node.getChildNodes();
        String timeoutString = null;
        for (int i = 0; i < nodes.getLength(); ++i) {
            String name = nodes.item(i).getNodeName();
            if (name.startsWith("#")) continue;
            if (name.equals("session-timeout")) {
                timeoutString = XMLUtils.getStringValue(nodes.item(i)).trim();
                continue;
            }
            throw new InstantiationException(new StringBuffer().append("Unknown session-config subtag: ").append(name).toString());
        }
        if (timeoutString == null) return;
        // A trailing "s" means seconds; otherwise the value is minutes, optionally suffixed with "m"
        try {
            if (timeoutString.endsWith("s")) {
                timeoutString = timeoutString.substring(0, timeoutString.length() - 1);
                this.sessionTimeout = Integer.parseInt(timeoutString);
                return;
            }
            if (timeoutString.endsWith("m")) {
                timeoutString = timeoutString.substring(0, timeoutString.length() - 1);
            }
            this.sessionTimeout = Integer.parseInt(timeoutString) * 60;
        }
        catch (NumberFormatException e) {
        }
    }

    /**
     * Appends without checking for duplicates and fires a 'welcomeFiles' event.
     */
    public synchronized void addWelcomeFile(String file) {
        if (this.welcomeFiles == null) {
            this.welcomeFiles = new ArrayList();
        }
        this.welcomeFiles.add(file);
        this.firePropertyChangeEvent("welcomeFiles", null, file);
    }

    /**
     * Finds the existing mapping for the extension attribute. If there is none, it creates one
     * whose key and value are both the extension, applies the node's data and adds it. A node
     * without an extension is ignored. Either way parseDeploymentXML runs on the mapping, so
     * repeated nodes for one extension refine the same entry.
     */
    public void parseMimeMappingDeployment(Node node) throws InstantiationException {
        String keyName = XMLUtils.getNodeAttribute(node, "extension");
        if (keyName == null) {
            return;
        }
        MimeMapping mapping = this.mimeMappings != null ? this.getMimeMapping(keyName) : null;
        if (mapping == null) {
            mapping = new MimeMapping();
            mapping.setKey(keyName);
            mapping.setValue(keyName);
            mapping.parseDeploymentXML(node);
            this.addMimeMapping(mapping);
        } else {
            mapping.parseDeploymentXML(node);
        }
    }

    /**
     * Linear search of the local mappings only, comparing the extension with each key; the first
     * match wins and the parent is not consulted.
     */
    public MimeMapping getMimeMapping(String extension) {
        if (this.mimeMappings != null) {
            for (int i = 0; i < this.mimeMappings.size(); ++i) {
                MimeMapping mapping = (MimeMapping)this.mimeMappings.get(i);
                if (!extension.equals(mapping.getKey())) continue;
                return mapping;
            }
        }
        return null;
    }

    /**
     * A mapping with the same key is updated in place and keeps its list position; its request
     * handler is replaced only when the new mapping has one. A 'mimeMappings' event fires in both
     * cases and always carries the new mapping object, even when it was merged into the old one.
     */
    public synchronized void addMimeMapping(MimeMapping mapping) {
        boolean existed = false;
        if (this.mimeMappings == null) {
            this.mimeMappings = new ArrayList();
        } else {
            MimeMapping oldMapping = this.getMimeMapping((String)mapping.getKey());
            if (oldMapping != null) {
                existed = true;
                oldMapping.setKey((String)mapping.getKey());
                oldMapping.setValue((String)mapping.getValue());
                if (mapping.getRequestHandler() != null) {
                    oldMapping.setRequestHandler(mapping.getRequestHandler());
                }
            }
        }
        if (!existed) {
            this.mimeMappings.add(mapping);
        }
        this.firePropertyChangeEvent("mimeMappings", null, mapping);
    }

    /**
     * Only welcome-file children are used. Line breaks and tabs become spaces, the text is
     * trimmed, and one leading slash is removed, so '/index.jsp' followed by a newline becomes
     * 'index.jsp'. Entries left empty are skipped.
     */
    protected void parseWelcomeFiles(Node parent) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);
            String name = node.getNodeName();
            if (name.startsWith("#") || !name.equals("welcome-file")) continue;
            String file = XMLUtils.getStringValue(node);
            if (file.indexOf(10) > 0) {
                file = file.replace('\n', ' ');
            }
            if (file.indexOf(13) > 0) {
                file = file.replace('\r', ' ');
            }
            if (file.indexOf(9) > 0) {
                file = file.replace('\t', ' ');
            }
            if ((file = file.trim()).startsWith("/")) {
                file = file.substring(1);
            }
            if (file == null || file.length() <= 0) continue;
            this.addWelcomeFile(file);
        }
    }

    /**
     * Stores both attributes in the tri-state encoding described on searchLocalClassesFirst; the
     * getters below interpret it.
     */
    protected void parseWebAppLoaderConfig(Node node) {
        this.searchLocalClassesFirst = XMLUtils.getBooleanNodeAttribute(node, "search-local-classes-first");
        this.includeWarManifestClassPath = XMLUtils.getBooleanNodeAttribute(node, "include-war-manifest-class-path");
    }

    /**
     * The parsed properties replace any earlier ones. An IllegalArgumentException from the parser
     * becomes InstantiationException with the same message.
     */
    protected void parseJAZNConfig(Node parent) throws InstantiationException {
        try {
            this.securityFilterProperties = JAZNWebAppConfig.parseJAZNWebAppConfig(parent);
            return;
        }
        catch (IllegalArgumentException e) {
            throw new InstantiationException(e.getMessage());
        }
    }

    /**
     * Only an auth-method child whose text is SSO, in any case, sets ssoAuth. Other values leave
     * the flag as it was, so this method never clears it.
     */
    protected void parseLoginConfigProps(Node parent) throws InstantiationException {
        NodeList list = parent.getChildNodes();
        if (list != null) {
            for (int i = 0; i < list.getLength(); ++i) {
                Node node = list.item(i);
                String name = node.getNodeName();
                if (!name.equals("auth-method")) continue;
                Node childNode = node.getFirstChild();
                String value = childNode.getNodeValue();
                if (!value.equalsIgnoreCase("SSO")) continue;
                this.ssoAuth = true;
            }
        }
    }

    /**
     * 0 defers to the parent and ends as false at the root; 1 is true and any other value false.
     */
    public boolean getSearchLocalClassesFirst() {
        if (this.searchLocalClassesFirst == 0) {
            if (this.parent != null) {
                return this.parent.getSearchLocalClassesFirst();
            }
            return false;
        }
        return this.searchLocalClassesFirst == 1;
    }

    /**
     * Same encoding as getSearchLocalClassesFirst, but an unset value at the root gives true.
     */
    public boolean getIncludeWarManifestClassPath() {
        if (this.includeWarManifestClassPath == 0) {
            if (this.parent != null) {
                return this.parent.getIncludeWarManifestClassPath();
            }
            return true;
        }
        return this.includeWarManifestClassPath == 1;
    }

    public boolean getSSOAuth() {
        return this.ssoAuth;
    }

    public Properties getSecurityFilterProperties() {
        return this.securityFilterProperties;
    }

    /**
     * Returns null when no jazn-web-app element was parsed; otherwise it builds a new config
     * object from the stored properties on every call.
     */
    public JAZNWebAppConfig getJAZNWebAppConfig() {
        if (this.securityFilterProperties == null) {
            return null;
        }
        return new JAZNWebAppConfig(this.securityFilterProperties);
    }

    /**
     * Reads realm-name, form-login-config and auth-method. auth-method maps BASIC, DIGEST, FORM
     * and CLIENT-CERT, in any case, to 1, 2, 4 and 8, and anything else throws. After the loop,
     * FORM without a form-login-page is rejected. Both form pages are then made absolute:
     * 'login.jsp' becomes '/login.jsp'.
     */
    protected void parseLoginConfig(Node parent) throws InstantiationException {
        NodeList nodes = parent.getChildNodes();
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node node = nodes.item(i);
                String name = node.getNodeName();
                // Only '#text' nodes are skipped; a comment node runs through the name checks
                // below and matches none of them.
                if (name.equals("#text")) continue;
                if (name.equals("realm-name")) {
                    this.realmName = XMLUtils.getStringValue(node);
                }
                if (name.equals("form-login-config")) {
                    NodeList subNodes = node.getChildNodes();
                    if (subNodes == null) continue;
                    for (int x = 0; x < subNodes.getLength(); ++x) {
                        Node subNode = subNodes.item(x);
                        if (subNode.getNodeName().equals("form-login-page")) {
                            this.formLoginPage = XMLUtils.getStringValue(subNode);
                            continue;
                        }
                        if (!subNode.getNodeName().equals("form-error-page")) continue;
                        this.formErrorPage = XMLUtils.getStringValue(subNode);
                    }
                    continue;
                }
                if (!name.equals("auth-method")) continue;
                String type = XMLUtils.getStringValue(node);
                // Surrounding whitespace is ignored. A null value reaches the error below and
                // appears there as 'null'.
                if (type != null) {
                    type = type.trim();
                }
                if ("BASIC".equalsIgnoreCase(type)) {
                    this.authMethod = 1;
                    continue;
                }
                if ("DIGEST".equalsIgnoreCase(type)) {
                    this.authMethod = 2;
                    continue;
                }
                if ("FORM".equalsIgnoreCase(type)) {
                    this.authMethod = 4;
                    continue;
                }
                if ("CLIENT-CERT".equalsIgnoreCase(type)) {
                    this.authMethod = 8;
                    continue;
                }
                throw new InstantiationException(new StringBuffer().append("Unknown auth-method: ").append(type).append(", valid methods are: BASIC, DIGEST, FORM, CLIENT-CERT").toString());
            }
            // Checked after all children, so form-login-config may come before or after
            // auth-method.
            if (this.authMethod == 4 && this.formLoginPage == null) {
                throw new InstantiationException("form-login-page must be specified when using form-auth");
            }
        }
        if (this.formLoginPage != null && !this.formLoginPage.startsWith("/")) {
            this.formLoginPage = new StringBuffer().append("/").append(this.formLoginPage).toString();
        }
        if (this.formErrorPage != null && !this.formErrorPage.startsWith("/")) {
            this.formErrorPage = new StringBuffer().append("/").append(this.formErrorPage).toString();
        }
    }

    /**
     * A numeric error-code creates a page keyed by that code with no exception type. Otherwise the
     * page gets code -1 and the exception type. error-code 404 with location /e.jsp gives (404,
     * null, /e.jsp). A non-numeric code throws, with the code in the message.
     */
    protected void parseErrorPage(Node node) throws InstantiationException {
        NodeList nodes = node.getChildNodes();
        String errorCode = null;
        String exceptionType = null;
        String location = null;
        for (int i = 0; i < nodes.getLength(); ++i) {
            String name = nodes.item(i).getNodeName();
            if (name.startsWith("#")) continue;
            if (name.equals("error-code")) {
                errorCode = XMLUtils.getStringValue(nodes.item(i));
            }
            if (name.equals("exception-type")) {
                exceptionType = XMLUtils.getStringValue(nodes.item(i));
            } else if (name.equals("location")) {
                location = XMLUtils.getStringValue(nodes.item(i));
            }
        }
        if (errorCode != null) {
            try {
                this.addErrorPage(new ErrorPage(Integer.parseInt(errorCode), null, location));
            }
            catch (NumberFormatException e) {
                throw new InstantiationException(new StringBuffer().append("Invalid error-code value in error-page tag: ").append(errorCode).append(" (must be numeric)").toString());
            }
        } else {
            this.addErrorPage(new ErrorPage(-1, exceptionType, location));
        }
    }

    /**
     * Local welcome files come before the parent's: local [a.jsp] and parent [index.html] give
     * [a.jsp, index.html]. With no local files the parent's list is returned. At the root an empty
     * list is created and stored, so later calls return that same list.
     */
    public synchronized List getDefaultDocuments() {
        if (this.welcomeFiles == null || this.welcomeFiles.isEmpty()) {
            if (this.parent != null) {
                return this.parent.getDefaultDocuments();
            }
            if (this.welcomeFiles == null) {
                this.welcomeFiles = new ArrayList();
            }
            return this.welcomeFiles;
        }
        if (this.parent == null || this.parent.getDefaultDocuments().isEmpty()) {
            return this.welcomeFiles;
        }
        ArrayList<String> documents = new ArrayList<String>();
        documents.addAll(this.welcomeFiles);
        documents.addAll(this.parent.getDefaultDocuments());
        return documents;
    }

    /**
     * Local only; error pages are not inherited from the parent.
     */
    public synchronized List getErrorPages() {
        if (this.errorPages == null) {
            return Collections.EMPTY_LIST;
        }
        return this.errorPages;
    }

    public synchronized void addErrorPage(ErrorPage page) {
        if (this.errorPages == null) {
            this.errorPages = new ArrayList();
        }
        this.errorPages.add(page);
    }

    /**
     * Searches local servlets, then local JSPs, then the parent chain. Only the root acts on
     * autoCreate: it returns a new descriptor that uses the name as both name and class name and
     * is not added to any list. A child passes autoCreate upward, so a miss anywhere in the chain
     * still auto-creates at the root.
     */
    public synchronized ServletDescriptor getServletDescriptor(String name, boolean autoCreate) {
        if (this.servlets != null) {
            for (int i = 0; i < this.servlets.size(); ++i) {
                ServletDescriptor descriptor = (ServletDescriptor)this.servlets.get(i);
                if (!descriptor.getName().equals(name)) continue;
                return descriptor;
            }
        }
        if (this.jsps != null) {
            for (int i = 0; i < this.jsps.size(); ++i) {
                ServletDescriptor descriptor = (ServletDescriptor)this.jsps.get(i);
                if (!descriptor.getName().equals(name)) continue;
                return descriptor;
            }
        }
        if (this.parent != null) {
            return this.parent.getServletDescriptor(name, autoCreate);
        }
        if (autoCreate) {
            ServletDescriptor descriptor = new ServletDescriptor();
            descriptor.setName(name);
            descriptor.setClassName(name);
            return descriptor;
        }
        return null;
    }

    /**
     * Matches the path against each local JSP's page; the parent is not searched. A null path is
     * rejected with an explicit NullPointerException.
     */
    public synchronized ServletDescriptor getJSPDescriptorByPath(String path) {
        ServletDescriptor descriptor;
        if (path == null) {
            throw new NullPointerException("Path was null");
        }
        if (this.jsps != null) {
            for (int i = 0; i < this.jsps.size(); ++i) {
                descriptor = (ServletDescriptor)this.jsps.get(i);
                if (!path.equals(descriptor.getJSPPage())) continue;
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Looks up local JSPs by name only, without the parent.
     */
    public synchronized ServletDescriptor getJSPDescriptor(String name) {
        ServletDescriptor descriptor;
        if (this.jsps != null) {
            for (int i = 0; i < this.jsps.size(); ++i) {
                descriptor = (ServletDescriptor)this.jsps.get(i);
                if (!name.equals(descriptor.getName())) continue;
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Builds a new name-to-value map on each call. It returns null, not an empty map, when there
     * are no parameters, and with duplicate names the later entry wins.
     */
    public synchronized Map getInitParameters() {
        if (this.parameters == null) {
            return null;
        }
        HashMap map = new HashMap();
        Iterator iterator = this.parameters.iterator();
        while (iterator.hasNext()) {
            ContextParam param = (ContextParam)iterator.next();
            map.put(param.getName(), param.getValue());
        }
        return map;
    }

    public synchronized boolean getAutoReloadDynamicPages() {
        return this.autoReloadDynamicPages;
    }

    public synchronized boolean getAutoJoinSession() {
        return this.autoJoinSession;
    }

    public synchronized void setAutoJoinSession(boolean join) {
        this.autoJoinSession = join;
    }

    public synchronized int getSessionCookieMaxAge() {
        return this.sessionCookieMaxAge;
    }

    public synchronized void setUseSessionCookies(boolean cookies) {
        this.sendSessionCookie = cookies;
    }

    /**
     * True when this descriptor or any ancestor has a cluster-config.
     */
    public synchronized boolean isClustered() {
        return this.clustered || this.parent != null && this.parent.isClustered();
    }

    /**
     * An unset port (0) is taken from the parent. The root then computes 9127 plus islandID, so
     * island 3 gives 9130.
     */
    public synchronized int getClusterPort(int islandID) {
        if (this.clusteringPort == 0) {
            if (this.parent != null) {
                return this.parent.getClusterPort(islandID);
            }
            return 9127 + islandID;
        }
        return this.clusteringPort;
    }

    /**
     * 0 means unset and defers to the parent; the root returns its own value, which can itself be
     * 0.
     */
    public synchronized long getClusterID() {
        if (this.clusteringID == 0 && this.parent != null) {
            return this.parent.getClusterID();
        }
        return this.clusteringID;
    }

    /**
     * An unset address defers to the parent. At the root it falls back to the default multicast
     * group and stores it in clusteringAddress, so a later writeOrionXML on a clustered root
     * includes it as the host attribute. An unresolvable name becomes InstantiationException.
     */
    public synchronized InetAddress getClusterAddress() throws InstantiationException {
        if (this.clusteringAddress == null) {
            if (this.parent != null) {
                return this.parent.getClusterAddress();
            }
            this.clusteringAddress = "230.230.0.1";
        }
        try {
            return InetAddress.getByName(this.clusteringAddress);
        }
        catch (UnknownHostException e) {
            throw new InstantiationException(new StringBuffer().append("Unknown clustering host: ").append(this.clusteringAddress).toString());
        }
    }

    /**
     * When the parent has mappings, their list is copied, entries equal to local ones are removed,
     * and the local ones are appended. A local mapping therefore replaces an equal parent mapping
     * and moves to the end. Otherwise the local list or EMPTY_LIST is returned.
     */
    public synchronized List getMimeMappings() {
        if (this.parent != null && !this.parent.getMimeMappings().isEmpty()) {
            if (this.mimeMappings == null) {
                return this.parent.getMimeMappings();
            }
            ArrayList<MimeMapping> list = new ArrayList<MimeMapping>();
            list.addAll(this.parent.getMimeMappings());
            list.removeAll(this.mimeMappings);
            list.addAll(this.mimeMappings);
            return list;
        }
        if (this.mimeMappings == null) {
            return Collections.EMPTY_LIST;
        }
        return this.mimeMappings;
    }

    public synchronized long getLastModifiedCheckInterval() {
        return this.fileModificationCheckInterval;
    }

    public synchronized boolean getAutoReloadBeans() {
        return this.autoReloadBeans;
    }

    public synchronized boolean getAutoEncodeSessionURLs() {
        return this.autoEncodeSessionURLs;
    }

    public synchronized void setAutoEncodeSessionURLs(boolean encode) {
        this.autoEncodeSessionURLs = encode;
    }

    public synchronized boolean getAutoEncodeAbsoluteSessionURLs() {
        return this.autoEncodeAbsoluteSessionURLs;
    }

    public synchronized void setAutoEncodeAbsoluteSessionURLs(boolean encode) {
        this.autoEncodeAbsoluteSessionURLs = encode;
    }

    /**
     * Returns null while the descriptor has no URL. A null resourceRoot resolves to the URL itself
     * through an empty relative path. Both failure types become InstantiationException.
     */
    public synchronized URL getResourceRootURL() throws InstantiationException {
        if (this.getURL() == null) {
            return null;
        }
        try {
            if (this.resourceRoot == null) {
                return ConfigUtils.getURL(this.getURL(), "");
            }
            return ConfigUtils.getURL(this.getURL(), this.resourceRoot);
        }
        catch (MalformedURLException e) {
            throw new InstantiationException(new StringBuffer().append("Incorrect resource URL specified in ").append(this).toString());
        }
        catch (IOException e) {
            throw new InstantiationException(new StringBuffer().append("Incorrect resource URL specified in ").append(this).toString());
        }
    }

    public synchronized String getSessionCookieDomain() {
        return this.sessionCookieDomain;
    }

    public synchronized String getSessionCookiePath() {
        return this.sessionCookiePath;
    }

    /**
     * Parent entries are copied first and local ones put over them, so a local servlet for a MIME
     * type overrides the parent's. May return null when neither level has chainings. The parent is
     * queried up to three times, walking its own chain each time.
     */
    public synchronized Properties getChainingProperties() {
        if (this.parent != null && this.parent.getChainingProperties() != null) {
            if (this.servletChainings == null) {
                return this.parent.getChainingProperties();
            }
            Properties properties = new Properties();
            properties.putAll(this.parent.getChainingProperties());
            properties.putAll(this.servletChainings);
            return properties;
        }
        return this.servletChainings;
    }

    /**
     * Unlike getFilters, local mappings come before the parent's: local [/a] and parent [/b] give
     * [/a, /b].
     */
    public synchronized List getServletMappings() {
        if (this.parent != null && !this.parent.getServletMappings().isEmpty()) {
            if (this.servletMappings == null) {
                return this.parent.getServletMappings();
            }
            ArrayList<ServletMapping> list = new ArrayList<ServletMapping>();
            list.addAll(this.servletMappings);
            list.addAll(this.parent.getServletMappings());
            return list;
        }
        if (this.servletMappings == null) {
            return Collections.EMPTY_LIST;
        }
        return this.servletMappings;
    }

    public synchronized String getDefaultContentType() {
        return this.defaultContentType;
    }

    public boolean isExplicitDefaultContentType() {
        return this.explicitDefaultContentType;
    }

    public boolean getLogCompilationErrors() {
        return this.logCompilationErrors;
    }

    public boolean getStoreSourceByClassname() {
        return this.storeSourceUsingClassName;
    }

    /**
     * When a naming context is already set, it is returned as is and documentRoot is not
     * consulted. With a URL, documentRoot is resolved against it. A file URL yields a
     * ContentFileContext over that directory and any other protocol a URLContext, so './html'
     * under a file URL gives a file context for the html directory.
     */
    public synchronized Context getDocumentRoot() throws InstantiationException {
        if (this.getContext() != null) {
            return this.getContext();
        }
        try {
            Context currentContext;
            if (this.getURL() != null) {
                URL url = ConfigUtils.getURL(this.getURL(), this.documentRoot);
                if (url.getProtocol().equals("file")) {
                    return new ContentFileContext(new File(url.getFile()), null);
                }
                return new URLContext(url);
            }
            try {
                Object lookup;
                if (this.documentRoot.indexOf("..") >= 0) {
                    currentContext = this.getContext();
                    StringTokenizer tokenizer = new StringTokenizer(this.documentRoot, new StringBuffer().append("/").append(File.separatorChar).toString());
                    while (tokenizer.hasMoreTokens()) {
                        String next = tokenizer.nextToken();
                        lookup = this.getContext().lookup(next);
                        if (!(lookup instanceof Context)) {
                            throw new InstantiationException(new StringBuffer().append("Document-root part not a directory: ").append(next).toString());
                        }
                        currentContext = (Context)lookup;
                    }
                    return currentContext;
                }
                if (this.documentRoot.length() <= 0) return this.getContext();
                lookup = this.getContext().lookup(this.documentRoot);
                if (!(lookup instanceof Context)) throw new InstantiationException(new StringBuffer().append("Document-root was not a directory: ").append(this.documentRoot).toString());
                return (Context)lookup;
            }
            catch (NamingException e) {
                throw new InstantiationException(new StringBuffer().append("Invalid document-root: ").append(e).toString());
            }
        }
        catch (MalformedURLException e) {
            throw new InstantiationException(new StringBuffer().append("Incorrect document-root URL specified in ").append(this.getName()).toString());
        }
        catch (IOException e) {
            throw new InstantiationException(new StringBuffer().append("Incorrect document-root URL specified in ").append(this).toString());
        }
    }

    /**
     * Returns an empty string when the webdir feature is disabled globally. Otherwise it returns
     * this descriptor's value, then the parent's, and finally an empty string.
     */
    public synchronized String getServletDirectory() {
        if (!enableServletDirectory) {
            return "";
        }
        if (this.servletDirectory != null) {
            return this.servletDirectory;
        }
        return this.getDefaultServletDirectory();
    }

    /**
     * Local only, but reset() seeded it with a copy of the parent's codebases, so inherited
     * entries are already included.
     */
    public synchronized List getCodebases() {
        if (this.codebases == null) {
            return Collections.EMPTY_LIST;
        }
        return this.codebases;
    }

    /**
     * Resolves path against the deployment URL and reads it as extension-to-type properties. For a
     * file URL it records the canonical file and its modification time so isUpdated can report
     * edits; if the canonical path fails, tracking is skipped silently. Each entry removes an
     * equal mapping before being appended, so a repeated entry appears once, at the end. Resolve
     * or read failures throw with the path in the message.
     */
    protected void parseMimeMappings(String path) throws InstantiationException {
        if (path == null) {
            throw new InstantiationException("Missing 'path' attribute in <mime-mappings> tag");
        }
        if (this.mimeMappings == null) {
            this.mimeMappings = new ArrayList();
        }
        this.mimeMappingsPath = path;
        try {
            URL url = ConfigUtils.getURL(this.getDeploymentURL(), path);
            if (url.getProtocol().equals("file")) {
                try {
                    this.mimeMappingsFile = new File(url.getFile()).getCanonicalFile();
                    this.mimeMappingsLastModified = this.mimeMappingsFile.lastModified();
                }
                catch (IOException e) {
                }
            }
            Properties properties = ConfigUtils.readMultipleEntryProperties(url);
            for (Map.Entry entry : properties.entrySet()) {
                MimeMapping mapping = new MimeMapping();
                mapping.setKey(entry.getKey().toString());
                mapping.setValue(entry.getValue().toString());
                this.mimeMappings.remove(mapping);
                this.mimeMappings.add(mapping);
            }
            return;
        }
        catch (MalformedURLException e) {
            throw new InstantiationException(new StringBuffer().append("Invalid URL: ").append(path).toString());
        }
        catch (IOException e) {
            throw new InstantiationException(new StringBuffer().append("Could not read mime-mappings config file: ").append(path).toString());
        }
    }

    /**
     * Reports a change when the tracked mime-mappings file's modification time differs from the
     * recorded one, newer or older. The recorded time is not refreshed here, so this keeps
     * returning true until the file is read again. Otherwise the superclass decides.
     */
    @Override
    public synchronized boolean isUpdated() {
        if (this.mimeMappingsLastModified > 0 && this.mimeMappingsFile.lastModified() != this.mimeMappingsLastModified) {
            return true;
        }
        return super.isUpdated();
    }

    /**
     * Splits path on ';' and ',', trims each token, records it in privateRelativeClasspaths for
     * writing back, and resolves it against the deployment URL. A URL ending in none of '/',
     * '.jar' or '.zip' gets a trailing slash, so 'lib/a.jar,classes' adds the a.jar URL and a
     * 'classes/' URL. A URL already present is skipped, but its raw token is still recorded.
     */
    public synchronized void addClasspath(String path) throws InstantiationException {
        if (this.privateRelativeClasspaths == null) {
            this.privateRelativeClasspaths = new ArrayList();
        }
        if (this.codebases == null) {
            this.codebases = new ArrayList();
        }
        StringTokenizer tokenizer = new StringTokenizer(path, ";,");
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken().trim();
            this.privateRelativeClasspaths.add(token);
            try {
                URL url = ConfigUtils.getURL(this.getDeploymentURL(), token);
                String urlString = url.toExternalForm();
                if (!(urlString.endsWith("/") || urlString.endsWith(".jar") || urlString.endsWith(".zip"))) {
                    url = new URL(new StringBuffer().append(urlString).append('/').toString());
                }
                if (this.codebases.contains(url)) continue;
                this.codebases.add(url);
            }
            catch (MalformedURLException e) {
                throw new InstantiationException(new StringBuffer().append("Malformed URL: ").append(token).toString());
            }
            catch (IOException e) {
                throw new InstantiationException(new StringBuffer().append("Error reading path: ").append(token).toString());
            }
        }
    }

    /**
     * Parent servlets come first, then local ones. A child with no local servlets returns the
     * parent's list; otherwise a new list is built.
     */
    public synchronized List getServlets() {
        if (this.parent != null) {
            if (this.servlets == null) {
                return this.parent.getServlets();
            }
            ArrayList servlets = new ArrayList(this.parent.getServlets());
            servlets.addAll(this.servlets);
            return servlets;
        }
        if (this.servlets == null) {
            return Collections.EMPTY_LIST;
        }
        return this.servlets;
    }

    /**
     * Removes by index from the local list only and reports the removed descriptor as the old
     * value. The list must exist and pos must be in range.
     */
    public synchronized void removeServlet(int pos) {
        this.firePropertyChangeEvent("servlets", this.servlets.remove(pos), null);
    }

    public synchronized void removeFilter(int pos) {
        this.firePropertyChangeEvent("filters", this.filters.remove(pos), null);
    }

    /**
     * Unlike removeServlet, this fires no event.
     */
    public synchronized void removeJSP(int pos) {
        this.jsps.remove(pos);
    }

    /**
     * Local servlets only, without the parent's.
     */
    public synchronized List getLocallyDefinedServlets() {
        if (this.servlets == null) {
            return Collections.EMPTY_LIST;
        }
        return this.servlets;
    }

    public synchronized List getJSPs() {
        if (this.parent != null) {
            if (this.jsps == null) {
                return this.parent.getJSPs();
            }
            ArrayList jsps = new ArrayList(this.parent.getJSPs());
            jsps.addAll(this.jsps);
            return jsps;
        }
        if (this.jsps == null) {
            return Collections.EMPTY_LIST;
        }
        return this.jsps;
    }

    /**
     * Keyed by URL pattern, so a later filter for the same pattern replaces the earlier servlet
     * name.
     */
    public synchronized void addOrionFilter(String name, String urlPattern) throws InstantiationException {
        if (this.filterServlets == null) {
            this.filterServlets = new HashMap();
        }
        this.filterServlets.put(urlPattern, name);
    }

    /**
     * Parent entries are copied first and local ones put over them, so local patterns win. Returns
     * null when neither level has any.
     */
    public synchronized Map getOrionFilters() {
        if (this.parent != null) {
            Map parentFilters = this.parent.getOrionFilters();
            if (parentFilters == null) {
                return this.filterServlets;
            }
            if (this.filterServlets == null) {
                return parentFilters;
            }
            HashMap<Object, Object> filters = new HashMap<Object, Object>();
            filters.putAll(parentFilters);
            filters.putAll(this.filterServlets);
            return filters;
        }
        return this.filterServlets;
    }

    /**
     * A null name, which comes from a session-tracker element without servlet-name, is an error.
     */
    public synchronized void addSessionTracker(String name) throws InstantiationException {
        if (name == null) {
            throw new InstantiationException("<session-tracker> node with missing servlet-name attribute");
        }
        if (this.sessionTrackerServlets == null) {
            this.sessionTrackerServlets = new ArrayList();
        }
        this.sessionTrackerServlets.add(name);
    }

    public synchronized List getSessionTrackers() {
        if (this.sessionTrackerServlets == null) {
            return Collections.EMPTY_LIST;
        }
        return this.sessionTrackerServlets;
    }

    public synchronized void addRequestTracker(String name) throws InstantiationException {
        if (name == null) {
            throw new InstantiationException("<request-tracker> node with missing servlet-name attribute");
        }
        if (this.requestTrackerServlets == null) {
            this.requestTrackerServlets = new ArrayList();
        }
        this.requestTrackerServlets.add(name);
    }

    public synchronized List getRequestTrackers() {
        if (this.requestTrackerServlets == null) {
            return Collections.EMPTY_LIST;
        }
        return this.requestTrackerServlets;
    }

    public synchronized boolean getDirectoryBrowsingAllowed() {
        return this.directoryBrowsingAllowed;
    }

    /**
     * Marks the application clustered and takes its id from the server's node id. host and port
     * are optional, and an unparsable port is ignored. update-attributes-every-request changes the
     * flag only when present, and only 'true', in any case, enables it. The id is printed to
     * standard output.
     */
    protected void parseClusteringNode(Node node) {
        this.clustered = true;
        String host = XMLUtils.getNodeAttribute(node, "host");
        String port = XMLUtils.getNodeAttribute(node, "port");
        long id = OC4JServer.getNodeId();
        System.out.println(new StringBuffer().append("HttpApplication Descriptor started with id=").append(id).toString());
        String broadcastSessionsEveryRequestString = XMLUtils.getNodeAttribute(node, "update-attributes-every-request");
        if (broadcastSessionsEveryRequestString != null) {
            this.broadcastSessionsEveryRequest = "true".equalsIgnoreCase(broadcastSessionsEveryRequestString);
        }
        if (port != null) {
            try {
                this.clusteringPort = Integer.parseInt(port);
            }
            catch (NumberFormatException e) {
            }
        }
        if (host != null) {
            this.clusteringAddress = host;
        }
        this.clusteringID = id;
    }

    /**
     * Attributes are applied first and child elements afterwards, so a child autoencode-urls
     * element overrides the attribute of the same name. The cookies attribute turns session
     * cookies off only when it reads 'disabled', in any case. When it is absent, cookies are
     * turned on, replacing any value inherited in reset().
     */
    protected void parseSessionTrackingNode(Node parent) throws InstantiationException {
        String useCookie = XMLUtils.getNodeAttribute(parent, "cookies");
        this.sendSessionCookie = !"disabled".equalsIgnoreCase(useCookie);
        String autoEncodeURLsString = XMLUtils.getNodeAttribute(parent, "autoencode-urls");
        String autoEncodeAbsoluteURLsString = XMLUtils.getNodeAttribute(parent, "autoencode-absolute-urls");
        if (autoEncodeURLsString != null) {
            this.autoEncodeSessionURLs = !"false".equalsIgnoreCase(autoEncodeURLsString);
        }
        if (autoEncodeAbsoluteURLsString != null) {
            this.autoEncodeAbsoluteSessionURLs = "true".equalsIgnoreCase(autoEncodeAbsoluteURLsString);
        }
        // The hostmask text becomes an int through IPAccessRegion.getIP and is written back with
        // getIPString.
        String sessionHostmaskString = XMLUtils.getNodeAttribute(parent, "allowed-hostmask");
        if (sessionHostmaskString != null) {
            this.sessionHostmask = IPAccessRegion.getIP(sessionHostmaskString);
        }
        // A non-numeric max-age is ignored and keeps the previous value.
        if (XMLUtils.getNodeAttribute(parent, "cookie-max-age") != null) {
            try {
                this.sessionCookieMaxAge = Integer.parseInt(XMLUtils.getNodeAttribute(parent, "cookie-max-age"));
            }
            catch (Exception e) {
            }
        }
        // Both fields are assigned whether or not the attributes exist, so a tag without them sets
        // both to null. A cookie-domain child element below can still supply the domain.
        this.sessionCookieDomain = XMLUtils.getNodeAttribute(parent, "cookie-domain");
        this.sessionCookiePath = XMLUtils.getNodeAttribute(parent, "cookie-path");
        NodeList subNodes = parent.getChildNodes();
        if (subNodes != null) {
            for (int i = 0; i < subNodes.getLength(); ++i) {
                Node node = subNodes.item(i);
                String name = node.getNodeName();
                if (name.equals("autoencode-urls")) {
                    this.autoEncodeSessionURLs = !"false".equalsIgnoreCase(XMLUtils.getStringValue(node));
                    continue;
                }
                if (name.equals("autoencode-absolute-urls")) {
                    this.autoEncodeAbsoluteSessionURLs = "true".equalsIgnoreCase(XMLUtils.getStringValue(node));
                    continue;
                }
                // A cookie-max-age child element is accepted but not used; only the attribute sets
                // the age.
                if (name.equals("cookie-max-age")) continue;
                if (name.equals("cookie-domain")) {
                    this.sessionCookieDomain = XMLUtils.getStringValue(node);
                    continue;
                }
                if (!name.equals("session-tracker")) continue;
                this.addSessionTracker(XMLUtils.getNodeAttribute(node, "servlet-name"));
            }
        }
    }

    public synchronized AccessRegionSet getAccessRegionSet() {
        return this.accessRegionSet;
    }

    public synchronized List getSecurityConstraints() {
        if (this.securityConstraints == null) {
            return Collections.EMPTY_LIST;
        }
        return this.securityConstraints;
    }

    /**
     * Returns a new map. Real paths that contain ':/' or are absolute file paths are kept as
     * written. Relative ones are resolved to URL strings against the deployment context when it is
     * separate, otherwise against the application context, and against the archive URL when
     * neither gives one. Real path 'images' becomes the external form of that base resolved with
     * 'images'. Returns null without virtual directories; failures name the virtual path.
     */
    public synchronized Properties getVirtualMappings() throws InstantiationException {
        if (this.virtualMappings != null) {
            Properties properties = new Properties();
            for (Map.Entry entry : this.virtualMappings.entrySet()) {
                try {
                    String realPath = (String)entry.getValue();
                    if (realPath.indexOf(":/") >= 0 || new File(realPath).isAbsolute()) {
                        properties.put(entry.getKey(), realPath);
                        continue;
                    }
                    URL url = this.isSeparateDeploymentContext() ? ContextUtils.getURL(this.getDeploymentContext(), false) : ContextUtils.getURL(this.getContext(), false);
                    if (url == null) {
                        url = this.archive.getURL();
                    }
                    // With the system property http.virtualdirectory.debug set to true, each
                    // resolution is printed to standard output.
                    if ("true".equals(System.getProperty("http.virtualdirectory.debug"))) {
                        System.out.println(new StringBuffer().append("Turning relative virtual directory '").append(realPath).append("' into '").append(ConfigUtils.getURL(url, realPath).toExternalForm()).append("' for virtual path '").append(entry.getKey()).append("'").toString());
                    }
                    properties.put(entry.getKey(), ConfigUtils.getURL(url, realPath).toExternalForm());
                }
                catch (IOException e) {
                    throw new InstantiationException(new StringBuffer().append("Bad real-path attribute value for virtual-path ").append(entry.getKey()).append(": ").append(e.getMessage()).toString());
                }
                catch (InstantiationException e) {
                    throw new InstantiationException(new StringBuffer().append("Bad real-path attribute value for virtual-path ").append(entry.getKey()).append(": ").append(e.getMessage()).toString());
                }
            }
            return properties;
        }
        return null;
    }

    /**
     * Returns the DTD path for the deployment descriptor while the inherited inDeploymentMode flag
     * is set, and the web.xml one otherwise.
     */
    protected String getDTDPath() {
        if (this.inDeploymentMode) {
            return "META-INF/orion-web-9_04.dtd";
        }
        return "META-INF/web-app_2_2.dtd";
    }

    /**
     * Falls back to the component name when no realm-name was configured.
     */
    public synchronized String getRealm() {
        if (this.realmName != null) {
            return this.realmName;
        }
        return this.getName();
    }

    /**
     * Points the descriptor at url, clears it with reset() and stores it, so a newly created
     * descriptor holds only defaults and inherited values. An InstantiationException from setURL
     * is rethrown as IOException with the same message.
     */
    public void create(URL url) throws IOException {
        try {
            this.setURL(url);
        }
        catch (InstantiationException e) {
            throw new IOException(e.getMessage());
        }
        this.reset();
        this.store();
    }

    /**
     * Writes the XML declaration and document type, then the whole deployment descriptor body with
     * no base indentation.
     */
    public void writeOrionConfig(PrintWriter out) throws IOException {
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE orion-web-app PUBLIC \"-//ORACLE//DTD OC4J Web Application 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/orion-web-9_04.dtd\">");
        out.println();
        this.writeOrionXML(out, "");
    }

    /**
     * Writes the web.xml header, then the body through writeXML.
     */
    protected void writeConfig(PrintWriter out) throws IOException {
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/j2ee/dtds/web-app_2_3.dtd\">");
        out.println();
        this.writeXML(out, "");
    }

    /**
     * Writes the locally set web.xml elements in a fixed order; inherited entries are not written.
     * session-config appears only when the timeout differs from 1200. Whole minutes are written as
     * minutes and other values as seconds with an 's' suffix: 1800 gives 30 and 90 gives 90s,
     * which parseSessionConfig reads back to the same values.
     */
    protected void writeXML(PrintWriter out, String indention) throws IOException {
        out.println(new StringBuffer().append(indention).append("<web-app>").toString());
        if (this.icon != null) {
            this.icon.writeXML(out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.getDisplayName() != null) {
            out.println(new StringBuffer().append(indention).append("\t<display-name>").append(XMLUtils.encode(this.getDisplayName())).append("</display-name>").toString());
        }
        if (this.getDescription() != null) {
            out.println(new StringBuffer().append(indention).append("\t<description>").append(XMLUtils.encode(this.getDescription())).append("</description>").toString());
        }
        if (this.distributable) {
            out.println(new StringBuffer().append(indention).append("\t<distributable />").toString());
        }
        if (this.parameters != null) {
            XMLUtils.writeAll(this.parameters, out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.filters != null) {
            XMLUtils.writeAll(this.filters, out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.filterMappings != null) {
            XMLUtils.writeAll(this.filterMappings, out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.listeners != null) {
            XMLUtils.writeAll(this.listeners, out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.servlets != null) {
            XMLUtils.writeAll(this.servlets, out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.jsps != null) {
            XMLUtils.writeAll(this.jsps, out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.servletMappings != null) {
            XMLUtils.writeAll(this.servletMappings, out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.sessionTimeout != 1200) {
            out.println(new StringBuffer().append(indention).append("\t<session-config>").toString());
            if (this.sessionTimeout % 60 == 0) {
                out.println(new StringBuffer().append(indention).append("\t\t<session-timeout>").append(this.sessionTimeout / 60).append("</session-timeout>").toString());
            } else {
                out.println(new StringBuffer().append(indention).append("\t\t<session-timeout>").append(this.sessionTimeout).append("s</session-timeout>").toString());
            }
            out.println(new StringBuffer().append(indention).append("\t</session-config>").toString());
        }
        if (this.mimeMappings != null) {
            XMLUtils.writeAll(this.mimeMappings, out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.welcomeFiles != null) {
            out.println(new StringBuffer().append(indention).append("\t<welcome-file-list>").toString());
            XMLUtils.writeStrings(this.welcomeFiles, "welcome-file", out, new StringBuffer().append(indention).append("\t\t").toString());
            out.println(new StringBuffer().append(indention).append("\t</welcome-file-list>").toString());
        }
        if (this.errorPages != null) {
            XMLUtils.writeAll(this.errorPages, out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.tagLibraries != null) {
            XMLUtils.writeAll(this.tagLibraries, out, "\t");
        }
        if (this.resourceReferences != null) {
            XMLUtils.writeAll(this.resourceReferences, out, "\t");
        }
        if (this.resourceEnvironmentReferences != null) {
            XMLUtils.writeAll(this.resourceEnvironmentReferences, out, "\t");
        }
        if (this.securityConstraints != null) {
            XMLUtils.writeAll(this.securityConstraints, out, "\t");
        }
        // authMethod starts at 1, so a login-config with BASIC is written by default. An
        // authMethod of 0 leaves the element out unless a realm name exists.
        if (this.authMethod != 0 || this.realmName != null) {
            out.println("\t<login-config>");
            if (this.authMethod != 0) {
                if (this.authMethod == 1) {
                    out.println(new StringBuffer().append(indention).append("\t\t<auth-method>BASIC</auth-method>").toString());
                } else if (this.authMethod == 8) {
                    out.println(new StringBuffer().append(indention).append("\t\t<auth-method>CLIENT-CERT</auth-method>").toString());
                } else if (this.authMethod == 2) {
                    out.println(new StringBuffer().append(indention).append("\t\t<auth-method>DIGEST</auth-method>").toString());
                } else if (this.authMethod == 4) {
                    out.println(new StringBuffer().append(indention).append("\t\t<auth-method>FORM</auth-method>").toString());
                }
            }
            if (this.realmName != null) {
                out.println(new StringBuffer().append(indention).append("\t\t<realm-name>").append(XMLUtils.encode(this.realmName)).append("</realm-name>").toString());
            }
            if (this.formErrorPage != null || this.formLoginPage != null) {
                out.println(new StringBuffer().append(indention).append("\t\t<form-login-config>").toString());
                if (this.formLoginPage != null) {
                    out.println(new StringBuffer().append(indention).append("\t\t\t<form-login-page>").append(XMLUtils.encode(this.formLoginPage)).append("</form-login-page>").toString());
                }
                if (this.formErrorPage != null) {
                    out.println(new StringBuffer().append(indention).append("\t\t\t<form-error-page>").append(XMLUtils.encode(this.formErrorPage)).append("</form-error-page>").toString());
                }
                out.println("\t\t</form-login-config>");
            }
            out.println("\t</login-config>");
        }
        if (this.ssoAuth) {
            out.println("\t\t<login-config-props>");
            out.println("\t\t\t<auth-method>SSO</auth-method>");
            out.println("\t\t</login-config-props>");
        }
        if (this.securityRoles != null) {
            XMLUtils.writeAll(this.securityRoles, out, "\t");
        }
        if (this.environmentEntries != null) {
            XMLUtils.writeAll(this.environmentEntries, out, "\t");
        }
        if (this.ejbReferences != null) {
            // Sorts the stored list in place, so writing changes the order that getEJBReferences
            // returns afterwards. The references must be mutually comparable.
            Collections.sort(this.ejbReferences);
            XMLUtils.writeAll(this.ejbReferences, out, "\t");
        }
        out.println("</web-app>");
    }

    /**
     * Builds the root element's attributes, one per line. Inherited values are written only when
     * they differ from the parent's or, at the root, from their usual default. default-buffer-size
     * is left out at 2048 on the root and written as 4096 if that was set.
     */
    public String getOrionRootAttributes(String indention) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer().append(indention).append("\tdeployment-version=\"").append("10.1.2.0.2").append("\"\n").toString());
        if (this.development) {
            buffer.append(new StringBuffer().append(indention).append("\tdevelopment=\"").append(this.development).append("\"\n").toString());
        }
        if (this.sourceDirectory != null) {
            buffer.append(new StringBuffer().append(indention).append("\tsource-directory=\"").append(XMLUtils.encode(this.sourceDirectory)).append("\"\n").toString());
        }
        if (this.parent != null && this.defaultBufferSize != this.parent.defaultBufferSize || this.parent == null && this.defaultBufferSize != 2048) {
            buffer.append(new StringBuffer().append(indention).append("\tdefault-buffer-size=\"").append(this.defaultBufferSize).append("\"\n").toString());
        }
        if (this.persistenceURLPath != null) {
            buffer.append(new StringBuffer().append(indention).append("\tpersistence-path=\"").append(XMLUtils.encode(this.persistenceURLPath)).append("\"\n").toString());
        }
        // A charset equal to the parent's is left out, so the child keeps inheriting it.
        if (this.defaultCharSet != null && (this.parent == null || !this.defaultCharSet.equals(this.parent.defaultCharSet))) {
            buffer.append(new StringBuffer().append(indention).append("\tdefault-charset=\"").append(XMLUtils.encode(this.defaultCharSet)).append("\"\n").toString());
        }
        if (this.jspTimeout != 0) {
            buffer.append(new StringBuffer().append(indention).append("\tjsp-timeout=\"").append(this.jspTimeout).append("\"\n").toString());
        }
        if (this.secureVersion != null) {
            buffer.append(new StringBuffer().append(indention).append("\tsecure-version=\"").append(this.secureVersion).append("\"").toString());
        }
        if (this.jspCacheURLPath != null) {
            buffer.append(new StringBuffer().append(indention).append("\tjsp-cache-directory=\"").append(XMLUtils.encode(this.jspCacheURLPath)).append("\"\n").toString());
        }
        if (this.jspCacheTlds != null) {
            buffer.append(new StringBuffer().append(indention).append("\tjsp-cache-tlds=\"").append(this.jspCacheTlds).append("\"\n").toString());
        }
        // With a parent, the flag is written when it differs; at the root, only when false, which
        // is not reset()'s value of true.
        if (this.parent != null ? this.parent.jspPrintNull != this.jspPrintNull : !this.jspPrintNull) {
            buffer.append(new StringBuffer().append(indention).append("\tjsp-print-null=\"").append(this.jspPrintNull).append("\"\n").toString());
        }
        if (this.parent != null ? this.parent.simpleJspMapping != this.simpleJspMapping : this.simpleJspMapping) {
            buffer.append(new StringBuffer().append(indention).append("\tsimple-jsp-mapping=\"").append(this.simpleJspMapping).append("\"\n").toString());
        }
        if (this.parent != null ? this.parent.enableJspDispatcherShortCut != this.enableJspDispatcherShortCut : !this.enableJspDispatcherShortCut) {
            buffer.append(new StringBuffer().append(indention).append("\tenable-jsp-dispatcher-shortcut=\"").append(this.enableJspDispatcherShortCut).append("\"\n").toString());
        }
        // Written whenever non-null, and reset() sets './temp', so the attribute normally appears.
        if (this.temporaryDirectoryString != null) {
            buffer.append(new StringBuffer().append(indention).append("\ttemporary-directory=\"").append(XMLUtils.encode(this.temporaryDirectoryString)).append("\"\n").toString());
        }
        if (this.parent != null ? this.parent.retrieveLocaleFromUser != this.retrieveLocaleFromUser : this.retrieveLocaleFromUser) {
            buffer.append(new StringBuffer().append(indention).append("\tget-locale-from-user=\"").append(this.retrieveLocaleFromUser).append("\"\n").toString());
        }
        if (this.parent != null ? this.parent.autoJoinSession != this.autoJoinSession : this.autoJoinSession) {
            buffer.append(new StringBuffer().append(indention).append("\tautojoin-session=\"").append(this.autoJoinSession).append("\"\n").toString());
        }
        if (this.parent != null ? this.directoryBrowsingAllowed != this.parent.directoryBrowsingAllowed : this.directoryBrowsingAllowed) {
            buffer.append(new StringBuffer().append(indention).append("\tdirectory-browsing=\"").append(this.directoryBrowsingAllowed ? "allow" : "deny").append("\"\n").toString());
        }
        if (this.parent != null ? this.autoReloadDynamicPages != this.parent.autoReloadDynamicPages : !this.autoReloadDynamicPages) {
            buffer.append(new StringBuffer().append(indention).append("\tautoreload-jsp-pages=\"").append(this.autoReloadDynamicPages).append("\"\n").toString());
        }
        if (this.parent != null ? this.internationalizeResources != this.parent.internationalizeResources : !this.internationalizeResources) {
            buffer.append(new StringBuffer().append(indention).append("\tinternationalize-resources=\"").append(this.internationalizeResources).append("\"\n").toString());
        }
        // At the root the default MIME type is always written.
        if (this.parent == null || !this.parent.getDefaultContentType().equals(this.getDefaultContentType())) {
            buffer.append(new StringBuffer().append(indention).append("\tdefault-mime-type=\"").append(XMLUtils.encode(this.getDefaultContentType())).append("\"\n").toString());
        }
        if (this.parent != null ? this.logCompilationErrors != this.parent.logCompilationErrors : this.logCompilationErrors) {
            buffer.append(new StringBuffer().append(indention).append("\tlog-compilation-errors=\"").append(this.logCompilationErrors).append("\"\n").toString());
        }
        if (this.parent != null ? this.storeSourceUsingClassName != this.parent.storeSourceUsingClassName : this.storeSourceUsingClassName) {
            buffer.append(new StringBuffer().append(indention).append("\tstore-source-by-classname=\"").append(this.storeSourceUsingClassName).append("\"\n").toString());
        }
        // Only a standalone application without a naming context records its document root.
        if (this.documentRoot != null && !this.packaged && this.getContext() == null) {
            buffer.append(new StringBuffer().append(indention).append("\tdocument-root=\"").append(XMLUtils.encode(this.documentRoot)).append("\"\n").toString());
        }
        if (this.servletDirectory != null) {
            buffer.append(new StringBuffer().append(indention).append("\tservlet-webdir=\"").append(XMLUtils.encode(this.servletDirectory)).append("\"\n").toString());
        }
        return buffer.toString();
    }

    /**
     * Writes the server-specific descriptor. The root element carries getOrionRootAttributes,
     * followed by classpath entries, runtime values of context params, mapping and tracking
     * elements, class-loader settings and reference mappings. The web.xml content is embedded when
     * there is no naming context, and extension providers write their own elements last.
     */
    public void writeOrionXML(PrintWriter out, String indention) throws IOException {
        out.println(new StringBuffer().append(indention).append("<orion-web-app\n").append(this.getOrionRootAttributes(indention)).append(indention).append(">").toString());
        if (this.privateRelativeClasspaths != null) {
            for (int i = 0; i < this.privateRelativeClasspaths.size(); ++i) {
                out.println(new StringBuffer().append(indention).append("\t<classpath path=\"").append(XMLUtils.encode((String)this.privateRelativeClasspaths.get(i))).append("\" />").toString());
            }
        }
        if (this.parameters != null) {
            for (int i = 0; i < this.parameters.size(); ++i) {
                ContextParam entry = (ContextParam)this.parameters.get(i);
                // Only parameters that carry a runtime value are written; plain web.xml values
                // stay in web.xml.
                if (!entry.hasRuntimeValue()) continue;
                entry.writeOrionXML(out, new StringBuffer().append(indention).append("\t").toString());
            }
        }
        if (this.mimeMappingsPath != null) {
            out.println(new StringBuffer().append(indention).append("\t<mime-mappings path=\"").append(XMLUtils.encode(this.mimeMappingsPath)).append("\" />").toString());
        }
        if (this.virtualMappings != null) {
            XMLUtils.writeCompressedMap(this.virtualMappings, "virtual-directory", out, "virtual-path", "real-path", new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.accessRegionSet != null) {
            this.accessRegionSet.writeXML(out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.clustered) {
            out.print(new StringBuffer().append(indention).append("\t<cluster-config").toString());
            if (this.clusteringID != 0) {
                out.print(new StringBuffer().append(" id=\"").append(this.clusteringID).append("\"").toString());
            }
            if (this.clusteringAddress != null) {
                out.print(new StringBuffer().append(" host=\"").append(XMLUtils.encode(this.clusteringAddress)).append("\"").toString());
            }
            if (this.clusteringPort != 0) {
                out.print(new StringBuffer().append(" port=\"").append(this.clusteringPort).append("\"").toString());
            }
            // Written at the root when true, and in a child when it differs from the parent.
            if (this.parent == null ? this.broadcastSessionsEveryRequest : this.broadcastSessionsEveryRequest != this.parent.broadcastSessionsEveryRequest) {
                out.print(new StringBuffer().append(" update-attributes-every-request=\"").append(this.broadcastSessionsEveryRequest).append("\"").toString());
            }
            out.println(" />");
        }
        if (this.servletChainings != null) {
            XMLUtils.writeCompressedMap(this.servletChainings, "servlet-chaining", out, "mime-type", "servlet-name", new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.requestTrackerServlets != null) {
            XMLUtils.writeAttributeTags(this.requestTrackerServlets, "request-tracker", "servlet-name", out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.expirationSettings != null) {
            XMLUtils.writeAll(this.expirationSettings, out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.isSSOOptOut) {
            out.println(new StringBuffer().append(indention).append("\t<mod-osso opt-out=\"true\" />").toString());
        }
        if (this.filterServlets != null) {
            XMLUtils.writeCompressedMap(this.filterServlets, "servlet-filter", out, "url-pattern", "servlet-name", new StringBuffer().append(indention).append("\t").toString());
        }
        // The session-tracking element is written when a cookie, encoding or hostmask setting
        // differs from the parent or root default, or when a cookie domain, cookie path or tracker
        // is set. Each attribute inside repeats its own test.
        if ((this.parent != null ? this.sendSessionCookie != this.parent.sendSessionCookie : !this.sendSessionCookie) || (this.parent != null ? this.autoEncodeSessionURLs != this.parent.autoEncodeSessionURLs : !this.autoEncodeSessionURLs) || (this.parent != null ? this.autoEncodeAbsoluteSessionURLs != this.parent.autoEncodeAbsoluteSessionURLs : this.autoEncodeAbsoluteSessionURLs) || (this.parent != null ? this.sessionHostmask != this.parent.sessionHostmask : this.sessionHostmask != 0) || this.sessionCookieDomain != null || this.sessionCookiePath != null || this.sessionTrackerServlets != null && !this.sessionTrackerServlets.isEmpty()) {
            out.print(new StringBuffer().append(indention).append("\t<session-tracking").toString());
            if (this.parent != null ? this.sendSessionCookie != this.parent.sendSessionCookie : !this.sendSessionCookie) {
                out.print(new StringBuffer().append(" cookies=\"").append(this.sendSessionCookie ? "enabled" : "disabled").append("\"").toString());
            }
            if (this.parent != null ? this.autoEncodeSessionURLs != this.parent.autoEncodeSessionURLs : !this.autoEncodeSessionURLs) {
                out.print(new StringBuffer().append(" autoencode-urls=\"").append(this.autoEncodeSessionURLs).append("\"").toString());
            }
            if (this.parent != null ? this.autoEncodeAbsoluteSessionURLs != this.parent.autoEncodeAbsoluteSessionURLs : this.autoEncodeAbsoluteSessionURLs) {
                out.print(new StringBuffer().append(" autoencode-absolute-urls=\"").append(this.autoEncodeAbsoluteSessionURLs).append("\"").toString());
            }
            if (this.parent != null ? this.sessionHostmask != this.parent.sessionHostmask : this.sessionHostmask != 0) {
                out.print(new StringBuffer().append(" allowed-hostmask=\"").append(IPAccessRegion.getIPString(this.sessionHostmask)).append("\"").toString());
            }
            if (this.sessionCookieDomain != null) {
                out.print(new StringBuffer().append(" cookie-domain=\"").append(XMLUtils.encode(this.sessionCookieDomain)).append("\"").toString());
            }
            if (this.sessionCookiePath != null) {
                out.print(new StringBuffer().append(" cookie-path=\"").append(XMLUtils.encode(this.sessionCookiePath)).append("\"").toString());
            }
            // With trackers the element gets a body of session-tracker children; otherwise it is
            // closed inline.
            if (this.sessionTrackerServlets != null) {
                out.println(">");
                XMLUtils.writeAttributeTags(this.sessionTrackerServlets, "session-tracker", "servlet-name", out, new StringBuffer().append(indention).append("\t\t").toString());
                out.println(new StringBuffer().append(indention).append("\t</session-tracking>").toString());
            } else {
                out.println(" />");
            }
        }
        if (this.securityFilterProperties != null) {
            // A null indent counts as empty when working out the nested indent width.
            new JAZNWebAppConfig(this.securityFilterProperties).writeXML(indention == null ? 2 : indention.length() + 2, out);
        }
        // When both class-loader settings are unset, a commented-out example is written. Otherwise
        // only the settings that are set appear, each as true or false.
        if (this.searchLocalClassesFirst == 0 && this.includeWarManifestClassPath == 0) {
            out.println(new StringBuffer().append(indention).append("\t<!-- Uncomment this element to control web application class loader behavior.").toString());
            out.println(new StringBuffer().append(indention).append("\t\t<web-app-class-loader search-local-classes-first=\"true\"  include-war-manifest-class-path=\"true\" />").toString());
            out.println(new StringBuffer().append(indention).append("\t-->").toString());
        } else {
            out.print(new StringBuffer().append(indention).append("\t<web-app-class-loader").toString());
            if (this.searchLocalClassesFirst != 0) {
                out.print(" search-local-classes-first=\"");
                out.print(this.searchLocalClassesFirst == 1);
                out.print("\"");
            }
            if (this.includeWarManifestClassPath != 0) {
                out.print(" include-war-manifest-class-path=\"");
                out.print(this.includeWarManifestClassPath == 1);
                out.print("\"");
            }
            out.println(" />");
        }
        if (!this.authenticateOnDispatch) {
            out.print(new StringBuffer().append(indention).append("\t<authenticate-on-dispatch value=\"false\">").toString());
            out.print(new StringBuffer().append(indention).append("\t</authenticate-on-dispatch>").toString());
        }
        if (this.resourceReferences != null) {
            Iterator iterator = this.resourceReferences.iterator();
            while (iterator.hasNext()) {
                ((ResourceReference)iterator.next()).writeOrionXML(out, "\t");
            }
        }
        if (this.resourceEnvironmentReferences != null) {
            Iterator iterator = this.resourceEnvironmentReferences.iterator();
            while (iterator.hasNext()) {
                ((ResourceEnvironmentReference)iterator.next()).writeOrionXML(out, "\t");
            }
        }
        if (this.securityRoles != null) {
            Iterator iterator = this.securityRoles.iterator();
            while (iterator.hasNext()) {
                SecurityRole securityRole = (SecurityRole)iterator.next();
                securityRole.writeOrionXML(out, new StringBuffer().append(indention).append("\t").toString());
            }
        }
        // Goes through getEnvironmentEntries, so an empty list simply writes nothing; only entries
        // with a runtime value are written.
        List environmentEntries = this.getEnvironmentEntries();
        for (int i = 0; i < environmentEntries.size(); ++i) {
            EnvironmentEntry entry = (EnvironmentEntry)environmentEntries.get(i);
            if (!entry.hasRuntimeValue()) continue;
            entry.writeOrionXML(out, new StringBuffer().append(indention).append("\t").toString());
        }
        if (this.ejbReferences != null) {
            Iterator iterator = this.ejbReferences.iterator();
            while (iterator.hasNext()) {
                ((EJBReference)iterator.next()).writeOrionXML(out, new StringBuffer().append(indention).append("\t").toString());
            }
        }
        if (this.mimeMappings != null) {
            Iterator iterator = this.mimeMappings.iterator();
            while (iterator.hasNext()) {
                MimeMapping mapping = (MimeMapping)iterator.next();
                // Only mappings with a request handler carry deployment data worth writing here.
                if (mapping.getRequestHandler() == null) continue;
                mapping.writeDeploymentXML(out, new StringBuffer().append(indention).append("\t").toString());
            }
        }
        // With no naming context the web.xml content is embedded inside this document.
        if (this.getContext() == null) {
            this.writeXML(out, "\t");
        }
        // Extension providers write last, matching the first chance they get in
        // parseDeploymentMainNode.
        if (ApplicationServer.serverExtensionProviders != null) {
            for (int i = 0; i < ApplicationServer.serverExtensionProviders.length; ++i) {
                ApplicationServer.serverExtensionProviders[i].writeHttpApplicationMainNodes(this, out, new StringBuffer().append(indention).append("\t").toString());
            }
        }
        out.println(new StringBuffer().append(indention).append("</orion-web-app>").toString());
    }

    /**
     * Accepts only web-app or orion-web-app as the root element name.
     */
    public void verifyDocumentType(String name) throws InstantiationException {
        if (!(name.equals("web-app") || name.equals("orion-web-app"))) {
            throw new InstantiationException(new StringBuffer().append(this.getName()).append(" contained a ").append(name).append(" file, not an orion-web-app or a web-app file as expected").toString());
        }
    }

    /**
     * Resolves temporaryDirectoryString against the deployment URL on first use and caches the
     * File; any failure falls back to ./temp. Once a File is cached, setTemporaryDirectoryPath
     * changes only the string, not the File returned here.
     */
    public synchronized File getTemporaryDirectory() {
        if (this.temporaryDirectory == null) {
            try {
                this.temporaryDirectory = new File(ConfigUtils.getURL(this.getDeploymentURL(), this.temporaryDirectoryString).getFile());
            }
            catch (Throwable e) {
                this.temporaryDirectory = new File("./temp");
            }
        }
        return this.temporaryDirectory;
    }

    public synchronized String getTemporaryDirectoryPath() {
        return this.temporaryDirectoryString;
    }

    public synchronized void setTemporaryDirectoryPath(String path) {
        this.temporaryDirectoryString = path;
    }

    public synchronized void setJSPCacheDirectory(String path) {
        this.jspCacheURLPath = path;
    }

    /**
     * Local entries only; environment entries are not inherited from the parent.
     */
    public synchronized List getEnvironmentEntries() {
        if (this.environmentEntries == null) {
            return Collections.EMPTY_LIST;
        }
        return this.environmentEntries;
    }

    public synchronized List getResourceReferences() {
        if (this.resourceReferences == null) {
            return Collections.EMPTY_LIST;
        }
        return this.resourceReferences;
    }

    public synchronized List getResourceEnvironmentReferences() {
        if (this.resourceEnvironmentReferences == null) {
            return Collections.EMPTY_LIST;
        }
        return this.resourceEnvironmentReferences;
    }

    /**
     * No property change event fires here, unlike addEJBReference.
     */
    public synchronized void addResourceReference(ResourceReference reference) {
        if (this.resourceReferences == null) {
            this.resourceReferences = new ArrayList();
        }
        this.resourceReferences.add(reference);
    }

    public synchronized void addResourceEnvironmentReference(ResourceEnvironmentReference reference) {
        if (this.resourceEnvironmentReferences == null) {
            this.resourceEnvironmentReferences = new ArrayList();
        }
        this.resourceEnvironmentReferences.add(reference);
    }

    /**
     * Returns quietly when the list was never created; no event fires.
     */
    public synchronized void removeResourceReference(ResourceReference reference) {
        if (this.resourceReferences == null) {
            return;
        }
        this.resourceReferences.remove(reference);
    }

    public synchronized void removeResourceEnvironmentReference(ResourceEnvironmentReference reference) {
        if (this.resourceEnvironmentReferences == null) {
            return;
        }
        this.resourceEnvironmentReferences.remove(reference);
    }

    public synchronized List getSecurityRoles() {
        if (this.securityRoles == null) {
            return Collections.EMPTY_LIST;
        }
        return this.securityRoles;
    }

    public SecurityRole getSecurityRole(String name) {
        return this.getSecurityRole(name, true);
    }

    /**
     * Finds a local role by name. When getParent is true and the archive has a role of the same
     * name, the archive's role is returned instead. A name not defined locally gives null even
     * when the archive defines it.
     */
    public synchronized SecurityRole getSecurityRole(String name, boolean getParent) {
        if (this.securityRoles == null) {
            return null;
        }
        for (int i = 0; i < this.securityRoles.size(); ++i) {
            SecurityRole role;
            SecurityRole parentRole;
            role = (SecurityRole)this.securityRoles.get(i);
            if (!role.getName().equals(name)) continue;
            if (getParent) {
                parentRole = this.archive == null ? null : this.archive.getSecurityRole(name);
                if (parentRole != null) {
                    return parentRole;
                }
            }
            return role;
        }
        return null;
    }

    public synchronized void addSecurityRole(SecurityRole role) {
        if (this.securityRoles == null) {
            this.securityRoles = new ArrayList();
        }
        this.securityRoles.add(role);
        this.firePropertyChangeEvent("securityRoles", null, role);
    }

    public synchronized void addEnvironmentEntry(EnvironmentEntry entry) {
        if (this.environmentEntries == null) {
            this.environmentEntries = new ArrayList();
        }
        this.environmentEntries.add(entry);
        this.firePropertyChangeEvent("environmentEntries", null, entry);
    }

    /**
     * The list must exist and pos must be in range; the removed entry is reported as the old
     * value.
     */
    public synchronized void removeEnvironmentEntry(int pos) {
        this.firePropertyChangeEvent("environmentEntries", this.environmentEntries.remove(pos), null);
    }

    public synchronized List getEJBReferences() {
        if (this.ejbReferences == null) {
            return Collections.EMPTY_LIST;
        }
        return this.ejbReferences;
    }

    public synchronized String getFormLoginPage() {
        return this.formLoginPage;
    }

    /**
     * Falls back to the login page when no error page was configured.
     */
    public synchronized String getFormErrorPage() {
        if (this.formErrorPage == null) {
            return this.formLoginPage;
        }
        return this.formErrorPage;
    }

    public synchronized int getAuthMethod() {
        return this.authMethod;
    }

    public synchronized int getSessionTimeout() {
        return this.sessionTimeout;
    }

    public synchronized void addEJBReference(EJBReference reference) {
        if (this.ejbReferences == null) {
            this.ejbReferences = new ArrayList();
        }
        this.ejbReferences.add(reference);
        this.firePropertyChangeEvent("ejbReferences", null, reference);
    }

    /**
     * Fires an event only when the reference was actually in the list.
     */
    public synchronized void removeEJBReference(EJBReference reference) {
        if (this.ejbReferences == null) {
            return;
        }
        if (this.ejbReferences.remove(reference)) {
            this.firePropertyChangeEvent("ejbReferences", reference, null);
        }
    }

    /**
     * Returns quietly when no constraints exist, but an out-of-range pos still throws from
     * List.remove.
     */
    public synchronized void removeSecurityConstraint(int pos) {
        if (this.securityConstraints == null) {
            return;
        }
        SecurityConstraint constraint = (SecurityConstraint)this.securityConstraints.remove(pos);
        this.firePropertyChangeEvent("securityConstraints", constraint, null);
    }

    public synchronized void addSecurityConstraint(SecurityConstraint constraint) {
        if (this.securityConstraints == null) {
            this.securityConstraints = new ArrayList();
        }
        this.securityConstraints.add(constraint);
        this.firePropertyChangeEvent("securityConstraints", null, constraint);
    }

    /**
     * Affects the document and resource roots only when reset() runs afterwards. While set, a
     * document-root attribute during parsing is an error.
     */
    public synchronized void setPackaged(boolean packaged) {
        this.packaged = packaged;
    }

    public synchronized URL getPersistenceURL() {
        return this.persistenceURL;
    }

    public synchronized String getPersistencePath() {
        return this.persistenceURLPath;
    }

    public synchronized void setPersistencePath(String path) {
        this.persistenceURLPath = path;
    }

    public synchronized URL getJSPCacheDirectoryURL() {
        return this.jspCacheURL;
    }

    public synchronized String getJspCacheTlds() {
        return this.jspCacheTlds;
    }

    public synchronized String getTaglibLocations() {
        return this.jspTaglibLocations;
    }

    public synchronized TldCache getTldCache() {
        return this.tldCache;
    }

    public synchronized void setTldCache(TldCache tldCache) {
        this.tldCache = tldCache;
    }

    public synchronized boolean getJspPrintNull() {
        return this.jspPrintNull;
    }

    public synchronized boolean getSimpleJspMapping() {
        return this.simpleJspMapping;
    }

    public synchronized boolean getEnableJSPDispatcherShortCut() {
        return this.enableJspDispatcherShortCut;
    }

    public synchronized String getJSPCacheDirectoryPath() {
        return this.jspCacheURLPath;
    }

    public synchronized boolean isDevelopment() {
        return this.development;
    }

    public synchronized void setDevelopment(boolean development) {
        this.development = development;
    }

    public synchronized void setAutoReloadDynamicPages(boolean reload) {
        this.autoReloadDynamicPages = reload;
    }

    public synchronized void setAutoReloadBeans(boolean reload) {
        this.autoReloadBeans = reload;
    }

    public synchronized List getTagLibraries() {
        if (this.tagLibraries == null) {
            return Collections.EMPTY_LIST;
        }
        return this.tagLibraries;
    }

    public synchronized void addTagLibrary(TagLibraryUse lib) {
        if (this.tagLibraries == null) {
            this.tagLibraries = new ArrayList();
        }
        this.tagLibraries.add(lib);
        this.firePropertyChangeEvent("taglibs", null, lib);
    }

    /**
     * reset() reads this flag, so it must change before reset for the document-root default to
     * follow.
     */
    public void setWARed(boolean wared) {
        this.wared = wared;
    }

    public boolean isWARed() {
        return this.wared;
    }

    public synchronized boolean getRetrieveLocaleFromUser() {
        return this.retrieveLocaleFromUser;
    }

    public synchronized boolean getInternationalizeResources() {
        return this.internationalizeResources;
    }

    public String getShortName() {
        return this.shortName;
    }

    /**
     * Returns the first local reference with an equal name; the parent is not searched.
     */
    public synchronized EJBReference getEJBReference(String name) {
        if (this.ejbReferences == null) {
            return null;
        }
        Iterator iterator = this.ejbReferences.iterator();
        while (iterator.hasNext()) {
            EJBReference reference = (EJBReference)iterator.next();
            if (!reference.getName().equals(name)) continue;
            return reference;
        }
        return null;
    }

    public synchronized int getJSPTimeout() {
        return this.jspTimeout;
    }

    public synchronized void setJSPTimeout(int timeout) {
        this.jspTimeout = timeout;
    }

    public synchronized ResourceReference getResourceReference(String name) {
        if (this.resourceReferences == null) {
            return null;
        }
        Iterator iterator = this.resourceReferences.iterator();
        while (iterator.hasNext()) {
            ResourceReference reference = (ResourceReference)iterator.next();
            if (!reference.getName().equals(name)) continue;
            return reference;
        }
        return null;
    }

    public synchronized ResourceEnvironmentReference getResourceEnvironmentReference(String name) {
        if (this.resourceEnvironmentReferences == null) {
            return null;
        }
        Iterator iterator = this.resourceEnvironmentReferences.iterator();
        while (iterator.hasNext()) {
            ResourceEnvironmentReference reference = (ResourceEnvironmentReference)iterator.next();
            if (!reference.getName().equals(name)) continue;
            return reference;
        }
        return null;
    }

    public String getAssemblyDescriptorPath() {
        return "WEB-INF/web.xml";
    }

    public String getDeploymentDescriptorPath() {
        return "orion-web.xml";
    }

    public String getDefaultDeploymentSubname() {
        return "WEB-INF";
    }

    /**
     * The display-name of web.xml, null when it has none.
     */
    public String getDisplayNameOnly() {
        return super.getDisplayName();
    }

    public boolean isPackaged() {
        return this.packaged;
    }

    public boolean getSendSessionCookie() {
        return this.sendSessionCookie;
    }

    public synchronized void addContextParameter(ContextParam parameter) {
        if (this.parameters == null) {
            this.parameters = new ArrayList();
        }
        this.parameters.add(parameter);
    }

    /**
     * Returns the first match. For a child this can be an entry copied from the parent, even when
     * the child defines the same name later.
     */
    public synchronized ContextParam getContextParameter(String name) {
        if (this.parameters == null) {
            return null;
        }
        Iterator iterator = this.parameters.iterator();
        while (iterator.hasNext()) {
            ContextParam param = (ContextParam)iterator.next();
            if (!param.getName().equals(name)) continue;
            return param;
        }
        return null;
    }

    /**
     * Indexes the combined list, in which inherited copies come before the child's own parameters.
     */
    public synchronized ContextParam getContextParameter(int index) {
        if (this.parameters == null) {
            return null;
        }
        return (ContextParam)this.parameters.get(index);
    }

    public synchronized int getContextParameterCount() {
        if (this.parameters == null) {
            return 0;
        }
        return this.parameters.size();
    }

    public synchronized void setAuthMethod(int authMethod) {
        this.authMethod = authMethod;
    }

    public synchronized EnvironmentEntry getEnvironmentEntry(String name) {
        if (this.environmentEntries == null) {
            return null;
        }
        Iterator iterator = this.environmentEntries.iterator();
        while (iterator.hasNext()) {
            EnvironmentEntry entry = (EnvironmentEntry)iterator.next();
            if (!entry.getName().equals(name)) continue;
            return entry;
        }
        return null;
    }

    public synchronized void setClustered(boolean clustered) {
        this.clustered = clustered;
    }

    /**
     * A position at or past the end appends through addWelcomeFile and fires an event; an existing
     * position is overwritten without one. With two files, pos 5 appends a third.
     */
    public synchronized void setWelcomeFile(int pos, String name) {
        if (this.welcomeFiles == null) {
            this.welcomeFiles = new ArrayList();
        }
        if (pos >= this.welcomeFiles.size()) {
            this.addWelcomeFile(name);
        } else {
            this.welcomeFiles.set(pos, name);
        }
    }

    /**
     * Stored as is in the seconds-based sessionTimeout; no unit conversion happens here.
     */
    public void setSessionTimeout(int timeout) {
        this.sessionTimeout = timeout;
    }

    public synchronized void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public synchronized void setFormLoginPage(String loginPage) {
        this.formLoginPage = loginPage;
    }

    public synchronized void setFormErrorPage(String errorPage) {
        this.formErrorPage = errorPage;
    }

    public synchronized void removeTagLib(int pos) {
        this.firePropertyChangeEvent("taglibs", this.tagLibraries.remove(pos), null);
    }

    public synchronized void removeServletMapping(int pos) {
        this.firePropertyChangeEvent("servletMappings", this.servletMappings.remove(pos), null);
    }

    public synchronized void removeFilterMapping(int pos) {
        this.firePropertyChangeEvent("filterMappings", this.filterMappings.remove(pos), null);
    }

    public synchronized void removeMimeMapping(int pos) {
        this.firePropertyChangeEvent("mimeMappings", this.mimeMappings.remove(pos), null);
    }

    public synchronized int getDefaultBufferSize() {
        return this.defaultBufferSize;
    }

    /**
     * Negative sizes are clamped, so -1 becomes 0.
     */
    public synchronized void setDefaultBufferSize(int size) {
        if (size < 0) {
            size = 0;
        }
        this.defaultBufferSize = size;
    }

    /**
     * Resolves source-directory against the application URL; returns null when none is configured.
     */
    public synchronized URL getSourceURL() throws IOException {
        if (this.sourceDirectory != null) {
            return ConfigUtils.getURL(this.getURL(), this.sourceDirectory);
        }
        return null;
    }

    public synchronized String getDefaultCharSet() {
        return this.defaultCharSet;
    }

    public synchronized void setDefaultCharSet(String charset) {
        this.defaultCharSet = charset;
    }

    /**
     * Fires a removal event even when the role was not in the list.
     */
    public synchronized void removeSecurityRole(SecurityRole role) {
        if (this.securityRoles == null) {
            return;
        }
        this.securityRoles.remove(role);
        this.firePropertyChangeEvent("securityRoles", role, null);
    }

    /**
     * Searches local filters, then the parent chain; returns null when no level defines the name.
     */
    public synchronized FilterDescriptor getFilter(String name) {
        if (this.filters != null) {
            for (int i = 0; i < this.filters.size(); ++i) {
                FilterDescriptor filter = (FilterDescriptor)this.filters.get(i);
                if (!filter.getName().equals(name)) continue;
                return filter;
            }
        }
        if (this.parent != null) {
            return this.parent.getFilter(name);
        }
        return null;
    }

    public synchronized boolean getReplicateServletContext() {
        return this.replicateServletContext;
    }

    public synchronized boolean isDistributable() {
        return this.distributable;
    }

    public synchronized boolean getBroadcastSessionsEveryRequest() {
        return this.broadcastSessionsEveryRequest;
    }

    public int getSessionHostmask() {
        return this.sessionHostmask;
    }

    public String getSecureVersion() {
        return this.secureVersion;
    }

    public void setSessionCookieDomain(String domain) {
        this.sessionCookieDomain = domain;
    }

    public void setSessionCookiePath(String path) {
        this.sessionCookiePath = path;
    }

    public void setSessionCookieMaxAge(int age) {
        this.sessionCookieMaxAge = age;
    }

    public void setClusteringAddress(String address) {
        this.clusteringAddress = address;
    }

    /**
     * Zero or negative ports become 9127. A port set here therefore never reads as unset, and
     * getClusterPort will not consult the parent.
     */
    public void setClusteringPort(int port) {
        if (port <= 0) {
            port = 9127;
        }
        this.clusteringPort = port;
    }

    public void setClusteringID(long id) {
        this.clusteringID = id;
    }

    /**
     * Renders web.xml into a string through an in-memory stream, using the platform default
     * charset. An IOException is printed and null returned.
     */
    public final String getdeploymentDescriptor() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bout);
            this.writeConfig(pw);
            pw.flush();
            return bout.toString();
        }
        catch (IOException iox) {
            iox.printStackTrace();
            return null;
        }
    }

    /**
     * Same as getdeploymentDescriptor, but for the server-specific descriptor.
     */
    public final String getproprietaryDeploymentDescriptor() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bout);
            this.writeOrionConfig(pw);
            pw.flush();
            return bout.toString();
        }
        catch (IOException iox) {
            iox.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the archive for the web module registered under shortName and returns its context root.
     * Any failure, including a null archive or module, prints the trace and returns an empty
     * string.
     */
    public final String getWebURL() {
        try {
            WebModule webModule = this.archive.getWebApplication(this.shortName);
            return webModule.getContextRoot();
        }
        catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }

    public boolean getAuthenticateOnDispatch() {
        return this.authenticateOnDispatch;
    }
}
