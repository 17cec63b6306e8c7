/*
 * Keeps log events in memory in arrival order for later display; it needs no context or
 * properties.
 */
package com.dorbevel.util;

import java.util.LinkedList;
import java.util.Properties;

/**
 * Keeps the most recent events (up to 100) for display.
 */
public class MemoryLogger implements Logger
{
  private static final int MAX_EVENTS = 100;
  private final LinkedList events = new LinkedList();

  public synchronized void log(LogEvent event)
  {
    events.add(event);
    // The 101st event pushes out the oldest, so the list never holds more than 100.
    if (events.size() > MAX_EVENTS)
      events.removeFirst();
  }

  public synchronized LogEvent[] getEvents()
  {
    // Returns a snapshot array, oldest first.
    return (LogEvent[])events.toArray(new LogEvent[events.size()]);
  }

  public void setContext(LoggerContext context)
  {
  }

  public void init(Properties properties)
  {
  }

  public synchronized void close()
  {
    events.clear();
  }
}
