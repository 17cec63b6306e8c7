/*
 * Supplies what HttpServer reads: connection limits, socket backlogs, wait timeouts and redirect
 * URLs for plain HTTP and for AJP, default application and site settings, and the site
 * configurations.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ServerConfig;

import java.util.List;

/**
 * An interface to provide configuration information for an HTTP server.
 */
public interface HttpServerConfig extends ServerConfig {
	public int getConnectionLimit();

	public int getSocketBacklog();

	public int getConnectionLimitWaitTimeout();

	public String getConnectionLimitRedirectURL();

	public int getAjpConnectionLimit();

	public int getAjpSocketBacklog();

	public int getAjpConnectionLimitWaitTimeout();

	public String getAjpConnectionLimitRedirectURL();

	public boolean getAjpCloseLRUConnection();

	public HttpApplicationConfigContext getDefaultHttpApplicationConfig()
	        throws InstantiationException;

	public HttpSiteConfig getDefaultSite() throws InstantiationException;

	/**
	 * HttpServer.setSites diffs successive results of this call with List.removeAll, so element
	 * equality decides which sites are kept, added or removed.
	 */
	public List getSiteConfigs() throws InstantiationException;

	public void removeSite(HttpSiteConfig config);
}
