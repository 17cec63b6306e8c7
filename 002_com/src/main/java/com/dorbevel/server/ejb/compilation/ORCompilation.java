/*
 * Generates a collection class for a many-valued field stored in a separate table of key and value
 * columns. setEnvironment must come first, because it takes the mapping from the field; init then
 * tells whether a class is generated, and compile writes it and registers itself with the
 * compilation. The generated class loads the entity's rows in its constructor and keeps the table
 * in step on add and remove. Subclasses choose the base class and may change the selected columns
 * and load statement.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.ORMapping;

import java.lang.reflect.Method;

/**
 * Generates the collection class of a many-valued field kept in its own table: it loads the
 * values of its entity when made and writes additions and removals through to the table.
 */
public abstract class ORCompilation extends ClassCompilation
{
  public ORMapping mapping;
  protected final ORCompilation slave;
  protected final boolean local;
  protected ContainerManagedField field;
  protected EntityBeanCompilation beanCompilation;

  protected ORCompilation(ORCompilation slave, boolean local, Class collectionInterface)
  {
    super("OR", collectionInterface, true);
    this.slave = slave;
    this.local = local;
  }

  public boolean areYouRemote()
  {
    return false;
  }

  public void setEnvironment(ContainerManagedField field, EntityBeanCompilation beanCompilation)
  {
    this.field = field;
    this.beanCompilation = beanCompilation;
    mapping = field.getORMapping();
  }

  /**
   * Whether this compilation generates a class; one that stands in for another (its slave) does
   * not.
   */
  public boolean init()
  {
    // A compilation with a slave, or a field without mapping, generates nothing.
    return slave == null && mapping != null;
  }

  public MethodCompilation compileMethod(Method method)
  {
    return null;
  }

  /**
   * The collection class the generated class extends.
   */
  protected abstract String getBaseClass();

  /**
   * The source of the generated class's write-through methods: add and remove of a value.
   */
  protected String getWriteMethods(String table, String key, String value)
  {
    // add inserts the row before adding in memory. remove touches the table only if the value was
    // held: it deletes every row with that key and value, then re-inserts one row per equal
    // element still held, so removing x from [x, x, y] leaves one x row.
    return "public boolean add(Object value)\n{\nwrite(\"insert into " + table + " (" + key + ", " + value + ") values (?, ?)\", new Object[] {value});\n"
      + "return super.add(value);\n}\n\n"
      + "public boolean remove(Object value)\n{\nif (!super.remove(value))\nreturn false;\n"
      + "write(\"delete from " + table + " where " + key + " = ? and " + value + " = ?\", new Object[] {value});\n"
      + "for (java.util.Iterator i = iterator(); i.hasNext();)\n{\nObject element = i.next();\n"
      + "if (value == null ? element == null : value.equals(element))\n"
      + "write(\"insert into " + table + " (" + key + ", " + value + ") values (?, ?)\", new Object[] {element});\n}\n"
      + "return true;\n}\n";
  }

  /**
   * The statement that adds a loaded row to the collection.
   */
  protected String getLoadStatement()
  {
    // Loaded rows go in through super.add so loading writes nothing back to the table.
    return "super.add(set.getObject(1));\n";
  }

  protected String getSelectColumns(String value)
  {
    return value;
  }

  public void compile() throws CompilationException
  {
    // Table, key and value must all be mapped, else the compilation stops.
    if (mapping.getKeyField() == null || mapping.getValueField() == null || mapping.getTableName() == null)
      throw new CompilationException("The mapping of " + field + " needs a table, a primkey-mapping and a value-mapping");
    String table = mapping.getTableName();
    String key = mapping.getKeyField().getDatabaseName();
    String value = mapping.getValueField().getDatabaseName();
    // "java.util." is ten characters, so java.util.Set yields ORSet; java.util.Collection maps to
    // ORCollection directly.
    String ormInterface = interfaceClass.getName().equals("java.util.Collection") ? "ORCollection" : "OR" + interfaceClass.getName().substring(10);
    // Constructor and write each take a local connection of the home's data source and release it
    // in finally, turning SQLExceptions into EJBException. write binds the entity's primary key at
    // position 1 and the values from position 2.
    source.append("import com.dorbevel.server.ejb.*;\n\npublic class " + className + " extends " + getBaseClass()
                  + " implements com.dorbevel.server.ejb." + ormInterface + "\n{\n"
                  + "private transient DorbevelEntityContext context;\n\n"
                  + "public " + className + "(DorbevelEntityContext context)\n{\nthis.context = context;\n"
                  + "try\n{\nDataSourceConnection connection = ((EntityEJBHome)context.getHome()).dataSourceContainer.getLocalConnection();\n"
                  + "try\n{\njava.sql.PreparedStatement statement = connection.getConnection().prepareStatement(\"select "
                  + getSelectColumns(value) + " from " + table + " where " + key + " = ?\");\n"
                  + "statement.setObject(1, context.getPrimaryKey());\njava.sql.ResultSet set = statement.executeQuery();\n"
                  + "while (set.next())\n" + getLoadStatement() + "set.close();\nstatement.close();\n}\n"
                  + "finally\n{\nconnection.release();\n}\n}\n"
                  + "catch (java.sql.SQLException e)\n{\nthrow new javax.ejb.EJBException(e);\n}\n}\n\n"
                  + "private void write(String sql, Object[] values)\n{\n"
                  + "try\n{\nDataSourceConnection connection = ((EntityEJBHome)context.getHome()).dataSourceContainer.getLocalConnection();\n"
                  + "try\n{\njava.sql.PreparedStatement statement = connection.getConnection().prepareStatement(sql);\n"
                  + "statement.setObject(1, context.getPrimaryKey());\n"
                  + "for (int i = 0; i < values.length; i++)\nstatement.setObject(i + 2, values[i]);\n"
                  + "statement.executeUpdate();\nstatement.close();\n}\n"
                  + "finally\n{\nconnection.release();\n}\n}\n"
                  + "catch (java.sql.SQLException e)\n{\nthrow new javax.ejb.EJBException(e);\n}\n}\n\n"
                  + getWriteMethods(table, key, value) + "}\n");
    beanCompilation.compilation.addGenerator(this);
  }
}
