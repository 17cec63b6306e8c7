/*
 * Maps a directory on disk to a naming context. Names resolve to paths below the directory:
 * sub-directories come back as new contexts made by an overridable factory, files come back as
 * their full content, and missing paths raise NameNotFoundException. Writing byte data creates the
 * file and any missing parent directories. Binding a context copies it into a sub-directory.
 * Unbinding deletes recursively. The directory is the only state kept, so every call reads the
 * disk afresh.
 */
package com.dorbevel.naming.file;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.AbstractContext;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * A directory as a context: its sub-directories are looked up as contexts, its files as their
 * content (byte[]); binding byte data writes a file.
 */
public class FileContext extends AbstractContext implements LastModifiedContainer
{
  protected File file;

  public FileContext(File file)
  {
    this.file = file;
  }

  public File getFile()
  {
    return file;
  }

  public File getFile(String name)
  {
    // Resolves name relative to this directory.
    return new File(file, trim(name));
  }

  /**
   * The context of a sub-directory.
   */
  protected Context getSubContext(File directory)
  {
    // Subclasses override this so that sub-directories keep their own context type.
    return new FileContext(directory);
  }

  private static NamingException error(String message, IOException e)
  {
    // Keeps the IOException as root cause and adds its message to the given one.
    NamingException ne = new NamingException(message + ": " + e.getMessage());
    ne.setRootCause(e);
    return ne;
  }

  public Object lookup(String name) throws NamingException
  {
    String path = trim(name);
    if (path.length() == 0)
      return this;
    File f = getFile(path);
    // A directory is checked first, so a name that is a directory never reaches the file read.
    if (f.isDirectory())
      return getSubContext(f);
    // Something that is neither a directory nor a regular file, including a missing path, counts
    // as not found.
    if (!f.isFile())
      throw new NameNotFoundException(name + " not found in " + this);
    try
    {
      return IOUtils.getContent(f);
    }
    catch (IOException e)
    {
      throw error("Error reading " + f, e);
    }
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    File f = getFile(name);
    // A name that exists but is a regular file throws NotContextException; a missing one throws
    // NameNotFoundException.
    if (!f.isDirectory())
      throw f.exists() ? new NotContextException(name + " is not a context") : new NameNotFoundException(name + " not found in " + this);
    Map names = new LinkedHashMap();
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      names.put(files[i].getName(), files[i].isDirectory() ? Context.class.getName() : byte[].class.getName());
    return new MapNamingEnumeration(names, false);
  }

  public void bind(String name, Object object) throws NamingException
  {
    if (getFile(name).exists())
      throw new NameAlreadyBoundException(name + " is already bound in " + this);
    try
    {
      // Because lookup may be overridden, a name that a subclass resolves somewhere other than the
      // disk also counts as bound.
      lookup(name);
    }
    catch (NameNotFoundException e)
    {
      // Only a not-found lookup leads to writing; any other NamingException from lookup propagates
      // unchanged.
      rebind(name, object);
      return;
    }
    throw new NameAlreadyBoundException(name + " is already bound in " + this);
  }

  /**
   * Writes byte data (byte[] or ByteString) to the file name, or copies a context to the
   * directory name.
   */
  public void rebind(String name, Object object) throws NamingException
  {
    File f = getFile(name);
    if (object instanceof Context)
    {
      f.mkdirs();
      ContextUtils.copy((Context) object, getSubContext(f));
      return;
    }
    // A ByteString is written as its slice (offset and length), so only those bytes reach the
    // file.
    ByteString data = object instanceof byte[] ? new ByteString((byte[]) object) : object instanceof ByteString ? (ByteString) object : null;
    if (data == null)
      throw new NamingException("Only byte data can be stored in " + this + ", not " + object);
    try
    {
      // Creates missing parent directories first, so "a/b/c" can be written into an empty
      // directory.
      f.getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream(f);
      try
      {
        out.write(data.data, data.offset, data.length);
      }
      finally
      {
        // Closing in finally releases the file even when the write fails.
        out.close();
      }
    }
    catch (IOException e)
    {
      throw error("Error writing " + f, e);
    }
  }

  /**
   * Deletes the file or the directory name with everything in it.
   */
  public void unbind(String name) throws NamingException
  {
    File f = getFile(name);
    // The empty name never deletes this directory itself, and a missing name is not an error.
    if (trim(name).length() > 0 && f.exists() && !delete(f))
      throw new NamingException("Could not delete " + f);
  }

  private static boolean delete(File f)
  {
    // Deletes depth first. A child that fails to go makes the final delete of its parent fail, and
    // that result is what gets reported.
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      delete(files[i]);
    return f.delete();
  }

  public Context createSubcontext(String name) throws NamingException
  {
    File f = getFile(name);
    if (f.exists())
      throw new NameAlreadyBoundException(name + " is already bound in " + this);
    // mkdirs also creates any missing parents of the new directory.
    if (!f.mkdirs())
      throw new NamingException("Could not create directory " + f);
    return getSubContext(f);
  }

  public long getLastModified(String name)
  {
    // File.lastModified gives 0 for a path that does not exist.
    return getFile(name).lastModified();
  }

  public void setLastModified(String name, long time)
  {
    getFile(name).setLastModified(time);
  }

  public String getNameInNamespace()
  {
    return file.getAbsolutePath();
  }

  public String toString()
  {
    return file.toString();
  }
}
