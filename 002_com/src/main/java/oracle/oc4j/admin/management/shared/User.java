package oracle.oc4j.admin.management.shared;

import java.io.Serializable;

/**
 * A user as management clients see it: name and description.
 */
public class User implements Serializable
{
  private final String name;
  private final String description;

  /**
   * Immutable once built; name and description are stored as given, nulls included.
   */
  public User(String name, String description)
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
