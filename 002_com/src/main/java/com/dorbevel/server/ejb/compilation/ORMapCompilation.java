/*
 * Generates a java.util.HashMap subclass for a field whose entries live in their own table, one
 * row per entry with the owner key, a map key column and the value. compile must run first, so
 * that mapKey holds the map key column before the inherited generation asks for select columns and
 * write methods.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.MapORMapping;

/**
 * Generates the map class of a field kept in its own table; each row holds a map key column.
 */
public class ORMapCompilation extends ORCompilation
{
  /**
   * Column name of the map key; null until compile reads it from the mapping.
   */
  private String mapKey;

  public ORMapCompilation(ORCompilation slave, boolean local)
  {
    super(slave, local, java.util.Map.class);
  }

  protected String getBaseClass()
  {
    return "java.util.HashMap";
  }

  protected String getSelectColumns(String value)
  {
    return value + ", " + mapKey;
  }

  /**
   * Column 1 is the value and column 2 the map key, in the order getSelectColumns gives them.
   */
  protected String getLoadStatement()
  {
    return "super.put(set.getObject(2), set.getObject(1));\n";
  }

  protected String getWriteMethods(String table, String key, String value)
  {
    // The generated put first removes any entry for the key, so a replaced key ends with a single
    // row.
    return "public Object put(Object mapKey, Object value)\n{\nremove(mapKey);\n"
      + "write(\"insert into " + table + " (" + key + ", " + mapKey + ", " + value + ") values (?, ?, ?)\", new Object[] {mapKey, value});\n"
      + "return super.put(mapKey, value);\n}\n\n"
      + "public Object remove(Object mapKey)\n{\nif (!super.containsKey(mapKey))\nreturn null;\n"
      + "write(\"delete from " + table + " where " + key + " = ? and " + mapKey + " = ?\", new Object[] {mapKey});\nreturn super.remove(mapKey);\n}\n";
  }

  public void compile() throws CompilationException
  {
    if (((MapORMapping)mapping).getMapKeyField() == null)
      throw new CompilationException("The map mapping of " + field + " needs a map-key-mapping");
    mapKey = ((MapORMapping)mapping).getMapKeyField().getDatabaseName();
    super.compile();
  }
}
