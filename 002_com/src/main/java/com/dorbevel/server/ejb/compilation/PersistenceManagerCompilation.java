/*
 * Generates, for each CMP entity, a subclass of the bean class that holds the persistent fields
 * and the dirty-bit bookkeeping, and for EJB 2.0 beans gives bodies to the abstract getters and
 * setters. table and fields must be set before compile, which registers the generator with the
 * bean's compilation. The append methods write code used elsewhere: the store binds every table
 * field and then the key into one update, and the remove binds only the key into a delete. Both go
 * through appendKeySet, so key positions follow whatever the statement has already bound.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Generates the class that holds a CMP entity's persistent state: a subclass of the bean class
 * that implements the abstract accessors of EJB 2.0 beans over fields, records changed fields in
 * __dirtyBSet and writes them back with an update of the entity's row.
 */
public class PersistenceManagerCompilation extends ClassCompilation
{
  /**
   * The entity's row table. When null, appendLOBDeclareCode writes nothing, appendEJBStoreCode
   * returns false and compile takes its fields from fields.
   */
  public TableView table;
  protected final EntityBeanCompilation beanCompilation;
  /**
   * Set through setFields; compile iterates it for EJB 2.0 beans, so it must be set first.
   */
  protected Set fields;

  public PersistenceManagerCompilation(EntityBeanCompilation beanCompilation)
  {
    super("PersistenceManager", beanCompilation.getEntityBeanDescriptor().getEJBClass(), true);
    this.beanCompilation = beanCompilation;
  }

  public void setFields(Set fields)
  {
    this.fields = fields;
  }

  public MethodCompilation compileMethod(Method method)
  {
    return null;
  }

  public void compile() throws CompilationException
  {
    EntityBeanDescriptor entity = beanCompilation.getEntityBeanDescriptor();
    boolean cmp20 = entity.isCMP2_0();
    source.append("import com.dorbevel.server.ejb.*;\n\npublic class " + className + " extends " + interfaceClass.getName()
                  + " implements ExtendedContainerManagedObject, Cloneable\n{\n"
                  + "public java.util.BitSet __dirtyBSet = new java.util.BitSet();\n"
                  + "public transient DorbevelEntityContext __context;\n"
                  + "public int __state;\n\n"
                  + "public void _setState(int state, boolean dirty)\n{\n__state = state;\nif (!dirty)\n__dirtyBSet.clear();\n}\n\n");
    if (cmp20)
    {
      List all = new ArrayList();
      // A single key field or an automatic identity adds one entry; a compound key adds each of
      // its property fields, which therefore take the first dirty-bit indexes.
      if (entity.getPrimaryKeyField() != null || entity.isAutomaticIdentity())
        all.add(entity.getPrimaryKey());
      else
        all.addAll(entity.getPrimaryKey().getPropertyFields());
      // Copying the set fixes an iteration order, and that order decides each field's dirty-bit
      // index.
      all.addAll(table == null ? new ArrayList(fields) : table.getFields());
      // fields kept in their own table have no column but still need their field and accessors
      for (Iterator f = fields.iterator(); f.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField)f.next();
        if (table != null && field.getORMapping() != null)
          all.add(field);
      }
      // i is the field's position in all and becomes its bit in __dirtyBSet; with a compound key
      // of two fields, the first table field gets bit 2. Skipped entries still use up their index.
      for (int i = 0; i < all.size(); i++)
      {
        ContainerManagedField field = (ContainerManagedField)all.get(i);
        PropertyDescriptor property = field.getPropertyDescriptor();
        if (field.getType() == null || field.getName().startsWith("<"))
          continue;
        String type = ClassUtils.getSourceNotation(field.getType(), 0);
        source.append("public " + type + " " + field.getName() + ";\n");
        if (property == null)
          continue;
        Method getter = property.getReadMethod();
        Method setter = property.getWriteMethod();
        // Only abstract accessors get bodies, so accessors the bean class implements itself stay
        // as they are and set no dirty bit.
        if (getter != null && Modifier.isAbstract(getter.getModifiers()))
          source.append("public " + type + " " + getter.getName() + "()\n{\nreturn " + field.getName() + ";\n}\n");
        if (setter != null && Modifier.isAbstract(setter.getModifiers()))
          source.append("public void " + setter.getName() + "(" + type + " value)\n{\nthis." + field.getName() + " = value;\n__dirtyBSet.set(" + i + ");\n}\n");
      }
    }
    source.append("}\n");
    beanCompilation.compilation.addGenerator(this);
  }

  /**
   * Collects the fields stored in large object columns, which are bound as bytes.
   */
  public void appendLOBDeclareCode(StringBuffer declarations, Vector lobVariables)
  {
    if (table == null)
      return;
    for (Iterator i = table.getFields().iterator(); i.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)i.next();
      String columnType = field.getColumnType();
      // The prefix test ignores case, so BLOB, clob(1M) and the like all match.
      if (columnType != null && (columnType.toUpperCase().startsWith("BLOB") || columnType.toUpperCase().startsWith("CLOB")))
      {
        lobVariables.add(field.getName());
        declarations.append("// " + field.getName() + " is stored in a " + columnType + " column\n");
      }
    }
  }

  /**
   * Writes the update of the entity's row when fields changed (or always, unless only affected
   * fields are to be written); false when the table has no fields to write.
   */
  public boolean appendEJBStoreCode(ByteString source, boolean onlyUpdateAffected, Vector lobVariables)
  {
    if (table == null || table.getFieldCount(false) == 0)
      return false;
    String sql = table.getPreparedUpdateStatement(true);
    // With onlyUpdateAffected the block runs only when some dirty bit is set, since
    // BitSet.length() is zero exactly when no bit is set.
    source.append((onlyUpdateAffected ? "if (dirtyBSet.length() > 0)\n" : "") + "{\n"
                  + "sqlStatement = \"" + sql + "\";\n"
                  + "java.sql.PreparedStatement statement = connection.getConnection().prepareStatement(sqlStatement);\n");
    // One iteration spans the field binds and the key binds, so the key parameters take the
    // positions after the last field.
    TableIteration iteration = new TableIteration();
    for (Iterator i = table.getFields().iterator(); i.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)i.next();
      table.appendPreparedSet(source, false, "statement", field.getType(), iteration, "this._getObject()." + field.getName(), field, "context", true);
    }
    appendKeySet(source, iteration);
    source.append("statement.executeUpdate();\nstatement.close();\n}\n");
    return true;
  }

  /**
   * Writes removeAfterTransaction of the EJB object: deletes the entity's row, then drops the bean
   * instance. home is the source expression of the entity's home.
   */
  public void appendEJBRemoveCode(ByteString source, String home)
  {
    // The row is deleted only when context is not null. Outside a transaction the connection comes
    // from the data source and is released in the finally block; inside one it belongs to the
    // transaction and stays open.
    source.append("public void removeAfterTransaction(ThreadState state) throws Exception\n{\nif (context != null)\n{\n"
                  + "DataSourceConnection connection = transaction == null ? " + home + ".dataSourceContainer.getConnection() : transaction.getConnection(" + home + ".dataSourceContainer);\n"
                  + "try\n{\njava.sql.PreparedStatement statement = connection.getConnection().prepareStatement(\"" + table.getPreparedDeleteStatement() + "\");\n");
    // A fresh iteration, because the delete binds only the key, starting at the first parameter.
    appendKeySet(source, new TableIteration());
    source.append("statement.executeUpdate();\nstatement.close();\n}\nfinally\n{\nif (transaction == null)\nconnection.release();\n}\n}\n"
                  + "super.removeAfterTransaction(state);\n}\n");
  }

  /**
   * Binds the primary key of the EJB object to the next positions of statement.
   */
  private void appendKeySet(ByteString source, TableIteration iteration)
  {
    EntityBeanDescriptor entity = beanCompilation.getEntityBeanDescriptor();
    // A compound key is bound field by field from the object's __ fields; a single key or an
    // automatic identity binds this.primaryKey once, converted from the primary key class to the
    // key field's type.
    if (entity.getPrimaryKeyField() == null && !entity.isAutomaticIdentity())
    {
      for (Iterator i = entity.getPrimaryKey().getPropertyFields().iterator(); i.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField)i.next();
        table.appendPreparedSet(source, false, "statement", field.getType(), iteration, "__" + field.getName(), field, "context", true);
      }
    }
    else
      table.appendPreparedSet(source, false, "statement", entity.getPrimaryKey().getType(), iteration,
                              ClassUtils.getConvertSource("this.primaryKey", entity.getPrimaryKeyClass(), entity.getPrimaryKey().getType()),
                              entity.getPrimaryKey(), "context", true);
  }
}
