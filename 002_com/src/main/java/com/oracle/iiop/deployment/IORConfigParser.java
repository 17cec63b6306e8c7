package com.oracle.iiop.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes ior-security-config tags (transport, authentication and identity assertion
 * settings of a bean's IOR). A config is kept as an ordered map from sub-tag name to its text or,
 * for tags with sub-tags, to a map of the same kind.
 */
public class IORConfigParser
{
  public static Object parseIORConfig(Node node)
  {
    Map config = new LinkedHashMap();
    NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node child = nodes.item(i);
      // Skips text, comment and other nodes whose names start with #.
      if (child.getNodeName().startsWith("#"))
        continue;
      boolean hasElements = false;
      NodeList children = child.getChildNodes();
      // A tag with any element child becomes a nested map and any text beside those elements is
      // dropped; otherwise the tag's trimmed text is kept.
      for (int c = 0; c < children.getLength() && !hasElements; c++)
        hasElements = !children.item(c).getNodeName().startsWith("#");
      // A repeated tag name keeps only its last value, at the position of its first occurrence.
      config.put(child.getNodeName(), hasElements ? parseIORConfig(child) : XMLUtils.getStringValue(child).trim());
    }
    return config;
  }

  public static void writeOrionXML(PrintWriter pw, String indention, Object config)
  {
    pw.println(indention + "<ior-security-config>");
    writeEntries(pw, indention + "\t", (Map)config);
    pw.println(indention + "</ior-security-config>");
  }

  private static void writeEntries(PrintWriter pw, String indention, Map entries)
  {
    for (Iterator i = entries.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)i.next();
      // Tag names are written as read; only text values are encoded.
      if (entry.getValue() instanceof Map)
      {
        pw.println(indention + "<" + entry.getKey() + ">");
        writeEntries(pw, indention + "\t", (Map)entry.getValue());
        pw.println(indention + "</" + entry.getKey() + ">");
      }
      else
        pw.println(indention + "<" + entry.getKey() + ">" + XMLUtils.encode((String)entry.getValue()) + "</" + entry.getKey() + ">");
    }
  }
}
