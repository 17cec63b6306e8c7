package com.dorbevel.server.connector.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * A security-permission of a resource adapter: a policy grant (security-permission-spec) whose
 * permissions are given to the adapter's code once enabled.
 */
public class SecurityPermission
{
  /**
   * Matches entries like: permission java.io.FilePermission "/tmp/x", "read"; Group 1 is the
   * class, 2 the name, 3 the actions. Name and actions are optional.
   */
  private static final Pattern PERMISSION = Pattern.compile("permission\\s+([\\w.$]+)\\s*(?:\"([^\"]*)\"\\s*(?:,\\s*\"([^\"]*)\")?)?\\s*;");

  private final String description;
  private final String spec;
  private boolean enabled;

  /**
   * @param deployment whether the node is from the deployment descriptor (oc4j-connectors.xml),
   *                   which tells with its enabled attribute whether the grant is in force
   */
  public SecurityPermission(Node node, boolean deployment)
  {
    description = XMLUtils.getSubnodeValue(node, "description");
    spec = XMLUtils.getSubnodeValue(node, "security-permission-spec");
    // A grant from ra.xml always starts disabled. One from the deployment descriptor is enabled
    // only by enabled="true" in any case.
    enabled = deployment && "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "enabled"));
  }

  public void enable()
  {
    enabled = true;
  }

  /** The permissions of the grant, null while it is not enabled. */
  public PermissionCollection getPermissions() throws InstantiationException
  {
    // A grant without spec also yields null.
    if (!enabled || spec == null) return null;
    Permissions permissions = new Permissions();
    Matcher m = PERMISSION.matcher(spec);
    // Text not matching the pattern is skipped without error.
    while (m.find())
    {
      try
      {
        // Class.forName with one argument uses the class loader of this class.
        Class c = Class.forName(m.group(1));
        Permission p;
        // The constructor is chosen by the quoted strings given: two take (String, String), one
        // takes (String), none the no-arg constructor.
        if (m.group(3) != null) p = (Permission) c.getConstructor(new Class[] { String.class, String.class }).newInstance(new Object[] { m.group(2), m.group(3) });
        else if (m.group(2) != null) p = (Permission) c.getConstructor(new Class[] { String.class }).newInstance(new Object[] { m.group(2) });
        else p = (Permission) c.newInstance();
        permissions.add(p);
      }
      catch (Exception e)
      {
        // One bad entry fails the whole grant.
        throw new InstantiationException("Invalid permission in security-permission-spec: " + m.group() + ": " + e);
      }
    }
    return permissions;
  }

  public void writeXML(PrintWriter out, String indent)
  {
    write(out, indent, "<security-permission>");
  }

  public void writeOrionXML(PrintWriter out, String indent)
  {
    // Only the deployment form carries the enabled state.
    write(out, indent, "<security-permission enabled=\"" + enabled + "\">");
  }

  private void write(PrintWriter out, String indent, String start)
  {
    out.println(indent + start);
    if (description != null) out.println(indent + "\t<description>" + XMLUtils.encode(description) + "</description>");
    out.println(indent + "\t<security-permission-spec>" + XMLUtils.encode(spec) + "</security-permission-spec>");
    out.println(indent + "</security-permission>");
  }
}
