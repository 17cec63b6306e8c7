package com.oracle.server.ejb.persistence.pm;

import com.dorbevel.server.ejb.compilation.Compilation;

/**
 * A pluggable persistence manager named by a persistence-manager tag; it takes part in the
 * compilation of the entities it keeps.
 */
public interface PersistenceManager
{
  /**
   * Called at each phase of the deployment compilation (2: the bean sources are generated, so
   * the manager registers its own generated classes).
   */
  void notify(int phase, Compilation compilation);
}
