package com.dorbevel.server.http;

import java.util.Comparator;

/**
 * Orders sites by address (text; no address last) and then by the port they are bound to.
 */
public class HttpSiteClosure implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    HttpSite a = (HttpSite) o1;
    HttpSite b = (HttpSite) o2;
    // Two sites with no address fall through to the port comparison.
    if (a.address == null || b.address == null)
    {
      if (a.address != b.address)
        return a.address == null ? 1 : -1;
    }
    else
    {
      int c = a.address.getHostAddress().compareTo(b.address.getHostAddress());
      if (c != 0)
        return c;
    }
    // Subtraction cannot overflow while both values stay in the port range.
    return a.boundToPort - b.boundToPort;
  }
}
