package com.dorbevel.server.ejb;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what EJBInternalOutputStream wrote, resolving references through the given home.
 */
public class EJBInternalInputStream extends EJBInputStream
{
  /**
   * The home is fixed for the stream's lifetime, so pass the home whose sessions are read.
   */
  public EJBInternalInputStream(InputStream in, AbstractEJBHome home) throws IOException
  {
    super(in, home);
  }
}
