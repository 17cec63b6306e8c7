package com.dorbevel.naming.archive;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.memory.MapContext;
import com.dorbevel.util.ByteString;
import com.dorbevel.zip.MemoryArchive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A zip archive (jar, war, ear) held in memory and read and changed as a context. It may be stored
 * under a name in a parent context, where flush writes it back. With lazy set, the archive is only
 * read at its first use.
 */
public class MemoryArchiveContext extends MapContext implements LastModifiedContainer
{
  protected Context parent;
  protected String name;
  protected ByteString data;
  protected MemoryArchive archive;
  /**
   * The entries changed since data was last written from them.
   */
  protected boolean modified;
  /**
   * The entries changed since the archive was last flushed.
   */
  protected boolean changed;
  protected long lastModified;

  public MemoryArchiveContext(byte[] data, boolean lazy) throws IOException, NamingException
  {
    // Without a parent, flush stores this archive nowhere.
    this(null, null, data, 0, data.length, lazy);
  }

  public MemoryArchiveContext(Context parent, String name, byte[] data, int offset, int length, boolean lazy)
    throws IOException, NamingException
  {
    this.parent = parent;
    this.name = name;
    this.data = new ByteString(data, offset, length);
    this.lastModified = System.currentTimeMillis();
    // Eager mode parses now, so a bad archive fails here with IOException.
    if (!lazy)
      getArchive();
  }

  /**
   * For subclasses that set the data themselves; data stays null until then.
   */
  protected MemoryArchiveContext()
  {
  }

  /**
   * The archive, read from the data when it is not read yet.
   */
  public synchronized MemoryArchive getArchive() throws IOException
  {
    if (archive == null)
    {
      ByteString data;
      try
      {
        data = getData();
      }
      catch (NamingException e)
      {
        throw new IOException(e.getMessage());
      }
      archive = new MemoryArchive(data.data, data.offset, data.length);
      // The context's map becomes the archive's own entry map, so MapContext operations edit the
      // archive entries directly.
      map = archive.entries;
    }
    return archive;
  }

  /**
   * Turns IOException into NamingException with the cause kept, for the context methods.
   */
  private MemoryArchive archive() throws NamingException
  {
    try
    {
      return getArchive();
    }
    catch (IOException e)
    {
      NamingException ne = new NamingException("Error reading archive " + this + ": " + e.getMessage());
      ne.setRootCause(e);
      throw ne;
    }
  }

  protected Object get(String path)
  {
    try
    {
      archive();
    }
    catch (NamingException e)
    {
      // An unreadable archive looks empty here, so a lookup reports the name as not found.
      return null;
    }
    return super.get(path);
  }

  protected synchronized void put(String path, Object object) throws NamingException
  {
    MemoryArchive archive = archive();
    // byte[] is wrapped as ByteString; any other object is refused, as an archive holds only
    // bytes.
    if (object instanceof byte[])
      object = new ByteString((byte[]) object);
    if (!(object instanceof ByteString))
      throw new NamingException("Only byte data can be stored in archive " + this + ", not " + object);
    super.put(path, object);
    // Each stored entry gets the current time as its modification time.
    archive.times.put(path, new Long(System.currentTimeMillis()));
    // modified makes getData write the bytes anew; changed makes flush store them.
    modified = changed = true;
  }

  protected boolean isDirectory(String path)
  {
    try
    {
      archive();
    }
    catch (NamingException e)
    {
      // An unreadable archive has no directories.
      return false;
    }
    return super.isDirectory(path);
  }

  public synchronized void unbind(String name) throws NamingException
  {
    // The archive is read first, so its entries are in map before they are removed.
    archive();
    super.unbind(name);
    modified = changed = true;
  }

  /**
   * The stored bytes at name as a slice of the archive, or null when there are none.
   */
  public ByteString lookupString(String name)
  {
    Object o = get(trim(name));
    return o instanceof ByteString ? (ByteString) o : null;
  }

  /**
   * Looks name up; without copy, stored bytes come as a slice of the archive (ByteString).
   */
  public Object lookup(String name, boolean copy) throws NamingException
  {
    // With copy, lookup goes through MapContext, which turns stored bytes into a new byte[].
    ByteString s = copy ? null : lookupString(name);
    return s != null ? s : lookup(name);
  }

  /**
   * The archive's bytes, written anew when the archive changed.
   */
  public synchronized ByteString getData() throws NamingException
  {
    // modified is only set after archive() succeeded, so archive is read when this runs.
    if (modified)
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
        archive.writeTo(out);
      }
      catch (IOException e)
      {
        throw new NamingException("Error writing archive " + this + ": " + e.getMessage());
      }
      data = new ByteString(out.toByteArray());
      modified = false;
    }
    return data;
  }

  /**
   * Replaces the archive by the given bytes.
   */
  public synchronized void setData(byte[] data, int offset, int length)
  {
    this.data = new ByteString(data, offset, length);
    // Entries are parsed again from these bytes at the next use; modified is cleared because
    // entries and data now agree.
    this.archive = null;
    this.modified = false;
    this.lastModified = System.currentTimeMillis();
  }

  /**
   * Removes every entry.
   */
  public synchronized void clear()
  {
    setData(new byte[0], 0, 0);
    // changed is set so that flush stores the emptied archive.
    changed = true;
  }

  public void writeTo(OutputStream out) throws IOException
  {
    ByteString data;
    try
    {
      data = getData();
    }
    catch (NamingException e)
    {
      throw new IOException(e.getMessage());
    }
    out.write(data.data, data.offset, data.length);
  }

  public Context getParent()
  {
    return parent;
  }

  public long getLastModified()
  {
    return lastModified;
  }

  public long getLastModified(String name)
  {
    Long time = null;
    try
    {
      time = (Long) getArchive().times.get(trim(name));
    }
    catch (IOException e)
    {
    }
    // 0 when the entry has no time or the archive can not be read.
    return time == null ? 0 : time.longValue();
  }

  public void setLastModified(String name, long time)
  {
    try
    {
      // When the archive can not be read, the time is not stored and the flags stay as they are.
      getArchive().times.put(trim(name), new Long(time));
      modified = changed = true;
    }
    catch (IOException e)
    {
    }
  }

  /**
   * True when the source of the data did not change since it was read.
   */
  public boolean isUpToDate()
  {
    // Data in memory has no outside source, so it is never stale.
    return true;
  }

  /**
   * Drops the read archive, so that it is read again at its next use.
   */
  public synchronized void unload()
  {
    // Changes not yet flushed are kept; otherwise the entries are parsed again from data at the
    // next use.
    if (!changed)
      archive = null;
  }

  /**
   * Stores a changed archive back under its name in the parent context.
   */
  public synchronized void flush() throws IOException
  {
    // Without a parent there is nowhere to store the archive, so changes stay in memory.
    if (!changed || parent == null)
      return;
    try
    {
      ByteString data = getData();
      // A copy of exactly the archive bytes, since the ByteString may be a slice of a larger
      // array.
      byte[] bytes = new byte[data.length];
      System.arraycopy(data.data, data.offset, bytes, 0, data.length);
      parent.rebind(name, bytes);
      changed = false;
    }
    catch (NamingException e)
    {
      throw new IOException("Error storing " + this + ": " + e.getMessage());
    }
    com.dorbevel.naming.ContextUtils.flush(parent);
  }

  public String toString()
  {
    return name == null ? "memory archive" : parent + "/" + name;
  }
}
