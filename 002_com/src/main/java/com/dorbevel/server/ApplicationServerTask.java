/*
 * Does nothing once the server is no longer alive, and otherwise does all three duties on every
 * run.
 */
package com.dorbevel.server;

/**
 * Periodic server task: times out transactions, samples memory use and checks the deployed
 * applications and configuration for updates.
 */
public class ApplicationServerTask implements Runnable
{
  public static boolean disableCheckForUpdate = false;

  private final ApplicationServer server;

  public ApplicationServerTask(ApplicationServer server)
  {
    this.server = server;
  }

  public void run()
  {
    if (!server.isAlive()) return;
    server.getTransactionManager().timeoutTransactions(true);
    Runtime rt = Runtime.getRuntime();
    synchronized (server.memoryUsage)
    {
      // Used heap in KiB (bytes >> 10); with 4 slots and position 3 this writes slot 3, the
      // position wraps to 0, and the length stops growing at 4.
      server.memoryUsage[server.memoryUsagePos] = (int) ((rt.totalMemory() - rt.freeMemory()) >> 10);
      server.memoryUsagePos = (server.memoryUsagePos + 1) % server.memoryUsage.length;
      if (server.memoryUsageLength < server.memoryUsage.length) server.memoryUsageLength++;
    }
    // The static switch applies to every server, and checks wait until the server is initialized.
    if (!disableCheckForUpdate && server.isInitialized()) server.checkForUpdates();
  }
}
