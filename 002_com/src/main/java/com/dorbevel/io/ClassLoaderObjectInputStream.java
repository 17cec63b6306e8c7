package com.dorbevel.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * Resolves the classes of the objects read, and the interfaces of proxies, through the given
 * class loader; classes it cannot find are resolved the default way (primitive types included).
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream
{
  private final ClassLoader loader;

  public ClassLoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException
  {
    super(in);
    this.loader = loader;
  }

  protected Class resolveClass(ObjectStreamClass descriptor) throws IOException, ClassNotFoundException
  {
    try
    {
      // Classes are loaded without running their static initializers.
      return Class.forName(descriptor.getName(), false, loader);
    }
    catch (ClassNotFoundException e)
    {
      // The default resolution also covers primitive types, which Class.forName cannot find by
      // name.
      return super.resolveClass(descriptor);
    }
  }

  protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
  {
    Class[] types = new Class[interfaces.length];
    for (int i = 0; i < interfaces.length; i++)
      types[i] = Class.forName(interfaces[i], false, loader);
    return Proxy.getProxyClass(loader, types);
  }
}
