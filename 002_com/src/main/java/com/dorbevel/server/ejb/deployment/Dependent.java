package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;

/**
 * A dependent class: a serializable value class whose fields the container maps to columns of
 * the entity that holds it.
 */
public class Dependent
{
  protected String className;
  protected String name;

  public Dependent(Node node) throws InstantiationException
  {
    className = XMLUtils.getSubnodeValue(node, "dependent-class");
    name = XMLUtils.getSubnodeValue(node, "dependent-name");
    // dependent-name is optional and getName falls back to the class name; only dependent-class is
    // required.
    if (className == null)
      throw new InstantiationException("dependent tag without dependent-class");
  }

  public String getClassName()
  {
    return className;
  }

  public String getName()
  {
    return name == null ? className : name;
  }
}
