/*
 * Models a resource-env-ref deployment entry: a named, typed reference read from a standard
 * descriptor node and written back by writeXML. parseOrionXML reads a separate mapping node that
 * supplies a location and, from its child elements, a JMS connection factory, queue or topic
 * object held in value, which getValue returns. The type and location setters fire property change
 * events through the AbstractDescribable base.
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
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.net.UnknownHostException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceEnvironmentReference 
extends AbstractDescribable
implements XMLizable
{
  protected String type;
  /**
   * Resource object built by parseValueNode; it stays null until parseOrionXML meets a recognised
   * value child.
   */
  protected Object value;
  /**
   * Location attribute taken from the mapping node; it may be null.
   */
  protected String location;

  public ResourceEnvironmentReference ()
  {
  }

  public ResourceEnvironmentReference (String name, String type)
  throws InstantiationException {
    setName (name);
    this.type = type;
  }

  /**
   * Every child that is not skipped must be one of the three known tags, or parsing fails at once;
   * a repeated tag overwrites the earlier value.
   */
  public ResourceEnvironmentReference (Node node)
  throws InstantiationException {
    boolean commentTest = true;
    NodeList children   = node.getChildNodes ();

    if (children != null) {
      for (int i = 0; i < children.getLength (); i++) {
        Node child     = children.item (i);
        String  subtag = child.getNodeName();

        commentTest = XMLUtils.isCommentOrID(subtag);
        if (!commentTest) {
          String value = XMLUtils.getStringValue (child);
      
          if (subtag.equals ("resource-env-ref-name")) {
            setName (value);
          } else {
            if (subtag.equals ("description"))
              setDescription (value);
            else
            if (subtag.equals ("resource-env-ref-type"))
              this.type = value;
            else
            throw new InstantiationException
              ("Unknown resource-env-ref tag: " + subtag);
          }
        }
      }
    }

    // Name and type are both required; description is optional.
    if (getName() == null) {
      throw new InstantiationException
        ("resource-env-ref tag with missing resource-env-ref-name subtag");
    }

    if (type == null) {
      throw new InstantiationException 
        ("resource-env-ref tag with missing resource-env-ref-type subtag");
    }
  }

  public String getLocation () {
    return location;
  }

  public String getType () {
    return type;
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

  /**
   * Missing name and type are replaced by fixed text, so the written element always carries both
   * required subtags; for example a reference with no type is written with javax.sql.DataSource.
   */
  public void writeXML (PrintWriter writer, String prefix) {
    writer.println (prefix + "<resource-env-ref>");
    if (getDescription () != null) {
      writer.println (prefix + "\t<description>" + XMLUtils.encode (getDescription()) + "</description>");
    }

    if (getName () != null) {
      writer.println (prefix + "\t<resource-env-ref-name>" + XMLUtils.encode (getName ()) + "</resource-env-ref-name>");
    } else {
      writer.println (prefix + "\t<resource-env-ref-name>unnamed</resource-env-ref-name>");
    }

    if (type != null) {
      writer.println (prefix + "\t<resource-env-ref-type>" + XMLUtils.encode (type) + "</resource-env-ref-type>");
    } else {
      writer.println (prefix + "\t<resource-env-ref-type>javax.sql.DataSource</resource-env-ref-type>");
    }

    writer.println (prefix + "</resource-env-ref>");
  }

  public void parseOrionXML (Node node)
  throws InstantiationException {
    // Location is read from the attribute before any children, and is independent of which value
    // child follows.
    location = XMLUtils.getNodeAttribute (node, "location");

    NodeList children = node.getChildNodes ();

    if (children != null) {
      for (int i = 0; i < children.getLength (); i++) {
        Node child  = children.item (i);
        String subtag = child.getNodeName();

        if (!XMLUtils.isCommentOrID(subtag)) {
          // Each value child replaces the previous value, so with several children only the last
          // recognised one survives.
          parseValueNode (subtag, child);
        }
      }
    }
  }

  /**
   * Maps the tag name to a JMS object: the xa- prefix only changes the boolean passed to the
   * config (true for xa- variants), while queue and topic build destinations directly, and any
   * other tag raises InstantiationException.
   */
  protected void parseValueNode(String tag, Node node)
  throws InstantiationException
  {
    try {
      if (tag.equals ("connection-factory")) {
        value = new DorbevelXAConnectionFactory
          (new ConnectionFactoryConfig(node, false), null);
      } else {
        if (tag.equals ("xa-connection-factory")) {
          value = new DorbevelXAConnectionFactory
            (new ConnectionFactoryConfig(node, true), null);
        } else {
          if (tag.equals ("queue-connection-factory")) {
            value = new DorbevelXAQueueConnectionFactory
              (new QueueConnectionFactoryConfig(node, false), null);
          } else {
            if (tag.equals ("xa-queue-connection-factory")) {
              value = new DorbevelXAQueueConnectionFactory
                (new QueueConnectionFactoryConfig(node, true), null);
            } else {
              if (tag.equals ("topic-connection-factory")) {
                value = new DorbevelXATopicConnectionFactory
                  (new TopicConnectionFactoryConfig (node, false), null);
              } else {
                if (tag.equals ("xa-topic-connection-factory")) {
                  value = new DorbevelXATopicConnectionFactory
                    (new TopicConnectionFactoryConfig (node, true), null);
                } else {
                  if (tag.equals ("queue")) {
                    value = new DorbevelQueue (node, null);
                  } else {
                    if (tag.equals ("topic")) {
                      value = new DorbevelTopic (node);
                    } else {
                      throw new InstantiationException (
                        "Unknown resource-ref-mapping subtag: " + tag);
                    }
                  }
                }
              }
            }
          }
        }
      }
    } catch (UnknownHostException e) {
      // An UnknownHostException from any of the constructors is rewrapped, so callers only deal
      // with InstantiationException.
      throw new InstantiationException (
        "Unknown host in resource-env-mapping tag: " + e.getMessage());
    }
  }

  public void writeOrionXML (PrintWriter writer, String indent) {
    // The mapping is written as an empty element carrying only the name and, when set, the
    // location.
    writer.print(indent + "<resource-env-ref-mapping name=\"" + XMLUtils.encode(getName()) + "\"");

    if (location != null) {
      writer.print(" location=\"" + XMLUtils.encode(location) + "\"");
    }

    writer.println(" />");
  }

  /**
   * Returns whatever parseValueNode stored, or null if no value child was parsed; the throws
   * clause lets a subclass resolve the value lazily.
   */
  public Object getValue () throws InstantiationException {
    return value;
  }

  public String toString () {
    return getName() + " (type " + type + ")";
  }

}
