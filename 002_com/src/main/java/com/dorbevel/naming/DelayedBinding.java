package com.dorbevel.naming;

import javax.naming.NamingException;

/**
 * A binding whose object is only made when it is first needed.
 */
public interface DelayedBinding
{
  /**
   * Returns the bound object, making it only when it is first needed.
   */
  public Object getInstance() throws NamingException;
}
