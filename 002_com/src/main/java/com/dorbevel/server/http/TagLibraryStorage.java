package com.dorbevel.server.http;

import com.dorbevel.server.Application;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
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

  public TagLibraryStorage(ClassLoader loader, Map libraries, Application application)
  {
  }

  /**
   * The library at url (a file URL), or, with no url, the descriptor href names in context.
   */
  public synchronized TagLibraryArchive getTagLibContext(String href, Context context, String url, Object compilationContext)
    throws InstantiationException
  {
    String key = url != null ? url : href;
    TagLibraryArchive archive = (TagLibraryArchive) archives.get(key);
    if (archive != null && !archive.isUpdated())
      return archive;
    if (url != null)
    {
      try
      {
        archive = new TagLibraryArchive(new File(new URL(url).getFile()));
      }
      catch (MalformedURLException e)
      {
        throw new InstantiationException("Invalid tag library URL " + url);
      }
    }
    else if (context != null && href != null)
    {
      try
      {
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
    else
      throw new InstantiationException("Tag library " + href + " not found");
    archives.put(key, archive);
    return archive;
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
