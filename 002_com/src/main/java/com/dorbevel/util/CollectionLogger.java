/*
 * Fans each call out to its loggers in the order they were added. Every method that touches the
 * list holds the object's lock, so one event reaches all loggers before the next starts.
 */
package com.dorbevel.util;

import com.dorbevel.io.OutputStreamLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Passes every event on to each of its loggers; the timestamp setting is applied to the stream
 * loggers among them, whether added before or after.
 */
public class CollectionLogger implements Logger
{
  private final List loggers = new ArrayList();
  /**
   * Defaults to true, so stream loggers added before any setLogTimestamp call get timestamps.
   */
  private boolean logTimestamp = true;

  public synchronized void addLogger(Logger logger)
  {
    loggers.add(logger);
    if (logger instanceof OutputStreamLogger)
      ((OutputStreamLogger)logger).setLogTimestamp(logTimestamp);
  }

  public synchronized void setLogTimestamp(boolean logTimestamp)
  {
    this.logTimestamp = logTimestamp;
    for (int i = 0; i < loggers.size(); i++)
      if (loggers.get(i) instanceof OutputStreamLogger)
        ((OutputStreamLogger)loggers.get(i)).setLogTimestamp(logTimestamp);
  }

  public synchronized void log(LogEvent event)
  {
    for (int i = 0; i < loggers.size(); i++)
      ((Logger)loggers.get(i)).log(event);
  }

  public synchronized void setContext(LoggerContext context)
  {
    for (int i = 0; i < loggers.size(); i++)
      ((Logger)loggers.get(i)).setContext(context);
  }

  /**
   * Does nothing; the properties are not passed on to the loggers.
   */
  public void init(Properties properties)
  {
  }

  public synchronized void close()
  {
    for (int i = 0; i < loggers.size(); i++)
      ((Logger)loggers.get(i)).close();
    // Afterwards the list is empty, so later events go nowhere until loggers are added again.
    loggers.clear();
  }
}
