package com.dorbevel.server.deployment;

import java.util.List;

/**
 * A deployed component holding env-entry elements.
 */
public interface EnvironmentEntryContainer
{
  List getEnvironmentEntries();

  void addEnvironmentEntry(EnvironmentEntry entry);

  /**
   * Removes by position, unlike the reference containers, which remove by object.
   */
  void removeEnvironmentEntry(int pos);
}
