/*
 * Keeps an application's names in one flat map keyed by the whole name string, so a name such as
 * "jdbc/ds" is a single key rather than a path through subcontexts. Lookups follow the chain in
 * the class comment. bind, rebind and unbind change only this map, except that rebind may also
 * publish to the RMI context once setRMIContext has installed one. Every access to the map is
 * synchronized on the map itself, and the namespace access controller is built on first request
 * and kept until cleared.
 */
package com.dorbevel.server;

import com.dorbevel.naming.AbstractContext;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.rmi.RMIContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The naming context of an application: its own bindings, resources of its resource providers
 * under java:comp/resource, then its parent application and its RMI context. Bindings whose
 * distribution mode has bit 1 or 2 (cluster, servers) set are also published in the RMI context.
 */
public class ApplicationContext extends AbstractContext
{
  /**
   * The rest of a matching name, such as "mail/Session" in "java:comp/resource/mail/Session", is
   * what the application resolves.
   */
  private static final String RESOURCE_PREFIX = "java:comp/resource/";

  private final Application application;
  private final Map bindings = new HashMap();
  /**
   * Null until setRMIContext and again after unsetRMIContext; while null, lookups stop at the
   * parent and rebind publishes nothing remotely.
   */
  private RMIContext rmiContext;
  private NamespaceAccessController controller;

  protected ApplicationContext(Application application)
  {
    this.application = application;
  }

  public static ApplicationContext createApplicationContext(Application application)
  {
    return new ApplicationContext(application);
  }

  /** The resource a java:comp/resource/provider/name lookup names, or null. */
  public static Object handleResourceLookup(Application application, String name)
  {
    // A null application or a name outside the prefix gives null at once, and both failures below
    // also give null, so lookup can go on to its fallbacks.
    if (application == null || !name.startsWith(RESOURCE_PREFIX)) return null;
    try
    {
      return application.lookupResource(name.substring(RESOURCE_PREFIX.length()));
    }
    catch (NamingException e)
    {
      return null;
    }
    catch (InstantiationException e)
    {
      return null;
    }
  }

  public Application getApplication()
  {
    return application;
  }

  public String getParentName()
  {
    Application parent = application.getParent();
    return parent == null ? null : parent.getName();
  }

  public RMIContext getRMIContext()
  {
    return rmiContext;
  }

  public void setRMIContext(RMIContext rmiContext)
  {
    this.rmiContext = rmiContext;
  }

  public void unsetRMIContext()
  {
    this.rmiContext = null;
  }

  public synchronized NamespaceAccessController getNamespaceAccessController()
  {
    // Cached after the first call; an enterprise archive config may supply one, and otherwise, or
    // if it supplies null, a default controller is created.
    if (controller == null && application.getConfig() instanceof EnterpriseArchive)
      controller = ((EnterpriseArchive) application.getConfig()).getNamespaceAccessController();
    if (controller == null) controller = new NamespaceAccessController();
    return controller;
  }

  public synchronized void clearNamespaceAccessController()
  {
    controller = null;
  }

  public Object lookup(String name) throws NamingException
  {
    return lookup(name, true);
  }

  /**
   * @param full whether to look beyond this application's bindings (parent and RMI context)
   */
  public Object lookup(String name, boolean full) throws NamingException
  {
    Object object;
    synchronized (bindings)
    {
      // A local binding wins, so the resource prefix, parent and RMI context are consulted only
      // when the name is not in the map.
      object = bindings.get(name);
    }
    if (object == null) object = handleResourceLookup(application, name);
    if (object == null && full)
    {
      Application parent = application.getParent();
      if (parent != null)
      {
        try
        {
          // The parent runs its own full chain, so every ancestor's names are visible; only its
          // not-found is swallowed, which lets the RMI context be tried next.
          return parent.getContext().lookup(name, true);
        }
        catch (NameNotFoundException e)
        {
        }
      }
      if (rmiContext != null) return rmiContext.lookup(name);
    }
    // Reached with no object when full is false, or when the parent lacked the name and there is
    // no RMI context.
    if (object == null) throw new NameNotFoundException(name + " not found in " + this);
    return object;
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    // Only direct children are listed: for "a" the prefix becomes "a/", so "a/b" lists as "b"
    // while "a/b/c" and "ab" are skipped; an empty name lists the keys that hold no slash.
    String prefix = trim(name);
    if (prefix.length() > 0) prefix += "/";
    final List pairs = new ArrayList();
    synchronized (bindings)
    {
      for (Iterator i = bindings.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry e = (Map.Entry) i.next();
        String key = (String) e.getKey();
        if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0)
          pairs.add(new NameClassPair(key.substring(prefix.length()), e.getValue().getClass().getName()));
      }
    }
    // The enumeration walks a copy made under the lock, so later binds neither show in it nor
    // disturb it.
    final Iterator it = pairs.iterator();
    return new NamingEnumeration()
    {
      public boolean hasMore()
      {
        return it.hasNext();
      }

      public Object next()
      {
        return it.next();
      }

      public boolean hasMoreElements()
      {
        return it.hasNext();
      }

      public Object nextElement()
      {
        return it.next();
      }

      public void close()
      {
      }
    };
  }

  public void bind(String name, Object object) throws NamingException
  {
    synchronized (bindings)
    {
      // Unlike rebind, an existing name is an error, and the object is never published to the RMI
      // context.
      if (bindings.containsKey(name)) throw new javax.naming.NameAlreadyBoundException(name);
      bindings.put(name, object);
    }
  }

  public void rebind(String name, Object object) throws NamingException
  {
    // Mode 3 sets both distribution bits, so this binding is published whenever an RMI context is
    // present.
    rebind(name, object, 3);
  }

  public void rebind(String name, Object object, int distributionMode) throws NamingException
  {
    synchronized (bindings)
    {
      // The local map is always updated first; the remote publish then happens outside the lock,
      // e.g. mode 0 with a plain object stays local, while a java.rmi.Remote object is published
      // in any mode.
      bindings.put(name, object);
    }
    // a local remote object too, such as the class connector an RMI connection looks up there
    if (((distributionMode & 3) != 0 || object instanceof java.rmi.Remote) && rmiContext != null) rmiContext.rebind(name, object, distributionMode);
  }

  /** The names below name: this context's flat bindings have no contexts of their own. */
  public javax.naming.Context createSubcontext(String name)
  {
    return new com.dorbevel.naming.SubContext(this, name);
  }

  public void unbind(String name) throws NamingException
  {
    synchronized (bindings)
    {
      bindings.remove(name);
    }
  }

  /** Removes the binding of an object the application is destroying. */
  public void destroy(String name) throws NamingException
  {
    unbind(name);
  }

  public String toString()
  {
    return "[Application context " + application.getName() + "]";
  }
}
