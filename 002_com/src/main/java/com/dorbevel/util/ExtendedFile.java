/*
 * Removes file trees and unpacks zip archives onto disk; both are static helpers that act directly
 * on the file system.
 */
package com.dorbevel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExtendedFile
{
  /**
   * Deletes a file, or a directory with everything below it.
   */
  public static void recursiveRemove(File file) throws IOException
  {
    // listFiles gives null for a plain file or an unreadable directory, and the loop then removes
    // nothing below it. Children go first because a directory must be empty before it can be
    // deleted.
    File[] children = file.isDirectory() ? file.listFiles() : null;
    for (int i = 0; children != null && i < children.length; i++)
      recursiveRemove(children[i]);
    // A file that is already gone is not an error; only a failed delete throws.
    if (file.exists() && !file.delete())
      throw new IOException("Unable to delete " + file);
  }

  /**
   * Unpacks a jar/zip archive into the target directory, keeping entry times.
   */
  public static void unjar(File archive, String target) throws IOException
  {
    File root = new File(target).getCanonicalFile();
    // The trailing separator keeps a sibling such as out2 from passing as inside out.
    String rootPrefix = root.getPath().endsWith(File.separator) ? root.getPath() : root.getPath() + File.separator;
    ZipFile zip = new ZipFile(archive);
    try
    {
      byte[] buffer = new byte[8192];
      for (Enumeration e = zip.entries(); e.hasMoreElements();)
      {
        ZipEntry entry = (ZipEntry)e.nextElement();
        File file = new File(root, entry.getName()).getCanonicalFile();
        // Canonical paths resolve ".." parts, so an entry that would land outside root throws and
        // stops the unpack, leaving earlier entries written.
        if (!file.equals(root) && !file.getPath().startsWith(rootPrefix))
          throw new IOException("Entry is outside the target directory: " + entry.getName());
        if (entry.isDirectory())
        {
          file.mkdirs();
          continue;
        }
        // Parent directories are made here because archives need not list them as entries.
        file.getParentFile().mkdirs();
        InputStream in = zip.getInputStream(entry);
        OutputStream out = new FileOutputStream(file);
        try
        {
          for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        }
        finally
        {
          out.close();
          in.close();
        }
        // getTime gives -1 when an entry has no time, and the file then keeps its write time.
        if (entry.getTime() > 0)
          file.setLastModified(entry.getTime());
      }
    }
    finally
    {
      zip.close();
    }
  }
}
