package com.dorbevel.server.ejb;

/** The test entity, telling the container that it changed on each store. */
public abstract class ModifiedEntityBean extends TestEntityBean
{
  public boolean isModified()
  {
    return true;
  }
}
