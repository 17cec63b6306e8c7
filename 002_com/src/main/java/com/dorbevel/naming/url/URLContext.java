package com.dorbevel.naming.url;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.AbstractContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * The resources below a URL as a read-only context: a name is looked up as the content of the
 * URL it resolves to. A URL can not be listed.
 */
public class URLContext extends AbstractContext
{
  private final URL url;

  public URLContext(URL url) throws MalformedURLException
  {
    // A trailing '/' makes names resolve below the URL: the path "/a" becomes "/a/", so "b"
    // resolves to "/a/b", not "/b".
    this.url = url.getFile().endsWith("/") ? url : new URL(url, url.getFile() + "/");
  }

  public URL getURL()
  {
    return url;
  }

  public Object lookup(String name) throws NamingException
  {
    if (trim(name).length() == 0)
      return this;
    try
    {
      return IOUtils.getContent(new URL(url, trim(name)));
    }
    catch (IOException e)
    {
      // Any read failure, not only a missing resource, is reported as not found, with the cause
      // kept.
      NameNotFoundException ne = new NameNotFoundException(name + " not found at " + url);
      ne.setRootCause(e);
      throw ne;
    }
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    throw new OperationNotSupportedException("Can not list " + url);
  }

  public String toString()
  {
    return url.toString();
  }
}
