/*
 * Called repeatedly by the task manager, but does its work at most once per CHECK_INTERVAL of 5000
 * ms, tracked in nextCheck. For each non-null site it checks session timeouts and application
 * activity, then rolls the hit counters. Once a minute has passed since the server's last minute
 * reset, the minute count is added to the totals and moved to the previous slot, and likewise each
 * hour. The server's reset times change only after all sites are done, so every site gets the same
 * minute and hour decision.
 */
package com.dorbevel.server.http;

import java.util.List;

/**
 * Run by the server's task manager: every few seconds it ends timed-out sessions and inactive
 * web-apps of all sites, and it keeps the sites' per-minute and per-hour hit counts.
 */
public class SessionTimeoutTask implements Runnable
{
  private static final long CHECK_INTERVAL = 5000;

  private final HttpServer server;
  private final List sites;
  private long nextCheck;

  public SessionTimeoutTask(HttpServer server, List sites)
  {
    this.server = server;
    this.sites = sites;
  }

  public void run()
  {
    long now = System.currentTimeMillis();
    if (now < nextCheck)
      return;
    nextCheck = now + CHECK_INTERVAL;
    // Example: with hitsLastMinuteCleared at 100000 and now at 161000, 61000 >= 60000, so this run
    // rolls the minute counts.
    boolean minute = now - server.hitsLastMinuteCleared >= 60000;
    boolean hour = now - server.hitsLastHourCleared >= 3600000;
    for (int i = 0; i < sites.size(); i++)
    {
      HttpSite site = (HttpSite) sites.get(i);
      if (site == null)
        continue;
      try
      {
        site.checkSessionTimeouts();
        site.checkApplicationActivity();
      }
      catch (Throwable t)
      {
        // After a failure is logged, this site's counters are still rolled and later sites are
        // still checked.
        site.log("Error checking session timeouts", t);
      }
      if (minute)
      {
        site.hits += site.hitsLastMinute;
        site.hitsLastHour += site.hitsLastMinute;
        site.hitsLastMinutePrevious = site.hitsLastMinute;
        site.hitsLastMinute = 0;
      }
      if (hour)
      {
        site.hitsLastHourPrevious = site.hitsLastHour;
        site.hitsLastHour = 0;
      }
    }
    if (minute)
    {
      server.hitsLastMinuteClearedPrevious = server.hitsLastMinuteCleared;
      server.hitsLastMinuteCleared = now;
    }
    if (hour)
    {
      server.hitsLastHourClearedPrevious = server.hitsLastHourCleared;
      server.hitsLastHourCleared = now;
    }
  }
}
