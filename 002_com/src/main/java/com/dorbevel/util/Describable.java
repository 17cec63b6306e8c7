package com.dorbevel.util;

/**
 * Something with the name, display name and description that deployment descriptors give.
 */
public interface Describable
{
  String getName();

  void setName(String name);

  String getDisplayName();

  void setDisplayName(String displayName);

  String getDescription();

  void setDescription(String description);
}
