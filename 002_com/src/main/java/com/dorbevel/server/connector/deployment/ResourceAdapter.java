/*
 * Parses the resourceadapter element of ra.xml into three ordered groups: the class and support
 * elements, the configuration properties with their types and default values, and the security
 * permissions. writeXML writes them back in that same grouping. Construction fails without a
 * managedconnectionfactory-class or when a config-property lacks its name. Permissions read here
 * start disabled, since this is not the deployment descriptor that carries the enabled attribute.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The resourceadapter element of a ra.xml: the factory and connection classes, the transaction
 * support, the configuration properties with their defaults and the security permissions.
 */
public class ResourceAdapter
{
  /**
   * Names of the single-valued subelements, read in this order; elements keeps this order, so
   * writeXML emits them as listed here whatever their order in the file.
   */
  private static final String[] CLASSES = { "managedconnectionfactory-class", "connectionfactory-interface", "connectionfactory-impl-class",
                                            "connection-interface", "connection-impl-class", "transaction-support", "reauthentication-support" };

  private final Map elements = new LinkedHashMap();
  /** name to default value */
  private final Map configurationProperties = new LinkedHashMap();
  /**
   * Type of each property, keyed by the same trimmed name as configurationProperties; a null type
   * is left out when written.
   */
  private final Map configurationTypes = new LinkedHashMap();
  private final List securityPermissions = new ArrayList();

  public ResourceAdapter(Node node) throws InstantiationException
  {
    for (int i = 0; i < CLASSES.length; i++)
    {
      String value = XMLUtils.getSubnodeValue(node, CLASSES[i]);
      if (value != null) elements.put(CLASSES[i], value.trim());
    }
    // Checked only after all CLASSES are read, since the class is looked up through elements.
    if (getManagedConnectionFactoryClass() == null) throw new InstantiationException("No managedconnectionfactory-class in resourceadapter");
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node item = list.item(i);
      if (item.getNodeName().equals("config-property"))
      {
        String name = XMLUtils.getSubnodeValue(item, "config-property-name");
        if (name == null) throw new InstantiationException("config-property without config-property-name");
        // Names are trimmed but values are kept as read; a repeated name overwrites value and type
        // while keeping its first place in the order.
        configurationProperties.put(name.trim(), XMLUtils.getSubnodeValue(item, "config-property-value"));
        configurationTypes.put(name.trim(), XMLUtils.getSubnodeValue(item, "config-property-type"));
      }
      else if (item.getNodeName().equals("security-permission"))
        securityPermissions.add(new SecurityPermission(item, false));
    }
  }

  public String getManagedConnectionFactoryClass()
  {
    return (String) elements.get("managedconnectionfactory-class");
  }

  /** NoTransaction, LocalTransaction or XATransaction. */
  public String getTransactionSupport()
  {
    String support = (String) elements.get("transaction-support");
    // Absent transaction-support yields NoTransaction.
    return support == null ? "NoTransaction" : support;
  }

  public Map getConfigurationProperties()
  {
    return configurationProperties;
  }

  public List getSecurityPermissions()
  {
    return securityPermissions;
  }

  public void writeXML(PrintWriter out, String indent)
  {
    out.println(indent + "<resourceadapter>");
    for (Iterator i = elements.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry e = (Map.Entry) i.next();
      out.println(indent + "\t<" + e.getKey() + ">" + XMLUtils.encode((String) e.getValue()) + "</" + e.getKey() + ">");
    }
    for (Iterator i = configurationProperties.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry e = (Map.Entry) i.next();
      out.println(indent + "\t<config-property>");
      out.println(indent + "\t\t<config-property-name>" + XMLUtils.encode((String) e.getKey()) + "</config-property-name>");
      String type = (String) configurationTypes.get(e.getKey());
      if (type != null) out.println(indent + "\t\t<config-property-type>" + XMLUtils.encode(type) + "</config-property-type>");
      // A property with no default value is written without config-property-value.
      if (e.getValue() != null) out.println(indent + "\t\t<config-property-value>" + XMLUtils.encode((String) e.getValue()) + "</config-property-value>");
      out.println(indent + "\t</config-property>");
    }
    // Permissions are written one tab deeper through SecurityPermission.writeXML, which omits the
    // enabled attribute.
    for (int i = 0; i < securityPermissions.size(); i++) ((SecurityPermission) securityPermissions.get(i)).writeXML(out, indent + "\t");
    out.println(indent + "</resourceadapter>");
  }
}
