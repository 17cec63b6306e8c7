package com.dorbevel.server;

import java.io.Serializable;

/**
 * Names an XA resource by its application and JNDI location, so that recovery can find it again.
 */
public class XAResourceIdentifier implements Serializable
{
  /**
   * Both values are stored as given; neither is checked for null.
   */
  private final String application;
  private final String location;

  public XAResourceIdentifier(String application, String location)
  {
    this.application = application;
    this.location = location;
  }

  public String getApplication()
  {
    return application;
  }

  public String getLocation()
  {
    return location;
  }
}
