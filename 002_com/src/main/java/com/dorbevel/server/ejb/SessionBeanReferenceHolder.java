package com.dorbevel.server.ejb;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Written by EJBOutputStream in place of a stateful session reference; EJBInputStream finds the
 * session again by home path, id and checksum.
 */
public class SessionBeanReferenceHolder implements Serializable
{
  public String path;
  public long id;
  /**
   * The checksum is passed along with id when the session is looked up again.
   */
  public long checksum;
  public Hashtable remoteEnvironment;
}
