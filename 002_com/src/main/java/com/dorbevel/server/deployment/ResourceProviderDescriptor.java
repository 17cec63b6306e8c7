/*
 * Reads a resource-provider element into its required class and name, an optional description and
 * an ordered map of property name to value, and writes the element back through the XMLizable
 * writeXML. Construction fails when either the class or the name attribute is missing.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A resource-provider element: class, name and properties of a resource provider.
 */
public class ResourceProviderDescriptor implements XMLizable
{
  private final String className;
  private final String name;
  private final String description;
  /**
   * Insertion-ordered so properties are written back in document order; a repeated property name
   * keeps its first position with the last value.
   */
  private final Map properties = new LinkedHashMap();

  public ResourceProviderDescriptor(Node node) throws InstantiationException
  {
    className = XMLUtils.getNodeAttribute(node, "class");
    name = XMLUtils.getNodeAttribute(node, "name");
    if (className == null || name == null) throw new InstantiationException("resource-provider needs class and name attributes");
    description = XMLUtils.getSubnodeValue(node, "description");
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node item = list.item(i);
      if (item.getNodeName().equals("property"))
        properties.put(XMLUtils.getNodeAttribute(item, "name"), XMLUtils.getNodeAttribute(item, "value"));
    }
  }

  public String getClassName()
  {
    return className;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The live map, not a copy: changes made through it show up in writeXML.
   */
  public Map getProperties()
  {
    return properties;
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention + "<resource-provider class=\"" + XMLUtils.encode(className) + "\" name=\"" + XMLUtils.encode(name) + "\">");
    if (description != null) out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    for (Iterator i = properties.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry e = (Map.Entry) i.next();
      out.println(indention + "\t<property name=\"" + XMLUtils.encode((String) e.getKey()) + "\" value=\"" + XMLUtils.encode((String) e.getValue()) + "\" />");
    }
    out.println(indention + "</resource-provider>");
  }
}
