/*
 * Base class for naming contexts whose names are '/'-separated strings. Subclasses supply lookup
 * and list by String, and every Name overload passes name.toString() to the String form.
 * listBindings is built from list plus one lookup per entry. Unless a subclass overrides them,
 * bind, rebind, unbind and createSubcontext throw OperationNotSupportedException, so rename and
 * destroySubcontext fail as well. The environment table is only stored and copied here.
 */
package com.dorbevel.naming;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Base of the server's contexts, whose names are '/'-separated paths: the Name forms pass on to
 * the String forms, bindings are built from list and lookup, and a context that holds no writable
 * store refuses changes.
 */
public abstract class AbstractContext implements Context
{
  protected Hashtable environment = new Hashtable();

  public abstract Object lookup(String name) throws NamingException;

  public abstract NamingEnumeration list(String name) throws NamingException;

  /**
   * Joins a directory path and a name with '/'.
   */
  public static String join(String path, String name)
  {
    // Empty sides are dropped, and a slash is added only when path lacks a trailing one. For
    // example, join("", "a") is "a", and join("a/", "b") and join("a", "b") are both "a/b".
    if (path.length() == 0)
      return name;
    if (name.length() == 0)
      return path;
    return path.endsWith("/") ? path + name : path + '/' + name;
  }

  /**
   * Strips leading and trailing '/' from a name.
   */
  public static String trim(String name)
  {
    // Any run of slashes is removed at each end while inner slashes stay, so "//a/b/" becomes
    // "a/b" and a name made only of slashes becomes "".
    int start = 0, end = name.length();
    while (start < end && name.charAt(start) == '/')
      start++;
    while (end > start && name.charAt(end - 1) == '/')
      end--;
    return name.substring(start, end);
  }

  public Object lookup(Name name) throws NamingException
  {
    return lookup(name.toString());
  }

  public NamingEnumeration list(Name name) throws NamingException
  {
    return list(name.toString());
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    Map bindings = new LinkedHashMap();
    NamingEnumeration e = list(name);
    while (e.hasMore())
    {
      NameClassPair pair = (NameClassPair) e.next();
      // Each value pairs the class name from list with the object looked up at the listed name
      // joined under the trimmed context name, so "/dir/" and "x" look up "dir/x". A later
      // duplicate name replaces the earlier value but keeps its place in the order.
      bindings.put(pair.getName(), new Object[] { pair.getClassName(), lookup(join(trim(name), pair.getName())) });
    }
    return new MapNamingEnumeration(bindings, true);
  }

  public NamingEnumeration listBindings(Name name) throws NamingException
  {
    return listBindings(name.toString());
  }

  public void bind(String name, Object object) throws NamingException
  {
    throw new OperationNotSupportedException(this + " is read-only");
  }

  public void bind(Name name, Object object) throws NamingException
  {
    bind(name.toString(), object);
  }

  public void rebind(String name, Object object) throws NamingException
  {
    throw new OperationNotSupportedException(this + " is read-only");
  }

  public void rebind(Name name, Object object) throws NamingException
  {
    rebind(name.toString(), object);
  }

  public void unbind(String name) throws NamingException
  {
    throw new OperationNotSupportedException(this + " is read-only");
  }

  public void unbind(Name name) throws NamingException
  {
    unbind(name.toString());
  }

  public void rename(String oldName, String newName) throws NamingException
  {
    // The object is bound under the new name before the old name is removed, so a failed bind
    // leaves the old binding in place.
    Object o = lookup(oldName);
    bind(newName, o);
    unbind(oldName);
  }

  public void rename(Name oldName, Name newName) throws NamingException
  {
    rename(oldName.toString(), newName.toString());
  }

  public Context createSubcontext(String name) throws NamingException
  {
    throw new OperationNotSupportedException(this + " is read-only");
  }

  public Context createSubcontext(Name name) throws NamingException
  {
    return createSubcontext(name.toString());
  }

  public void destroySubcontext(String name) throws NamingException
  {
    unbind(name);
  }

  public void destroySubcontext(Name name) throws NamingException
  {
    destroySubcontext(name.toString());
  }

  public Object lookupLink(String name) throws NamingException
  {
    return lookup(name);
  }

  public Object lookupLink(Name name) throws NamingException
  {
    return lookup(name);
  }

  public NameParser getNameParser(String name)
  {
    return FlatNameParser.getInstance();
  }

  public NameParser getNameParser(Name name)
  {
    return FlatNameParser.getInstance();
  }

  public String composeName(String name, String prefix)
  {
    return join(prefix, name);
  }

  public Name composeName(Name name, Name prefix) throws NamingException
  {
    // The prefix is cloned so that addAll does not change the caller's Name.
    return ((Name) prefix.clone()).addAll(name);
  }

  public Object addToEnvironment(String name, Object value)
  {
    return environment.put(name, value);
  }

  public Object removeFromEnvironment(String name)
  {
    return environment.remove(name);
  }

  public Hashtable getEnvironment()
  {
    // A copy is returned, so changes to it do not reach this context's environment.
    return (Hashtable) environment.clone();
  }

  public void close()
  {
  }

  public String getNameInNamespace() throws NamingException
  {
    return "";
  }
}
