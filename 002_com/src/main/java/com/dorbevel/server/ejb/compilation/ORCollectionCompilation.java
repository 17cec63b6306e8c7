package com.dorbevel.server.ejb.compilation;

/**
 * Generates the collection class of a field kept in its own table.
 */
public class ORCollectionCompilation extends ORCompilation
{
  public ORCollectionCompilation(ORCompilation slave, boolean local)
  {
    super(slave, local, java.util.Collection.class);
  }

  protected String getBaseClass()
  {
    return "java.util.ArrayList";
  }

  protected String getWriteMethods(String table, String key, String value)
  {
    return "public boolean add(Object value)\n{\nwrite(\"insert into " + table + " (" + key + ", " + value + ") values (?, ?)\", new Object[] {value});\n"
      + "return super.add(value);\n}\n\n"
      + "public boolean remove(Object value)\n{\nif (!super.remove(value))\nreturn false;\n"
      + "write(\"delete from " + table + " where " + key + " = ? and " + value + " = ?\", new Object[] {value});\nreturn true;\n}\n";
  }
}
