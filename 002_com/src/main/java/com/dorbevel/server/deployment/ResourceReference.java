/*
 * Extends the resource-env-ref model for resource-ref entries, adding an authentication mode, a
 * sharing scope, a three-state container-managed-transactions setting and an optional JNDI lookup
 * context. The Node constructor reads the standard descriptor. parseOrionXML reads the mapping,
 * which supplies either a directly built JMS object or lookup-context attributes. getValue
 * resolves the context on first call when no object was built, and writeXML and writeOrionXML emit
 * the two forms back out.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelXAConnectionFactory;
import com.dorbevel.server.jms.DorbevelXAQueueConnectionFactory;
import com.dorbevel.server.jms.DorbevelXATopicConnectionFactory;
import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;
import com.dorbevel.server.jms.deployment.QueueConnectionFactoryConfig;
import com.dorbevel.server.jms.deployment.TopicConnectionFactoryConfig;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceReference
extends ResourceEnvironmentReference
implements XMLizable
{
  /**
   * Lookup-context environment, plus the reserved key context-location holding the name to look
   * up; null when no lookup-context was parsed.
   */
  protected Hashtable contextAttributes;
  protected boolean containerAuthentication;
  /**
   * Defaults to true, so writeXML only writes a sharing scope when it is Unshareable.
   */
  protected boolean shareable = true;
  /**
   * Holds one of the CMT_ constants; the field's default of zero equals CMT_UNSET.
   */
  protected byte containerManagedTransactions;

  public static final byte CMT_UNSET = 0;
  public static final byte CMT_NO = 1;
  public static final byte CMT_YES = 2;

  public ResourceReference (String name, String type, boolean containerAuth)
  throws InstantiationException {
    super (name, type);
    containerAuthentication = containerAuth;
  }

  /**
   * The superclass no-arg constructor runs, so all parsing and validation happens here, using
   * resource-ref tag names instead of resource-env-ref ones.
   */
  public ResourceReference (Node node)
  throws InstantiationException {
    boolean commentTest = true;
    NodeList children   = node.getChildNodes ();

    if (children != null) {
      for (int i = 0; i < children.getLength (); i++) {
        Node child    = children.item (i);
        String subtag = child.getNodeName();
        commentTest   = XMLUtils.isCommentOrID(subtag);
        if (!commentTest) {
          String value = XMLUtils.getStringValue (child);
      	
          if (subtag.equals ("res-ref-name")) {
            setName (value);
          } else {
            if (subtag.equals ("description")) {
              setDescription (value);
            } else {
              if (subtag.equals ("res-type")) {
                this.type = value;
              } else {
                if (subtag.equals ("res-auth")) {
                  // Any value other than Container, compared ignoring case, means application
                  // authentication.
                  containerAuthentication = "Container".equalsIgnoreCase (value);
                } else {
                  if (subtag.equals ("res-sharing-scope")) {
                    // Sharing scope is matched case-sensitively, and only the two listed values
                    // are accepted; the error includes the name only if res-ref-name appeared
                    // earlier among the children.
                    if ("Shareable".equals (value)) {
                      shareable = true;
                    } else {
                      if ("Unshareable".equals (value)) {
                        shareable = false;
                      } else {
                        throw new InstantiationException (
                          "Illegal res-sharing-scope value: '" + value +
                            "' for resource-ref" +
                            (getName () == null ? "" : (" '" + getName () + "'")) +
                            ", legal values are 'Shareable' and 'Unshareable'");
                      }
                    }
                  } else {
                    throw new InstantiationException (
                      "Unknown resource-ref tag: " + subtag);
                  }
                }
              }
            }
          }
        }
      }
    }

    if (getName() == null) {
      throw new InstantiationException
        ("resource-ref tag with missing res-ref-name subtag");
    }

    if (type == null) {
      throw new InstantiationException
        ("resource-ref tag with missing res-type subtag");
    }
  }

  public String getLocation () {
    return location;
  }


  public String getType () {
    return type;
  }

  public boolean getContainerAuthentication () {
    return containerAuthentication;
  }

 
  public void setLocation (String location) {
    String oldLocation = this.location;
    this.location = location;
    firePropertyChangeEvent ("location", oldLocation, location);
  }

  public void setType (String type) {
    String oldType = this.type;
    this.type = type;
    firePropertyChangeEvent ("type", oldType, type);
  }

  public void writeXML (PrintWriter writer, String prefix) {
    writer.println (prefix + "<resource-ref>");
    if (getDescription () != null) {
      writer.println (prefix + "\t<description>" + XMLUtils.encode (getDescription()) + "</description>");
    }

    if (getName () != null) {
      writer.println (prefix + "\t<res-ref-name>" + XMLUtils.encode (getName ()) + "</res-ref-name>");    
    } else {
      writer.println (prefix + "\t<res-ref-name>unnamed</res-ref-name>");    
    }

    if (type != null) {
      writer.println (prefix + "\t<res-type>" + XMLUtils.encode (type) + "</res-type>");
    } else {
      writer.println (prefix + "\t<res-type>javax.sql.DataSource</res-type>");
    }
    // res-auth is always written, as Application when containerAuthentication is false.
    writer.println (prefix + "\t<res-auth>" + (containerAuthentication?"Container":"Application") + "</res-auth>");

    if (!shareable) {
      writer.println (prefix + "\t<res-sharing-scope>Unshareable</res-sharing-scope>");    
    }
    writer.println (prefix + "</resource-ref>");
  }
    
  public void parseOrionXML (Node node)
  throws InstantiationException {
    location = XMLUtils.getNodeAttribute (node, "location");

    String cmt = XMLUtils.getNodeAttribute (node, "container-managed-transactions");
    // An absent attribute leaves the current setting. true maps to CMT_YES, false to CMT_NO and
    // unspecified to CMT_UNSET; any other text, including a different case, fails.
    if (cmt != null) {
      if (cmt.equals ("true")) {
        containerManagedTransactions = CMT_YES;
      } else {
        if (cmt.equals ("false")) {
          containerManagedTransactions = CMT_NO;
        } else {
          if (cmt.equals ("unspecified")) {
            containerManagedTransactions = CMT_UNSET;
          } else {
            throw new InstantiationException (
              "Illegal 'container-managed-transactions' attribute value: '" +
                cmt +
                "', legal values are 'true', 'false', and 'unspecified'");
          }
        }
      }
    }

    NodeList children = node.getChildNodes ();

    if (children != null) {
      for (int i = 0; i < children.getLength (); i++) {
        Node child  = children.item (i);
        String subtag = child.getNodeName();

        boolean commentTest = XMLUtils.isCommentOrID(subtag);
        if (!commentTest) {
          // A lookup-context child is handled separately; every other child goes to this class's
          // parseValueNode, which accepts fewer tags than the superclass version.
          if (subtag.equals ("lookup-context")) {
            parseLookupContext (child);
          } else {
            parseValueNode (subtag, child);
          }
        }
      }
    }
  }

  /**
   * Builds the environment for a later InitialContext: the required location attribute is stored
   * under context-location, and each context-attribute adds its name/value pair. For example,
   * location jdbc/x with one attribute a=b yields {context-location=jdbc/x, a=b}; a
   * context-attribute named context-location would overwrite the location.
   */
  protected void parseLookupContext (Node node)
  throws InstantiationException {
    String contextLocation = XMLUtils.getNodeAttribute(node, "location");
    if (contextLocation == null) {
      throw new InstantiationException
        ("Missing 'location' attribute in lookup-context tag");
    }

    Map tempMap = new HashMap();
    tempMap.put("context-location", contextLocation);
    NodeList children = node.getChildNodes ();
    
    if (children != null) {
      for (int i = 0; i < children.getLength (); i++) {
        Node child  = children.item (i);
        String subtag = child.getNodeName();
        if (!XMLUtils.isCommentOrID(subtag)) {
          if (!subtag.equals("context-attribute")) {
            throw new InstantiationException
              ("Illegal lookup-context subtag: " + subtag);
          }
          String name = XMLUtils.getNodeAttribute(child, "name");
          String value = XMLUtils.getNodeAttribute(child, "value");
          if (name == null) {
            throw new InstantiationException
              ("Missing name attribute in context-attribute tag");
          }
          if (value == null) {
            throw new InstantiationException
              ("Missing value attribute in context-attribute tag");
          }
          tempMap.put(name, value);
        }
      }
    }
    // Assigned only after every child has been validated, so a failure leaves any earlier
    // contextAttributes as it was.
    contextAttributes = new Hashtable(tempMap);
  }

  /**
   * Unlike the superclass version, the xa- variants are not accepted here and raise the
   * unknown-subtag error.
   */
  protected void parseValueNode(String tag, Node node)
  throws InstantiationException {
    try {
      if (tag.equals ("connection-factory")) {
        value = new DorbevelXAConnectionFactory
          (new ConnectionFactoryConfig(node, false), null);
      } else {
        if (tag.equals ("queue-connection-factory")) {
          value = new DorbevelXAQueueConnectionFactory
            (new QueueConnectionFactoryConfig(node, false), null);
        } else {
          if (tag.equals ("topic-connection-factory")) {
            value = new DorbevelXATopicConnectionFactory
              (new TopicConnectionFactoryConfig(node, false), null);
          } else {
            if (tag.equals ("queue")) {
              value = new DorbevelQueue (node, null);
            } else {
              if (tag.equals ("topic")) {
                value = new DorbevelTopic (node);
              } else {
                throw new InstantiationException
                  ("Unknown resource-ref-mapping subtag: " + tag);
              }
            }
          }
        }
      }
    } catch (UnknownHostException e) {
      throw new InstantiationException ("Unknown host in resource-ref-mapping tag: " + e.getMessage());
    }
  }

  public void writeOrionXML (PrintWriter writer, String indent) {
    writer.print(indent + "<resource-ref-mapping name=\"" +
      XMLUtils.encode(getName()) + "\"");

    // The attribute is left out for CMT_UNSET, and reading the mapping back without it keeps the
    // unset default.
    if (containerManagedTransactions != CMT_UNSET) {
      writer.print(" container-managed-transactions=\"" +
        getContainerManagedTransactionsTypeName(containerManagedTransactions) + "\"");
    }

    // With a lookup context the element gets a body and the location attribute is not written;
    // without one it is an empty element, as in the superclass.
    if (contextAttributes != null) {
      writer.println(">");
      writer.println(indent + "\t<lookup-context " +
                     "location=\"" + XMLUtils.encode((String)contextAttributes.get("context-location")) +
                     "\">");
      // The copy drops the reserved context-location key, so it is not written again as a
      // context-attribute.
      Map tempMap = new HashMap(contextAttributes);
      tempMap.remove("context-location");
      XMLUtils.writeCompressedMap(tempMap, "context-attribute", writer, "name", "value",
                                  indent + "\t\t");
      writer.println(indent + "\t</lookup-context>");
      writer.println(indent + "</resource-ref-mapping>");
    } else {
      if (location != null) {
        writer.print(" location=\"" + XMLUtils.encode(location) + "\"");
      }
      writer.println(" />");
    }
  }

  public void setContainerManagedAuthentication (boolean auth) {
    containerAuthentication = auth;
    firePropertyChangeEvent
      ("containerAuthentication",
       containerAuthentication ? Boolean.TRUE : Boolean.FALSE,
       auth ? Boolean.TRUE : Boolean.FALSE);
  }

  public Object getValue () throws InstantiationException {
    // The lookup runs only while value is null, and its result is cached in value. A value built
    // directly from the mapping takes precedence, and the context is then never used.
    if (contextAttributes != null && value == null) {
      Hashtable env = new Hashtable(contextAttributes);
      // Removing the key from the copy keeps context-location out of the environment handed to
      // InitialContext.
      String location = (String)env.remove("context-location");
      try {
        Context cnx = new InitialContext(env);
        value = cnx.lookup(location);
      } catch (NamingException e) {
        // A NamingException is rewrapped with the resource name.
        throw new InstantiationException("Error accessing lookup-context for resource '" +
                                         getName() + "': " + e);
      }
    }
    return value;
  }

  public String toString () {
    return getName() + " (type " + type + ")";
  }

  public boolean isShareable () {
    return shareable;
  }

  public byte getContainerManagedTransactions () {
    return containerManagedTransactions;
  }

  /**
   * Takes an int, so any value other than CMT_YES or CMT_NO, not just CMT_UNSET, maps to
   * unspecified.
   */
  public static String getContainerManagedTransactionsTypeName (int cmt) {
    switch (cmt) {
      case CMT_YES: return "true";
      case CMT_NO: return "false";
      default: return "unspecified";
    }
  }
}
