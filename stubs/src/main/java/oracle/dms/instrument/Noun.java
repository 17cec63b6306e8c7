// Stand-in for the outside monitoring library's noun (oracle.dms.instrument.Noun): a node of this JVM's metric tree, with its
// sensors. A noun created twice under one path is the same noun, and so is a sensor created twice
// under one name on it.
package oracle.dms.instrument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Noun implements NounIntf
{
    /** Root of this JVM's metric tree. */
    public static final Noun ROOT = new Noun(null, "", null);

    private final Noun m_parent;
    private final String m_name;
    private String m_type;
    private final Map<String, Noun> m_children = new LinkedHashMap<>();
    private final Map<String, Sensor> m_sensors = new LinkedHashMap<>();

    /** A noun below the parent; with no parent, the root of a tree of its own. */
    public Noun(Noun parent, String name, String type)
    {
        m_parent = parent;
        m_name = name;
        m_type = type;
        if (parent != null)
            synchronized (parent)
            {
                parent.m_children.put(name, this);
            }
    }

    /** The noun at the path ("/a/b"), created with its ancestors where missing. */
    public static Noun create(String path)
    {
        Noun n = ROOT;
        for (String s : path.split("/"))
            if (s.length() > 0)
                n = create(n, s, null);
        return n;
    }

    /** The noun of that name below the parent (the root when null). */
    public static Noun create(NounIntf parent, String name, String type)
    {
        Noun p = of(parent);
        synchronized (p)
        {
            Noun n = p.m_children.get(name);
            if (n == null)
                return new Noun(p, name, type);
            if (n.m_type == null)
                n.m_type = type;
            return n;
        }
    }

    /** The noun itself, or the root for none. */
    public static Noun of(NounIntf noun)
    {
        return noun == null ? ROOT : (Noun)noun;
    }

    public String getName()
    {
        return m_name;
    }

    public String getType()
    {
        return m_type;
    }

    public String getPath()
    {
        return m_parent == null ? "" : m_parent.getPath() + '/' + m_name;
    }

    public synchronized List<Noun> getChildren()
    {
        return new ArrayList<>(m_children.values());
    }

    public synchronized List<Sensor> getSensors()
    {
        return new ArrayList<>(m_sensors.values());
    }

    /** The sensor of that name on this noun; the one given when it has none of that kind yet. */
    public synchronized Sensor sensor(Sensor s)
    {
        Sensor old = m_sensors.get(s.getName());
        if (old != null && old.getClass() == s.getClass())
            return old;
        m_sensors.put(s.getName(), s);
        return s;
    }

    /** The state of that name, set to the value. */
    public State state(String name, String units, String desc, Object value)
    {
        State s = (State)sensor(new State(name, units, desc, value));
        s.update(value);
        return s;
    }

    public void destroy()
    {
        if (m_parent != null)
            synchronized (m_parent)
            {
                m_parent.m_children.remove(m_name, this);
            }
    }
}
