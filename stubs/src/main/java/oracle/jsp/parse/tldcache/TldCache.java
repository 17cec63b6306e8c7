// Stand-in for TldCache of the outside JSP engine's tag library descriptor cache: the listener
// classes that the tag library descriptors (TLDs) of a web application declare.
package oracle.jsp.parse.tldcache;

import java.util.List;

public interface TldCache
{
  /** Class names (Strings) of the listeners declared by the TLDs. */
  List getTldListeners() throws Exception;
}
