package com.dorbevel.server.ejb.compilation;

/**
 * Generates the set class of a field kept in its own table.
 */
public class ORSetCompilation extends ORCompilation
{
  public ORSetCompilation(ORCompilation slave, boolean local)
  {
    super(slave, local, java.util.Set.class);
  }

  protected String getBaseClass()
  {
    // Values are unordered and each is held once in memory.
    return "java.util.HashSet";
  }
}
