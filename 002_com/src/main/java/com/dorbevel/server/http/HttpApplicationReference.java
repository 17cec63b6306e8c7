/*
 * Holds a web-site's reference to a web-app: the application and web-app names, the URL root, and
 * flags for preloading, sharing, access logging and an inactivity limit. The XML constructor reads
 * and normalises these from a tag, and writeXML writes them back in the same attribute form.
 * implies lets a reference with null names act as a pattern. isBeingDestroyed is a mark set from
 * outside; every other field is set only in the constructors.
 */
package com.dorbevel.server.http;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A web-site's reference to a web-app: <web-app application="..." name="..." root="..."
 * load-on-startup="true" shared="true" max-inactivity-time="..." access-log="false"/>. As a pattern
 * (see implies) a null application or web-app name matches any.
 */
public class HttpApplicationReference
{
  private String applicationName;
  private String httpApplicationName;
  private String root;
  private boolean preload;
  private boolean shared;
  /**
   * Access logging stays on unless the tag says access-log="false".
   */
  private boolean accessLog = true;
  /**
   * -1 means no limit; the name-only constructor keeps this value.
   */
  private long maxInactivityTime = -1;
  private boolean isBeingDestroyed;

  public HttpApplicationReference(String applicationName, String httpApplicationName)
  {
    this.applicationName = applicationName;
    this.httpApplicationName = httpApplicationName;
  }

  /**
   * Reads a <web-app> or <default-web-app> tag; the default web-app has no root, it serves "/".
   */
  public HttpApplicationReference(Node node, boolean isDefault) throws InstantiationException
  {
    applicationName = XMLUtils.getNodeAttribute(node, "application");
    httpApplicationName = XMLUtils.getNodeAttribute(node, "name");
    root = isDefault ? "/" : XMLUtils.getNodeAttribute(node, "root");
    // The default tag already has root "/", so only its two name attributes are required.
    if (applicationName == null || httpApplicationName == null || root == null)
      throw new InstantiationException("<" + node.getNodeName() + "> needs the application, name"
                                       + (isDefault ? "" : " and root") + " attributes");
    // Removes one trailing slash, except from "/" itself, and then ensures a leading slash. For
    // example, "shop/" becomes "shop" and then "/shop", while "/" stays "/".
    if (root.length() > 1 && root.endsWith("/"))
      root = root.substring(0, root.length() - 1);
    if (!root.startsWith("/"))
      root = "/" + root;
    // Only the exact string "true" turns these flags on; a missing attribute or any other value
    // leaves them off.
    preload = "true".equals(XMLUtils.getNodeAttribute(node, "load-on-startup"));
    shared = "true".equals(XMLUtils.getNodeAttribute(node, "shared"));
    accessLog = !"false".equals(XMLUtils.getNodeAttribute(node, "access-log"));
    String inactivity = XMLUtils.getNodeAttribute(node, "max-inactivity-time");
    // given in minutes
    if (inactivity != null)
      maxInactivityTime = XMLUtils.parseLong("max-inactivity-time", inactivity) * 60000L;
  }

  public String getApplicationName()
  {
    return applicationName;
  }

  public String getHttpApplicationName()
  {
    return httpApplicationName;
  }

  public String getRoot()
  {
    return root;
  }

  public boolean preload()
  {
    return preload;
  }

  public boolean isShared()
  {
    return shared;
  }

  public boolean isAccessLog()
  {
    return accessLog;
  }

  /**
   * Milliseconds an unused instance lives before it is destroyed; 0 or less for ever.
   */
  public long getMaxInactivityTime()
  {
    return maxInactivityTime;
  }

  public boolean getIsBeingDestroyed()
  {
    return isBeingDestroyed;
  }

  public void setIsBeingDestroyed(boolean isBeingDestroyed)
  {
    this.isBeingDestroyed = isBeingDestroyed;
  }

  /**
   * True when pattern's application and web-app names are null or equal to this reference's.
   */
  public boolean implies(HttpApplicationReference pattern)
  {
    // For example, a pattern with a null application name and web-app name "shop" implies every
    // reference to a web-app named "shop" under any application.
    return (pattern.applicationName == null || pattern.applicationName.equals(applicationName))
      && (pattern.httpApplicationName == null || pattern.httpApplicationName.equals(httpApplicationName));
  }

  void writeXML(PrintWriter out, String indention, boolean isDefault)
  {
    // Attributes that hold their default value are left out. max-inactivity-time is written back
    // in minutes only when positive: 30 minutes read as 1800000 is written as "30", while -1 is
    // omitted. The default tag gets no root because the reader sets "/" itself.
    out.println(indention + "<" + (isDefault ? "default-web-app" : "web-app") + " application=\"" + XMLUtils.encode(applicationName)
                + "\" name=\"" + XMLUtils.encode(httpApplicationName) + "\"" + (isDefault ? "" : " root=\"" + XMLUtils.encode(root) + "\"")
                + (preload ? " load-on-startup=\"true\"" : "") + (shared ? " shared=\"true\"" : "")
                + (accessLog ? "" : " access-log=\"false\"")
                + (maxInactivityTime > 0 ? " max-inactivity-time=\"" + maxInactivityTime / 60000L + "\"" : "") + " />");
  }

  public String toString()
  {
    // The root is null for references made with the name-only constructor, so only the names are
    // shown.
    return applicationName + ":" + httpApplicationName + (root == null ? "" : " at " + root);
  }
}
