/*
 * Describes the settings one web application exposes to the HTTP server: identity and locations,
 * sessions and cookies, clustering, JSP handling, servlets and filters, and security. Nearly every
 * member is a getter. Only the naming context and the tag-library cache have setters, so those are
 * the two values a caller can replace. isUpdated and update are declared together for change
 * tracking. Several getters throw InstantiationException, and collections use raw List and Map
 * types, so their element types are fixed by implementations, not here.
 */
package com.dorbevel.server.http;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.util.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

import oracle.jsp.parse.tldcache.TldCache;
import oracle.security.jazn.JAZNWebAppConfig;

public interface HttpApplicationConfig extends Config {
    /**
     * Each authentication constant is a distinct bit (1, 2, 4, 8), so values can be ORed without
     * collision: AUTH_BASIC | AUTH_FORM gives 5, and AND with AUTH_FORM then yields 4, isolating
     * that bit.
     */
    int AUTH_BASIC = 1;
    int AUTH_DIGEST = 2;
    int AUTH_FORM = 4;
    int AUTH_CERT = 8;

    String EMPTY_STRING = "";

    boolean getInternationalizeResources();

    boolean getRetrieveLocaleFromUser();

    Context getContext();

    void setContext(Context context);

    String getName();

    /**
     * Like the other getters declared with InstantiationException, this checked exception must be
     * caught or propagated by every caller.
     */
    URL getResourceRootURL() throws InstantiationException;

    boolean getAutoJoinSession();

    boolean isClustered();

    Map getInitParameters();

    List getErrorPages();

    List getDefaultDocuments();

    String getSessionCookieDomain();

    int getSessionCookieMaxAge();

    /**
     * All three cluster getters can throw InstantiationException, so cluster settings can fail
     * when they are requested.
     */
    InetAddress getClusterAddress() throws InstantiationException;
    int getClusterPort(int port) throws InstantiationException;
    long getClusterID() throws InstantiationException;

    List getMimeMappings();

    boolean getAutoReloadBeans();
    boolean getAutoReloadDynamicPages();
    boolean getAutoEncodeSessionURLs();
    boolean getAutoEncodeAbsoluteSessionURLs();

    Properties getChainingProperties();

    List getServletMappings();

    String getDefaultContentType();

    boolean isExplicitDefaultContentType();

    String getServletDirectory();

    long getLastModifiedCheckInterval();

    Context getDocumentRoot() throws InstantiationException;

    List getCodebases() throws InstantiationException;

    ServletDescriptor getServletDescriptor(String name,boolean create);

    ServletDescriptor getJSPDescriptor(final String name);

    ServletDescriptor getJSPDescriptorByPath(String path);

    List getServlets();
    List getJSPs();

    Map getOrionFilters();

    List getSessionTrackers();
    List getRequestTrackers();

    boolean getDirectoryBrowsingAllowed();

    AccessRegionSet getAccessRegionSet();

    List getSecurityConstraints();

    Properties getVirtualMappings() throws InstantiationException;

    String getRealm();

    File getTemporaryDirectory();

    List getEnvironmentEntries();

    EnvironmentEntry getEnvironmentEntry(String name);

    List getResourceReferences();

    List getResourceEnvironmentReferences();

    int getAuthMethod();

    boolean getSSOAuth();

    Properties getSecurityFilterProperties();

    JAZNWebAppConfig getJAZNWebAppConfig();

    String getFormLoginPage();

    String getFormErrorPage();
    List getEJBReferences();

    int getSessionTimeout();

    List getLocallyDefinedServlets();

    URL getPersistenceURL();

    URL getJSPCacheDirectoryURL();

    String getJspCacheTlds();

    /**
     * TldCache is written fully qualified even though it is also imported; both spellings name the
     * same class.
     */
    void setTldCache(oracle.jsp.parse.tldcache.TldCache tldCache);

    oracle.jsp.parse.tldcache.TldCache getTldCache();

    String getTaglibLocations();

    boolean getJspPrintNull();

    boolean getSimpleJspMapping();

    boolean getEnableJSPDispatcherShortCut();

    boolean isDevelopment();

    List getTagLibraries();

    SecurityRole getSecurityRole(String name);

    String getShortName();

    int getJSPTimeout();

    boolean isPackaged();

    boolean getSendSessionCookie();

    int getDefaultBufferSize();

    URL getSourceURL() throws IOException;

    String getDisplayName();
    String getDisplayNameOnly();

    String getDefaultCharSet();

    String getSessionCookiePath();

    List getFilters();

    /**
     * True when the files the configuration was read from changed since.
     */
    boolean isUpdated();

    /**
     * Declared with InstantiationException, so a caller acting on isUpdated must also handle that
     * checked exception.
     */
    void update() throws InstantiationException;
    List getFilterMappings();

    List getListeners();

    /**
     * Returns a single FilterDescriptor selected by its name, whereas getFilters returns the whole
     * untyped list.
     */
    FilterDescriptor getFilter(String name);

    List getExpirationSettings();

    boolean getReplicateServletContext();

    boolean isDistributable();

    URL getURL();

    boolean getBroadcastSessionsEveryRequest();

    int getSessionHostmask();

    String getSecureVersion();

    boolean getIncludeWarManifestClassPath();

    boolean getSearchLocalClassesFirst();
    
    boolean getAuthenticateOnDispatch();
}
