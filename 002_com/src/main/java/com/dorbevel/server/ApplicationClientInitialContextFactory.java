package com.dorbevel.server;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.net.URL;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Initial context factory written into the jndi.properties of deployed application clients: the
 * client reaches the namespace of its application on the server over RMI (provider URL
 * ormi://host:port/application). Its java:comp/env holds what the META-INF/application-client.xml
 * and META-INF/orion-application-client.xml on its class path describe; env entries as values,
 * ejb-refs looked up in the application's context by their mapped location.
 */
public class ApplicationClientInitialContextFactory extends RMIInitialContextFactory
{
  public Context getInitialContext(Hashtable environment) throws NamingException
  {
    Context context = super.getInitialContext(environment);
    // The context loader sees the client's class path; this class's loader is the fallback.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
      loader = getClass().getClassLoader();
    URL assembly = loader.getResource("META-INF/application-client.xml");
    // Without application-client.xml there is nothing to add, so the plain RMI context is
    // returned.
    if (assembly == null)
      return context;
    try
    {
      ApplicationClientArchive archive = new ApplicationClientArchive(null);
      byte[] data = IOUtils.getContent(assembly);
      archive.init(data, 0, data.length, false);
      // The orion descriptor is read second, with true, after the standard one.
      URL deployment = loader.getResource("META-INF/orion-application-client.xml");
      if (deployment != null)
      {
        data = IOUtils.getContent(deployment);
        archive.init(data, 0, data.length, true);
      }
      // The RMI context is passed as the parent context.
      return ApplicationClientContext.createContext(archive.getName(), null, context, archive.getEnvironmentEntries(), archive.getResourceReferences(),
                                                    archive.getResourceEnvironmentReferences(), archive.getEJBReferences(), archive.getMailSessions());
    }
    catch (Exception e)
    {
      // Any failure reading or parsing the descriptors becomes a NamingException with the cause
      // kept.
      NamingException error = new NamingException("Error reading the client's descriptors at " + assembly + ": " + e.getMessage());
      error.setRootCause(e);
      throw error;
    }
  }
}
