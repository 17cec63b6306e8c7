// Stand-in for the outside monitoring library's settings (oracle.dms.util.DMSProperties): values set
// here win over the system properties of the same name.
package oracle.dms.util;

import java.util.Properties;

public class DMSProperties
{
    private static final Properties s_props = new Properties();

    public static void setProperty(String key, String value)
    {
        s_props.setProperty(key, value);
    }

    public static String getProperty(String key)
    {
        return s_props.getProperty(key, System.getProperty(key));
    }
}
