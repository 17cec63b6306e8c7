/*
 * Keeps the users and groups of a principals XML document in memory, loaded from a URL and written
 * back when that URL is a local file. read parses all groups before any users, so memberships
 * resolve against the freshly read groups or the parent manager. Both maps are swapped in only
 * after the whole document parses, so a failed read or update leaves the previous contents in
 * place. lastModified records the file timestamp at each read and store; isUpdated compares
 * against it so callers can decide to call update. Single-name lookups fall back to the parent,
 * while counts, lists, creation and removal touch only this manager's own maps.
 */
package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.security.UserManager;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The users and groups of a principals.xml file, read from its URL and stored back to it:
 * <pre>
 * &lt;principals&gt;
 *   &lt;groups&gt;
 *     &lt;group name="administrators"&gt;&lt;description&gt;...&lt;/description&gt;
 *       &lt;permission class="com.dorbevel.server.AdministrationPermission" name="administration" /&gt;
 *     &lt;/group&gt;
 *   &lt;/groups&gt;
 *   &lt;users&gt;
 *     &lt;user username="admin" password="..." deactivated="false"&gt;&lt;description&gt;...&lt;/description&gt;
 *       &lt;group-membership group="administrators" /&gt;
 *     &lt;/user&gt;
 *   &lt;/users&gt;
 * &lt;/principals&gt;
 * </pre>
 * Lookups that find nothing here go to the parent manager.
 */
public class XMLUserManager implements UserManager
{
  private URL url;
  /**
   * Holds 0 when the URL is not a file, and then isUpdated never reports a change.
   */
  private long lastModified;
  private UserManager parent;
  /**
   * LinkedHashMap keeps document and creation order, so store writes entries back in the order
   * they were read or created.
   */
  private Map users = new LinkedHashMap();
  private Map groups = new LinkedHashMap();
  /**
   * Created on first need by getAnonymousUser and reused after that.
   */
  private User anonymous;

  public void init(Properties properties) throws InstantiationException
  {
    // The path property names a local file, which is turned into a file: URL.
    String path = properties.getProperty("path");
    if (path == null)
      throw new InstantiationException("No path given for principals");
    try
    {
      init(new File(path).toURL());
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error reading " + path + ": " + e.getMessage());
    }
  }

  /**
   * Reads the principals file at url.
   */
  public void init(URL url) throws IOException, InstantiationException
  {
    this.url = url;
    read();
  }

  public void create(URL url) throws IOException
  {
    this.url = url;
    // Creating writes an empty principals document at once, replacing whatever the file held.
    users.clear();
    groups.clear();
    storeToURL();
  }

  private File getFile()
  {
    // Only file: URLs map to a File, so other protocols can be read but not stored.
    return "file".equals(url.getProtocol()) ? new File(url.getFile()) : null;
  }

  private synchronized void read() throws IOException, InstantiationException
  {
    File file = getFile();
    // The timestamp is taken before reading, so a change made while the read is running still
    // shows up in isUpdated later.
    lastModified = file == null ? 0 : file.lastModified();
    byte[] bytes;
    try (InputStream in = url.openStream())
    {
      bytes = in.readAllBytes();
    }
    Node root = XMLUtils.getRootNode(bytes, null, url.toString());
    Map newGroups = new LinkedHashMap();
    Map newUsers = new LinkedHashMap();
    // A missing groups or users element gives a null list, which the loop condition treats as
    // empty.
    Node node = XMLUtils.getSubnode(root, "groups");
    NodeList list = node == null ? null : node.getChildNodes();
    for (int i = 0; list != null && i < list.getLength(); i++)
    {
      Node n = list.item(i);
      if (!n.getNodeName().equals("group"))
        continue;
      // Group names key the map, so a later group with the same name replaces an earlier one, and
      // memberships then resolve to the later one.
      XMLGroup group = new XMLGroup(XMLUtils.getNodeAttribute(n, "name"));
      group.description = XMLUtils.getSubnodeValue(n, "description");
      NodeList perms = n.getChildNodes();
      // One invalid permission element makes makePermission throw, and that fails the whole read.
      for (int j = 0; j < perms.getLength(); j++)
        if (perms.item(j).getNodeName().equals("permission"))
          group.permissions.add(makePermission(perms.item(j)));
      newGroups.put(group.name, group);
    }
    node = XMLUtils.getSubnode(root, "users");
    list = node == null ? null : node.getChildNodes();
    for (int i = 0; list != null && i < list.getLength(); i++)
    {
      Node n = list.item(i);
      if (!n.getNodeName().equals("user"))
        continue;
      // A missing password attribute leaves the password null, and XMLUser.authenticate then
      // always fails.
      XMLUser user = new XMLUser(XMLUtils.getNodeAttribute(n, "username"),
                                                             XMLUtils.getNodeAttribute(n, "password"));
      user.setDescription(XMLUtils.getSubnodeValue(n, "description"));
      // Only the exact value "true" deactivates the user; an absent attribute or any other value
      // leaves it active.
      user.setDeactivated("true".equals(XMLUtils.getNodeAttribute(n, "deactivated")));
      NodeList members = n.getChildNodes();
      for (int j = 0; j < members.getLength(); j++)
      {
        if (!members.item(j).getNodeName().equals("group-membership"))
          continue;
        String name = XMLUtils.getNodeAttribute(members.item(j), "group");
        // A group defined only in the parent manager can be joined here, but a name found in
        // neither place aborts the read.
        Group group = (Group) newGroups.get(name);
        if (group == null && parent != null)
          group = parent.getGroup(name);
        if (group == null)
          throw new InstantiationException("Unknown group '" + name + "' for user " + user.getName() + " in " + url);
        user.addToGroup(group);
      }
      // A repeated username replaces the earlier user with the same name.
      newUsers.put(user.getName(), user);
    }
    groups = newGroups;
    users = newUsers;
  }

  /**
   * The constructor depends on whether actions is present. For class "java.io.FilePermission",
   * name "/tmp" and actions "read", it uses the (String, String) constructor; without actions it
   * uses (String). A missing class, a missing constructor or a class that is not a Permission all
   * surface as InstantiationException, because the cast sits inside the try.
   */
  private Permission makePermission(Node node) throws InstantiationException
  {
    String className = XMLUtils.getNodeAttribute(node, "class");
    String name = XMLUtils.getNodeAttribute(node, "name");
    String actions = XMLUtils.getNodeAttribute(node, "actions");
    try
    {
      Class c = Class.forName(className);
      return (Permission) (actions == null ? c.getConstructor(new Class[] { String.class }).newInstance(new Object[] { name })
                                           : c.getConstructor(new Class[] { String.class, String.class }).newInstance(new Object[] { name, actions }));
    }
    catch (Exception e)
    {
      throw new InstantiationException("Invalid permission " + className + " '" + name + "' in " + url + ": " + e);
    }
  }

  /**
   * Writes the users and groups back to the principals file.
   */
  public synchronized void storeToURL() throws IOException
  {
    File file = getFile();
    // Storing needs a file: URL, which is checked before anything is written.
    if (file == null)
      throw new IOException("Can not store principals to " + url);
    // Missing parent directories are created so a first store into a new directory works.
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();
    // UTF-8 here matches the encoding named in the XML declaration on the next line.
    PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<principals>");
    out.println("\t<groups>");
    for (Iterator i = groups.values().iterator(); i.hasNext(); )
    {
      XMLGroup group = (XMLGroup) i.next();
      out.println("\t\t<group name=\"" + XMLUtils.encode(group.name) + "\">");
      if (group.description != null)
        out.println("\t\t\t<description>" + XMLUtils.encode(group.description) + "</description>");
      for (Iterator j = group.permissions.iterator(); j.hasNext(); )
      {
        Permission p = (Permission) j.next();
        String actions = p.getActions();
        // The class name and name are exactly what makePermission reads back. The actions
        // attribute is left out when it is null or empty, so a reload then uses the
        // single-argument constructor.
        out.println("\t\t\t<permission class=\"" + p.getClass().getName() + "\" name=\"" + XMLUtils.encode(p.getName()) + '"'
                    + (actions == null || actions.length() == 0 ? "" : " actions=\"" + XMLUtils.encode(actions) + '"') + " />");
      }
      out.println("\t\t</group>");
    }
    out.println("\t</groups>");
    out.println("\t<users>");
    for (Iterator i = users.values().iterator(); i.hasNext(); )
    {
      User user = (User) i.next();
      out.print("\t\t<user username=\"" + XMLUtils.encode(user.getName()) + "\" password=\"" + XMLUtils.encode(user.getPassword()) + '"');
      // Every user in the map is an XMLUser, because both read and createUser insert only that
      // type.
      if (((XMLUser) user).deactivated)
        out.print(" deactivated=\"true\"");
      out.println(">");
      if (user.getDescription() != null)
        out.println("\t\t\t<description>" + XMLUtils.encode(user.getDescription()) + "</description>");
      for (Iterator j = user.getGroups().iterator(); j.hasNext(); )
        out.println("\t\t\t<group-membership group=\"" + XMLUtils.encode(((Group) j.next()).getName()) + "\" />");
      out.println("\t\t</user>");
    }
    out.println("\t</users>");
    out.println("</principals>");
    out.close();
    // PrintWriter does not throw on I/O errors, so checkError after close is the only way a failed
    // write surfaces.
    if (out.checkError())
      throw new IOException("Error writing principals to " + file);
    // The timestamp is refreshed after writing, so this manager's own store is not reported by
    // isUpdated as an outside change.
    lastModified = file.lastModified();
  }

  public void store() throws IOException
  {
    storeToURL();
  }

  public boolean isUpdated()
  {
    File file = getFile();
    // Any difference in timestamp counts as an update, including an older one.
    return file != null && file.lastModified() != lastModified;
  }

  public void update() throws InstantiationException
  {
    try
    {
      read();
    }
    catch (IOException e)
    {
      // Only the message of the I/O error is kept, and the maps from the previous read stay in
      // place.
      throw new InstantiationException("Error reading " + url + ": " + e.getMessage());
    }
  }

  public UserManager getParent()
  {
    return parent;
  }

  public void setParent(UserManager parent)
  {
    this.parent = parent;
  }

  public User getUser(String name)
  {
    User user = (User) users.get(name);
    // The parent is asked only when this manager has no user of that name, so a local user shadows
    // a parent user with the same name.
    return user == null && parent != null ? parent.getUser(name) : user;
  }

  public User getAdminUser()
  {
    return getUser("admin");
  }

  /**
   * The user "anonymous" when the store holds one, else a user without password that never
   * authenticates and is not stored.
   */
  public synchronized User getAnonymousUser()
  {
    // getUser searches the parent too, so an anonymous user defined there takes precedence over
    // the local fallback.
    User user = getUser("anonymous");
    if (user != null)
      return user;
    if (anonymous == null)
      anonymous = new XMLUser("anonymous", null);
    return anonymous;
  }

  public synchronized User createUser(String name, String password) throws UserAlreadyExistsException
  {
    // The check covers only local users, so a name that exists only in the parent can be created
    // here and then shadows it.
    if (users.containsKey(name))
      throw new UserAlreadyExistsException("User " + name + " already exists");
    User user = new XMLUser(name, password);
    // The new user lives only in memory until store or storeToURL writes the file.
    users.put(name, user);
    return user;
  }

  public synchronized void remove(User user)
  {
    // Users are removed by name; the removed user object keeps its group set.
    users.remove(user.getName());
  }

  public int getUserCount()
  {
    return users.size();
  }

  public synchronized List getUsers(int start, int max)
  {
    return sublist(users, start, max);
  }

  private static List sublist(Map map, int start, int max)
  {
    List list = new ArrayList(map.values());
    // Both ends are clamped to the size. For example, with 5 entries, start 3 and max 10 give
    // entries 3 and 4, and start 7 gives an empty list. start must not be negative. The result is
    // a new list, so callers cannot change the map through it.
    return new ArrayList(list.subList(Math.min(start, list.size()), Math.min(list.size(), start + max)));
  }

  public Group getGroup(String name)
  {
    Group group = (Group) groups.get(name);
    return group == null && parent != null ? parent.getGroup(name) : group;
  }

  public synchronized Group createGroup(String name) throws InstantiationException
  {
    // As with users, only local groups are checked.
    if (groups.containsKey(name))
      throw new InstantiationException("Group " + name + " already exists");
    Group group = new XMLGroup(name);
    groups.put(name, group);
    return group;
  }

  /**
   * Removes the group and every user's membership in it.
   */
  public synchronized void remove(Group group)
  {
    groups.remove(group.getName());
    // Only this manager's users are visited, so users held by the parent keep their membership.
    for (Iterator i = users.values().iterator(); i.hasNext(); )
      ((User) i.next()).removeFromGroup(group);
  }

  public int getGroupCount()
  {
    return groups.size();
  }

  public synchronized List getGroups(int start, int max)
  {
    return sublist(groups, start, max);
  }

  public String toString()
  {
    return "principals " + url;
  }

  static class XMLUser implements ApplicationServerUser
  {
    private final String name;
    private String password;
    private String description;
    /**
     * Package-private so storeToURL can read it without a getter.
     */
    boolean deactivated;
    /**
     * XMLGroup does not override equals, so membership is by object identity. After update
     * re-reads the file, users hold the new group objects.
     */
    private final Set groups = new HashSet();

    XMLUser(String name, String password)
    {
      this.name = name;
      this.password = password;
    }

    public String getName()
    {
      return name;
    }

    public String getDescription()
    {
      return description;
    }

    public void setDescription(String description)
    {
      this.description = description;
    }

    public String getPassword()
    {
      return password;
    }

    public void setPassword(String password)
    {
      this.password = password;
    }

    public void setDeactivated(boolean deactivated)
    {
      this.deactivated = deactivated;
    }

    /**
     * A deactivated user, or one without a password, never authenticates.
     */
    public boolean authenticate(String password)
    {
      return !deactivated && this.password != null && this.password.equals(password);
    }

    public synchronized void addToGroup(Group group)
    {
      groups.add(group);
    }

    public synchronized void removeFromGroup(Group group)
    {
      groups.remove(group);
    }

    public synchronized boolean isMemberOf(Group group)
    {
      return groups.contains(group);
    }

    public synchronized Set getGroups()
    {
      // A copy is returned so callers, such as hasPermission and storeToURL, iterate without
      // holding this user's lock.
      return new HashSet(groups);
    }

    /**
     * A user holds the permissions of its groups.
     */
    public boolean hasPermission(Permission permission)
    {
      // A single group granting the permission is enough.
      for (Iterator i = getGroups().iterator(); i.hasNext(); )
        if (((Group) i.next()).hasPermission(permission))
          return true;
      return false;
    }

    public String toString()
    {
      return name;
    }
  }

  static class XMLGroup implements Group
  {
    String name;
    String description;
    /**
     * Checked with implies, so a broader permission in a group also covers narrower ones.
     */
    Set permissions = new HashSet();

    XMLGroup(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }

    public String getDescription()
    {
      return description;
    }

    public void setDescription(String description)
    {
      this.description = description;
    }

    public synchronized void addPermission(Permission permission)
    {
      permissions.add(permission);
    }

    public synchronized void removePermission(Permission permission)
    {
      permissions.remove(permission);
    }

    public synchronized boolean hasPermission(Permission permission)
    {
      for (Iterator i = permissions.iterator(); i.hasNext(); )
        if (((Permission) i.next()).implies(permission))
          return true;
      return false;
    }
  }
}
