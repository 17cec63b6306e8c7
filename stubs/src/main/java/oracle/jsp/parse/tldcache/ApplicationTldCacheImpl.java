// Stand-in for ApplicationTldCacheImpl of the outside JSP engine: the TLD listeners of one web
// application (its WEB-INF TLDs and jars) after those of the global cache.
package oracle.jsp.parse.tldcache;

import java.net.URL;
import java.util.List;

public class ApplicationTldCacheImpl implements TldCache
{
  private final List listeners;

  public ApplicationTldCacheImpl(String root, ClassLoader loader, GlobalTldCacheImpl global, URL cacheDirectory,
                                 int verbosity, int level)
  {
    listeners = global == null ? new java.util.ArrayList() : global.getTldListeners();
    List own = GlobalTldCacheImpl.scan(root == null ? null : new java.io.File(root, "WEB-INF"));
    for (int i = 0; i < own.size(); i++)
      if (!listeners.contains(own.get(i)))
        listeners.add(own.get(i));
  }

  public List getTldListeners()
  {
    return listeners;
  }
}
