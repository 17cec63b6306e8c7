/*
 * Reads an ejb module from either descriptor form, taking the inherited path from an ejb
 * subelement or, failing that, a path attribute, and writes it back in either form.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An ejb-jar module of an application: from application.xml (module/ejb) or
 * orion-application.xml (ejb-module with path).
 */
public class EJBModule extends Module
{
  public EJBModule(Node node) throws InstantiationException
  {
    super(node);
    path = XMLUtils.getSubnodeValue(node, "ejb");
    if (path == null) path = XMLUtils.getNodeAttribute(node, "path");
    // Neither form supplied a path; the message names the tag so the offending element can be
    // found.
    if (path == null) throw new InstantiationException("Missing path of ejb module in <" + node.getNodeName() + "> tag");
  }

  public void writeXML(PrintWriter out, String indent)
  {
    out.println(indent + "<module>");
    out.println(indent + "\t<ejb>" + XMLUtils.encode(path) + "</ejb>");
    // alt-dd is written only in the application.xml form; the orion form keeps just the path.
    if (getAltDD() != null) out.println(indent + "\t<alt-dd>" + XMLUtils.encode(getAltDD()) + "</alt-dd>");
    out.println(indent + "</module>");
  }

  public void writeOrionXML(PrintWriter out, String indent)
  {
    out.println(indent + "<ejb-module path=\"" + XMLUtils.encode(path) + "\" />");
  }
}
