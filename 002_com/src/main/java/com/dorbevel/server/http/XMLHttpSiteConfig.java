/*
 * Holds the settings of one web-site read from its XML file, on top of the common server settings
 * of XMLServerConfig. reset sets the defaults, and the parse hooks overwrite them from root
 * attributes and child elements. postInit insists on a default web-app, and writeConfig prints the
 * settings back as XML, leaving out the attributes that equal their defaults. getUserApplication
 * builds a per-user web-app context on demand from a directory under the user-web-apps path.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A web-site file:
 * <pre>
 * &lt;web-site host="[ALL]" port="8888" protocol="http|ajp13" secure="false" display-name="..."
 *           use-keep-alives="true" log-request-info="false" max-request-size="..." cluster-island="..."
 *           virtual-hosts="a.com,b.com" user-web-app-max-inactivity-time="..."&gt;
 *   &lt;frontend host="..." port="..."/&gt;
 *   &lt;default-web-app application="default" name="defaultWebApp"/&gt;
 *   &lt;web-app application="..." name="..." root="/x" load-on-startup="true"/&gt;
 *   &lt;user-web-apps path="/home" /&gt;   (serves "/~user" from /home/user)
 *   &lt;access-log path="../log/web-access.log"/&gt;
 * &lt;/web-site&gt;
 * </pre>
 */
public class XMLHttpSiteConfig extends XMLServerConfig implements HttpSiteConfig
{
  /**
   * Source of the server-wide default web-app configuration that per-user web-apps inherit.
   */
  private XMLApplicationServerConfig serverConfig;
  /**
   * 1 for http and 2 for ajp13, as set by parseDeploymentRootNodeValue.
   */
  private int protocol;
  private boolean secure;
  private boolean useKeepAlives;
  private boolean logRequestInfo;
  private int requestMaxSize;
  /**
   * -1 means no island; writeConfig writes the attribute only when the value is zero or more.
   */
  private int islandID;
  /**
   * In milliseconds, although the file gives minutes; -1 means unset.
   */
  private long userApplicationMaxInactivityTime;
  private String posingAsHostname;
  /**
   * -1 when the frontend element gives no port.
   */
  private int posingAsPort;
  private List hostNameHeaders;
  private HttpApplicationReference defaultApplication;
  private List applications;
  private String userWebAppsPath;
  private String accessLogPath;
  private RequestLogger requestLogger;

  public XMLHttpSiteConfig(XMLServerConfig parent, XMLApplicationServerConfig serverConfig, XMLServerConfig parentUserManager)
  {
    super(parent, parentUserManager);
    this.serverConfig = serverConfig;
    // Puts every field at its default before any parsing fills it in.
    reset();
  }

  protected void reset()
  {
    // The base class resets its own fields first.
    super.reset();
    protocol = 1;
    secure = false;
    useKeepAlives = true;
    logRequestInfo = false;
    requestMaxSize = 15000;
    islandID = -1;
    userApplicationMaxInactivityTime = -1;
    posingAsHostname = null;
    posingAsPort = -1;
    // New lists on each reset, so nothing from an earlier parse is kept.
    hostNameHeaders = new ArrayList();
    defaultApplication = null;
    applications = new ArrayList();
    userWebAppsPath = null;
    accessLogPath = null;
    requestLogger = null;
  }

  protected String getDTDPath()
  {
    return "META-INF/web-site-9_04.dtd";
  }

  public void verifyDocumentType(String actual) throws InstantiationException
  {
    // The name must match exactly, case included.
    if (!actual.equals("web-site"))
      throw new InstantiationException(getName() + " contained a " + actual + " file, not a web-site file as expected");
  }

  protected synchronized int getDefaultPort()
  {
    // Example: ajp13 gives 8009 whether or not secure is set, and http gives 443 when secure and
    // 80 otherwise.
    return protocol == 2 ? 8009 : (secure ? 443 : 80);
  }

  protected void parseDeploymentRootNodeValue(String name, String value) throws InstantiationException
  {
    // Boolean attributes differ in their defaults: secure and log-request-info are true only for
    // the exact text "true", while use-keep-alives stays true unless the text is exactly "false".
    // The inactivity time is read in minutes and stored in ms, so 30 becomes 1800000.
    // virtual-hosts is split on commas with any whitespace around them, so "a.com , b.com" gives
    // a.com and b.com. Unknown names go to the base class.
    if (name.equals("protocol"))
    {
      // Matched ignoring case, so "HTTP" works too; any other value fails the parse.
      if (value.equalsIgnoreCase("http"))
        protocol = 1;
      else if (value.equalsIgnoreCase("ajp13"))
        protocol = 2;
      else
        throw new InstantiationException("Unknown web-site protocol: " + value + " (http or ajp13)");
    }
    else if (name.equals("secure"))
      secure = "true".equals(value);
    else if (name.equals("use-keep-alives"))
      useKeepAlives = !"false".equals(value);
    else if (name.equals("log-request-info"))
      logRequestInfo = "true".equals(value);
    else if (name.equals("max-request-size"))
      requestMaxSize = XMLUtils.parseInt(name, value);
    else if (name.equals("cluster-island"))
      islandID = XMLUtils.parseInt(name, value);
    else if (name.equals("user-web-app-max-inactivity-time"))
      userApplicationMaxInactivityTime = XMLUtils.parseLong(name, value) * 60000L;
    else if (name.equals("virtual-hosts"))
      hostNameHeaders = new ArrayList(Arrays.asList(value.split("\\s*,\\s*")));
    else
      super.parseDeploymentRootNodeValue(name, value);
  }

  protected void parseDeploymentMainNode(Node node) throws InstantiationException
  {
    String name = node.getNodeName();
    // A second default-web-app replaces the first, while each web-app element is appended.
    if (name.equals("default-web-app"))
      defaultApplication = new HttpApplicationReference(node, true);
    else if (name.equals("web-app"))
      applications.add(new HttpApplicationReference(node, false));
    else if (name.equals("frontend"))
    {
      // The host and port the site presents itself as; a missing port keeps -1.
      posingAsHostname = XMLUtils.getNodeAttribute(node, "host");
      String port = XMLUtils.getNodeAttribute(node, "port");
      if (port != null)
        posingAsPort = XMLUtils.parseInt("frontend port", port);
    }
    else if (name.equals("user-web-apps"))
      userWebAppsPath = XMLUtils.getNodeAttribute(node, "path");
    else if (name.equals("access-log"))
    {
      accessLogPath = XMLUtils.getNodeAttribute(node, "path");
      try
      {
        // The log file is opened during parsing, with its path resolved by ConfigUtils.getURL
        // against this file's own URL.
        requestLogger = new RequestLogger(new File(ConfigUtils.getURL(getURL(), accessLogPath).getFile()));
      }
      catch (IOException e)
      {
        throw new InstantiationException("Error opening access-log " + accessLogPath + ": " + e.getMessage());
      }
    }
    else if (name.equals("description"))
      setDescription(XMLUtils.getStringValue(node));
    else
      super.parseDeploymentMainNode(node);
  }

  protected void postInit() throws InstantiationException
  {
    super.postInit();
    // A site without a default-web-app is rejected here, and writeConfig relies on this when it
    // writes defaultApplication without a null check.
    if (defaultApplication == null)
      throw new InstantiationException("web-site " + getName() + " has no <default-web-app>");
  }

  public int getProtocol()
  {
    return protocol;
  }

  public boolean isSecure()
  {
    return secure;
  }

  public HttpApplicationReference getDefaultApplication()
  {
    return defaultApplication;
  }

  public List getApplications()
  {
    // The list itself is returned, so a caller's changes change this configuration.
    return applications;
  }

  public HttpApplicationConfigContext getUserApplication(String user)
  {
    // Refuses an empty name and any name containing a dot, so ".", ".." and "a.b" never select a
    // directory. Example: user "bob" with path "/home" resolves to /home/bob.
    if (userWebAppsPath == null || user.length() == 0 || user.indexOf('.') >= 0)
      return null;
    try
    {
      File dir = new File(new File(ConfigUtils.getURL(getURL(), userWebAppsPath).getFile()), user);
      // A missing directory gives null, as do the I/O and configuration errors caught below, so
      // callers see no user web-app rather than an error.
      if (!dir.isDirectory())
        return null;
      // The context is named "~" plus the user, reads from the directory itself (path "."), and
      // inherits the server's default web-app configuration, with no archive and no vendor
      // settings path.
      return new XMLHttpApplicationConfigContext(null, "~" + user, dir.toURL(), ".",
                                                 serverConfig.getDefaultHttpApplicationConfig(), null,
                                                 getUserManager(), -1L, false, false);
    }
    catch (IOException e)
    {
      return null;
    }
    catch (InstantiationException e)
    {
      return null;
    }
  }

  public long getUserApplicationMaxInactivityTime()
  {
    return userApplicationMaxInactivityTime;
  }

  public List getHostNameHeaders()
  {
    return hostNameHeaders;
  }

  public String getPosingAsHostname()
  {
    return posingAsHostname;
  }

  public int getPosingAsPort()
  {
    return posingAsPort;
  }

  public int getIslandID()
  {
    return islandID;
  }

  public boolean getUseKeepAlives()
  {
    return useKeepAlives;
  }

  public boolean getLogRequestInfo()
  {
    return logRequestInfo;
  }

  public int getRequestMaxSize()
  {
    return requestMaxSize;
  }

  public RequestLogger getRequestLogger()
  {
    return requestLogger;
  }

  public void writeConfig(PrintWriter out) throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    // The host is written as a numeric address, and the port is always written, even when it
    // equals the default.
    out.print("<web-site host=\"" + getAddress().getHostAddress() + "\" port=\"" + getPort() + "\"");
    // From here on, an optional attribute is written only when it differs from the value reset
    // gives it.
    if (protocol == 2)
      out.print(" protocol=\"ajp13\"");
    if (secure)
      out.print(" secure=\"true\"");
    if (getDisplayName() != null)
      out.print(" display-name=\"" + XMLUtils.encode(getDisplayName()) + "\"");
    if (!useKeepAlives)
      out.print(" use-keep-alives=\"false\"");
    if (logRequestInfo)
      out.print(" log-request-info=\"true\"");
    if (requestMaxSize != 15000)
      out.print(" max-request-size=\"" + requestMaxSize + "\"");
    if (islandID >= 0)
      out.print(" cluster-island=\"" + islandID + "\"");
    if (userApplicationMaxInactivityTime != -1)
      out.print(" user-web-app-max-inactivity-time=\"" + (userApplicationMaxInactivityTime / 60000L) + "\"");
    if (!hostNameHeaders.isEmpty())
      out.print(" virtual-hosts=\"" + XMLUtils.encode(String.join(",", hostNameHeaders)) + "\"");
    out.println(">");
    // A frontend line appears when the host is set or the port is positive.
    if (posingAsHostname != null || posingAsPort > 0)
      out.println("\t<frontend" + (posingAsHostname == null ? "" : " host=\"" + XMLUtils.encode(posingAsHostname) + "\"")
                  + (posingAsPort > 0 ? " port=\"" + posingAsPort + "\"" : "") + " />");
    defaultApplication.writeXML(out, "\t", true);
    for (int i = 0; i < applications.size(); i++)
      ((HttpApplicationReference) applications.get(i)).writeXML(out, "\t", false);
    if (userWebAppsPath != null)
      out.println("\t<user-web-apps path=\"" + XMLUtils.encode(userWebAppsPath) + "\" />");
    if (accessLogPath != null)
      out.println("\t<access-log path=\"" + XMLUtils.encode(accessLogPath) + "\" />");
    out.println("</web-site>");
  }
}
