/*
 * Represents a security role read either from a security-role element (name and description) or
 * from a security-role-mapping element (users, groups, an access mask and an impliesAll flag);
 * readNode chooses the form from the element name. writeXML emits the first form and writeOrionXML
 * the second. Users and groups are lists created on first use, and addUser and addGroup skip names
 * already present. Equality and hashing use only the role name.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityRole
  extends AbstractDescribable
  implements XMLizable
{
  protected List users;
  protected List groups;
  /**
   * When true, the mapping is written without users, groups or access mask.
   */
  protected boolean impliesAll;
  protected AccessRegionSet accessRegion;

  // constructors
  public SecurityRole (String name) {
    if (name == null)
      throw new InternalError ("name was null");
    setName (name);
  }

  public SecurityRole(String name, boolean impliesAll) {
    setName(name);
    setImpliesAll(impliesAll);
  }

  public SecurityRole (Node node)
    throws InstantiationException
  {
    readNode (node);
  }

  public void readNode (Node node)
    throws InstantiationException
  {
    // The element name selects the format, and both paths end at the name check below.
    if (node.getNodeName ().equals ("security-role-mapping"))
    {
      parseOrionXML (node);
    }
    else
    {
      // parse normally
      NodeList list = node.getChildNodes ();
      for (int i = 0; i < list.getLength (); i++)
      {
        Node item = list.item (i);
        String nodeName = item.getNodeName ();

        // Names starting with # belong to DOM text, comment and similar nodes, which are ignored.
        if (nodeName.startsWith ("#"))
          continue;

        String nodeValue = XMLUtils.getStringValue (item);

        if (nodeName.equals ("description")) {
          setDescription (nodeValue);
        } else
        {
          if (nodeName.equals ("role-name")) {
            setName (nodeValue);
          }
          else
            throw new InstantiationException ("Unknown " + node.getNodeName () + " subtag: " + nodeName);
        }
      }
    }
    // sanity check
    if (getName () == null) {
      throw new InstantiationException ("No role-name specified in security-role tag");
    }
  }

  public void parseOrionXML (Node node)
    throws InstantiationException
  {
    NodeList list = node.getChildNodes ();
    // Only the text true, in any case, enables impliesAll; a missing attribute leaves it false.
    impliesAll = "true".equalsIgnoreCase (XMLUtils.getNodeAttribute(node, "impliesAll"));

    for (int i = 0; i < list.getLength (); i++) {
      Node item = list.item (i);
      String nodeName = item.getNodeName ();

      if (nodeName.startsWith ("#"))
        continue;

      if (nodeName.equals ("group"))
      {
        String groupName = XMLUtils.getNodeAttribute (item, "name");
        // Group and user entries without a name attribute are skipped without error.
        if (groupName != null)
          addGroup (groupName);
      }
      else if (nodeName.equals ("user"))
      {
        String userName = XMLUtils.getNodeAttribute (item, "name");
        if (userName != null)
          addUser (userName);
      }
      else if (nodeName.equals ("access-mask")) {
        // A later access-mask replaces an earlier one.
        accessRegion = AccessRegionSet.getSet (item);
      }
      else
      {
        throw new InstantiationException ("Unknown security-role-mapping tag: " + nodeName);
      }
    }
  }

  public void writeXML (PrintWriter writer, String indent) {
    writer.println (indent + "<security-role>");
    if (getDescription () != null)
      writer.println (indent + "\t<description>" + XMLUtils.encode (getDescription ()) + "</description>");

    if (getName () != null)
      writer.println (indent + "\t<role-name>" + XMLUtils.encode (getName ()) + "</role-name>");

    writer.println (indent + "</security-role>");
  }

  /**
   * Groups are written before users, each as an empty element with an encoded name attribute.
   */
  protected void writeRoles (PrintWriter writer, String prefix) {
    List groups = getGroups ();

    for (int i = 0; i < groups.size (); i++)
    {
      writer.println (prefix + "<group name=\"" + XMLUtils.encode((String)groups.get (i)) + "\" />");
    }

    List users = getUsers();

    for (int i = 0; i < users.size (); i++)
    {
      writer.println (prefix + "<user name=\"" + XMLUtils.encode((String) users.get (i)) + "\" />");
    }
  }

  public void writeOrionXML (PrintWriter writer, String indent)
    throws IOException
  {
    writer.print (indent + "<security-role-mapping");
    if (getName () != null)
      writer.print (" name=\"" + XMLUtils.encode (getName ()) + "\"");
    // When impliesAll is set the element is closed at once, and users, groups and access mask are
    // not written even if they are set.
    if (impliesAll) {
      writer.println (" impliesAll=\"true\" />");
    } else {
      writer.println (">");
      writeRoles (writer, indent + "\t");
      if (accessRegion != null) {
        accessRegion.writeXML (writer, indent + "\t");
      }
      writer.println (indent + "</security-role-mapping>");
    }
  }

  public List getUsers () {
    // Returns a shared immutable empty list rather than null, so callers can iterate without a
    // null check; otherwise the role's own list is returned, not a copy.
    if (users == null)
      return Collections.EMPTY_LIST;
    return users;
  }

  public List getGroups () {
    if (groups == null)
      return Collections.EMPTY_LIST;
    return groups;
  }

  public void addGroup (String name) {
    // Null group names are rejected.
    if (name == null)
      throw new NullPointerException ("Null group name");
    // The list is created on the first add, and later adds ignore names already present; for
    // example, adding g1 twice leaves one entry.
    if (groups == null) {
      groups = new ArrayList ();
    } else if (groups.contains (name)) {
      return;
    }
    groups.add (name);
  }

  public void addUser (String name) {
    if (users == null) {
      users = new ArrayList ();
    } else if (users.contains (name)) {
      return;
    }
    users.add(name);
  }

  public void setUsers (Collection c) {
    // Builds a new list from c, so later changes to c do not reach the role, but duplicates in c
    // are kept.
    users = new ArrayList (c);
  }

  public void setGroups (Collection c) {
    groups = new ArrayList (c);
  }

  public boolean impliesAll () {
    return impliesAll;
  }

  public void setImpliesAll (boolean impliesAll) {
    this.impliesAll = impliesAll;
  }

  public String toString () {
    return "[Security role: " + getName () + "]";
  }

  public AccessRegionSet getAccessMask () {
    return accessRegion;
  }

  /**
   * Uses only the name, matching equals.
   */
  public int hashCode () {
    return getName ().hashCode ();
  }

  public boolean equals (Object o) {
    return o instanceof SecurityRole && getName ().equals (((SecurityRole) o).getName ());
  }
}
