/*
 * Reads one logger element from a DOM node into a class name and a Properties set. The initialized
 * flag is only stored here, for its user to set and read.
 */
package com.dorbevel.util;

import com.dorbevel.xml.XMLUtils;

import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A logger element: the logger class (attribute "class") and its property children
 * (name and value attributes).
 */
public class LoggerConfiguration
{
  private final String className;
  private final Properties properties = new Properties();
  private boolean initialized;

  public LoggerConfiguration(Node node) throws InstantiationException
  {
    className = XMLUtils.getNodeAttribute(node, "class");
    // Without a class name there is nothing to create, so the element is rejected.
    if (className == null)
      throw new InstantiationException("<logger> tag with missing class attribute");
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      // Only direct children named property count; text and other nodes are skipped.
      if (!child.getNodeName().equals("property")) continue;
      String name = XMLUtils.getNodeAttribute(child, "name");
      String value = XMLUtils.getNodeAttribute(child, "value");
      // A property with no name is dropped and one with no value gets "". A later duplicate name
      // replaces the earlier value.
      if (name != null)
        properties.setProperty(name, value == null ? "" : value);
    }
  }

  public String getClassName()
  {
    return className;
  }

  public Properties getProperties()
  {
    return properties;
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public void setInitialized(boolean initialized)
  {
    this.initialized = initialized;
  }
}
