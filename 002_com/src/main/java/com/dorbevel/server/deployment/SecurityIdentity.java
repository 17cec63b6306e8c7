/*
 * Reads a security-identity element as either caller identity, when no run-as is present, or a
 * run-as role, and writes back whichever form it holds; a run-as without a role-name is rejected.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A security-identity element of a bean: use-caller-identity, or run-as a named role.
 */
public class SecurityIdentity
{
  private final String description;
  private final String runAsRole;

  public SecurityIdentity(Node node) throws InstantiationException
  {
    description = XMLUtils.getSubnodeValue(node, "description");
    Node runAs = XMLUtils.getSubnode(node, "run-as");
    // runAsRole stays null without run-as, which getSpecifiedIdentity and writeXML read as
    // use-caller-identity.
    runAsRole = runAs == null ? null : XMLUtils.getSubnodeValue(runAs, "role-name");
    if (runAs != null && runAsRole == null) throw new InstantiationException("No role-name specified in run-as tag");
  }

  /** The run-as role name, or null when the caller's identity is used. */
  public String getSpecifiedIdentity()
  {
    return runAsRole;
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention + "<security-identity>");
    if (description != null) out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    // A use-caller-identity element in the input is not stored; it is rebuilt here from the null
    // role.
    if (runAsRole == null)
      out.println(indention + "\t<use-caller-identity/>");
    else
      out.println(indention + "\t<run-as><role-name>" + XMLUtils.encode(runAsRole) + "</role-name></run-as>");
    out.println(indention + "</security-identity>");
  }
}
