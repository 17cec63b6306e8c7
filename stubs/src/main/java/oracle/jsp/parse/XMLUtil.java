// Stand-in for XMLUtil of the outside JSP engine's parser: reads the listeners that the tag
// library descriptors of a web application declare.
package oracle.jsp.parse;

import java.util.List;

import oracle.jsp.parse.tldcache.GlobalTldCacheImpl;

public class XMLUtil
{
  /**
   * Listener class names (Strings) declared by the TLDs under root's WEB-INF (files and
   * WEB-INF/lib jars); loader and context are not needed to read them.
   */
  public static List getJspTaglibListeners(String root, ClassLoader loader, Object context)
  {
    return GlobalTldCacheImpl.scan(root == null ? null : new java.io.File(root, "WEB-INF"));
  }
}
