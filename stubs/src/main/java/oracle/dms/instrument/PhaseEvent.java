// Stand-in for the outside monitoring library's phase event (oracle.dms.instrument.PhaseEvent): total time, completed
// phases, shortest and longest phase and the phases under way.
package oracle.dms.instrument;

import java.util.List;

public class PhaseEvent extends Sensor implements PhaseEventIntf
{
    private long m_time, m_completed, m_min, m_max, m_active;

    public PhaseEvent(String name, String desc)
    {
        super(name, "msecs", desc);
    }

    public long start()
    {
        long token = System.currentTimeMillis();
        start(token);
        return token;
    }

    public synchronized void start(long token)
    {
        m_active++;
    }

    public void stop(long token)
    {
        stop(token, System.currentTimeMillis());
    }

    public synchronized void stop(long token, long stopToken)
    {
        long t = stopToken - token;
        m_active--;
        m_min = m_completed++ == 0 || t < m_min ? t : m_min;
        m_max = Math.max(m_max, t);
        m_time += t;
    }

    public synchronized void abort(long token)
    {
        m_active--;
    }

    public synchronized void addMetrics(List<String[]> out)
    {
        add(out, "time", m_time, m_units);
        add(out, "completed", m_completed, "ops");
        if (m_derived != 0)
        {
            add(out, "minTime", m_min, m_units);
            add(out, "maxTime", m_max, m_units);
            add(out, "avg", m_completed == 0 ? 0 : m_time / m_completed, m_units);
            // Of the derived metrics, this stub reports only minTime, maxTime, avg and active,
            // while the library's phase event also reports maxActive, the most phases under way at
            // once.
            add(out, "active", m_active, "threads");
        }
    }

    /** Phases under way stay counted as active. */
    public synchronized void reset()
    {
        m_time = m_completed = m_min = m_max = 0;
    }
}
