// Stand-in for the outside JAZN security provider's per web-app settings
// (oracle.security.jazn.JAZNWebAppConfig): keeps the <jazn-web-app> element's attributes and
// properties and writes them back.
package oracle.security.jazn;

import java.io.PrintWriter;
import java.util.Properties;

import org.w3c.dom.Node;

public class JAZNWebAppConfig
{
  private final Properties properties;

  public JAZNWebAppConfig(Properties properties)
  {
    this.properties = properties == null ? new Properties() : properties;
  }

  public Properties getProperties()
  {
    return properties;
  }

  public static Properties parseJAZNWebAppConfig(Node node)
  {
    return JAZNConfig.parse(node);
  }

  public void writeXML(int indent, PrintWriter out)
  {
    JAZNConfig.write("jazn-web-app", properties, indent, out);
  }
}
