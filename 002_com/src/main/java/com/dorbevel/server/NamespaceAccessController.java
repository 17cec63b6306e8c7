/*
 * Keeps two maps, one for read and one for write, from a namespace root to the security roles
 * allowed under it. They are filled from the read-access and write-access children and written
 * back in the same shape. Both checks share one routine. It picks the longest root covering the
 * name and grants access if a role of that root admits the caller by address mask, all-users flag,
 * user name or group name.
 */
package com.dorbevel.server;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The namespace-access element of an application: which users and groups may read and write
 * the parts (roots) of its JNDI namespace. A name under no configured root is open to everyone.
 */
public class NamespaceAccessController
{
  /** root to List of SecurityRole */
  private Map readMap = new HashMap();
  private Map writeMap = new HashMap();

  public NamespaceAccessController()
  {
  }

  public NamespaceAccessController(Node node) throws InstantiationException
  {
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node item = list.item(i);
      if (item.getNodeName().equals("read-access")) parse(item, readMap);
      else if (item.getNodeName().equals("write-access")) parse(item, writeMap);
    }
  }

  /**
   * Each namespace-resource becomes one map entry. A missing root attribute is stored as the empty
   * root, which covers every name. A root given twice keeps only its last role list.
   */
  private static void parse(Node access, Map map) throws InstantiationException
  {
    NodeList resources = access.getChildNodes();
    for (int i = 0; i < resources.getLength(); i++)
    {
      Node resource = resources.item(i);
      if (!resource.getNodeName().equals("namespace-resource")) continue;
      String root = XMLUtils.getNodeAttribute(resource, "root");
      List roles = new ArrayList();
      NodeList mappings = resource.getChildNodes();
      for (int j = 0; j < mappings.getLength(); j++)
      {
        Node mapping = mappings.item(j);
        if (!mapping.getNodeName().equals("security-role-mapping")) continue;
        String name = XMLUtils.getNodeAttribute(mapping, "name");
        // A mapping without a name attribute still yields a role, named by the empty string.
        SecurityRole role = new SecurityRole(name == null ? "" : name);
        role.parseOrionXML(mapping);
        roles.add(role);
      }
      map.put(root == null ? "" : root, roles);
    }
  }

  public Map getReadMap()
  {
    return readMap;
  }

  public void setReadMap(Map readMap)
  {
    this.readMap = readMap;
  }

  public Map getWriteMap()
  {
    return writeMap;
  }

  public void setWriteMap(Map writeMap)
  {
    this.writeMap = writeMap;
  }

  public boolean hasReadAccess(String name, User user, AddressContainer address)
  {
    return hasAccess(readMap, name, user, address);
  }

  public boolean hasWriteAccess(String name, User user, AddressContainer address)
  {
    return hasAccess(writeMap, name, user, address);
  }

  private static boolean hasAccess(Map map, String name, User user, AddressContainer address)
  {
    String best = null;
    for (Iterator i = map.keySet().iterator(); i.hasNext();)
    {
      String root = (String) i.next();
      // A root covers the name itself and names below it at a slash boundary: "jdbc" covers "jdbc"
      // and "jdbc/pool" but not "jdbcX". A root that already ends in "/" is used as the prefix
      // unchanged.
      boolean covers = root.length() == 0 || name.equals(root) || name.startsWith(root.endsWith("/") ? root : root + "/");
      // With roots "jdbc" and "jdbc/pool", the name "jdbc/pool/a" picks "jdbc/pool", so only that
      // root's roles apply.
      if (covers && (best == null || root.length() > best.length())) best = root;
    }
    // A name under no configured root is not protected.
    if (best == null) return true;
    for (Iterator i = ((List) map.get(best)).iterator(); i.hasNext();)
    {
      SecurityRole role = (SecurityRole) i.next();
      AccessRegionSet mask = role.getAccessMask();
      // A role whose mask rejects the caller's address is skipped, even if it admits all users.
      // Without an address the mask is not applied.
      if (mask != null && address != null && !mask.allow(address.getInetAddress())) continue;
      if (role.impliesAll()) return true;
      if (user == null) continue;
      if (role.getUsers().contains(user.getName())) return true;
      if (user.getGroups() != null)
        for (Iterator g = user.getGroups().iterator(); g.hasNext();)
          if (role.getGroups().contains(((Group) g.next()).getName())) return true;
    }
    // This is also reached when the chosen root has an empty role list, which denies everyone.
    return false;
  }

  public void writeXML(PrintWriter out, String indention) throws IOException
  {
    out.println(indention + "<namespace-access>");
    write(out, indention + "\t", "read-access", readMap);
    write(out, indention + "\t", "write-access", writeMap);
    out.println(indention + "</namespace-access>");
  }

  private static void write(PrintWriter out, String indention, String tag, Map map) throws IOException
  {
    // An empty map writes no element at all, so parsing the output gives an empty map again.
    if (map.isEmpty()) return;
    out.println(indention + "<" + tag + ">");
    for (Iterator i = map.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry e = (Map.Entry) i.next();
      out.println(indention + "\t<namespace-resource root=\"" + XMLUtils.encode((String) e.getKey()) + "\">");
      for (Iterator r = ((List) e.getValue()).iterator(); r.hasNext();) ((SecurityRole) r.next()).writeOrionXML(out, indention + "\t\t");
      out.println(indention + "\t</namespace-resource>");
    }
    out.println(indention + "</" + tag + ">");
  }
}
