// Stand-in for the outside monitoring library's event: counts occurrences.
package oracle.dms.instrument;

import java.util.List;

public class Event extends Sensor implements EventIntf
{
    private long m_count;

    public Event(String name, String desc)
    {
        super(name, "ops", desc);
    }

    public synchronized void occurred()
    {
        m_count++;
    }

    public synchronized void addMetrics(List<String[]> out)
    {
        add(out, "count", m_count, m_units);
    }

    public synchronized void reset()
    {
        m_count = 0;
    }
}
