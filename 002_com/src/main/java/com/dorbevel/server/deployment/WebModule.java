/*
 * Reads a web module from either descriptor form and writes it back in both: the application.xml
 * form carries web-uri and context-root, the orion form an id and path. The name falls back to one
 * derived from the path. An unpacked directory, once set, replaces the path callers get from
 * getPath, while both writers still emit the declared path.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A web module of an application: from application.xml (module/web with web-uri and
 * context-root) or orion-application.xml (web-module with id and path). When an unpacked path is
 * set, getPath returns it.
 */
public class WebModule extends Module
{
  private String name;
  private String contextRoot;
  /**
   * Set after construction; while null, getPath returns the declared path.
   */
  private String unpackedPath;

  public WebModule(Node node) throws InstantiationException
  {
    super(node);
    Node web = XMLUtils.getSubnode(node, "web");
    if (web != null)
    {
      path = XMLUtils.getSubnodeValue(web, "web-uri");
      contextRoot = XMLUtils.getSubnodeValue(web, "context-root");
    }
    else
    {
      path = XMLUtils.getNodeAttribute(node, "path");
      // Only the orion form sets name; the web form leaves it null so getName derives it.
      name = XMLUtils.getNodeAttribute(node, "id");
    }
    if (path == null) throw new InstantiationException("Missing path of web module in <" + node.getNodeName() + "> tag");
  }

  /** The id given, else the file name of the path without extension. */
  public String getName()
  {
    if (name != null) return name;
    String n = path.replace('\\', '/');
    if (n.endsWith("/")) n = n.substring(0, n.length() - 1);
    n = n.substring(n.lastIndexOf('/') + 1);
    // For C:\apps\shop.war this yields shop; for apps/site/ it yields site; a leading dot, as in
    // .war, is kept, since only a dot past position 0 is cut.
    return n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n;
  }

  public String getPath()
  {
    return unpackedPath != null ? unpackedPath : path;
  }

  public void setUnpackedPath(String unpackedPath)
  {
    this.unpackedPath = unpackedPath;
  }

  public String getContextRoot()
  {
    return contextRoot;
  }

  public void setContextRoot(String contextRoot)
  {
    this.contextRoot = contextRoot;
  }

  public void writeXML(PrintWriter out, String indent)
  {
    out.println(indent + "<module>");
    out.println(indent + "\t<web>");
    out.println(indent + "\t\t<web-uri>" + XMLUtils.encode(path) + "</web-uri>");
    if (contextRoot != null) out.println(indent + "\t\t<context-root>" + XMLUtils.encode(contextRoot) + "</context-root>");
    out.println(indent + "\t</web>");
    if (getAltDD() != null) out.println(indent + "\t<alt-dd>" + XMLUtils.encode(getAltDD()) + "</alt-dd>");
    out.println(indent + "</module>");
  }

  public void writeOrionXML(PrintWriter out, String indent)
  {
    out.println(indent + "<web-module id=\"" + XMLUtils.encode(getName()) + "\" path=\"" + XMLUtils.encode(path) + "\" />");
  }
}
