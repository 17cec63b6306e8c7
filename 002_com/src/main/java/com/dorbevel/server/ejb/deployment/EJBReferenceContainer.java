package com.dorbevel.server.ejb.deployment;

import java.util.List;

/**
 * A component that declares ejb-refs: a bean, a web application or an application client.
 */
public interface EJBReferenceContainer
{
  List getEJBReferences();

  /**
   * The declared reference with this name among getEJBReferences().
   */
  EJBReference getEJBReference(String name);

  void addEJBReference(EJBReference reference);

  void removeEJBReference(EJBReference reference);
}
