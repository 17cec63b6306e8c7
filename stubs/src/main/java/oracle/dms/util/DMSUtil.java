// Stand-in for the outside monitoring library's helpers (oracle.dms.util.DMSUtil).
package oracle.dms.util;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import oracle.dms.spy.Spy;

public class DMSUtil
{
    /** This host's name as others can resolve it; "localhost" when it has none. */
    public static String getLocalHostname()
    {
        try
        {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Exception e)
        {
            return "localhost";
        }
    }

    /** The noun path of a part of this component: "/component/path". */
    public static String genCompNounPath(String path)
    {
        return "/" + Spy.getName() + "/" + path;
    }

    /**
     * Compares a dotted version such as "1.0" with version numbers: below zero when the version
     * is older (or unreadable), zero when equal, above zero when newer.
     */
    public static int compareVersion(String version, int[] nums)
    {
        try
        {
            String[] v = version.split("\\.");
            for (int i = 0; i < Math.max(v.length, nums.length); i++)
            {
                int d = (i < v.length ? Integer.parseInt(v[i]) : 0) - (i < nums.length ? nums[i] : 0);
                if (d != 0)
                    return d;
            }
            return 0;
        }
        catch (RuntimeException e)
        {
            return -1;
        }
    }

    /** The name a process is shown under: "name:pid", with ":group" for a process in a group. */
    public static String getProcessName(String name, int pid, String group)
    {
        return name + ':' + pid + (group != null ? ":" + group : "");
    }

    /** Whether the host name resolves to one of the addresses. */
    public static boolean isSameHost(InetAddress[] addrs, String host)
    {
        try
        {
            InetAddress[] other = InetAddress.getAllByName(host);
            for (InetAddress a : addrs)
                if (Arrays.asList(other).contains(a))
                    return true;
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Empties each collection held as a value of the map, then the map. */
    public static void clearMapSets(Map map)
    {
        for (Object v : map.values())
            if (v instanceof Collection)
                ((Collection)v).clear();
        map.clear();
    }
}
