package com.dorbevel.server;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * A resource bound in an application's context that can hand out an XAResource, used by
 * transaction recovery.
 */
public interface XAResourceContainer
{
  /**
   * May throw XAException when no XAResource can be obtained.
   */
  XAResource getXAResource() throws XAException;
}
