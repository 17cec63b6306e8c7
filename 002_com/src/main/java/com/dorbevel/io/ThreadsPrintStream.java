package com.dorbevel.io;

import java.io.PrintStream;
import java.util.Map;

/**
 * Sends output to the stream registered in the map for the writing thread, or to the default
 * stream when the thread has none.
 */
public class ThreadsPrintStream extends PrintStream
{
  private final Map streams;
  private final PrintStream defaultStream;

  public ThreadsPrintStream(Map streams, PrintStream defaultStream)
  {
    // The superclass stream is never written through; every write goes to the stream chosen by
    // target.
    super(defaultStream);
    this.streams = streams;
    this.defaultStream = defaultStream;
  }

  private PrintStream target()
  {
    Object stream;
    // Code that changes the map must lock on it too, since lookups synchronize on the map.
    synchronized (streams)
    {
      stream = streams.get(Thread.currentThread());
    }
    // Values other than a PrintStream fall back to the default stream.
    return stream instanceof PrintStream ? (PrintStream)stream : defaultStream;
  }

  public void write(int b)
  {
    target().write(b);
  }

  public void write(byte[] b, int off, int len)
  {
    target().write(b, off, len);
  }

  public void flush()
  {
    target().flush();
  }
}
