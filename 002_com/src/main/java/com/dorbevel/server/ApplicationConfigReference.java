/*
 * Holds one application entry of the server configuration, either read from an element or built
 * directly. It resolves the archive path and the deployment-directory path against a base URL, and
 * writes the entry back as an element. The parsed configuration is attached later through
 * setConfig; until then getConfig returns null.
 */
package com.dorbevel.server;

import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Node;

/**
 * An application or global-application element of server.xml: name, path of the archive, parent
 * application, deployment directory and start options; holds the parsed configuration once read.
 */
public class ApplicationConfigReference
{
  private final URL base;
  private final String name;
  private final String path;
  private String parentName;
  public String deploymentDirectoryPath;
  public boolean isDefault;
  public boolean lazyLoading;
  private boolean enableIIOP;
  private EnterpriseArchive config;

  public ApplicationConfigReference(Node node, URL base, boolean isDefault, boolean autoStart)
    throws InstantiationException
  {
    this.base = base;
    this.isDefault = isDefault;
    String value = XMLUtils.getNodeAttribute(node, "name");
    // A global-application may leave out the name and is then called "default"; an ordinary
    // application with no name fails the check below.
    this.name = value != null ? value : isDefault ? "default" : null;
    this.path = XMLUtils.getNodeAttribute(node, "path");
    if (name == null || path == null) throw new InstantiationException("<" + node.getNodeName() + "> needs name and path attributes");
    this.parentName = XMLUtils.getNodeAttribute(node, "parent");
    this.deploymentDirectoryPath = XMLUtils.getNodeAttribute(node, "deployment-directory");
    value = XMLUtils.getNodeAttribute(node, "auto-start");
    // An auto-start attribute overrides the caller's default, and only "true", in any case, starts
    // the application, so auto-start="yes" makes it lazy. With no attribute and autoStart true,
    // lazyLoading is false.
    this.lazyLoading = !(value == null ? autoStart : "true".equalsIgnoreCase(value));
    this.enableIIOP = "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "enable-iiop"));
  }

  /**
   * Leaves the parent, the deployment directory and IIOP unset, and isDefault false.
   */
  public ApplicationConfigReference(URL base, String name, String path, boolean autoStart)
  {
    this.base = base;
    this.name = name;
    this.path = path;
    this.lazyLoading = !autoStart;
  }

  public String getName()
  {
    return name;
  }

  public String getParentName()
  {
    return parentName;
  }

  public boolean getEnableIIOP()
  {
    return enableIIOP;
  }

  public URL getURL() throws InstantiationException
  {
    try
    {
      return ConfigUtils.getURL(base, path);
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Invalid path of application " + name + ": " + path);
    }
  }

  /** The deployment directory given for this application, or null. */
  public URL getDeploymentDescriptorURL() throws InstantiationException
  {
    // A missing attribute and the value "[none]", in any case, both mean no deployment directory.
    if (deploymentDirectoryPath == null || "[none]".equalsIgnoreCase(deploymentDirectoryPath)) return null;
    try
    {
      return ConfigUtils.getURL(base, deploymentDirectoryPath);
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Invalid deployment-directory of application " + name + ": " + deploymentDirectoryPath);
    }
  }

  public ApplicationConfig getConfig()
  {
    return config;
  }

  public void setConfig(EnterpriseArchive config)
  {
    this.config = config;
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.print(indention + (isDefault ? "<global-application" : "<application") + " name=\"" + name + "\" path=\"" + path + "\"");
    if (parentName != null) out.print(" parent=\"" + parentName + "\"");
    if (deploymentDirectoryPath != null) out.print(" deployment-directory=\"" + deploymentDirectoryPath + "\"");
    // auto-start is written only when it is false and only for an ordinary application. Leaving it
    // out lets the reader's autoStart default decide, and a global-application never gets the
    // attribute.
    if (lazyLoading && !isDefault) out.print(" auto-start=\"false\"");
    if (enableIIOP) out.print(" enable-iiop=\"true\"");
    out.println(" />");
  }
}
