package com.dorbevel.server.http;

import com.dorbevel.server.ejb.EJBInputStream;
import com.dorbevel.util.ByteString;

import java.io.IOException;

/**
 * A session of a distributable web-app; each change of its attributes is replicated to the
 * cluster peers.
 */
public class ClusteredHttpSession extends DorbevelHttpSession
{
  private final ClusteredHttpService service;

  public ClusteredHttpSession(ClusteredHttpService service, HttpApplication application, ByteString id, byte[] idBytes, int timeout)
  {
    super(application, id, idBytes, timeout);
    this.service = service;
  }

  public void setAttribute(String name, Object value)
  {
    super.setAttribute(name, value);
    // The whole session is resent on every change, not just the changed attribute.
    service.sendSession(this);
  }

  public void removeAttribute(String name)
  {
    super.removeAttribute(name);
    // An invalidated session is not resent.
    if (isValid())
      service.sendSession(this);
  }

  /**
   * A session as stored by write.
   */
  public static ClusteredHttpSession read(EJBInputStream in, ClusteredHttpService service)
    throws IOException, ClassNotFoundException
  {
    String id = in.readUTF();
    // Built with timeout 0, then filled from the rest of the stream written by write.
    ClusteredHttpSession session = new ClusteredHttpSession(service, service.application, new ByteString(id), id.getBytes(), 0);
    session.readState(in);
    return session;
  }
}
