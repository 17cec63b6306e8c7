// Stand-in for the Notification of the process manager's notification service (ONS).
package oracle.ons;

import java.util.Properties;

public class Notification
{
  private final String type;
  private final String affectedComponents;
  private final String affectedNodes;
  private final String body;
  private final Properties properties = new Properties();

  public Notification(String type, String affectedComponents, String affectedNodes, String body)
  {
    this.type = type;
    this.affectedComponents = affectedComponents;
    this.affectedNodes = affectedNodes;
    this.body = body;
  }

  public String type()
  {
    return type;
  }

  public String body()
  {
    return body;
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
