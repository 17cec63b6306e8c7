// Stand-in for the outside monitoring library's sensors: a named measure on a noun, reporting one or more metrics.
package oracle.dms.instrument;

import java.util.List;

public abstract class Sensor implements SensorIntf
{
    protected final String m_name;
    protected final String m_units;
    protected final String m_desc;
    protected int m_derived;

    protected Sensor(String name, String units, String desc)
    {
        m_name = name;
        m_units = units == null ? "" : units;
        m_desc = desc == null ? "" : desc;
    }

    public String getName()
    {
        return m_name;
    }

    public void deriveMetric(int metrics)
    {
        m_derived = metrics;
    }

    /** Adds {metric name, value, units, description, sensor name} for each metric reported. */
    public abstract void addMetrics(List<String[]> out);

    /** Zeroes counters and times; a plain value keeps its value. */
    public void reset()
    {
    }

    protected void add(List<String[]> out, String metric, Object value, String units)
    {
        out.add(new String[] {m_name + '.' + metric, String.valueOf(value), units, m_desc, m_name});
    }

    /** A metric as read from another process's report. */
    public static class Value extends Sensor
    {
        private final String m_value;

        public Value(String name, String units, String desc, String value)
        {
            super(name, units, desc);
            m_value = value;
        }

        public void addMetrics(List<String[]> out)
        {
            out.add(new String[] {m_name, m_value, m_units, m_desc, m_name});
        }
    }
}
