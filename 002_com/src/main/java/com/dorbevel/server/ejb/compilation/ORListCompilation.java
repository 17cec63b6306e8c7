package com.dorbevel.server.ejb.compilation;

/**
 * Generates the list class of a field kept in its own table.
 */
public class ORListCompilation extends ORCompilation
{
  public ORListCompilation(ORCompilation slave, boolean local)
  {
    // Stored in an ArrayList like the collection class, but exposes java.util.List.
    super(slave, local, java.util.List.class);
  }

  protected String getBaseClass()
  {
    return "java.util.ArrayList";
  }
}
