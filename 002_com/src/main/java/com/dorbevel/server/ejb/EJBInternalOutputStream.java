package com.dorbevel.server.ejb;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a passivated or replicated session: unlike a plain EJBOutputStream it keeps the
 * session's own context, which EJBInternalInputStream restores.
 */
public class EJBInternalOutputStream extends EJBOutputStream
{
  /**
   * sessionContext must be set before a session's objects are written, as getState does.
   */
  public EJBInternalOutputStream(OutputStream out) throws IOException
  {
    super(out);
  }
}
