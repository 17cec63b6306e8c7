/*
 * Turns a bean's fields into the SQL and generated Java source for one table. getFields chooses
 * which fields live in the table, and addColumns flattens composite values into single columns.
 * From those columns the class builds create, select, update and delete statements, whose '?'
 * placeholders follow column order. appendPreparedSet emits binding code in that same order,
 * taking positions from a TableIteration. setEnvironment should run before
 * getCreateTableStatement, because column types without an explicit setting come from the schema.
 * getSelect also writes join aliases into the joined entity's field objects.
 */
package com.dorbevel.server.ejb.database;

import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.compilation.EntityBeanCompilation;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A bean's view of its table: the key field and the other fields, their columns, the SQL to
 * create, select and update rows, and the JDBC code that binds field values to statements.
 */
public class TableView
{
  /**
   * Whether generated code declares the column types of result sets to the driver.
   */
  public static final boolean DEFINE_COLUMN_TYPE = Boolean.getBoolean("ejb.cmp.defineColumnType");

  protected final Table table;
  protected final ContainerManagedField primaryKey;
  /**
   * May contain the key field itself. getFields drops it by identity, but getSelect on an
   * association table uses this set as given.
   */
  protected final Set fields;
  protected final boolean entityTable;
  protected final EntityBeanCompilation compilation;
  /**
   * Null until setEnvironment. With no schema, getColumnType throws for any column lacking an
   * explicit type.
   */
  protected EJBContainer container;
  protected DatabaseSchema schema;

  /**
   * @param entityTable whether the table holds the rows of an entity, rather than an association
   */
  public TableView(Table table, ContainerManagedField primaryKey, Set fields, boolean entityTable, EntityBeanCompilation compilation)
  {
    this.table = table;
    this.primaryKey = primaryKey;
    this.fields = fields;
    this.entityTable = entityTable;
    this.compilation = compilation;
  }

  public void setEnvironment(EJBContainer container, DatabaseSchema schema)
  {
    this.container = container;
    this.schema = schema;
  }

  public Table getTable()
  {
    return table;
  }

  /**
   * The fields stored in columns of this table, key fields excluded.
   */
  public List getFields()
  {
    List result = new ArrayList();
    for (Iterator i = fields.iterator(); i.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)i.next();
      // Drops the key field, types outside 0 to 4 (undecided, or collections and maps kept in
      // their own tables), synthetic relation sides, and many-side references stored in an
      // association table. For example, a type 7 set field is never a column here.
      if (field != primaryKey && field.getPersistenceType() >= 0 && field.getPersistenceType() <= 4 && !field.isSynthetic()
          && !(field.getPersistenceType() == 4 && field.isOneToMany_Many() && field.isPersistedToAssociationTable()))
        result.add(field);
    }
    return result;
  }

  /**
   * The fields of getFields, or with all false only those that are written on update (the
   * version column is written separately).
   */
  public int getFieldCount(boolean all)
  {
    // Counts fields, not columns, so a composite value with three parts counts as one.
    int count = 0;
    for (Iterator i = getFields().iterator(); i.hasNext(); )
      if (!((ContainerManagedField)i.next()).isOCA() || all)
        count++;
    return count;
  }

  /**
   * The single-column fields that make up field; parts of a reference take the reference's
   * column names.
   */
  public static void addColumns(ContainerManagedField field, List columns)
  {
    // Composite values recurse, so nested values flatten in part order. For example, a type 2
    // address with parts city and zip adds two columns, named address_city and address_zip by
    // getDatabaseName. Types above 4 add nothing.
    switch (field.getPersistenceType())
    {
      case 0:
      case 1:
        columns.add(field);
        break;
      case 2:
      case 3:
        for (Iterator i = field.getPropertyFields().iterator(); i.hasNext(); )
          addColumns((ContainerManagedField)i.next(), columns);
        break;
      case 4:
        columns.add(field);
        break;
    }
  }

  protected List getKeyColumns()
  {
    List columns = new ArrayList();
    addColumns(primaryKey, columns);
    return columns;
  }

  protected List getFieldColumns()
  {
    List columns = new ArrayList();
    for (Iterator i = getFields().iterator(); i.hasNext(); )
      addColumns((ContainerManagedField)i.next(), columns);
    return columns;
  }

  /**
   * The field stored in the named column, or null.
   */
  public ContainerManagedField getColumn(String name)
  {
    List columns = getKeyColumns();
    // Key columns are searched first, so a key column shadows a field column of the same name; the
    // match ignores case.
    columns.addAll(getFieldColumns());
    for (int i = 0; i < columns.size(); i++)
      if (((ContainerManagedField)columns.get(i)).getDatabaseName().equalsIgnoreCase(name))
        return (ContainerManagedField)columns.get(i);
    return null;
  }

  private String getColumnType(ContainerManagedField field)
  {
    // An explicit column type wins. A reference (type 4) stores the referenced entity's key, so
    // the key field's Java type picks the SQL type.
    if (field.getColumnType() != null)
      return field.getColumnType();
    Class type = field.getType();
    if (field.getPersistenceType() == 4 && field.getEJBReferenceField() != null)
      type = field.getEJBReferenceField().getType();
    // Without a schema, name stays null and the exception below is thrown.
    String name = schema == null ? null : schema.getTypeName(type);
    if (name == null)
      throw new IllegalStateException("No column type for " + field + " of type " + type.getName() + " in " + schema);
    return name;
  }

  public String getCreateTableStatement(boolean withPrimaryKey)
  {
    StringBuffer sql = new StringBuffer("create table ").append(table.getName()).append(" (");
    List keys = getKeyColumns();
    List columns = new ArrayList(keys);
    columns.addAll(getFieldColumns());
    // Key columns come first. For key id and field name this gives "create table t (id <type> not
    // null, name <type>, primary key (id))".
    for (int i = 0; i < columns.size(); i++)
    {
      ContainerManagedField column = (ContainerManagedField)columns.get(i);
      if (i > 0)
        sql.append(", ");
      sql.append(column.getDatabaseName()).append(' ').append(getColumnType(column));
      if (withPrimaryKey && keys.contains(column))
        sql.append(" not null");
    }
    // A table without key columns gets no primary key clause even when withPrimaryKey is set.
    if (withPrimaryKey && !keys.isEmpty())
      sql.append(", primary key (").append(join(keys, ", ", "")).append(')');
    return sql.append(')').toString();
  }

  /**
   * Each name is followed by suffix, with separator between names; columns a and b with " and "
   * and " = ?" give "a = ? and b = ?".
   */
  private static String join(List columns, String separator, String suffix)
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < columns.size(); i++)
    {
      if (i > 0)
        text.append(separator);
      text.append(((ContainerManagedField)columns.get(i)).getDatabaseName()).append(suffix);
    }
    return text.toString();
  }

  /**
   * The uni-directional one-to-one relation fields among oneToOneFields, or null when there are
   * none.
   */
  public List getUniDirectionalOneToOneFields(List oneToOneFields)
  {
    // Stays null rather than empty when nothing matches, so callers test for null before
    // iterating.
    List result = null;
    for (int i = 0; oneToOneFields != null && i < oneToOneFields.size(); i++)
    {
      ContainerManagedField field = (ContainerManagedField)oneToOneFields.get(i);
      if (field.isUniDirectional() && field.isMasterInUniDirectional())
      {
        if (result == null)
          result = new ArrayList();
        result.add(field);
      }
    }
    return result;
  }

  /**
   * Whether one of those fields asks for its entity to be loaded in the same select.
   */
  public boolean getUniDirectionalOneToOneIsJoined(List oneToOneFields)
  {
    List uni = getUniDirectionalOneToOneFields(oneToOneFields);
    for (int i = 0; uni != null && i < uni.size(); i++)
      if (((ContainerManagedField)uni.get(i)).getOneToOneOption().isJoined())
        return true;
    return false;
  }

  public String getPreparedSelectStatement(boolean byKey, String statementVariable)
  {
    return getPreparedSelectStatement(byKey, statementVariable, null, false);
  }

  /**
   * Selects the field columns of the row with the bound key (all rows unless byKey); joined
   * one-to-one entities are selected too, their columns named alias_column. With a statement
   * variable the text goes into the generated statement's string literal and ends it.
   */
  public String getPreparedSelectStatement(boolean byKey, String statementVariable, List oneToOneFields, boolean forUpdate)
  {
    // The appended text closes a string literal and the call around it, so the caller's generated
    // source must already have opened them.
    return getSelect(byKey, oneToOneFields, forUpdate) + (statementVariable == null ? "" : "\");");
  }

  /**
   * The select that reads rows by position, as getPreparedSelectStatement; with a statement
   * variable it ends the literal only when a uni-directional one-to-one entity is joined.
   */
  public String getPreparedSelectStatementOld(boolean byKey, String statementVariable, List oneToOneFields, boolean forUpdate)
  {
    return getSelect(byKey, oneToOneFields, forUpdate) + (statementVariable != null && getUniDirectionalOneToOneIsJoined(oneToOneFields) ? "\");" : "");
  }

  private String getSelect(boolean byKey, List oneToOneFields, boolean forUpdate)
  {
    // An entity table selects its expanded field columns; an association table selects every field
    // of its set, unexpanded.
    List columns = entityTable ? getFieldColumns() : new ArrayList(fields);
    // With no non-key columns, the key columns are selected so the statement still has a select
    // list.
    if (columns.isEmpty())
      columns = getKeyColumns();
    boolean joined = getUniDirectionalOneToOneIsJoined(oneToOneFields);
    // Once other tables are joined, own columns are qualified with the table name so they cannot
    // clash with the joined tables' columns.
    String prefix = joined ? table.getName() + "." : "";
    StringBuffer sql = new StringBuffer("select ");
    for (int i = 0; i < columns.size(); i++)
      sql.append(i > 0 ? ", " : "").append(prefix).append(((ContainerManagedField)columns.get(i)).getDatabaseName());
    StringBuffer from = new StringBuffer(" from ").append(table.getName());
    if (joined)
    {
      List uni = getUniDirectionalOneToOneFields(oneToOneFields);
      for (int i = 0; i < uni.size(); i++)
      {
        ContainerManagedField field = (ContainerManagedField)uni.get(i);
        if (!field.getOneToOneOption().isJoined())
          continue;
        EntityBeanDescriptor other = field.getPeer().getRelation().getResolved().getEntity();
        // The index runs over all uni-directional fields, including those skipped above, so
        // aliases can skip numbers (J0, J2).
        String alias = "J" + i;
        List otherColumns = new ArrayList();
        addColumns(other.getPrimaryKey(), otherColumns);
        // The join condition uses only the first column of the other entity's key.
        ContainerManagedField otherKey = (ContainerManagedField)otherColumns.get(0);
        for (Iterator f = other.getContainerManagedFields().iterator(); f.hasNext(); )
          addColumns((ContainerManagedField)f.next(), otherColumns);
        for (int c = 0; c < otherColumns.size(); c++)
        {
          ContainerManagedField column = (ContainerManagedField)otherColumns.get(c);
          // Stored on the other entity's field objects, so createDatabaseColumnAlias yields, for
          // example, "J0.name as J0_name"; a later select with different aliases overwrites these
          // values.
          column.setDatabaseColumnAlias(alias);
          sql.append(", ").append(alias).append('.').append(column.getDatabaseName()).append(" as ").append(column.createDatabaseColumnAlias());
        }
        from.append(" left outer join ").append(other.getTableName()).append(' ').append(alias).append(" on ")
          .append(table.getName()).append('.').append(field.getDatabaseName()).append(" = ").append(alias).append('.').append(otherKey.getDatabaseName());
      }
    }
    sql.append(from);
    // An association table is always filtered by key, even when byKey is false.
    if (byKey || !entityTable)
      sql.append(" where ").append(join(getKeyColumns(), " and " + prefix, " = ?").replaceFirst("^", prefix));
    if (forUpdate)
      sql.append(" for update");
    return sql.toString();
  }

  /**
   * Updates the field columns of the row with the bound key.
   */
  public String getPreparedUpdateStatement(boolean byKey)
  {
    List columns = new ArrayList();
    for (Iterator i = getFields().iterator(); i.hasNext(); )
      addColumns((ContainerManagedField)i.next(), columns);
    // The set placeholders come before the key placeholders, so callers bind the field values
    // first and the key values after.
    StringBuffer sql = new StringBuffer("update ").append(table.getName()).append(" set ").append(join(columns, ", ", " = ?"));
    if (byKey)
      sql.append(" where ").append(join(getKeyColumns(), " and ", " = ?"));
    return sql.toString();
  }

  public String getPreparedDeleteStatement()
  {
    return "delete from " + table.getName() + " where " + join(getKeyColumns(), " and ", " = ?");
  }

  /**
   * Writes the JDBC calls that bind value (a source expression of the given type, the value of
   * field) to the next positions of statement; with checkNull, null objects are bound as SQL
   * NULL.
   */
  public void appendPreparedSet(ByteString source, boolean home, String statement, Class type, TableIteration iteration,
                                String value, ContainerManagedField field, String context, boolean checkNull)
  {
    // Types 2 and 3 recurse into their parts, types 0 and 1 bind one position, and type 4 binds
    // the referenced key; any other type emits nothing and takes no position.
    switch (field.getPersistenceType())
    {
      case 2:
      case 3:
        for (Iterator i = field.getPropertyFields().iterator(); i.hasNext(); )
        {
          ContainerManagedField part = (ContainerManagedField)i.next();
          // For a composite key (type 3), or a part without a property descriptor, the public
          // field is read, as in "pk.id". A bean-style value reads through its getter, as in
          // "addr.getCity()".
          String partValue = field.getPersistenceType() == 3 || part.getPropertyDescriptor() == null
            ? value + "." + part.getName()
            : value + "." + part.getPropertyDescriptor().getReadMethod().getName() + "()";
          appendPreparedSet(source, home, statement, part.getType(), iteration, partValue, part, context, checkNull);
        }
        return;
      case 4:
        ContainerManagedField key = field.getEJBReferenceField();
        // Falls back to Object when there is no key field or the key is primitive, because the
        // generated expression yields null for a null reference.
        Class keyType = key == null || key.getType().isPrimitive() ? Object.class : key.getType();
        // Whether the field's type is a local interface chooses the cast to EJBLocalObject or
        // EJBObject before getPrimaryKey is called.
        String keyValue = "(" + value + " == null ? null : (" + ClassUtils.getSourceNotation(keyType, 0) + ")((javax.ejb."
          + (javax.ejb.EJBLocalObject.class.isAssignableFrom(type) ? "EJBLocalObject" : "EJBObject") + ")" + value + ").getPrimaryKey())";
        appendSimpleSet(source, statement, keyType, iteration.getNextPosSource(field.getDatabaseName()), keyValue, checkNull);
        return;
      case 0:
      case 1:
        appendSimpleSet(source, statement, type, iteration.getNextPosSource(field.getDatabaseName()), value, checkNull);
        return;
    }
  }

  /**
   * Java type, statement setter and the SQL type a null value is bound as.
   */
  private static final Object[][] SETTERS = {
    {boolean.class, "setBoolean", null}, {byte.class, "setByte", null}, {short.class, "setShort", null}, {int.class, "setInt", null},
    {long.class, "setLong", null}, {float.class, "setFloat", null}, {double.class, "setDouble", null},
    {String.class, "setString", "VARCHAR"}, {java.math.BigDecimal.class, "setBigDecimal", "DECIMAL"}, {java.sql.Date.class, "setDate", "DATE"},
    {java.sql.Time.class, "setTime", "TIME"}, {java.sql.Timestamp.class, "setTimestamp", "TIMESTAMP"}, {byte[].class, "setBytes", "BLOB"},
    {Boolean.class, "setObject", "SMALLINT"}, {Byte.class, "setObject", "SMALLINT"}, {Short.class, "setObject", "SMALLINT"},
    {Integer.class, "setObject", "INTEGER"}, {Long.class, "setObject", "BIGINT"}, {Float.class, "setObject", "REAL"},
    {Double.class, "setObject", "DOUBLE"}, {Character.class, "setString", "CHAR"}, {java.util.Date.class, "setTimestamp", "TIMESTAMP"},
    {java.math.BigInteger.class, "setBigDecimal", "DECIMAL"}, {Object.class, "setObject", "OTHER"},
  };

  private static void appendSimpleSet(ByteString source, String statement, Class type, String position, String value, boolean checkNull)
  {
    // Any type missing from SETTERS keeps setBytes with BLOB, and its value is serialized further
    // down. The scan runs over the whole table.
    String expression = value;
    String setter = "setBytes";
    String nullType = "BLOB";
    for (int i = 0; i < SETTERS.length; i++)
      if (SETTERS[i][0] == type)
      {
        setter = (String)SETTERS[i][1];
        nullType = (String)SETTERS[i][2];
      }
    // char is not in SETTERS; it is bound as a one-character string. Being primitive, it never
    // reaches the null branch, so its BLOB null type is never used.
    if (type == char.class)
    {
      setter = "setString";
      expression = "String.valueOf(" + value + ")";
    }
    else if (type == Character.class)
      expression = value + ".toString()";
    else if (type == java.util.Date.class)
      expression = "new java.sql.Timestamp(" + value + ".getTime())";
    else if (type == java.math.BigInteger.class)
      expression = "new java.math.BigDecimal(" + value + ")";
    else if (setter.equals("setBytes") && type != byte[].class)
      expression = "com.dorbevel.server.ejb.EJBUtils.serialize(" + value + ")";
    // Primitives cannot be null and are bound directly. Otherwise the position is stored once in
    // __pos, because it may be a post-increment such as "i++" that must not run twice. The braces
    // keep __pos local to each binding. For a String named name at position 3 this gives "if (name
    // == null) ps.setNull(__pos, java.sql.Types.VARCHAR); else ps.setString(__pos, name);".
    if (type.isPrimitive() || !checkNull)
      source.append(statement + "." + setter + "(" + position + ", " + expression + ");\n");
    else
      source.append("{\nint __pos = " + position + ";\nif (" + value + " == null) " + statement + ".setNull(__pos, java.sql.Types." + nullType
                    + ");\nelse " + statement + "." + setter + "(__pos, " + expression + ");\n}\n");
  }
}
