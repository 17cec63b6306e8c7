// Stand-in for the outside JAZN security provider's configuration (oracle.security.jazn.JAZNConfig):
// keeps the <jazn> element's attributes and properties, writes them back, and names the config
// directory. It holds no users; the server's own XMLUserManager is the working user store.
package oracle.security.jazn;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JAZNConfig
{
  private final Properties properties;

  public JAZNConfig(Properties properties)
  {
    this.properties = properties;
  }

  public Properties getProperties()
  {
    return properties;
  }

  /**
   * The attributes of a &lt;jazn&gt; element and its &lt;property name value&gt; children.
   */
  public static Properties parseJAZNConfig(Node node)
  {
    return parse(node);
  }

  static Properties parse(Node node)
  {
    Properties p = new Properties();
    NamedNodeMap attributes = node.getAttributes();
    for (int i = 0; attributes != null && i < attributes.getLength(); i++)
      p.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (!child.getNodeName().equals("property"))
        continue;
      Node name = child.getAttributes().getNamedItem("name");
      Node value = child.getAttributes().getNamedItem("value");
      if (name == null || value == null)
        throw new IllegalArgumentException("property of <" + node.getNodeName() + "> needs a name and a value");
      p.setProperty(name.getNodeValue(), value.getNodeValue());
    }
    return p;
  }

  static void write(String tag, Properties p, int indent, PrintWriter out)
  {
    StringBuffer pad = new StringBuffer();
    for (int i = 0; i < indent; i++)
      pad.append(' ');
    out.println(pad + "<" + tag + ">");
    for (Iterator i = p.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry e = (Map.Entry) i.next();
      out.println(pad + "  <property name=\"" + encode((String) e.getKey()) + "\" value=\"" + encode((String) e.getValue()) + "\" />");
    }
    out.println(pad + "</" + tag + ">");
  }

  static String encode(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public void writeXML(int indent, PrintWriter out)
  {
    write("jazn", properties, indent, out);
  }

  /**
   * Points the provider at the jazn.xml of the server's configuration directory.
   */
  public static void setJAZNConfigSystemProperty(File directory)
  {
    System.setProperty("oracle.security.jazn.config", new File(directory, "jazn.xml").getPath());
  }
}
