package com.dorbevel.server.deployment;

/**
 * Maps the class a resource-provider element names to the class to load: a system property
 * resource.provider.CLASSNAME may name a replacement.
 */
public class ResourceProviderFilter
{
  public static String mapProvider(String className)
  {
    // For example, -Dresource.provider.a.B=c.D loads c.D in place of a.B. Without the property,
    // the name is returned unchanged.
    return System.getProperty("resource.provider." + className, className);
  }
}
