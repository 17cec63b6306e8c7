// Stand-in for TldUtil of the outside JSP engine: finds the tag library descriptors of a web
// application and the listeners they declare.
package oracle.jsp.parse.tldcache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class TldUtil
{
  /** The *.tld files under dir (a WEB-INF directory), searched recursively; level is not used. */
  public static File[] listUnjarredTldFiles(File dir, int level)
  {
    List found = new ArrayList();
    collect(dir, found);
    return (File[]) found.toArray(new File[found.size()]);
  }

  private static void collect(File dir, List found)
  {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      if (files[i].isDirectory())
        collect(files[i], found);
      else if (files[i].getName().toLowerCase().endsWith(".tld"))
        found.add(files[i]);
    }
  }

  /** Adds the listener classes of the TLDs in location: a .tld file, a jar or a directory. */
  static void addListeners(File location, List listeners)
  {
    try
    {
      if (location.isDirectory())
      {
        File[] tlds = listUnjarredTldFiles(location, 0);
        for (int i = 0; i < tlds.length; i++)
          addListeners(tlds[i], listeners);
        File[] jars = new File(location, "lib").listFiles();
        for (int i = 0; jars != null && i < jars.length; i++)
          if (jars[i].getName().endsWith(".jar"))
            addListeners(jars[i], listeners);
      }
      else if (location.getName().endsWith(".jar"))
      {
        JarFile jar = new JarFile(location);
        try
        {
          for (Enumeration e = jar.entries(); e.hasMoreElements();)
          {
            JarEntry entry = (JarEntry) e.nextElement();
            if (entry.getName().startsWith("META-INF/") && entry.getName().endsWith(".tld"))
              read(jar.getInputStream(entry), listeners);
          }
        }
        finally
        {
          jar.close();
        }
      }
      else if (location.isFile())
        read(new java.io.FileInputStream(location), listeners);
    }
    catch (IOException e)
    {
      // an unreadable library adds no listeners
    }
  }

  private static void read(InputStream in, List listeners) throws IOException
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setValidating(false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      NodeList classes = f.newDocumentBuilder().parse(in).getElementsByTagName("listener-class");
      for (int i = 0; i < classes.getLength(); i++)
      {
        String name = classes.item(i).getTextContent().trim();
        if (!listeners.contains(name))
          listeners.add(name);
      }
    }
    catch (Exception e)
    {
      // a malformed descriptor adds no listeners
    }
    finally
    {
      in.close();
    }
  }
}
