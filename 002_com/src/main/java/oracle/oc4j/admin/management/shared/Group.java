package oracle.oc4j.admin.management.shared;

import java.io.Serializable;

/**
 * A group as management clients see it: name and description.
 */
public class Group implements Serializable
{
  private final String name;
  private final String description;

  /**
   * Both values are stored as given, nulls included; nothing here checks them.
   */
  public Group(String name, String description)
  {
    this.name = name;
    this.description = description;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }
}
