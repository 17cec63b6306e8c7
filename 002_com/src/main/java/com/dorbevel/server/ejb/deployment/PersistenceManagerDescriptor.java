/*
 * Holds one persistence-manager entry read from a deployment XML element: a required name, an
 * optional class and descriptor, and its property children. The manager object is created lazily,
 * on the first notify call that has a class name, through the class loader of the compilation
 * passed in. Every later notify goes to that same instance. writeOrionXML writes the entry back as
 * a persistence-manager element.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.xml.XMLUtils;
import com.oracle.server.ejb.persistence.pm.PersistenceManager;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A persistence-manager tag: a pluggable persistence manager that entities name with pm-name,
 * its class, descriptor and properties.
 */
public class PersistenceManagerDescriptor
{
  protected String name;
  protected String className;
  protected String descriptorName;
  /**
   * Filled from the property children; when a name repeats, the value of the last one wins.
   */
  protected Properties properties = new Properties();
  /**
   * Stays null when there is no class attribute, and in that case notify does nothing.
   */
  private PersistenceManager manager;

  public PersistenceManagerDescriptor(Node parent) throws InstantiationException
  {
    name = XMLUtils.getNodeAttribute(parent, "name");
    className = XMLUtils.getNodeAttribute(parent, "class");
    descriptorName = XMLUtils.getNodeAttribute(parent, "descriptor");
    // Only the name is mandatory; class and descriptor stay null when their attributes are absent.
    if (name == null)
      throw new InstantiationException("persistence-manager without name attribute");
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      // Children that are not property elements, such as whitespace text nodes, are skipped.
      // Properties rejects null keys and values, so a property tag that lacks a name or a value
      // throws a NullPointerException here.
      if (node.getNodeName().equals("property"))
        properties.setProperty(XMLUtils.getNodeAttribute(node, "name"), XMLUtils.getNodeAttribute(node, "value"));
    }
  }

  public String getName()
  {
    return name;
  }

  public String getDescriptorName()
  {
    return descriptorName;
  }

  public Properties getProperties()
  {
    return properties;
  }

  /**
   * Tells the manager about a compilation phase; the manager class is loaded on first use
   * through the compilation's class loader.
   */
  public void notify(int phase, Compilation compilation)
  {
    try
    {
      // If loading fails, the field stays null, so the next notify tries again and throws again.
      if (manager == null && className != null)
        manager = (PersistenceManager)Class.forName(className, true, compilation.parent).newInstance();
    }
    catch (Exception e)
    {
      // Only the exception's text is kept; the original exception is not attached as a cause.
      throw new IllegalStateException("Error loading persistence-manager " + name + " (" + className + "): " + e);
    }
    if (manager != null)
      manager.notify(phase, compilation);
  }

  public void writeOrionXML(PrintWriter pw, String indention)
  {
    pw.print(indention + "<persistence-manager name=\"" + XMLUtils.encode(name) + "\"");
    if (className != null)
      pw.print(" class=\"" + XMLUtils.encode(className) + "\"");
    if (descriptorName != null)
      pw.print(" descriptor=\"" + XMLUtils.encode(descriptorName) + "\"");
    pw.println(">");
    // Properties come out in the table's iteration order, not in the order they were read.
    for (Iterator i = properties.keySet().iterator(); i.hasNext(); )
    {
      String key = (String)i.next();
      pw.println(indention + "\t<property name=\"" + XMLUtils.encode(key) + "\" value=\"" + XMLUtils.encode(properties.getProperty(key)) + "\"/>");
    }
    pw.println(indention + "</persistence-manager>");
  }
}
