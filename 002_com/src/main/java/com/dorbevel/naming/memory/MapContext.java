/*
 * Keeps a whole name tree in one map from '/'-separated paths to objects. No separate node objects
 * exist: a path counts as a directory when it is empty, has a "path/" marker entry, or has keys
 * below it. Looking one up returns a SubContext view that routes back into this map. All reads and
 * writes go through the synchronized get, put and isDirectory, which subclasses override to load
 * data first or to convert it. Byte data stored as a ByteString is handed out as a fresh byte[]
 * copy.
 */
package com.dorbevel.naming.memory;

import com.dorbevel.naming.AbstractContext;
import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.naming.SubContext;
import com.dorbevel.util.ByteString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * A context held in memory as a map from paths to objects. A sub-context is a path that other
 * paths lie below, or one created with a "path/" entry; it is looked up as a SubContext. Stored
 * byte data is looked up as a byte[].
 */
public class MapContext extends AbstractContext
{
  /**
   * An empty marker value stored under "path/" so that an empty sub-context still exists.
   */
  protected static final ByteString DIRECTORY = new ByteString(new byte[0]);

  /**
   * Insertion order is kept, so listings follow the order in which entries were added.
   */
  protected Map map = new LinkedHashMap();

  /**
   * The stored object at a path, without conversion, or null.
   */
  protected synchronized Object get(String path)
  {
    return map.get(path);
  }

  /**
   * Stores an object at a path.
   */
  protected synchronized void put(String path, Object object) throws NamingException
  {
    map.put(path, object);
  }

  protected synchronized boolean isDirectory(String path)
  {
    // With keys {"a/b/c"}, both "a" and "a/b" are directories, found by the prefix scan below.
    if (path.length() == 0 || map.containsKey(path + '/'))
      return true;
    for (Iterator i = map.keySet().iterator(); i.hasNext(); )
      if (((String) i.next()).startsWith(path + '/'))
        return true;
    return false;
  }

  public Object lookup(String name) throws NamingException
  {
    String path = trim(name);
    if (path.length() == 0)
      return this;
    Object o = get(path);
    if (o == null)
    {
      // No object but keys below: a view over this map is returned, not a copy.
      if (isDirectory(path))
        return new SubContext(this, path);
      throw new NameNotFoundException(name + " not found in " + this);
    }
    if (o instanceof ByteString)
    {
      ByteString s = (ByteString) o;
      // Returns a copy, so a caller that changes the array leaves the stored slice untouched.
      byte[] data = new byte[s.length];
      System.arraycopy(s.data, s.offset, data, 0, s.length);
      return data;
    }
    return o;
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    String path = trim(name);
    if (!isDirectory(path))
    {
      if (get(path) != null)
        throw new NotContextException(name + " is not a context");
      throw new NameNotFoundException(name + " not found in " + this);
    }
    String prefix = path.length() == 0 ? "" : path + '/';
    Map names = new LinkedHashMap();
    synchronized (this)
    {
      for (Iterator i = map.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();
        String key = (String) entry.getKey();
        // Skips keys outside the prefix and the marker "path/" itself, whose key equals the
        // prefix.
        if (!key.startsWith(prefix) || key.length() == prefix.length())
          continue;
        int slash = key.indexOf('/', prefix.length());
        // With prefix "a/", key "a/b/c" gives child "b" typed as Context, and key "a/x" gives "x"
        // with its value's type. A child seen again keeps its first place but takes the type from
        // its last key.
        String child = slash < 0 ? key.substring(prefix.length()) : key.substring(prefix.length(), slash);
        Object o = entry.getValue();
        names.put(child, slash >= 0 ? Context.class.getName() : o instanceof ByteString ? byte[].class.getName() : o.getClass().getName());
      }
    }
    return new MapNamingEnumeration(names, false);
  }

  public void bind(String name, Object object) throws NamingException
  {
    String path = trim(name);
    // Rejects a name that holds an object or that has anything below it.
    if (get(path) != null || isDirectory(path))
      throw new NameAlreadyBoundException(name + " is already bound in " + this);
    put(path, object);
  }

  public void rebind(String name, Object object) throws NamingException
  {
    // Overwrites without a check, and leaves any keys below the path in place.
    put(trim(name), object);
  }

  /**
   * Removes the object at name, or the sub-context at name with everything below it.
   */
  public synchronized void unbind(String name) throws NamingException
  {
    String path = trim(name);
    map.remove(path);
    // Iterates over a copy of the keys, because removing from the map while iterating its own key
    // set would fail. Keys below the path, the "path/" marker among them, are removed too.
    for (Iterator i = new ArrayList(map.keySet()).iterator(); i.hasNext(); )
    {
      String key = (String) i.next();
      if (key.startsWith(path + '/'))
        map.remove(key);
    }
  }

  public Context createSubcontext(String name) throws NamingException
  {
    String path = trim(name);
    if (get(path) != null || isDirectory(path))
      throw new NameAlreadyBoundException(name + " is already bound in " + this);
    // The marker keeps the new sub-context a directory even while nothing is stored below it.
    put(path + '/', DIRECTORY);
    return new SubContext(this, path);
  }
}
