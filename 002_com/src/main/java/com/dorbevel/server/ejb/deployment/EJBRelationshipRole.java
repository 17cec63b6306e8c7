/*
 * Holds one side of an ejb-relation read from XML: its name, bean name, multiplicity and optional
 * cmr-field, which writeXML writes back. EJBPackage links each role to its peer and, in
 * assemblyPostInit, to its entity and the ContainerManagedField that the CMRField resolves to.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One side of an ejb-relation: the entity, its multiplicity and the cmr-field through which it
 * reaches the other side (its peer).
 */
public class EJBRelationshipRole
{
  protected String name;
  protected String ejbName;
  /**
   * True only when the multiplicity text, trimmed, equals Many ignoring case; anything else, or no
   * tag, counts as One.
   */
  protected boolean many;
  /**
   * Set by EJBPackage when it parses the relation, so it is null on a role built alone.
   */
  protected EJBRelationshipRole peer;
  /**
   * Set in assemblyPostInit, and only when the named bean is an entity.
   */
  protected EntityBeanDescriptor roleSource;
  /**
   * Filled in by the constructor; its name and type stay null without a cmr-field tag.
   */
  protected final CMRField relation = new CMRField();

  /**
   * The cmr-field of a role; without a cmr-field tag the relation is unidirectional from the
   * other side.
   */
  public static class CMRField
  {
    protected String name;
    protected String type;
    /**
     * The container-managed field EJBPackage created or found for this role; null until
     * assemblyPostInit has run.
     */
    protected ContainerManagedField resolved;

    public String getName()
    {
      return name;
    }

    /**
     * java.util.Collection or java.util.Set for many-valued fields.
     */
    public String getType()
    {
      return type;
    }

    public ContainerManagedField getResolved()
    {
      return resolved;
    }

    public void setResolved(ContainerManagedField resolved)
    {
      this.resolved = resolved;
    }

    public boolean unspecifiedCMRField()
    {
      // True when no cmr-field-name was given, in which case EJBPackage makes up the field name.
      return name == null;
    }
  }

  public EJBRelationshipRole(Node parent) throws InstantiationException
  {
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      String nodeName = node.getNodeName();
      if (nodeName.equals("ejb-relationship-role-name"))
        name = XMLUtils.getStringValue(node).trim();
      else if (nodeName.equals("multiplicity"))
        many = XMLUtils.getStringValue(node).trim().equalsIgnoreCase("Many");
      else if (nodeName.equals("relationship-role-source"))
        ejbName = XMLUtils.getSubnodeValue(node, "ejb-name");
      else if (nodeName.equals("cmr-field"))
      {
        relation.name = XMLUtils.getSubnodeValue(node, "cmr-field-name");
        relation.type = XMLUtils.getSubnodeValue(node, "cmr-field-type");
      }
    }
    // Only the bean name is required; a role without a name or multiplicity is still accepted.
    if (ejbName == null)
      throw new InstantiationException("ejb-relationship-role without relationship-role-source");
  }

  public String getName()
  {
    return name;
  }

  public String getEJBName()
  {
    return ejbName;
  }

  public boolean isMany()
  {
    return many;
  }

  public EJBRelationshipRole getPeer()
  {
    return peer;
  }

  void setPeer(EJBRelationshipRole peer)
  {
    this.peer = peer;
  }

  /**
   * The entity of this side.
   */
  public EntityBeanDescriptor getRoleSource()
  {
    return roleSource;
  }

  void setRoleSource(EntityBeanDescriptor roleSource)
  {
    this.roleSource = roleSource;
  }

  public CMRField getRelation()
  {
    return relation;
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention + "<ejb-relationship-role>");
    if (name != null)
      out.println(indention + "\t<ejb-relationship-role-name>" + XMLUtils.encode(name) + "</ejb-relationship-role-name>");
    // Multiplicity is always written, as Many or One, even when the source had no tag.
    out.println(indention + "\t<multiplicity>" + (many ? "Many" : "One") + "</multiplicity>");
    out.println(indention + "\t<relationship-role-source><ejb-name>" + XMLUtils.encode(ejbName) + "</ejb-name></relationship-role-source>");
    // The cmr-field is written only when it has a name, and its type only when one was read.
    if (relation.name != null)
      out.println(indention + "\t<cmr-field><cmr-field-name>" + XMLUtils.encode(relation.name) + "</cmr-field-name>"
                  + (relation.type != null ? "<cmr-field-type>" + XMLUtils.encode(relation.type) + "</cmr-field-type>" : "") + "</cmr-field>");
    out.println(indention + "</ejb-relationship-role>");
  }
}
