/*
 * Holds the small and large icon paths of an icon element, either of which may be absent, and
 * writes the element back with only the icons it has.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An icon element of a deployment descriptor: paths of its small and large icon.
 */
public class IconDescriptor
{
  private final String smallIcon;
  private final String largeIcon;

  public IconDescriptor(Node node)
  {
    smallIcon = XMLUtils.getSubnodeValue(node, "small-icon");
    largeIcon = XMLUtils.getSubnodeValue(node, "large-icon");
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention + "<icon>");
    if (smallIcon != null) out.println(indention + "\t<small-icon>" + XMLUtils.encode(smallIcon) + "</small-icon>");
    if (largeIcon != null) out.println(indention + "\t<large-icon>" + XMLUtils.encode(largeIcon) + "</large-icon>");
    // An icon with neither path still writes an empty icon element.
    out.println(indention + "</icon>");
  }
}
