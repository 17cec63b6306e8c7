package com.dorbevel.util;

import java.util.Properties;

/**
 * A destination for log events. Classes named in a config's logger element implement this and
 * get their context and properties before the first event.
 */
public interface Logger
{
  void log(LogEvent event);

  void setContext(LoggerContext context);

  void init(Properties properties);

  /**
   * CollectionLogger closes each member this way and then drops it.
   */
  void close();
}
