package com.dorbevel.server.ejb.database;

/**
 * A database table, by name; a name of the form schema.table names its schema.
 */
public class Table
{
  private final String name;
  private final DatabaseSchema schema;

  public Table(String name, DatabaseSchema schema)
  {
    this.name = name;
    this.schema = schema;
  }

  public String getName()
  {
    return name;
  }

  public String getSchemaName()
  {
    // The last dot splits the name: "a.b.c" has schema "a.b" and short name "c". A name with no
    // dot has no schema.
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(0, dot);
  }

  public String getShortName()
  {
    return name.substring(name.lastIndexOf('.') + 1);
  }

  public String toString()
  {
    return name;
  }
}
