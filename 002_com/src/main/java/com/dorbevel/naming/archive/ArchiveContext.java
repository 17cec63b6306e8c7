package com.dorbevel.naming.archive;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.naming.NamingException;

/**
 * A zip archive file (jar, war, ear) read and changed as a context; flush writes it back to the
 * file.
 */
public class ArchiveContext extends MemoryArchiveContext
{
  protected File file;
  protected long fileLastModified;

  /**
   * With lazy set, the file is only read at the first use of the context.
   */
  public ArchiveContext(File file, boolean lazy)
  {
    this.file = file;
    this.name = file.getName();
    if (!lazy)
    {
      try
      {
        read();
      }
      catch (NamingException e)
      {
        // read again, and the error reported, at the first use
      }
    }
  }

  private synchronized void read() throws NamingException
  {
    // The time is taken before the read, so a change to the file during the read makes isUpToDate
    // false later.
    fileLastModified = file.lastModified();
    byte[] bytes;
    try
    {
      // A missing file reads as empty bytes.
      bytes = file.exists() ? IOUtils.getContent(file) : new byte[0];
    }
    catch (IOException e)
    {
      throw new NamingException("Error reading " + file + ": " + e.getMessage());
    }
    setData(bytes, 0, bytes.length);
  }

  public File getFile()
  {
    return file;
  }

  public synchronized ByteString getData() throws NamingException
  {
    // data is null before the first read and after unload; the file is read here.
    if (data == null)
      read();
    return super.getData();
  }

  public long getLastModified()
  {
    return file.lastModified();
  }

  public boolean isUpToDate()
  {
    // An archive not read yet can not be stale.
    return data == null || file.lastModified() == fileLastModified;
  }

  /**
   * Drops the read archive, so that the file is read again at the next use.
   */
  public synchronized void unload()
  {
    // Changes not yet flushed are kept, since dropping them would lose them.
    if (!changed)
    {
      archive = null;
      data = null;
    }
  }

  public synchronized void flush() throws IOException
  {
    if (!changed)
      return;
    ByteString data;
    try
    {
      // getData writes the bytes anew from the entries when they changed.
      data = getData();
    }
    catch (NamingException e)
    {
      throw new IOException(e.getMessage());
    }
    FileOutputStream out = new FileOutputStream(file);
    try
    {
      out.write(data.data, data.offset, data.length);
    }
    finally
    {
      out.close();
    }
    changed = false;
    // The time of our own write is kept, so isUpToDate does not see it as an outside change.
    fileLastModified = file.lastModified();
  }

  public String toString()
  {
    return file.toString();
  }
}
