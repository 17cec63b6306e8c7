/*
 * Settings a Server reads: network address and port, name, logger and log destinations, user
 * managers and the optional ServerSocketFactory class name.
 */
package com.dorbevel.server;

import com.dorbevel.security.UserManager;
import com.dorbevel.util.Config;
import com.dorbevel.util.Logger;

import java.net.InetAddress;
import java.util.List;

public interface ServerConfig extends Config
{
  public boolean isDevelopment();
  public InetAddress getAddress() throws InstantiationException;
  public int getPort();
  public Logger getLogger();
  public String getName();
  public List getLogPaths();
  public List getLogMails();
  public void setPort(int p);
  public void setLogPaths(List p);
  public void setLogMails(List m);
  public UserManager getUserManager();
  public UserManager getSensitiveManager();
  /**
   * A null name makes Server.createServerSocket open a plain ServerSocket instead of using a
   * factory.
   */
  public String getServerSocketFactory();
}
