/*
 * Writes log events as XML message records to log.xml, rotating that file by size and pruning old
 * copies. init must run before log writes anything: it picks the directory, opens log.xml for
 * appending and sets initialized. Before init, after a failed init, or after close, out is null
 * and log drops events. init, log and close are synchronized, so records from different threads do
 * not interleave.
 */
package com.dorbevel.util;

import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Writes events as XML message records to log.xml in its directory. When log.xml passes
 * max-file-size (KB) it is renamed log<time>.xml; the oldest of these are removed while the
 * directory holds more than max-directory-size (KB).
 */
public class ODLLogger implements Logger
{
  private final String path;
  private final int maxFileSize;
  private final int maxDirectorySize;
  private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  private File directory;
  private Writer out;
  private long written;
  private boolean initialized;

  public ODLLogger(String path, int maxFileSize, int maxDirectorySize)
  {
    this.path = path;
    this.maxFileSize = maxFileSize;
    this.maxDirectorySize = maxDirectorySize;
  }

  public String getPath()
  {
    return path;
  }

  public void setCanonicalPath(String canonicalPath)
  {
    // If this is set before init, this directory is used instead of path.
    this.directory = new File(canonicalPath);
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public synchronized void init(Properties properties)
  {
    try
    {
      if (directory == null)
        directory = new File(path);
      directory.mkdirs();
      open();
      initialized = true;
    }
    catch (IOException e)
    {
      System.err.println("Unable to open ODL log in " + directory + ": " + e.getMessage());
      initialized = false;
    }
  }

  private void open() throws IOException
  {
    File file = new File(directory, "log.xml");
    // Starting from the file's current length makes appended content count toward the rotation
    // limit.
    written = file.length();
    out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
  }

  public synchronized void log(LogEvent event)
  {
    if (out == null) return;
    StringWriter text = new StringWriter();
    text.write(event.getMessage() == null ? "" : event.getMessage());
    if (event.getThrowable() != null)
    {
      text.write('\n');
      event.getThrowable().printStackTrace(new PrintWriter(text, true));
    }
    // A throwable makes any event an ERROR. Otherwise type 4 is ERROR, 2 is WARNING, 1 is TRACE
    // and anything else is NOTIFICATION.
    String type = event.getThrowable() != null || event.getType() == 4 ? "ERROR"
      : event.getType() == 2 ? "WARNING" : event.getType() == 1 ? "TRACE" : "NOTIFICATION";
    String record = "<MESSAGE>\n <HEADER>\n  <TSTZ_ORIGINATING>" + format.format(new Date(event.getTime()))
      + "</TSTZ_ORIGINATING>\n  <MSG_TYPE TYPE=\"" + type + "\"></MSG_TYPE>\n </HEADER>\n <PAYLOAD>\n  <MSG_TEXT>"
      + XMLUtils.encode(text.toString()) + "</MSG_TEXT>\n </PAYLOAD>\n</MESSAGE>\n";
    try
    {
      out.write(record);
      out.flush();
      written += record.length();
      // The limit is in KB and is multiplied as a long. A max-file-size of 1024 rotates once more
      // than 1048576 has been written, and 0 turns rotation off.
      if (maxFileSize > 0 && written > maxFileSize * 1024L)
        rotate();
    }
    catch (IOException e)
    {
      System.err.println("Unable to write ODL log in " + directory + ": " + e.getMessage());
    }
  }

  private void rotate() throws IOException
  {
    out.close();
    long time = System.currentTimeMillis();
    while (new File(directory, "log" + time + ".xml").exists()) time++;
    new File(directory, "log.xml").renameTo(new File(directory, "log" + time + ".xml"));
    String[] names = directory.list();
    java.util.Arrays.sort(names);
    long size = 0;
    // Walks the rotated files from the last in name order and adds up their sizes. Once the sum
    // passes the limit, that file and every one before it is deleted. With a 100 KB limit and 40
    // KB files, the sum reaches 120 at the third from the end, so that file and older ones go.
    for (int i = names.length - 1; i >= 0; i--)
    {
      if (!names[i].matches("log\\d+\\.xml")) continue;
      File old = new File(directory, names[i]);
      size += old.length();
      if (maxDirectorySize > 0 && size > maxDirectorySize * 1024L)
        old.delete();
    }
    // A fresh log.xml is opened, so written restarts from that file's length.
    open();
  }

  public void setContext(LoggerContext context)
  {
  }

  public synchronized void close()
  {
    try
    {
      if (out != null) out.close();
    }
    catch (IOException e)
    {
    }
    out = null;
    initialized = false;
  }

  public void writeXML(PrintWriter out, String prefix)
  {
    out.println(prefix + "\t<odl path=\"" + XMLUtils.encode(path) + "\" max-file-size=\"" + maxFileSize
      + "\" max-directory-size=\"" + maxDirectorySize + "\" />");
  }

  public boolean equals(Object other)
  {
    // Two loggers with the same path are equal, whatever their limits.
    return other instanceof ODLLogger && ((ODLLogger)other).path.equals(path);
  }

  public int hashCode()
  {
    return path.hashCode();
  }
}
