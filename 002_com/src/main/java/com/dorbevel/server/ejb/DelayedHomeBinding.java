package com.dorbevel.server.ejb;

import com.dorbevel.naming.DelayedBinding;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * An ejb-ref bound in a client's naming tree; the home is looked up at its location only when
 * the reference is first used.
 */
public class DelayedHomeBinding implements DelayedBinding
{
  protected AbstractEJBHome home;
  protected ClassLoader loader;
  protected String name;
  protected String location;
  protected Object instance;
  protected Context root;
  protected boolean local;

  public DelayedHomeBinding(AbstractEJBHome home, ClassLoader loader, String name, String location,
                            Object instance, Context root, boolean local)
  {
    this.home = home;
    this.loader = loader;
    this.name = name;
    this.location = location;
    this.instance = instance;
    this.root = root;
    this.local = local;
  }

  /**
   * Synchronized so concurrent first uses resolve once and share one instance.
   */
  public synchronized Object getInstance() throws NamingException
  {
    if (instance == null)
    {
      // A home given at construction is used directly. Otherwise the location is looked up, or the
      // name when there is no location. A failed lookup throws, and the next call tries again.
      if (home != null)
        instance = home;
      else
        instance = root.lookup(location == null ? name : location);
    }
    return instance;
  }
}
