/*
 * Turns the command line options into a server in one pass. An optional numeric cluster id is
 * applied first, the configuration file is then read from its path, the default host and node id
 * are applied, and the server is built and given that config. Failures are printed to standard
 * error rather than thrown, so run just returns. An initialization failure also destroys the
 * static server instance if one is set.
 */
package com.dorbevel.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.xml.sax.SAXException;

/**
 * Reads the server configuration and creates, configures and starts the ApplicationServer; run on
 * the launcher thread by ApplicationServer.launchCommandline.
 */
public class ApplicationServerLauncher implements Runnable
{
  private final String configPath;
  private final boolean secure;
  private final int verbosity;
  private final boolean monitorEventThread;
  private final InetAddress defaultHost;
  private final String clusterID;

  public ApplicationServerLauncher(String configPath, boolean secure, int verbosity, boolean monitorEventThread, InetAddress defaultHost, String clusterID)
  {
    this.configPath = configPath;
    this.secure = secure;
    this.verbosity = verbosity;
    this.monitorEventThread = monitorEventThread;
    this.defaultHost = defaultHost;
    this.clusterID = clusterID;
  }

  public void run()
  {
    try
    {
      // Parsed before anything is created, so a non-numeric id ends the run with only the message
      // below.
      if (clusterID != null) OC4JServer.setNodeId(Long.parseLong(clusterID));
      XMLApplicationServerConfig config = new XMLApplicationServerConfig();
      config.init(new File(configPath).toURL());
      // A null host or cluster id leaves the values read from the file in place.
      if (defaultHost != null) config.setAddress(defaultHost);
      if (clusterID != null) config.setNodeID(Long.parseLong(clusterID));
      ApplicationServer server = new ApplicationServer(secure, verbosity, config);
      server.setConfig(config);
      if (monitorEventThread) server.launchEventThreadChecker();
      if (verbosity > 0) System.out.println(ApplicationServer.INFO + " initialized");
    }
    catch (NumberFormatException e)
    {
      System.err.println("Invalid -clusterID, must be a number: " + clusterID);
    }
    catch (IOException e)
    {
      System.err.println("Error reading server config " + configPath + ": " + e.getMessage());
    }
    catch (SAXException e)
    {
      System.err.println("Error parsing server config " + configPath + ": " + e.getMessage());
    }
    catch (InstantiationException e)
    {
      System.err.println("Error initializing server from " + configPath + ": " + e.getMessage());
      // Other exceptions, such as runtime ones, are not caught here and leave run.
      if (ApplicationServer.instance != null) ApplicationServer.instance.destroy("Error initializing server");
    }
  }
}
