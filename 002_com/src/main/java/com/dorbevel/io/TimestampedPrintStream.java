/*
 * Prefixes each line with the current time, passes the bytes on to the target stream, and flushes
 * the target at each newline.
 */
package com.dorbevel.io;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prefixes every line written with the current time.
 */
public class TimestampedPrintStream extends PrintStream
{
  private final PrintStream target;
  private final SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm:ss ");
  private boolean lineStart = true;

  public TimestampedPrintStream(PrintStream target)
  {
    super(target, true);
    this.target = target;
  }

  public synchronized void write(int b)
  {
    if (lineStart)
      target.print(format.format(new Date()));
    target.write(b);
    // The prefix is printed lazily, before the next byte after a newline, so a write that ends
    // with a newline leaves no dangling prefix.
    lineStart = b == '\n';
    if (lineStart)
      target.flush();
  }

  public synchronized void write(byte[] b, int off, int len)
  {
    for (int i = off; i < off + len; i++)
      write(b[i] & 0xff);
  }

  public void flush()
  {
    target.flush();
  }
}
