package com.dorbevel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Resolution of the paths and URLs that config files name, relative to the file that names them.
 */
public class ConfigUtils
{
  /**
   * A path with a protocol is taken as a URL, an absolute file path as that file, anything else
   * relative to base (the working directory when base is null).
   */
  public static URL getURL(URL base, String path) throws MalformedURLException
  {
    // Backslashes become '/' first, so Windows paths parse and resolve like the others.
    path = path.replace('\\', '/');
    int colon = path.indexOf(':');
    if (colon > 1 && path.indexOf('/') > colon)
      return new URL(path);
    File file = new File(path);
    if (file.isAbsolute() || base == null)
      return file.getAbsoluteFile().toURI().toURL();
    // Example: base file:/srv/conf/server.xml and path "lib" give file:/srv/conf/lib.
    URL url = new URL(base, path);
    // a directory's URL ends with '/' (as the absolute form above), so that paths inside it resolve against it
    if (url.getProtocol().equals("file") && !url.getPath().endsWith("/") && toFile(url).isDirectory())
      return new URL(url, url.getPath() + "/");
    return url;
  }

  /**
   * The URLs of a library path: entries separated by ',', ';' or the path separator, each
   * resolved against base. A directory gives itself and the jar and zip files in it. Entries that
   * do not form a URL are skipped.
   */
  public static URL[] getLenientURLs(String paths, String base)
  {
    List urls = new ArrayList();
    URL baseURL = null;
    try
    {
      // An unparsable base is treated as none, so entries resolve against the working directory.
      baseURL = base == null ? null : new URL(base);
    }
    catch (MalformedURLException e)
    {
      baseURL = null;
    }
    // ',' and ';' always separate, even where the path separator is ':', so these characters
    // cannot appear inside an entry.
    StringTokenizer tokens = new StringTokenizer(paths, ",;" + File.pathSeparator);
    while (tokens.hasMoreTokens())
    {
      String entry = tokens.nextToken().trim();
      if (entry.length() == 0) continue;
      try
      {
        URL url = getURL(baseURL, entry);
        if (url.getProtocol().equals("file") && toFile(url).isDirectory())
        {
          File dir = toFile(url);
          // A trailing '/' makes URLClassLoader treat the URL as a directory instead of a jar.
          if (!url.toString().endsWith("/"))
            url = dir.toURI().toURL();
          urls.add(url);
          String[] names = dir.list();
          // Sorted so the jars, and hence class lookup order, are the same on every run.
          java.util.Arrays.sort(names);
          for (int i = 0; i < names.length; i++)
          {
            String lower = names[i].toLowerCase();
            if (lower.endsWith(".jar") || lower.endsWith(".zip"))
              urls.add(new File(dir, names[i]).toURI().toURL());
          }
        }
        else
          urls.add(url);
      }
      catch (MalformedURLException e)
      {
      }
    }
    return (URL[])urls.toArray(new URL[urls.size()]);
  }

  /**
   * The file URLs as a class path; other URLs are left out.
   */
  public static String getClasspath(URL[] urls)
  {
    StringBuffer path = new StringBuffer();
    for (int i = 0; urls != null && i < urls.length; i++)
    {
      if (!urls[i].getProtocol().equals("file")) continue;
      if (path.length() > 0) path.append(File.pathSeparatorChar);
      path.append(toFile(urls[i]).getPath());
    }
    return path.toString();
  }

  public static File toFile(URL url)
  {
    try
    {
      // URLDecoder turns '+' into a space. Escaping it first keeps a literal plus in file names
      // while %20 and the like still decode. A malformed escape falls back to the raw path.
      return new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      return new File(url.getFile());
    }
    catch (IllegalArgumentException e)
    {
      return new File(url.getFile());
    }
  }

  /**
   * Each ','-separated entry is a path made absolute against base; with keyed entries
   * ("name=path") only the part after '=' is a path.
   */
  public static String canonicalizeEntries(String base, String entries, boolean keyed)
  {
    StringBuffer result = new StringBuffer();
    StringTokenizer tokens = new StringTokenizer(entries, ",");
    while (tokens.hasMoreTokens())
    {
      String entry = tokens.nextToken().trim();
      String key = "";
      // Only the first '=' splits, and the key keeps it. With base /srv, "docs=www" becomes
      // "docs=/srv/www".
      int eq = keyed ? entry.indexOf('=') : -1;
      if (eq >= 0)
      {
        key = entry.substring(0, eq + 1);
        entry = entry.substring(eq + 1).trim();
      }
      File file = new File(entry);
      if (!file.isAbsolute())
        file = new File(base, entry);
      String path;
      try
      {
        // The canonical form resolves ".." and links. If that fails, the plain absolute path is
        // used.
        path = file.getCanonicalPath();
      }
      catch (IOException e)
      {
        path = file.getAbsolutePath();
      }
      if (result.length() > 0) result.append(',');
      result.append(key).append(path);
    }
    return result.toString();
  }

  /**
   * Reads lines of "value key1 key2 ..." (as in a mime.types file) into key=value properties.
   * Blank lines and lines starting with '#' are skipped.
   */
  public static Properties readMultipleEntryProperties(URL url) throws IOException
  {
    Properties properties = new Properties();
    // ISO-8859-1 decodes every byte, so no line can fail to read.
    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "ISO-8859-1"));
    try
    {
      String line;
      while ((line = in.readLine()) != null)
      {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#")) continue;
        StringTokenizer tokens = new StringTokenizer(line);
        // The first token is the value for all the others: "text/html html htm" sets html and htm
        // to text/html. A later line with the same key wins.
        String value = tokens.nextToken();
        while (tokens.hasMoreTokens())
          properties.setProperty(tokens.nextToken(), value);
      }
    }
    finally
    {
      in.close();
    }
    return properties;
  }
}
