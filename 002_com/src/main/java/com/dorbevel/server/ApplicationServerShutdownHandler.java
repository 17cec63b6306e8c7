/*
 * Runs once per shutdown request: it records the configuration file path, destroys the server with
 * the given reason, and then either starts a new launcher thread for that path or exits the VM.
 */
package com.dorbevel.server;

import java.io.File;

/**
 * Destroys the server, then restarts it from its configuration or exits the VM as asked.
 */
public class ApplicationServerShutdownHandler implements Runnable
{
  private final ApplicationServer server;
  private final boolean restart;
  private final boolean exit;
  private final String reason;
  private Thread thread;

  public ApplicationServerShutdownHandler(ApplicationServer server, String reason)
  {
    this(server, false, false, reason);
  }

  public ApplicationServerShutdownHandler(ApplicationServer server, boolean restart, boolean exit, String reason)
  {
    this.server = server;
    this.restart = restart;
    this.exit = exit;
    this.reason = reason;
  }

  public void setThread(Thread thread)
  {
    this.thread = thread;
  }

  public void run()
  {
    // Taken before destroy, so the restart reads the same file the stopped server was loaded from.
    String configPath = new File(server.getConfig().getURL().getFile()).getPath();
    server.destroy(reason);
    // A restart keeps the security flag and verbosity but passes no event-thread checker, host or
    // cluster id; exit is skipped on the thread given to setThread, and with no thread set it
    // always happens.
    if (restart)
      new ApplicationServerThread(null, new ApplicationServerLauncher(configPath, server.isSecure(), server.getVerbosityLevel(), false, null, null), "Orion Launcher").start();
    else if (exit && Thread.currentThread() != thread)
      System.exit(0);
  }
}
