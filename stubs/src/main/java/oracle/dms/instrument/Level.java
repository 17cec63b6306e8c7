// Stand-in for the outside monitoring library's log levels (oracle.dms.instrument.Level): a lower value is more severe.
package oracle.dms.instrument;

public class Level
{
    public static final Level NOTIFICATION = new Level("NOTIFICATION", 16);
    public static final Level TRACE = new Level("TRACE", 24);
    public static final Level DEBUG = new Level("DEBUG", 32);

    final String m_name;
    final int m_value;

    private Level(String name, int value)
    {
        m_name = name;
        m_value = value;
    }
}
