package com.dorbevel.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads objects stored by a web-app (such as compiled JSP pages), finding their classes through
 * the web-app's class loader.
 */
public class HttpApplicationInputStream extends ObjectInputStream
{
  private final HttpApplication application;

  public HttpApplicationInputStream(InputStream in, HttpApplication application) throws IOException
  {
    super(in);
    this.application = application;
  }

  protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
  {
    try
    {
      // Passing false loads the class without running its static initializers. Classes the
      // web-app's loader cannot find fall back to ObjectInputStream's own resolution.
      return Class.forName(desc.getName(), false, application.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      return super.resolveClass(desc);
    }
  }
}
