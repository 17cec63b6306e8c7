/*
 * A class loader that reads class files and resources as byte arrays from naming contexts,
 * searching them in the order added and taking the first context that binds the path to a byte[].
 * Where each path was found is cached, misses included, until a context is added or flushCache is
 * called. By default the parent is searched first; searchLocalClassesFirst reverses this. Paths
 * under a restricted prefix are not defined here. Each class gets the protection domain of its
 * context, and native libraries are looked up in the added directories.
 */
package com.dorbevel.naming;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.MemoryURLStreamHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Loads classes and resources from contexts (directories, archives, memory), in the order they
 * were added, after its parent or, with search-local-classes-first, before it. Classes of
 * restricted packages come from its parent only, never from its contexts.
 */
public class ContextClassLoader extends ClassLoader
{
  private final List locations = new ArrayList();
  private final List nativeLibraryPaths = new ArrayList();
  private final ByteString[] restrictedPackages;
  /**
   * Maps a resource path to {location, null}, or to null when no context holds it. Only where the
   * bytes were found is kept, not the bytes themselves.
   */
  private final Map cache = new HashMap();
  private boolean searchLocalClassesFirst;

  public ContextClassLoader(ClassLoader parent)
  {
    this(parent, null);
  }

  /**
   * @param restrictedPackages package prefixes such as "com/dorbevel/" whose classes this loader
   * does not load
   */
  public ContextClassLoader(ClassLoader parent, ByteString[] restrictedPackages)
  {
    super(parent);
    this.restrictedPackages = restrictedPackages;
  }

  /**
   * Adds a context to load classes from, the context of their sources and the protection domain
   * of its classes.
   */
  public synchronized void addContext(Context context, Context sourceContext, ProtectionDomain domain)
  {
    ContextLocation location = new ContextLocation();
    location.context = context;
    location.sourceContext = sourceContext;
    location.protectionDomain = domain;
    locations.add(location);
    cache.clear();
  }

  /**
   * Adds the contexts named by the Class-Path of the manifest of context, relative to the
   * context's location, and returns their files as a class path, or null when there are none.
   */
  public String addManifestClassPath(Context context, Context sourceContext, ProtectionDomain domain) throws IOException
  {
    ContextLocation location = new ContextLocation();
    location.context = context;
    String classPath = location.getManifestAttribute(Attributes.Name.CLASS_PATH);
    URL base = ContextUtils.getURL(context, false);
    if (classPath == null || base == null)
      return null;
    StringBuffer path = new StringBuffer();
    for (StringTokenizer t = new StringTokenizer(classPath); t.hasMoreTokens(); )
    {
      // Entries are resolved against the parent of a directory context and against the folder of
      // an archive. For example, entry "x.jar" with base file:/lib/app/ or file:/lib/app.jar gives
      // file:/lib/x.jar. Entries whose file does not exist are skipped.
      URL url = new URL(base, (base.getPath().endsWith("/") ? "../" : "") + t.nextToken());
      File file = new File(url.getFile());
      if (!file.exists())
        continue;
      addContext(ContextUtils.getContext(url, false), null, new ProtectionDomain(new java.security.CodeSource(url, (java.security.cert.Certificate[]) null), domain == null ? null : domain.getPermissions()));
      if (path.length() > 0)
        path.append(File.pathSeparatorChar);
      path.append(file.getAbsolutePath());
    }
    return path.length() == 0 ? null : path.toString();
  }

  public synchronized void addNativeLibraryPath(String path)
  {
    nativeLibraryPaths.add(path);
  }

  public synchronized boolean containsContexts()
  {
    return !locations.isEmpty();
  }

  public synchronized ContextLocation[] getLocations()
  {
    return (ContextLocation[]) locations.toArray(new ContextLocation[locations.size()]);
  }

  public void setSearchLocalClassesFirst(boolean searchLocalClassesFirst)
  {
    this.searchLocalClassesFirst = searchLocalClassesFirst;
  }

  /**
   * Forgets where resources were found, so that changed contexts are searched again.
   */
  public synchronized void flushCache()
  {
    cache.clear();
  }

  private boolean isRestricted(String path)
  {
    // Prefixes are matched against the resource path, so "com/dorbevel/" restricts
    // "com/dorbevel/gui/GUILogger.class". When there are no prefixes, nothing is restricted.
    for (int i = 0; restrictedPackages != null && i < restrictedPackages.length; i++)
      if (path.startsWith(restrictedPackages[i].toString()))
        return true;
    return false;
  }

  /**
   * The location holding the resource at path and its bytes, or null.
   */
  private synchronized Object[] find(String path)
  {
    // Uses containsKey rather than get, so a cached miss (null) is returned without searching the
    // contexts again.
    if (cache.containsKey(path))
      return (Object[]) cache.get(path);
    Object[] found = null;
    for (int i = 0; i < locations.size() && found == null; i++)
    {
      ContextLocation location = (ContextLocation) locations.get(i);
      try
      {
        Object o = lookup(location.context, path);
        if (o instanceof byte[])
          found = new Object[] { location, o };
      }
      catch (NamingException e)
      {
      }
    }
    // The bytes go to this caller but are not cached, so a later call for the same path reads them
    // from the recorded context again in getBytes.
    cache.put(path, found == null ? null : new Object[] { found[0], null });
    return found;
  }

  /**
   * Looks path up in a context of this loader with the loader's own permissions, not those of the code asking.
   */
  private static Object lookup(Context context, String path) throws NamingException
  {
    try
    {
      return AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws NamingException
        {
          return context.lookup(path);
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // run declares only NamingException as a checked exception, so the wrapped exception is
      // always one and the cast holds.
      throw (NamingException) e.getException();
    }
  }

  private byte[] getBytes(String path)
  {
    Object[] found = find(path);
    if (found == null)
      return null;
    // Only the first find of a path carries the bytes. Later finds hit the cache entry with null
    // bytes, so the path is looked up again in the recorded context, and null is returned if that
    // lookup now fails.
    if (found[1] != null)
      return (byte[]) found[1];
    try
    {
      return (byte[]) lookup(((ContextLocation) found[0]).context, path);
    }
    catch (NamingException e)
    {
      return null;
    }
  }

  protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
  {
    Class c = findLoadedClass(name);
    // With local-first search, a class not yet loaded is tried in the contexts before the parent,
    // except java.* names. A miss falls back to the standard delegation.
    if (c == null && searchLocalClassesFirst && !name.startsWith("java."))
    {
      try
      {
        c = findClass(name);
      }
      catch (ClassNotFoundException e)
      {
      }
    }
    if (c == null)
      return super.loadClass(name, resolve);
    if (resolve)
      resolveClass(c);
    return c;
  }

  protected Class findClass(String name) throws ClassNotFoundException
  {
    String path = name.replace('.', '/') + ".class";
    byte[] data = isRestricted(path) ? null : getBytes(path);
    if (data == null)
      throw new ClassNotFoundException(name);
    int dot = name.lastIndexOf('.');
    // The package is defined on first use with no manifest attributes or seal. If it was defined
    // between the check and the call, definePackage throws IllegalArgumentException, which is
    // ignored.
    if (dot > 0 && getPackage(name.substring(0, dot)) == null)
    {
      try
      {
        definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
      }
      catch (IllegalArgumentException e)
      {
      }
    }
    // find is called again to get the location, which the cache entry made while reading the bytes
    // supplies.
    return defineClass(name, data, 0, data.length, ((ContextLocation) find(path)[0]).protectionDomain);
  }

  protected URL findResource(String name)
  {
    Object[] found = find(name);
    if (found == null)
      return null;
    // A resource in a directory context is returned as a file URL. Anything else, such as an
    // archive entry, gets a memory URL that serves the bytes read now; for example, name "a/b.txt"
    // gives path "/a/b.txt".
    File file = ContextUtils.getFile(((ContextLocation) found[0]).context, name, false);
    try
    {
      if (file != null && file.isFile())
        return file.toURI().toURL();
      byte[] data = getBytes(name);
      return data == null ? null : new URL("memory", null, -1, "/" + name, new MemoryURLStreamHandler(data));
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  protected Enumeration findResources(String name)
  {
    URL url = findResource(name);
    // The search stops at the first match, so the enumeration holds at most one URL.
    return Collections.enumeration(url == null ? Collections.EMPTY_LIST : Collections.singletonList(url));
  }

  protected synchronized String findLibrary(String name)
  {
    // The bare name is mapped to the platform file name, for example "foo" to "libfoo.so" on Linux
    // or "foo.dll" on Windows. The first added directory holding that file wins, and returning
    // null leaves the lookup to the JVM's library path.
    String library = System.mapLibraryName(name);
    for (int i = 0; i < nativeLibraryPaths.size(); i++)
    {
      File file = new File((String) nativeLibraryPaths.get(i), library);
      if (file.isFile())
        return file.getAbsolutePath();
    }
    return null;
  }
}
