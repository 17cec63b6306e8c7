package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;

/**
 * A security-role-ref element: a role name used in code and the security role it links to.
 */
public class SecurityRoleReference
{
  private final String name;
  private final String link;

  public SecurityRoleReference(Node node) throws InstantiationException
  {
    name = XMLUtils.getSubnodeValue(node, "role-name");
    // role-link is optional and null when absent; only role-name is required.
    link = XMLUtils.getSubnodeValue(node, "role-link");
    if (name == null) throw new InstantiationException("No role-name specified in security-role-ref tag");
  }

  public String getName()
  {
    return name;
  }

  public String getLink()
  {
    // Null when the role name is not linked to a security role.
    return link;
  }
}
