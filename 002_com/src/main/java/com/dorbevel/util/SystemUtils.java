/*
 * Reads system properties as booleans or integers with fallback defaults.
 */
package com.dorbevel.util;

public class SystemUtils
{
    /**
     * With default true, anything but "false", including an unset property, gives true; with
     * default false, only "true" does. Any exception returns the default.
     */
    public static boolean getSystemBoolean (String name, boolean defaultMode)
    {
      try
      {
        if (defaultMode)
          return !"false".equalsIgnoreCase(System.getProperty (name));
        return "true".equalsIgnoreCase(System.getProperty (name));
      }
      catch (Throwable t)
      {
        return defaultMode;
      }
    }

	public static int getSystemInteger(String keyName, int defaultValue)
	{
		String strValue = System.getProperty(keyName);
		if (strValue == null) {
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(strValue);
		}
		catch (NumberFormatException e) {}
		return defaultValue;
	}
}
