/*
 * Shows a directory, or a single archive file, as a context and hides every file the optional
 * filter rejects. A regular file becomes a lazily read archive context, and names below it are
 * looked up, listed and changed there. A directory is handled by the plain directory context, with
 * the filter checked first on each lookup and applied to each listing. Sub-directories get a
 * context of this same kind with the same filter.
 */
package com.dorbevel.naming.file;

import com.dorbevel.naming.archive.ContentArchiveContext;

import java.io.File;
import java.io.FileFilter;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The content of a directory, or of an archive file, as a context. Files the filter (if any)
 * does not accept are left out.
 */
public class ContentFileContext extends FileContext
{
  private final FileFilter filter;
  private Context archive;

  public ContentFileContext(File file, FileFilter filter)
  {
    super(file);
    this.filter = filter;
    // Only a regular file gets an archive; it is not read until its first use.
    if (file.isFile())
      archive = new ContentArchiveContext(file, true);
  }

  protected Context getSubContext(File directory)
  {
    // Keeps the filter for every level below, so hidden files stay hidden deeper down.
    return new ContentFileContext(directory, filter);
  }

  private void check(String name) throws NameNotFoundException
  {
    // The empty name, meaning this context itself, always passes. A rejected file throws the same
    // exception as a missing one, so it looks absent.
    if (filter != null && trim(name).length() > 0 && !filter.accept(getFile(name)))
      throw new NameNotFoundException(name + " not found in " + this);
  }

  public Object lookup(String name) throws NamingException
  {
    // The empty name falls through: check passes it and the directory lookup returns this context.
    if (archive != null && trim(name).length() > 0)
      return archive.lookup(name);
    check(name);
    return super.lookup(name);
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    // In archive mode the listing comes from the archive, and the filter is not applied to its
    // entries.
    if (archive != null)
      return archive.list(name);
    check(name);
    if (filter == null)
      return super.list(name);
    java.util.Map names = new java.util.LinkedHashMap();
    File[] files = getFile(name).listFiles(filter);
    // listFiles gives null when the path is not a readable directory, and the loop then yields an
    // empty listing.
    for (int i = 0; files != null && i < files.length; i++)
      names.put(files[i].getName(), files[i].isDirectory() ? Context.class.getName() : byte[].class.getName());
    return new com.dorbevel.naming.MapNamingEnumeration(names, false);
  }

  public void rebind(String name, Object object) throws NamingException
  {
    // The bind inherited from FileContext reaches the archive through this method and the
    // overridden lookup.
    if (archive != null)
      archive.rebind(name, object);
    else
      super.rebind(name, object);
  }

  public void unbind(String name) throws NamingException
  {
    if (archive != null)
      archive.unbind(name);
    else
      super.unbind(name);
  }

  public Context createSubcontext(String name) throws NamingException
  {
    return archive != null ? archive.createSubcontext(name) : super.createSubcontext(name);
  }
}
