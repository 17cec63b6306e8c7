package com.oracle.iiop.server;

import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Node;

/**
 * Where the server's ORB listens: the host and port attributes of the root element of the file
 * that the server's sep-config names (e.g. &lt;iiop-server host="localhost" port="5555"/&gt;);
 * localhost and 5555 where the file or an attribute is missing.
 */
public class IIOPServerConfig
{
  /**
   * Shared between threads, and read and written only through the synchronized accessors below.
   */
  private static IIOPServerConfig server;

  private final String host;
  private final int port;

  public IIOPServerConfig(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  /**
   * Reads the IIOP address of a server configuration.
   */
  public static IIOPServerConfig read(XMLApplicationServerConfig config) throws InstantiationException
  {
    String host = null;
    String port = null;
    try
    {
      URL url = config.getSepConfigURL();
      // With no sep-config, both defaults apply.
      if (url != null)
      {
        InputStream in = url.openStream();
        Node root;
        try
        {
          // The whole file is read first, so the stream is closed even when parsing fails.
          root = XMLUtils.getRootNode(in.readAllBytes(), null, url.toString());
        }
        finally
        {
          in.close();
        }
        host = XMLUtils.getNodeAttribute(root, "host");
        port = XMLUtils.getNodeAttribute(root, "port");
      }
    }
    catch (IOException e)
    {
      // Reported as InstantiationException, which carries only the message.
      throw new InstantiationException("Could not read sep-config file: " + e.getMessage());
    }
    // Each missing attribute takes its own default; with only host given, port stays 5555. A port
    // that is present goes through XMLUtils.parseInt.
    return new IIOPServerConfig(host == null ? "localhost" : host, port == null ? 5555 : XMLUtils.parseInt("sep-config port", port));
  }

  /**
   * The address the server's ORB takes when it is made.
   */
  static synchronized IIOPServerConfig getServerConfig()
  {
    return server;
  }

  static synchronized void setServerConfig(IIOPServerConfig config)
  {
    server = config;
  }
}
