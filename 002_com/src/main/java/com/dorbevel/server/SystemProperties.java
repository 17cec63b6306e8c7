package com.dorbevel.server;

/**
 * Switches read once from the system properties by the generated CMP code.
 */
public class SystemProperties
{
  /** Whether SQL errors of CMP beans carry the SQL statement: -DSQLLOG=true. */
  public static final boolean SQLLOG = Boolean.getBoolean("SQLLOG");
}
