// Stand-in for the outside JAZN security provider's XML store (oracle.security.jazn.spi.xml.XMLJAZNProvider):
// writes an empty jazn-data file; it holds no users of its own.
package oracle.security.jazn.spi.xml;

import java.io.PrintWriter;

public class XMLJAZNProvider
{
  public static void writeSkeletonXML(int indent, PrintWriter out)
  {
    StringBuffer pad = new StringBuffer();
    for (int i = 0; i < indent; i++)
      pad.append(' ');
    out.println(pad + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println(pad + "<jazn-data>");
    out.println(pad + "</jazn-data>");
    out.flush();
  }
}
