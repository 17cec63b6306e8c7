package oracle.oc4j.api;

public interface MetricCollector
{
}
