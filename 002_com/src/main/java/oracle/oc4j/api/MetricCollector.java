package oracle.oc4j.api;

import java.util.Map;

/**
 * Collects the load metric the server reports to the process manager; the class is named in
 * server.xml and gets its parameters from there.
 */
public interface MetricCollector
{
  /**
   * Read once, when the interface is loaded; the property must be set at JVM start.
   */
  boolean DEBUG = Boolean.getBoolean("oracle.oc4j.metric.debug");

  /** @throws IllegalArgumentException on invalid parameters */
  void setParameters(Map parameters);

  void setEnabled(boolean enabled);

  int getMetric();
}
