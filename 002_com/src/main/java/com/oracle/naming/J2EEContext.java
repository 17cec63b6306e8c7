/*
 * Serves lookups and listings under java:comp/env from a private copy of the given bindings, whose
 * keys are slash-separated paths relative to that prefix; other names go to the enclosing context.
 * A stored value is returned as it is, except that a delayed binding yields its instance and an
 * EJB reference is looked up by its location in the enclosing context. A path that only begins
 * stored keys acts as a subcontext.
 */
package com.oracle.naming;

import com.dorbevel.naming.AbstractContext;
import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.naming.SubContext;
import com.dorbevel.server.ejb.deployment.EJBReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The java:comp/env name space of one component: its environment entries and resource and EJB
 * references, by name. Names outside it are looked up in the enclosing context. Applications can
 * not change it; the server changes entries through backDoorRebind.
 */
public class J2EEContext extends AbstractContext
{
  private static final String ENV = "java:comp/env";

  private final String name;
  private final Map bindings;
  private final Context context;

  public J2EEContext(String name, Map bindings, Context context)
  {
    this.name = name;
    // Copied so that later changes to the caller's map do not reach this name space; every access
    // below locks this copy.
    this.bindings = new HashMap(bindings);
    this.context = context;
  }

  /**
   * The name relative to java:comp/env, or null when it lies outside it.
   */
  private static String envName(String name)
  {
    name = trim(name);
    if (name.equals(ENV))
      return "";
    // Only the exact prefix or the prefix followed by a slash counts, so java:comp/environment is
    // outside it; the text after the prefix is passed through trim.
    return name.startsWith(ENV + '/') ? trim(name.substring(ENV.length())) : null;
  }

  private boolean isContext(String path)
  {
    // The empty path is java:comp/env itself, which is a context even with no bindings.
    if (path.length() == 0)
      return true;
    synchronized (bindings)
    {
      // A path is a context when some key continues it with a slash: the key jdbc/ds makes jdbc a
      // context but not jd.
      for (Iterator i = bindings.keySet().iterator(); i.hasNext(); )
        if (((String) i.next()).startsWith(path + '/'))
          return true;
    }
    return false;
  }

  public Object lookup(String name) throws NamingException
  {
    String env = envName(name);
    // An empty name gives back this context; any other name outside java:comp/env is looked up in
    // the enclosing context.
    if (env == null)
      return trim(name).length() == 0 ? this : context.lookup(name);
    Object o;
    synchronized (bindings)
    {
      o = bindings.get(env);
    }
    if (o instanceof DelayedBinding)
      return ((DelayedBinding) o).getInstance();
    if (o instanceof EJBReference)
      return context.lookup(((EJBReference) o).getLocation());
    if (o != null)
      return o;
    // With no binding under the exact name, a path that begins other keys yields a subcontext
    // named by the full java:comp/env path.
    if (isContext(env))
      return new SubContext(this, join(ENV, env));
    throw new NameNotFoundException(name + " not found in " + this);
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    String env = envName(name);
    if (env == null)
      return context.list(name);
    if (!isContext(env))
      throw new NameNotFoundException(name + " not found in " + this);
    String prefix = env.length() == 0 ? "" : env + '/';
    Map names = new LinkedHashMap();
    synchronized (bindings)
    {
      for (Iterator i = bindings.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        String key = (String) entry.getKey();
        if (!key.startsWith(prefix))
          continue;
        // Each key under the prefix yields its next component: with prefix jdbc/, the key jdbc/ds
        // lists ds with its value's class name, and jdbc/pool/a lists pool as a Context; a
        // component reached by several keys is listed once, with the last key's class.
        int slash = key.indexOf('/', prefix.length());
        names.put(slash < 0 ? key.substring(prefix.length()) : key.substring(prefix.length(), slash),
                  slash < 0 ? entry.getValue().getClass().getName() : Context.class.getName());
      }
    }
    return new MapNamingEnumeration(names, false);
  }

  /**
   * Rebinds an entry (a name relative to java:comp/env) of this read-only name space.
   */
  public void backDoorRebind(String name, Object object) throws NamingException
  {
    String env = envName(name);
    synchronized (bindings)
    {
      // A name outside java:comp/env is stored under its trimmed form rather than rejected.
      bindings.put(env == null ? trim(name) : env, object);
    }
  }

  public String toString()
  {
    return "[" + ENV + " of " + name + "]";
  }
}
