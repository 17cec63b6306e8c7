package com.dorbevel.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A resource bundle that exists even when its properties file does not: lookups then fail with
 * MissingResourceException, so callers fall back to their own text.
 */
public class FallbackResourceBundle
{
  private final ResourceBundle bundle;
  private final String baseName;

  private FallbackResourceBundle(String baseName, ResourceBundle bundle)
  {
    this.baseName = baseName;
    this.bundle = bundle;
  }

  /**
   * The base name may use '/' or '.' between its parts.
   */
  public static FallbackResourceBundle getBundle(String baseName)
  {
    ResourceBundle bundle;
    try
    {
      // ResourceBundle expects dots, so "com/x/Messages" becomes "com.x.Messages".
      bundle = ResourceBundle.getBundle(baseName.replace('/', '.'));
    }
    catch (MissingResourceException e)
    {
      // No error here. Each getString reports it instead.
      bundle = null;
    }
    return new FallbackResourceBundle(baseName, bundle);
  }

  public String getString(String key)
  {
    if (bundle == null)
      throw new MissingResourceException("No resource bundle " + baseName, baseName, key);
    return bundle.getString(key);
  }
}
