/*
 * Reads one or more tag library descriptors with the DOM parser and keeps their tag names mapped
 * to handler class names, plus the first uri any of them declares. The file constructor chooses by
 * kind: a directory reads each .tld directly inside it, a .tld file is read alone, and anything
 * else is opened as a jar whose META-INF entries ending in .tld are read. The byte constructor
 * reads one descriptor from memory and has no file, so it never reports an update. Every read or
 * parse error surfaces as an InstantiationException.
 */
package com.dorbevel.server.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A tag library: the tags (name to tag handler class) of its descriptor, read from a .tld file,
 * a jar (META-INF/*.tld) or a directory (its *.tld files), or from descriptor bytes.
 */
public class TagLibraryArchive
{
  private final File file;
  private final long lastModified;
  private final Map tags = new HashMap();
  /** The uri its descriptor declares, or null. */
  String uri;

  TagLibraryArchive(File file) throws InstantiationException
  {
    this.file = file;
    // Taken before reading, so a change made while the file is read shows up on the next isUpdated
    // check.
    this.lastModified = file.lastModified();
    try
    {
      if (file.isDirectory())
      {
        File[] tlds = file.listFiles();
        // listFiles gives null when the directory cannot be listed, and the directory then counts
        // as holding no descriptors. Subdirectories are not searched.
        for (int i = 0; tlds != null && i < tlds.length; i++)
          if (tlds[i].getName().endsWith(".tld"))
            read(new java.io.FileInputStream(tlds[i]));
      }
      else if (file.getName().endsWith(".tld"))
        read(new java.io.FileInputStream(file));
      else
      {
        JarFile jar = new JarFile(file);
        try
        {
          for (Enumeration e = jar.entries(); e.hasMoreElements();)
          {
            JarEntry entry = (JarEntry) e.nextElement();
            // Entries in any folder under META-INF count, such as META-INF/tags/x.tld.
            if (entry.getName().startsWith("META-INF/") && entry.getName().endsWith(".tld"))
              read(jar.getInputStream(entry));
          }
        }
        finally
        {
          // Closed even when a descriptor fails to parse.
          jar.close();
        }
      }
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error reading tag library " + file + ": " + e.getMessage());
    }
  }

  TagLibraryArchive(byte[] descriptor) throws InstantiationException
  {
    this.file = null;
    this.lastModified = 0;
    try
    {
      read(new ByteArrayInputStream(descriptor));
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error reading tag library: " + e.getMessage());
    }
  }

  private void read(InputStream in) throws IOException, InstantiationException
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      // Turns off loading the DTD named in a descriptor's doctype, so parsing does not fetch it.
      // The feature name is specific to Xerces-based parsers; setFeature throws if the parser does
      // not know it, and the catch below turns that into an InstantiationException.
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
      // When several descriptors are read, the first non-null uri is kept.
      uri = uri != null ? uri : text(root, "uri");
      NodeList list = root.getElementsByTagName("tag");
      for (int i = 0; i < list.getLength(); i++)
      {
        Element tag = (Element) list.item(i);
        String name = text(tag, "name");
        String handler = text(tag, "tag-class");
        // Accepts both tag-class and the older tagclass element. A later tag with the same name
        // replaces an earlier one, and a tag without a name is stored under null.
        tags.put(name, handler != null ? handler : text(tag, "tagclass"));
      }
    }
    catch (Exception e)
    {
      // Any failure, a runtime one included, becomes an InstantiationException carrying only its
      // message.
      throw new InstantiationException("Invalid tag library descriptor: " + e.getMessage());
    }
    finally
    {
      in.close();
    }
  }

  private static String text(Element e, String name)
  {
    NodeList l = e.getElementsByTagName(name);
    // getElementsByTagName searches all descendants, so the first match anywhere below e wins, not
    // only a direct child.
    return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
  }

  /** The tag handler class of the tag name, or null. */
  String getTagClass(String name)
  {
    return (String) tags.get(name);
  }

  /** True when the file it was read from changed. */
  boolean isUpdated()
  {
    // Compares for inequality, so a file set back to an older time also counts as updated. A
    // deleted file reports 0 and counts too, unless it was 0 when read.
    return file != null && file.lastModified() != lastModified;
  }
}
