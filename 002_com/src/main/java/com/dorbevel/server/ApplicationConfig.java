/*
 * Declares what the server reads from one deployed application's configuration: its URLs, its
 * naming contexts, whether it or its archive has changed, and the clients, connectors, data
 * sources, database schemas, resource providers, security roles, web modules and mail sessions it
 * defines. ApplicationConfigReference holds an EnterpriseArchive and returns it through getConfig
 * as this type.
 */
package com.dorbevel.server;

import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.server.ejb.EJBContainerConfig;
import com.dorbevel.server.ejb.database.DatabaseSchema;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.naming.Context;

/**
 * Configuration of one deployed application (an enterprise archive and its orion-application.xml).
 */
public interface ApplicationConfig extends ServerConfig
{
  URL getURL();
  URL getArchiveURL();
  Context getContext();
  Context getDeploymentContext() throws InstantiationException;
  String getDisplayName();
  boolean isUpdated();
  boolean isArchiveUpdated();
  void update() throws InstantiationException;
  Object getExtraParam(String key);
  List getLibraryPaths();
  EJBContainerConfig getEJBContainerConfig();
  Collection getClients();
  /**
   * The caller supplies the parent class loader to use for the client archive at the given path.
   */
  ApplicationClientArchive getClientArchive(String path, ClassLoader parentLoader) throws InstantiationException, IOException;
  Collection getConnectorArchives();
  List getDataSourceConfigs() throws InstantiationException;
  DataSourceConfig getDataSourceConfig(String location);
  DatabaseSchema getDatabaseSchema(String path) throws InstantiationException;
  List getResourceProviders();
  SecurityRole getSecurityRole(String name);
  Collection getWebApplications();
  WebModule getWebApplication(String name);
  List getMailSessions();
  List getAllMailSessions();
  MailSessionInfo getDefaultMailSession(boolean checkParentConfigs);
  void addMailSession(MailSessionInfo mailSession) throws InstantiationException;
  void removeMailSession(String location);
}
