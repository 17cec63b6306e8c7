package com.dorbevel.server.ejb.compilation;

/**
 * Generates the collection class of a field kept in its own table.
 */
public class ORCollectionCompilation extends ORCompilation
{
  public ORCollectionCompilation(ORCompilation slave, boolean local)
  {
    // Values keep insertion order and may repeat, as in an ArrayList.
    super(slave, local, java.util.Collection.class);
  }

  protected String getBaseClass()
  {
    return "java.util.ArrayList";
  }
}
