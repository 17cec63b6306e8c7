package com.dorbevel.util;

/**
 * A bound object that is destroyed when its application is.
 */
public interface Destroyable
{
  void destroy();
}
