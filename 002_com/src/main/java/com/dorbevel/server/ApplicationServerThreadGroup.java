package com.dorbevel.server;

/**
 * Thread group of the server threads; knows its server and logs uncaught errors to it.
 */
public class ApplicationServerThreadGroup extends ThreadGroup
{
  public ApplicationServer server;

  public ApplicationServerThreadGroup(String name, ApplicationServer server)
  {
    super(name);
    this.server = server;
  }

  public void uncaughtException(Thread t, Throwable e)
  {
    // ThreadDeath is how Thread.stop ends a thread, so it is neither logged nor printed.
    if (e instanceof ThreadDeath) return;
    if (server != null) server.log("Uncaught exception in thread " + t.getName(), e);
    // After logging, the default handling still prints the stack trace to standard error.
    super.uncaughtException(t, e);
  }
}
