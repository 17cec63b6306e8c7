package com.dorbevel.server;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;

/**
 * Initial context factory of code running in the server: the environment context of the
 * component the thread runs for, else the context of its application, else that of the global
 * application.
 */
public class ApplicationInitialContextFactory implements InitialContextFactory
{
  /**
   * The environment table is not used; the context comes from the calling thread's state.
   */
  public Context getInitialContext(Hashtable environment) throws NamingException
  {
    ContextContainer container = ThreadState.getCurrentState().contextContainer;
    if (container != null)
    {
      try
      {
        // A failing environment context falls back to the application's context instead of failing
        // the call.
        Context context = container.getEnvironmentContext();
        if (context != null) return context;
      }
      catch (NamingException e)
      {
      }
      Application application = container.getApplication();
      if (application != null) return application.getContext();
    }
    ApplicationServer server = ApplicationServer.instance;
    Application application = server == null ? null : server.getDefaultApplication();
    // Reached when the thread works for no component or application and no server, or no global
    // application, exists.
    if (application == null) throw new NoInitialContextException("No application server running in this VM");
    return application.getContext();
  }
}
