/*
 * Writes each log event to a stream as one line, with an optional time prefix, followed by the
 * stack trace of its throwable, and flushes after each event. After close, both log and close
 * return at once because out is null.
 */
package com.dorbevel.io;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Writes each event as a text line, optionally prefixed with its time, followed by the stack
 * trace of its throwable. System.out and System.err are flushed but never closed.
 */
public class OutputStreamLogger implements Logger
{
  private final SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
  private OutputStream stream;
  private PrintWriter out;
  private boolean logTimestamp = true;

  public OutputStreamLogger(OutputStream stream) throws IOException
  {
    this.stream = stream;
    this.out = new PrintWriter(stream);
  }

  public void setLogTimestamp(boolean logTimestamp)
  {
    this.logTimestamp = logTimestamp;
  }

  /**
   * Synchronized so that the lines of concurrent events do not interleave and the shared
   * SimpleDateFormat, which is not thread-safe, is used by one thread at a time.
   */
  public synchronized void log(LogEvent event)
  {
    if (out == null) return;
    if (logTimestamp)
      out.print(format.format(new Date(event.getTime())) + " ");
    out.println(event.getMessage());
    if (event.getThrowable() != null)
      event.getThrowable().printStackTrace(out);
    out.flush();
  }

  public void setContext(LoggerContext context)
  {
  }

  public void init(Properties properties)
  {
  }

  public synchronized void close()
  {
    if (out == null) return;
    out.flush();
    // The process-wide standard streams are left open for their other users. An IOException from
    // closing any other stream is ignored.
    if (stream != System.out && stream != System.err)
    {
      try
      {
        stream.close();
      }
      catch (IOException e)
      {
      }
    }
    out = null;
  }
}
