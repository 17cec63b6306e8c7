/*
 * Holds the configuration of one user manager: the implementing class name (kept as the
 * describable name), an optional display name and description, and a set of string properties. It
 * is built empty, around a caller's Properties, or by parsing a user-manager XML element. writeXML
 * serializes it back in one of three forms chosen by the jazn and principals flags. getKnownKeys
 * offers the property names expected for a few specific classes, and equals compares name, display
 * name and properties.
 */
package com.dorbevel.security;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.util.PropertyContainer;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import oracle.security.jazn.JAZNConfig;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserManagerInfo extends AbstractDescribable implements PropertyContainer, XMLizable
{

  /**
   * Class name set by setPrincipals; getKnownKeys also matches it to offer the single "path" key.
   */
  public static final String principalsClass = "com.dorbevel.server.XMLUserManager";
  public static final String jaznClass = "oracle.security.jazn.oc4j.JAZNUserManager";

  /**
   *  the properties.
   */
  protected Properties properties;
  /**
   * Set only by setJazn and never cleared; when true, writeXML hands output to JAZNConfig instead
   * of writing a user-manager element.
   */
  protected boolean jaznFlag;
  /**
   * Set only by setPrincipals and never cleared; writeXML checks it before jaznFlag, so if both
   * are set the principals form is written.
   */
  protected boolean principalsFlag;

  public UserManagerInfo()
  {
    properties = new Properties();
  }

  public UserManagerInfo(Properties p)
  {
    // Keeps the caller's Properties object itself, so later setProperty and remove calls on this
    // instance also change the caller's map.
    properties = p;
  }


  public void setJazn()
  {
    jaznFlag = true;
    setName(jaznClass);
  }

  public void setPrincipals()
  {
    principalsFlag = true;
    setName(principalsClass);
  }

  public boolean isJazn()
  {
    return jaznFlag;
  }

  public boolean isPrincipals()
  {
    return principalsFlag;
  }

  public boolean isUser()
  {
    // True for a plain entry, one written as a user-manager element with class, name, description
    // and property children.
    return !isJazn() && !isPrincipals();
  }

  /** Creates a user manager definition from an XML node. The XML node
   *  contains all subsequent XML subcomponents like properties
   *  and the class attribute (not the name) itself.
   *  @param node is the XML user manager node.
   */
  public UserManagerInfo(Node node)
    throws InstantiationException
  {
    properties = new Properties();
    String className = XMLUtils.getNodeAttribute(node, "class");
    String name      = XMLUtils.getNodeAttribute(node, "name");

    // The name attribute only becomes the display name, and it may be absent; the class attribute
    // becomes the name and is mandatory.
    setDisplayName(name);

    if (className == null)
      throw new InstantiationException("No class specified for user-manager");

    setName(className);

    // now lets add all the properties.
    NodeList childNodes = node.getChildNodes();
    if(childNodes != null)
    {
      for (int i=0; i < childNodes.getLength(); i++)
      {
        Node child = childNodes.item(i);
        String nodeName = child.getNodeName();

        // Names starting with "#" are DOM text, comment and similar nodes, such as whitespace
        // between tags, so they are skipped rather than rejected as unknown subtags.
        if (nodeName.startsWith("#"))
          continue;

        if (nodeName.equals("property"))
        {
          String key = XMLUtils.getNodeAttribute(child, "name");
          String value = XMLUtils.getNodeAttribute(child, "value");
          if (key == null)
            throw new InstantiationException("property tag with missing 'name' attribute");
          if (value == null)
            throw new InstantiationException("property tag with missing 'value' attribute");
          // A repeated property name replaces the earlier value, so the last tag wins.
          setProperty(key, value);
        }
        else
        if (nodeName.equals("description"))
        {
          setDescription(XMLUtils.getStringValue(child));
        }
        else
          throw new InstantiationException("Unknown user-manager subtag: " + nodeName);
      }
    }
  }

  /**
   *  Sets a property value.
   *  @param name is the name of the property.
   *  @param value is the value of the property.
   */
  public void setProperty(String name, String value)
  {
    properties.setProperty(name, value);
  }

  public Properties getProperties()
  {
    return properties;
  }

  /**
   *  Return the value of the property with given name, or null
   *  if no such property exists.
   *  @param name is the name of the property.
   */
  public String getProperty(String name)
  {
    return properties.getProperty(name);
  }

  /** return an iterator of all property names as strings
   */
  public Iterator getPropertyNames()
  {
    return properties.keySet().iterator();
  }

  public void writeXML(PrintWriter w, String indent)
    throws java.io.IOException
  {
    if (isPrincipals())
    {
      String path = getProperty("path");
      w.println(indent + "<principals path=\"" + XMLUtils.encode(path) + "\" />");
      return;
    }

    if (isJazn())
    {
      JAZNConfig config = new JAZNConfig(getProperties());
      // JAZNConfig takes the indent as a column count, so the indent string's length is passed; a
      // null indent becomes 0.
      config.writeXML(indent == null ? 0 : indent.length(), w);
      return;
    }

    w.print(indent + "<user-manager class=\"" + XMLUtils.encode(getName()) + '\"');

    // The name attribute is left out when it equals the class, e.g. class "a.B" with name "a.B"
    // writes only class="a.B".
    if (getDisplayName() != null && !getDisplayName().equals(getName()))
      w.print(" name=\"" + XMLUtils.encode(getDisplayName()) + "\"");

    w.println(">");

    if (getDescription() != null && getDescription().length() > 0)
      w.println(indent + "\t<description>" + XMLUtils.encode(getDescription()) + "</description>");



    // Properties go out as "property" children with name and value attributes, the same tag and
    // attribute names the Node constructor reads back.
    XMLUtils.writeCompressedMap(properties, "property", w, "name", "value", indent + "\t");

    w.println(indent + "</user-manager>");
  }

  /** Removes the property with a given name
   */
  public void remove(String name)
  {
    properties.remove(name);
  }

  public Set getKnownKeys()
  {
    // A null or unrecognized class name gets an empty set; only three specific class names have
    // known keys.
    if (getName() != null)
    {
      if (getName().equals("com.dorbevel.ejb.EJBUserManager"))
      {
        return new HashSet(Arrays.asList(
          new String[]{"location", "defaultGroups"}
        ));
      }

      if (getName().equals("com.dorbevel.sql.DataSourceUserManager"))
      {
        HashSet ret = new HashSet(Arrays.asList(
                new String[]{
                              "dataSource",
                              "table",
                              "usernameField",
                              "passwordField",
                              "certificateIssuerField",
                              "certificateSerialField",
                              "localeField",
                              "defaultGroups",
                              "groupMembershipTableName",
                              "groupMembershipUsernameFieldName",
                              "groupMembershipGroupFieldName",
                              "staleness",
                              "casing",
                              "debug"
                }));
        return ret;
      }


      if (getName().equals(principalsClass))
      {
        return new HashSet(Arrays.asList(
                new String[]{"path"}));
      }
    }

    return ObjectUtils.getEmptySet();
  }

  public int getPropertyCount()
  {
    return properties.size();
  }

	public boolean equals(Object other)
	{
		if (!(other instanceof UserManagerInfo))
			return false;

		UserManagerInfo otherInfo = (UserManagerInfo) other;
		// Each of these two checks is skipped when this side's value is null, so an instance with
		// no name matches any other name; properties are always compared with Properties.equals.
		if (getName() != null && !getName().equals(otherInfo.getName()))
			return false;

		if (getDisplayName() != null && !getDisplayName().equals(otherInfo.getDisplayName()))
			return false;

		if (!getProperties().equals(otherInfo.getProperties()))
			return false;

		return true;
	}
}
