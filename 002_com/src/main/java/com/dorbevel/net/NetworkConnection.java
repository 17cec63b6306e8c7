package com.dorbevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte connection to a peer: a socket or an HTTP tunnel.
 */
public interface NetworkConnection extends AddressContainer
{
  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  /**
   * Port of the remote party, matching getInetAddress.
   */
  int getPort();

  /**
   * Read timeout in milliseconds, 0 for none.
   */
  void setTimeout(int timeout) throws IOException;

  /**
   * Short text naming the kind of connection and its peer, for messages.
   */
  String getTypeDescription();

  void close() throws IOException;
}
