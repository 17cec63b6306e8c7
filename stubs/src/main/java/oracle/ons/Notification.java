// Stand-in for the Notification of the process manager's notification service (ONS).
package oracle.ons;

import java.util.Properties;

public class Notification
{
  private final String type;
  private final Properties properties = new Properties();

  public Notification(String type, String affectedComponents, String affectedNodes, String body)
  {
    // This stub keeps only the type and drops the affected components, nodes and body, which a
    // real ONS notification carries.
    this.type = type;
  }

  public String type()
  {
    return type;
  }

  public void setProperty(String name, String value)
  {
    properties.setProperty(name, value);
  }

  public String getProperty(String name)
  {
    return properties.getProperty(name);
  }
}
