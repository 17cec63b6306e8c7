package com.dorbevel.server.ejb;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Stands for the component's local (java:comp) context in a serialized bean.
 */
public class LocalContextHolder implements Serializable
{
  public static final LocalContextHolder INSTANCE = new LocalContextHolder();

  /**
   * Every deserialized holder is replaced by INSTANCE, so one shared object stands for the
   * context.
   */
  private Object readResolve() throws ObjectStreamException
  {
    return INSTANCE;
  }
}
