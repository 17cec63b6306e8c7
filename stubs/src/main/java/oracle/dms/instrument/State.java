// Stand-in for the outside monitoring library's state (oracle.dms.instrument.State): the latest value, with its lowest and
// highest values when those are asked for and the value is a number.
package oracle.dms.instrument;

import java.util.List;

public class State extends Sensor implements StateIntf
{
    private Object m_value;
    private long m_min, m_max;

    public State(String name, String units, String desc, Object value)
    {
        super(name, units, desc);
        update(value);
        reset();
    }

    /** Creates (or updates) the state named by the last part of the path, on the noun of the rest. */
    public static State create(String path, String units, String desc, Object value)
    {
        int i = path.lastIndexOf('/');
        return Noun.create(path.substring(0, i)).state(path.substring(i + 1), units, desc, value);
    }

    public synchronized void update(Object value)
    {
        m_value = value;
        if (value instanceof Number)
        {
            m_min = Math.min(m_min, ((Number)value).longValue());
            m_max = Math.max(m_max, ((Number)value).longValue());
        }
    }

    public synchronized void increment(long delta)
    {
        update((m_value instanceof Number ? ((Number)m_value).longValue() : 0) + delta);
    }

    public synchronized void addMetrics(List<String[]> out)
    {
        add(out, "value", m_value, m_units);
        if (m_derived != 0 && m_value instanceof Number)
        {
            add(out, "minValue", m_min, m_units);
            add(out, "maxValue", m_max, m_units);
        }
    }

    /** Lowest and highest start again from the current value. */
    public synchronized void reset()
    {
        m_min = m_max = m_value instanceof Number ? ((Number)m_value).longValue() : 0;
    }
}
