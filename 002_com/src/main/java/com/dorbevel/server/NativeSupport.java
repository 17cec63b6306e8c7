package com.dorbevel.server;

/**
 * Operating system support of the server. The server cannot switch its process to another user
 * without a native library, so setting the native user only verifies that the process already runs
 * as that user.
 */
public class NativeSupport
{
  public static void setUserInternal(String user)
  {
    // The comparison is exact and case-sensitive; a null user throws NullPointerException before
    // any check.
    String current = System.getProperty("user.name");
    if (!user.equals(current))
      throw new SecurityException("Cannot switch the server process to user " + user + ", it runs as " + current);
  }
}
