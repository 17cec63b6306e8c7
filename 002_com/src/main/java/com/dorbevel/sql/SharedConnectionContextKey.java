/*
 * Two keys match only for the same data source object and equal user names and passwords, with
 * nulls matching nulls.
 */
package com.dorbevel.sql;

/**
 * Key of a SharedConnectionContext within a transaction: the data source (by identity) and the
 * credentials.
 */
public class SharedConnectionContextKey
{
  private final OrionCMTDataSource dataSource;
  private final String username;
  private final String password;

  public SharedConnectionContextKey(OrionCMTDataSource dataSource, String username, String password)
  {
    this.dataSource = dataSource;
    this.username = username;
    this.password = password;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof SharedConnectionContextKey))
      return false;
    SharedConnectionContextKey k = (SharedConnectionContextKey) o;
    return dataSource == k.dataSource && (username == null ? k.username == null : username.equals(k.username))
      && (password == null ? k.password == null : password.equals(k.password));
  }

  public int hashCode()
  {
    // The password is left out of the hash; keys that differ only in password share a hash but
    // stay unequal, which keeps hashCode consistent with equals.
    return System.identityHashCode(dataSource) ^ (username == null ? 0 : username.hashCode());
  }
}
