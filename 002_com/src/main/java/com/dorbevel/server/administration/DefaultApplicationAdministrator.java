package com.dorbevel.server.administration;

import com.dorbevel.server.Application;

/**
 * Administration interface of an application, bound at java:comp/Administrator.
 */
public class DefaultApplicationAdministrator
{
  private final Application application;

  public DefaultApplicationAdministrator(Application application)
  {
    this.application = application;
  }
}
