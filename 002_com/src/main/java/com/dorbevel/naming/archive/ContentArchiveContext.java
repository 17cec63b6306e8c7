package com.dorbevel.naming.archive;

import java.io.File;

/**
 * The content of an archive file as a context.
 */
public class ContentArchiveContext extends ArchiveContext
{
  /**
   * Behaves as ArchiveContext; with lazy set the file is read at its first use.
   */
  public ContentArchiveContext(File file, boolean lazy)
  {
    super(file, lazy);
  }
}
