package com.dorbevel.net;

import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * An ip-access entry: IPv4 addresses that match ip under netmask are allowed or denied.
 */
public class IPAccessRegion
{
  final int ip;
  final int netmask;
  final boolean allow;

  IPAccessRegion(int ip, int netmask, boolean allow)
  {
    this.ip = ip;
    this.netmask = netmask;
    this.allow = allow;
  }

  boolean matches(InetAddress address)
  {
    byte[] b = address.getAddress();
    // Only 4-byte IPv4 addresses can match; an IPv6 address never matches an entry.
    return b.length == 4 && (toInt(b) & netmask) == (ip & netmask);
  }

  static int toInt(byte[] b)
  {
    // Masking with 0xff stops sign extension: byte 192 is -64 in Java.
    return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
  }

  /**
   * Dotted IPv4 text as an int, the first part in the highest byte.
   */
  public static int getIP(String text)
  {
    StringTokenizer parts = new StringTokenizer(text.trim(), ".");
    int ip = 0;
    for (int i = 0; i < 4; i++)
      ip = ip << 8 | (parts.hasMoreTokens() ? Integer.parseInt(parts.nextToken().trim()) & 0xff : 0);
    return ip;
  }

  public static String getIPString(int ip)
  {
    // The unsigned shift keeps the first part positive, 192 rather than -64.
    return (ip >>> 24) + "." + (ip >>> 16 & 0xff) + "." + (ip >>> 8 & 0xff) + "." + (ip & 0xff);
  }
}
