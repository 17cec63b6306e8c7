/*
 * Declares, on top of ServerConfig, the read access the server needs to its whole configuration,
 * from the location of the configuration file through application configs and sub server configs
 * to pool sizes. Callers can ask whether the configuration is updated, update it and store it.
 * Several getters declare InstantiationException because building the returned config can fail.
 * The application pool and the connection pool each get the same six settings: minimum and maximum
 * size, queue size, keep-alive time, debug and enabled.
 */
package com.dorbevel.server;

import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;
import com.dorbevel.server.http.HttpApplicationConfigContext;
import com.dorbevel.server.http.HttpServerConfig;
import com.dorbevel.server.jms.JMSServerConfig;
import com.dorbevel.server.rmi.RMIServerConfig;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Settings of the application server (server.xml): applications, thread pools, sub servers,
 * cluster and transaction settings.
 */
public interface ApplicationServerConfig extends ServerConfig
{
  URL getURL();
  boolean isUpdated();
  void update() throws InstantiationException;
  void store() throws IOException;
  void flushGlobalWebAppConfig();
  List getApplicationConfigs() throws InstantiationException;
  String getApplicationDirectory() throws IOException;
  boolean getAutoStartApplications();
  void removeApplication(String name);
  void addApplicationConfigReference(ApplicationConfigReference reference);
  ApplicationConfig getDefaultApplicationConfig() throws InstantiationException;
  HttpApplicationConfigContext getDefaultHttpApplicationConfig() throws InstantiationException;
  HttpServerConfig getHttpServerConfig();
  JMSServerConfig getJMSServerConfig() throws InstantiationException;
  RMIServerConfig getRMIServerConfig() throws InstantiationException;
  List getDataSourceConfigs();
  List getMailSessions();
  URL[] getLibraryURLs();
  Map getCompilerSettings();
  String getJ2EELoggingConfigurationPath();
  String getJavacachePath();
  String getMetricCollectorClassName();
  Map getMetricCollectorParams();
  long getNodeID();
  int getClusterPort();
  boolean getSFSBEnablePassivation();
  long getTaskManagerGranularity();
  long getTaskManagerInterval();
  long getTransactionTimeout();
  TransactionManagerConnectorDescriptor getTransactionManagerConnector();
  int getApplicationMinPoolSize();
  int getApplicationMaxPoolSize();
  int getApplicationQueueSize();
  long getApplicationKeepAliveTime();
  boolean isApplicationPoolDebug();
  boolean isApplicationPoolEnabled();
  int getConnectionMinPoolSize();
  int getConnectionMaxPoolSize();
  int getConnectionQueueSize();
  long getConnectionKeepAliveTime();
  boolean isConnectionPoolDebug();
  boolean isConnectionPoolEnabled();
}
