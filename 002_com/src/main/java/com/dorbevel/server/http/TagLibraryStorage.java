package com.dorbevel.server.http;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.Application;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The tag libraries read so far for a web-app (or for the server), by location.
 */
public class TagLibraryStorage
{
  private final Map archives = new HashMap();
  /** The web-app's WEB-INF/lib archives (name to context), or null. */
  private final Map libraries;

  public TagLibraryStorage(ClassLoader loader, Map libraries, Application application)
  {
    this.libraries = libraries;
  }

  /**
   * The library at url (a file URL), else the library of a WEB-INF/lib jar whose META-INF/*.tld declares href as
   * its uri, else the descriptor href names in context.
   */
  public synchronized TagLibraryArchive getTagLibContext(String href, Context context, String url, Object compilationContext)
    throws InstantiationException
  {
    String key = url != null ? url : href;
    TagLibraryArchive archive = (TagLibraryArchive) archives.get(key);
    if (archive != null && !archive.isUpdated())
      return archive;
    File file;
    try
    {
      file = url == null ? null : new File(new URL(url).getFile());
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Invalid tag library URL " + url);
    }
    // When the url names no existing file, every WEB-INF/lib jar is read to find the declaring
    // one; an unreadable jar fails the lookup.
    archive = file != null && file.exists() ? new TagLibraryArchive(file) : declaring(href);
    if (archive == null && context != null && href != null)
    {
      try
      {
        // A leading "/" is dropped, so "/WEB-INF/x.tld" is looked up as "WEB-INF/x.tld".
        Object data = context.lookup(href.startsWith("/") ? href.substring(1) : href);
        if (!(data instanceof byte[]))
          throw new InstantiationException("Tag library " + href + " is not a descriptor file");
        archive = new TagLibraryArchive((byte[]) data);
      }
      catch (NamingException e)
      {
        throw new InstantiationException("Tag library " + href + " not found");
      }
    }
    else if (archive == null)
      throw new InstantiationException("Tag library " + href + " not found");
    archives.put(key, archive);
    return archive;
  }

  /** The library of a WEB-INF/lib jar whose META-INF/*.tld declares uri, or null. */
  TagLibraryArchive declaring(String uri) throws InstantiationException
  {
    for (Iterator it = libraries == null || uri == null ? Collections.EMPTY_LIST.iterator() : libraries.values().iterator(); it.hasNext();)
    {
      File jar = ContextUtils.getFile((Context) it.next(), false);
      if (jar != null && jar.isFile())
      {
        TagLibraryArchive archive = new TagLibraryArchive(jar);
        if (uri.equals(archive.uri))
          return archive;
      }
    }
    return null;
  }

  /** Forgets the libraries whose location contains path. */
  public synchronized void flush(String path)
  {
    for (Iterator it = archives.keySet().iterator(); it.hasNext();)
      if (((String) it.next()).indexOf(path) >= 0)
        it.remove();
  }

  public synchronized void flushCache()
  {
    archives.clear();
  }

  /** True when a library read before changed since. */
  public synchronized boolean isUpdated()
  {
    for (Iterator it = archives.values().iterator(); it.hasNext();)
      if (((TagLibraryArchive) it.next()).isUpdated())
        return true;
    return false;
  }
}
