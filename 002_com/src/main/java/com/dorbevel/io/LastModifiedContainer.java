package com.dorbevel.io;

/**
 * A naming context that keeps modification times per entry name.
 */
public interface LastModifiedContainer
{
  /**
   * Reading a time may fail with IOException; setting one declares no exception.
   */
  long getLastModified(String name) throws java.io.IOException;

  void setLastModified(String name, long time);
}
