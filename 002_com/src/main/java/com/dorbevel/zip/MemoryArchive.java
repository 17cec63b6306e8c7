/*
 * Loads a zip archive from a byte range into two parallel maps keyed by entry path, one with
 * contents and one with times, and can write them out again as a zip. Lookups take a ByteString
 * name and use its string form as the key; an unknown name raises NameNotFoundException.
 * LinkedHashMap keeps the archive's entry order, so writeTo emits entries in the order they were
 * read.
 */
package com.dorbevel.zip;

import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.NameNotFoundException;

/**
 * A zip archive held in memory: its entries by path (directories end with '/') with their
 * contents and their modification times.
 */
public class MemoryArchive
{
  /**
   * The entries by path; each value is a ByteString.
   */
  public final Map entries = new LinkedHashMap();

  /**
   * The modification times by path, as Long.
   */
  public final Map times = new LinkedHashMap();

  public MemoryArchive(byte[] data, int offset, int length) throws IOException
  {
    // An empty range gives an archive with no entries, and no zip stream is opened.
    if (length == 0)
      return;
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data, offset, length));
    byte[] buffer = new byte[8192];
    for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
    {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      // Each entry is read to its end; a directory entry gets empty content.
      for (int n; (n = in.read(buffer)) > 0; )
        content.write(buffer, 0, n);
      entries.put(entry.getName(), new ByteString(content.toByteArray()));
      // A duplicate name replaces the earlier content and time.
      times.put(entry.getName(), new Long(entry.getTime()));
    }
    in.close();
  }

  public ByteString getContent(ByteString name) throws NameNotFoundException
  {
    ByteString content = (ByteString) entries.get(name.toString());
    if (content == null)
      throw new NameNotFoundException(name.toString());
    return content;
  }

  public long getLastModified(ByteString name) throws NameNotFoundException
  {
    Long time = (Long) times.get(name.toString());
    if (time == null)
      throw new NameNotFoundException(name.toString());
    return time.longValue();
  }

  /**
   * Writes the entries as a zip archive.
   */
  public void writeTo(OutputStream out) throws IOException
  {
    ZipOutputStream zip = new ZipOutputStream(out);
    for (Iterator i = entries.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry e = (Map.Entry) i.next();
      ZipEntry entry = new ZipEntry((String) e.getKey());
      Long time = (Long) times.get(e.getKey());
      // Times of 0 or less are not copied to the entry.
      if (time != null && time.longValue() > 0)
        entry.setTime(time.longValue());
      zip.putNextEntry(entry);
      ByteString content = (ByteString) e.getValue();
      zip.write(content.data, content.offset, content.length);
      zip.closeEntry();
    }
    // finish completes the zip data without closing out, which stays open for the caller.
    zip.finish();
  }
}
