/*
 * Reads one connector-factory element into a location, an optional description and an ordered map
 * of configuration property values, and writes the same element back with writeOrionXML. A factory
 * is made either from the XML node, which must carry a location, or from an adapter name alone,
 * which yields location eis/NAME with no description and no properties. The property map can be
 * read live or replaced as a whole by a copy of another map.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A connector-factory element of oc4j-ra.xml: the JNDI location of a connection factory of the
 * resource adapter and the values of its configuration properties.
 */
public class ConnectorPropertySet
{
  private String location;
  private String description;
  /**
   * Insertion-ordered so writeOrionXML emits properties in document order; a repeated name keeps
   * its first position but takes the last value read.
   */
  private Map configurationProperties = new LinkedHashMap();

  public ConnectorPropertySet(ConnectorArchive archive, Node node) throws InstantiationException
  {
    location = XMLUtils.getNodeAttribute(node, "location");
    if (location == null) throw new InstantiationException("Missing 'location' attribute in <connector-factory> of " + archive.getName());
    description = XMLUtils.getSubnodeValue(node, "description");
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node item = list.item(i);
      if (item.getNodeName().equals("config-property"))
        configurationProperties.put(XMLUtils.getNodeAttribute(item, "name"), XMLUtils.getNodeAttribute(item, "value"));
    }
  }

  /** A default factory of the adapter with that name, at eis/NAME. */
  public ConnectorPropertySet(String name)
  {
    location = "eis/" + name;
  }

  public String getLocation()
  {
    return location;
  }

  public Map getConfigurationProperties()
  {
    return configurationProperties;
  }

  public void setConfigurationProperties(Map properties)
  {
    // Copies the given map, so later changes to the caller's map do not reach this factory.
    configurationProperties = new LinkedHashMap(properties);
  }

  public void writeOrionXML(PrintWriter out, String indent)
  {
    out.println(indent + "<connector-factory location=\"" + XMLUtils.encode(location) + "\">");
    if (description != null) out.println(indent + "\t<description>" + XMLUtils.encode(description) + "</description>");
    for (Iterator i = configurationProperties.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry e = (Map.Entry) i.next();
      // A property whose value is null is written as an empty value attribute.
      out.println(indent + "\t<config-property name=\"" + XMLUtils.encode((String) e.getKey()) + "\" value=\"" + XMLUtils.encode(e.getValue() == null ? "" : (String) e.getValue()) + "\" />");
    }
    out.println(indent + "</connector-factory>");
  }
}
