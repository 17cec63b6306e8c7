package com.dorbevel.net;

import com.dorbevel.io.OutputStreamLogger;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Logs to a non-file URL, through the output stream of a connection opened for writing.
 */
public class URLLogger extends OutputStreamLogger
{
  public URLLogger(URL url) throws IOException
  {
    // The connection is opened before the superclass exists, so a failure throws from the
    // constructor.
    super(open(url));
  }

  private static java.io.OutputStream open(URL url) throws IOException
  {
    URLConnection connection = url.openConnection();
    // Without this, URLConnection refuses to give an output stream.
    connection.setDoOutput(true);
    return connection.getOutputStream();
  }
}
