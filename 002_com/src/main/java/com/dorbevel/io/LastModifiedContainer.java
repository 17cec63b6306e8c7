package com.dorbevel.io;

/**
 * A naming context that keeps modification times per entry name.
 */
public interface LastModifiedContainer
{
  long getLastModified(String name);

  void setLastModified(String name, long time);
}
