package com.dorbevel.util;

/**
 * A task blocked on a resource that an interrupt alone does not free; releaseResource frees it.
 */
public interface ReleasableResource
{
  /**
   * Frees the resource the task is blocked on, where interrupting its thread alone would not.
   */
  void releaseResource();
}
