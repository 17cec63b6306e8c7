/*
 * Local entity view that exposes getValue and nothing else.
 */
package com.dorbevel.server.ejb;

import javax.ejb.EJBLocalObject;

public interface TestEntityLocal extends EJBLocalObject
{
  int getValue();
}
