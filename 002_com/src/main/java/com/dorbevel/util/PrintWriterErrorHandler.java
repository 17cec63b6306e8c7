package com.dorbevel.util;

import java.io.PrintWriter;

/**
 * Prints each problem and goes on past all but fatal ones.
 */
public class PrintWriterErrorHandler implements ErrorHandler
{
  private final PrintWriter out;

  public PrintWriterErrorHandler(PrintWriter out)
  {
    this.out = out;
  }

  public boolean handleEvent(String message, int severity)
  {
    out.println((severity >= 3 ? "Fatal error: " : "Error: ") + message);
    out.flush();
    // true means processing goes on; severity 3 and above stops it.
    return severity < 3;
  }
}
