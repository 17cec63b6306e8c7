package com.dorbevel.server.ejb;

import com.dorbevel.server.Application;
import com.dorbevel.server.ContextContainer;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The context container a home installs while it calls a bean's setSessionContext or
 * setEntityContext, so the bean context can tell that phase apart; naming goes to the home.
 */
public class SetContextContextContainer implements ContextContainer
{
  private final AbstractEJBHome home;

  public SetContextContextContainer(AbstractEJBHome home)
  {
    // Every method delegates to home, so it must be set.
    this.home = home;
  }

  public Context getEnvironmentContext() throws NamingException
  {
    // The environment is the home's. A bean therefore sees the same java:comp/env in
    // setSessionContext as it does in ejbCreate.
    return home.getEnvironmentContext();
  }

  public Application getApplication() throws NamingException
  {
    return home.getApplication();
  }

  public ClassLoader getClassLoader()
  {
    return home.getClassLoader();
  }

  public Context getAssemblyContext() throws NamingException
  {
    return home.getAssemblyContext();
  }
}
