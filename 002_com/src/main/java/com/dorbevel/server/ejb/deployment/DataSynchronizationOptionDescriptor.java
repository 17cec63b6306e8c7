package com.dorbevel.server.ejb.deployment;

/**
 * When entity state is written to the database: at commit or after each call.
 */
public class DataSynchronizationOptionDescriptor
{
  public static final int UNKNOWN = 0;
  public static final int ON_COMMIT = 1;
  public static final int AFTER_CALL = 2;

  private static final String[] NAMES = {"unknown", "on-commit", "after-call"};

  protected int option;

  /**
   * The option must be 0 to 2, because toString indexes NAMES with it.
   */
  public DataSynchronizationOptionDescriptor(int option)
  {
    this.option = option;
  }

  /**
   * From an attribute value; an unknown value gives UNKNOWN.
   */
  public DataSynchronizationOptionDescriptor(String value)
  {
    // The search starts at 1 so that "unknown" is never parsed as a value. No match, or null,
    // leaves option at 0 (UNKNOWN).
    for (int i = 1; i < NAMES.length; i++)
      if (NAMES[i].equalsIgnoreCase(value))
        option = i;
  }

  public boolean isUnknown()
  {
    return option == UNKNOWN;
  }

  public String toString()
  {
    return NAMES[option];
  }
}
