package com.dorbevel.security;

/**
 * Decodes security sensitive values, such as data-source passwords, through a password manager.
 * A value of the form "->name" stands for the password of the user "name" in the manager; any
 * other value is the plain value.
 */
public class SecuritySensitive
{
  /**
   * Null until setGlobal is given a manager, and again after setGlobal(null).
   */
  private static SecuritySensitive global;

  private final UserManager manager;

  private SecuritySensitive(UserManager manager)
  {
    this.manager = manager;
  }

  /**
   * The process-wide instance, or null when no password manager was set.
   */
  public static SecuritySensitive global()
  {
    return global;
  }

  public static void setGlobal(UserManager manager)
  {
    global = manager == null ? null : new SecuritySensitive(manager);
  }

  /**
   * Decodes value through the given manager, or this instance's manager when it is null.
   */
  public String decode(String value, UserManager manager)
  {
    // Null and values without the "->" prefix pass through unchanged.
    if (value == null || !value.startsWith("->"))
      return value;
    // "->admin" looks up the user "admin".
    User user = (manager == null ? this.manager : manager).getUser(value.substring(2));
    // An unknown user leaves the value as given, "->" prefix included.
    return user == null ? value : user.getPassword();
  }
}
