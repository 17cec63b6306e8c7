// Stand-in for the outside JAZN security provider's property names (oracle.security.jazn.util.Env).
package oracle.security.jazn.util;

public class Env
{
  public static final String PROVIDER_TYPE = "provider";
  public static final String PROVIDER_TYPE_XML = "XML";
  public static final String PROP_LOCATION = "location";
}
