package com.dorbevel.server;

import java.util.Properties;

/**
 * The system properties while the server runs; keeps the values the VM was started with
 * readable as core properties.
 */
public class ApplicationServerSystemProperties extends Properties
{
  private final Properties core = new Properties();

  public synchronized void putAll(java.util.Map t)
  {
    // Only the first non-empty putAll fills the core set. Later putAll calls and single puts leave
    // it unchanged.
    if (core.isEmpty()) core.putAll(t);
    super.putAll(t);
  }

  public String getCoreProperty(String key)
  {
    return core.getProperty(key);
  }
}
