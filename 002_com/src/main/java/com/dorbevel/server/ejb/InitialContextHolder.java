package com.dorbevel.server.ejb;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.naming.InitialContext;

/**
 * Stands for an initial context in a serialized bean; EJBInputStream hands back one shared
 * initial context, created on first use.
 */
public class InitialContextHolder implements Serializable
{
  public static final InitialContextHolder INSTANCE = new InitialContextHolder();

  /**
   * This field is static, so all holders share it and it is never serialized.
   */
  public static InitialContext initialContext;

  /**
   * Deserializing always yields INSTANCE, so read holders compare by identity.
   */
  private Object readResolve() throws ObjectStreamException
  {
    return INSTANCE;
  }
}
