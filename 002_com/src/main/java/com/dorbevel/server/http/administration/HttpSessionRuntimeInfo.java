/*
 * Carries one session's details to administration clients as a Serializable value: the constructor
 * fills every field once and the getters only read them back. The fields are final, but the
 * attribute-name array is kept and handed out by the same reference, so whoever builds the
 * snapshot and whoever reads it share that one array.
 */
package com.dorbevel.server.http.administration;

import java.io.Serializable;

/**
 * A snapshot of one HTTP session for administration: its id, user, times (milliseconds) and the
 * names of its attributes.
 */
public class HttpSessionRuntimeInfo implements Serializable
{
  private final String id;
  private final String user;
  private final long creationTime;
  private final long lastAccessedTime;
  private final int maxInactiveInterval;
  private final String[] attributeNames;

  public HttpSessionRuntimeInfo(String id, String user, long creationTime, long lastAccessedTime,
                                int maxInactiveInterval, String[] attributeNames)
  {
    this.id = id;
    this.user = user;
    this.creationTime = creationTime;
    this.lastAccessedTime = lastAccessedTime;
    this.maxInactiveInterval = maxInactiveInterval;
    this.attributeNames = attributeNames;
  }

  public String getId()
  {
    return id;
  }

  public String getUser()
  {
    return user;
  }

  public long getCreationTime()
  {
    return creationTime;
  }

  public long getLastAccessedTime()
  {
    return lastAccessedTime;
  }

  public int getMaxInactiveInterval()
  {
    return maxInactiveInterval;
  }

  public String[] getAttributeNames()
  {
    return attributeNames;
  }
}
