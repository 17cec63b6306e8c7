// Stand-in for the outside monitoring library's Spy component (oracle.dms.spy.Spy): the names
// under which this process reports its metrics.
package oracle.dms.spy;

public class Spy
{
    private static String s_name = "Spy";
    private static String s_process;

    /** Sets the component name of the Spy. */
    public static void setName(String name)
    {
        s_name = name;
    }

    public static String getName()
    {
        return s_name;
    }

    /** Sets the process name, as the monitoring console does when it starts. */
    public static void setProcessName(String name)
    {
        s_process = name;
    }

    /** The process name given to the console, else the component name. */
    public static String getProcessName()
    {
        return s_process != null ? s_process : s_name;
    }
}
