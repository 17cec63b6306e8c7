package com.dorbevel.server.ejb.deployment;

import org.w3c.dom.Node;

/**
 * A list, set or collection field kept in its own table.
 */
public class CollectionORMapping extends ORMapping
{
  public CollectionORMapping(ContainerManagedField owner, Node parent, EJBPackage ejbPackage) throws InstantiationException
  {
    super(owner, parent, ejbPackage);
  }

  protected String getTag(int persistenceType)
  {
    // Persistence type 7 is a set and 5 a list; anything else is a collection. These are the tag
    // names parseOrionXML reads back.
    return persistenceType == 7 ? "set-mapping" : persistenceType == 5 ? "list-mapping" : "collection-mapping";
  }
}
