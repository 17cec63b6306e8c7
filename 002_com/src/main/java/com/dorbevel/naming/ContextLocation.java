package com.dorbevel.naming;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * One place a ContextClassLoader loads from: the context of its classes, the context of their
 * sources and the protection domain the classes get.
 */
public class ContextLocation
{
  public Context context;
  public Context sourceContext;
  public ProtectionDomain protectionDomain;

  /**
   * The main attribute of the context's META-INF/MANIFEST.MF, or null when there is no manifest
   * or no such attribute.
   */
  public String getManifestAttribute(Attributes.Name name) throws IOException
  {
    Object o;
    try
    {
      // A missing manifest is not an error: lookup failures give null.
      o = context.lookup("META-INF/MANIFEST.MF");
    }
    catch (NamingException e)
    {
      return null;
    }
    // Only stored bytes count; anything else at that name gives null.
    if (!(o instanceof byte[]))
      return null;
    // A malformed manifest throws IOException.
    return new Manifest(new ByteArrayInputStream((byte[]) o)).getMainAttributes().getValue(name);
  }
}
