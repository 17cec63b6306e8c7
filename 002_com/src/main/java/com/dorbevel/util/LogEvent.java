package com.dorbevel.util;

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

  public String toString()
  {
    return throwable == null ? message : message + ": " + throwable;
  }
}
