package com.oracle.iiop.server;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;
import com.sun.corba.ee.impl.orb.ORBImpl;
import com.sun.corba.ee.spi.misc.ORBConstants;

import java.util.Properties;

/**
 * The server's ORB: it listens on the host and port of the server's IIOP configuration and serves
 * there the naming ("NameService") that clients look homes up in. Its calls to EJB homes and objects run
 * through the initializer that IIOPUtil.setPIFlags names.
 */
public class OC4JORB extends ORBImpl
{
  protected IIOPServerConfig config;

  public IIOPServerConfig getConfig()
  {
    return config;
  }

  /**
   * Reads the server's IIOP configuration first, so the host and port set below override any that
   * props gives; props itself is copied, never changed.
   */
  protected void set_parameters(String[] args, Properties props)
  {
    config = IIOPServerConfig.getServerConfig();
    Properties all = new Properties();
    if (props != null)
      all.putAll(props);
    all.put(ORBConstants.SERVER_HOST_PROPERTY, config.getHost());
    all.put(ORBConstants.SERVER_PORT_PROPERTY, String.valueOf(config.getPort()));
    // Runs before super.set_parameters, which reads the properties only once.
    IIOPUtil.setPIFlags(all);
    super.set_parameters(args, all);
    // Made only after the ORB is set up, because the naming it serves lives on this ORB.
    new TransientNameService(this);
  }
}
