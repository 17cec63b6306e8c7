package com.dorbevel.util;

import java.util.Map;

/**
 * Holds named attributes that server extensions read and set.
 */
public interface AttributeContainer
{
  /**
   * Extensions share this single map for reading and setting attributes.
   */
  Map getAttributes();
}
