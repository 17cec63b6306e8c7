// Stand-in for the outside monitoring library's message catalogue (oracle.dms.util.DMSNLSupport):
// the messages its callers look up, by key.
package oracle.dms.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class DMSNLSupport
{
    private static final Map<String, String> s_msgs = new HashMap<>();

    static
    {
        String[] m = {
            "SPY_INFO", "Spy: reports the metrics of this process",
            "AGGRE_INFO", "AggreSpy: reports the metrics gathered from every known Spy",
            "COL_logger", "Collector logger",
            "FLEX_ERROR", "flexmon: error: ",
            "FLEX_NO_ADDRESSES", "no Spy address: give -address <[opmn://]host[:port][path],...> or -oracleHome <oraclehome>",
            "FLEX_NO_OPMN_PORT", "no OPMN request port found under the oracle home {0}",
            "FLEX_INVALID_TABLE", "no table named {0}",
            "FLEX_INVLID_PDML_DOC", "not a PDML document of a known version with id, name, host and statistics",
        };
        for (int i = 0; i < m.length; i += 2)
            s_msgs.put(m[i], m[i + 1]);
    }

    /** The message for the key, or the key itself when there is none. */
    public static String getString(String key)
    {
        return getString(key, key);
    }

    public static String getString(String key, String dflt)
    {
        return s_msgs.getOrDefault(key, dflt);
    }

    /** The message for the key with {0}, {1}... replaced by the parameters. */
    public static String getMessage(String key, Object[] params)
    {
        return MessageFormat.format(getString(key), params);
    }
}
