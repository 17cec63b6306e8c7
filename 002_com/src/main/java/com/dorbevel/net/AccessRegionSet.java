/*
 * Parses an access-mask element into an ordered list of rules, decides for each client address
 * whether it is admitted, and writes the element back out. getSet fills the list in document order
 * and allow walks it in the same order, so an earlier rule shadows any later rule that would also
 * match. The list holds two kinds of entry: IPAccessRegion objects, and two-slot arrays of a
 * lower-cased domain and a Boolean mode. Both allow and writeXML tell the two kinds apart with
 * instanceof.
 */
package com.dorbevel.net;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An access-mask element: its default mode ("allow", the default, or "deny") and ip-access
 * (ip, netmask) and host-access (domain, e.g. "*.example.com") entries, each with a mode. The
 * first entry that matches an address decides; otherwise the default does.
 */
public class AccessRegionSet
{
  private boolean defaultAllow = true;
  /**
   * Holds IPAccessRegion objects and Object[] { domain, Boolean } pairs; allow and writeXML cast
   * any other entry to Object[].
   */
  private final List entries = new ArrayList();

  public static AccessRegionSet getSet(Node node) throws InstantiationException
  {
    AccessRegionSet set = new AccessRegionSet();
    set.defaultAllow = !"deny".equals(XMLUtils.getNodeAttribute(node, "default"));
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      // Any mode other than exactly "deny", including a missing one, makes the rule allow.
      boolean allow = !"deny".equals(XMLUtils.getNodeAttribute(child, "mode"));
      if (child.getNodeName().equals("ip-access"))
      {
        String ip = XMLUtils.getNodeAttribute(child, "ip");
        String netmask = XMLUtils.getNodeAttribute(child, "netmask");
        if (ip == null)
          throw new InstantiationException("<ip-access> without ip attribute");
        try
        {
          // With no netmask the mask is -1, all 32 bits set, so the rule matches only that exact
          // address. A short ip such as "10.1" fills its missing parts with 0 and gives 10.1.0.0.
          set.entries.add(new IPAccessRegion(IPAccessRegion.getIP(ip), netmask == null ? -1 : IPAccessRegion.getIP(netmask), allow));
        }
        catch (NumberFormatException e)
        {
          throw new InstantiationException("Invalid ip-access address: " + ip);
        }
      }
      else if (child.getNodeName().equals("host-access"))
      {
        String domain = XMLUtils.getNodeAttribute(child, "domain");
        if (domain == null)
          throw new InstantiationException("<host-access> without domain attribute");
        // The domain is lower-cased here and compared against the lower-cased host name in allow,
        // so matching ignores case.
        set.entries.add(new Object[] { domain.toLowerCase(), Boolean.valueOf(allow) });
      }
    }
    return set;
  }

  public boolean allow(InetAddress address)
  {
    for (int i = 0; i < entries.size(); i++)
    {
      Object entry = entries.get(i);
      if (entry instanceof IPAccessRegion)
      {
        if (((IPAccessRegion)entry).matches(address))
          return ((IPAccessRegion)entry).allow;
      }
      else
      {
        Object[] host = (Object[])entry;
        String domain = (String)host[0];
        // getHostName may do a reverse DNS lookup, and it runs once for each host rule that is
        // checked.
        String name = address.getHostName().toLowerCase();
        if (domain.startsWith("*") ? name.endsWith(domain.substring(1)) : name.equals(domain))
          return ((Boolean)host[1]).booleanValue();
      }
    }
    return defaultAllow;
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention + "<access-mask default=\"" + (defaultAllow ? "allow" : "deny") + "\">");
    for (int i = 0; i < entries.size(); i++)
    {
      Object entry = entries.get(i);
      if (entry instanceof IPAccessRegion)
      {
        IPAccessRegion region = (IPAccessRegion)entry;
        out.println(indention + "\t<ip-access ip=\"" + IPAccessRegion.getIPString(region.ip) + "\" netmask=\""
          + IPAccessRegion.getIPString(region.netmask) + "\" mode=\"" + (region.allow ? "allow" : "deny") + "\" />");
      }
      else
      {
        Object[] host = (Object[])entry;
        out.println(indention + "\t<host-access domain=\"" + XMLUtils.encode((String)host[0]) + "\" mode=\""
          + (((Boolean)host[1]).booleanValue() ? "allow" : "deny") + "\" />");
      }
    }
    out.println(indention + "</access-mask>");
  }
}
