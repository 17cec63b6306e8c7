package com.dorbevel.server.http;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The access log of a web-site, one line per request in the common log format:
 * host - user [date] "method uri protocol" status bytes. Write failures go to the error logger.
 */
public class RequestLogger
{
  private final PrintWriter out;
  /**
   * SimpleDateFormat is not thread-safe, so every use locks on it. Locale.US keeps month
   * abbreviations in English, as the log format expects.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);
  private Logger errorLogger;

  public RequestLogger(File file) throws IOException
  {
    File dir = file.getParentFile();
    if (dir != null)
      dir.mkdirs();
    // Opens in append mode, so a restart keeps earlier entries.
    out = new PrintWriter(new FileWriter(file, true));
  }

  public void setErrorLogger(Logger errorLogger)
  {
    this.errorLogger = errorLogger;
  }

  public void log(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
  {
    // only a user the request already proved is logged; logging authenticates nobody
    String user = request.remoteUser == null ? null : request.getRemoteUser();
    String query = request.getQueryString();
    String line;
    synchronized (dateFormat)
    {
      // A status of 0 means none was set and is logged as 200. The byte count is what went through
      // response.out.
      line = request.getRemoteAddr() + " - " + (user == null ? "-" : user) + " [" + dateFormat.format(new Date()) + "] \""
        + request.getMethod() + " " + request.getRequestURI() + (query == null ? "" : "?" + query) + " " + request.getProtocol()
        + "\" " + (response.status == 0 ? 200 : response.status) + " " + response.out.bytesWritten;
    }
    // Locking per line keeps concurrent entries from interleaving. Flushing each line makes
    // checkError report on this write.
    synchronized (out)
    {
      out.println(line);
      out.flush();
      if (out.checkError() && errorLogger != null)
        errorLogger.log(new LogEvent("Error writing access-log entry: " + line));
    }
  }
}
