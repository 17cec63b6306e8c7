// Stand-in for GlobalTldCacheImpl of the outside JSP engine: the TLD listeners of the tag library
// locations shared by all web applications, read once.
package oracle.jsp.parse.tldcache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class GlobalTldCacheImpl implements TldCache
{
  private final List listeners;

  private GlobalTldCacheImpl(List listeners)
  {
    this.listeners = listeners;
  }

  /**
   * Reads the TLDs of taglibLocations (directories, jars or .tld files separated by ',' or ';').
   */
  public static GlobalTldCacheImpl getInstance(String root, ClassLoader loader, int verbosity, String taglibLocations,
                                               String cacheDirectory, int level)
  {
    List listeners = new ArrayList();
    for (StringTokenizer t = new StringTokenizer(taglibLocations == null ? "" : taglibLocations, ",;"); t.hasMoreTokens();)
      TldUtil.addListeners(new File(t.nextToken().trim()), listeners);
    if (verbosity > 3)
      System.out.println("Global tag library listeners: " + listeners);
    return new GlobalTldCacheImpl(listeners);
  }

  /** Listener class names of the TLDs under a WEB-INF directory. */
  public static List scan(File webInf)
  {
    List listeners = new ArrayList();
    if (webInf != null)
      TldUtil.addListeners(webInf, listeners);
    return listeners;
  }

  public List getTldListeners()
  {
    return new ArrayList(listeners);
  }
}
