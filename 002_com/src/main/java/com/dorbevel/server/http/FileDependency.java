package com.dorbevel.server.http;

import java.io.File;

/**
 * A file and its modification time when it was seen, to notice later changes.
 */
public class FileDependency
{
  public File file;
  public long lastModified;

  public FileDependency(File file)
  {
    this.file = file;
    // Taken once, at construction. File.lastModified gives 0 for a missing file, so a file created
    // later shows as changed.
    this.lastModified = file.lastModified();
  }
}
