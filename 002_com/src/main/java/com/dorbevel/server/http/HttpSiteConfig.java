package com.dorbevel.server.http;

import com.dorbevel.server.ServerConfig;

import java.util.List;

/**
 * Configuration of one web-site: where it listens, how (protocol 1 HTTP, 2 AJP 1.3; secure for
 * SSL) and which web-apps it serves.
 */
public interface HttpSiteConfig extends ServerConfig
{
  /**
   * 1 means HTTP and 2 means AJP 1.3. This interface defines no other value.
   */
  public int getProtocol();

  public boolean isSecure();

  public HttpApplicationReference getDefaultApplication();

  /**
   * The HttpApplicationReferences of the site's web-apps.
   */
  public List getApplications();

  /**
   * Config of the per-user web-app of "/~user", or null when the user has none.
   */
  public HttpApplicationConfigContext getUserApplication(String user);

  public long getUserApplicationMaxInactivityTime();

  /**
   * Host names (Strings) the site answers to besides its address.
   */
  public List getHostNameHeaders();

  public String getPosingAsHostname();

  public int getPosingAsPort();

  /**
   * Cluster island of the site, -1 when not clustered.
   */
  public int getIslandID();

  public boolean getUseKeepAlives();

  public boolean getLogRequestInfo();

  public int getRequestMaxSize();

  public RequestLogger getRequestLogger();

  public boolean isUpdated();

  public void update() throws InstantiationException;

  public void invalidate();
}
