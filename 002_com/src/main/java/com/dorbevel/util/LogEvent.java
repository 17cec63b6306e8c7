package com.dorbevel.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * One log entry: a message, an optional throwable, a type (1 debug, 2 warning, 4 error; 0 plain)
 * and the time it was made.
 */
public class LogEvent
{
  private final String message;
  private final Throwable throwable;
  private final int type;
  private final long time;

  public LogEvent(String message)
  {
    this(message, null);
  }

  public LogEvent(String message, Throwable throwable)
  {
    // Plain type 0, stamped with the current time.
    this(message, throwable, 0, System.currentTimeMillis());
  }

  public LogEvent(String message, Throwable throwable, int type, long time)
  {
    this.message = message;
    this.throwable = throwable;
    this.type = type;
    this.time = time;
  }

  public String getMessage()
  {
    return message;
  }

  public Throwable getThrowable()
  {
    return throwable;
  }

  public int getType()
  {
    return type;
  }

  public long getTime()
  {
    return time;
  }

  /**
   * The time and message as a line, followed by the stack trace of the throwable.
   */
  public String toText()
  {
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter(text);
    // Date.toString uses the default time zone.
    out.println(new Date(time) + " " + message);
    if (throwable != null)
      throwable.printStackTrace(out);
    out.flush();
    return text.toString();
  }

  public String toString()
  {
    // Only the throwable's toString, no stack trace; toText has the trace.
    return throwable == null ? message : message + ": " + throwable;
  }
}
