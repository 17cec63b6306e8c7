/*
 * Generates the source of an entity bean's home class on DBEntityEJBHome. appendMethodBody writes
 * each create, find and home method; every body runs between TransactionDemarcation.begin and end
 * on a context from getContextInstance. For container-managed beans compile also writes the SQL
 * helpers __insert and __findKeys that those bodies call. Finder conditions travel as SQL text
 * with $n standing for the finder's arguments.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.FinderMethod;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Generates the home of an entity bean: bean instances and EJB objects of the generated classes,
 * the primary key comparison, and create and finder methods that run the bean's ejbCreate,
 * ejbPostCreate and ejbFind methods (for container-managed finders the SQL query of the
 * finder-method tag).
 */
public class EntityHomeCompilation extends HomeCompilation
{
  public final EntityBeanCompilation beanCompilation;

  public EntityHomeCompilation(EntityBeanCompilation beanCompilation)
  {
    super(beanCompilation, "EntityHomeWrapper");
    this.beanCompilation = beanCompilation;
  }

  protected EntityBeanDescriptor getEntity()
  {
    return beanCompilation.getEntityBeanDescriptor();
  }

  protected void appendMethodBody(MethodCompilation compilation, ByteString source) throws CompilationException
  {
    String name = compilation.method.getName();
    // Capitalised method name for the bean calls, e.g. createWithName gives ejbCreateWithName and
    // ejbPostCreateWithName, findByName gives ejbFindByName, and a home method total gives
    // ejbHomeTotal.
    String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    String returnType = ClassUtils.getSourceNotation(compilation.method.getReturnType(), 0);
    // Bean instance of the context, cast to the generated CMP class.
    String bean = "((" + beanCompilation.getCMPClassName() + ")__context.getObject())";
    // the call runs in the transaction its attribute asks for; a system exception rolls it back and
    // reaches the client in the form of its view
    source.append("TransactionDemarcation __call = TransactionDemarcation.begin(this, " + compilation.declareMethodField() + ", " + local + ");\n"
                  + "Throwable __failure = null;\ntry\n{\n"
                  + "ThreadState __state = ThreadState.getCurrentState();\n"
                  + "DorbevelEntityContext __context = getContextInstance(__state);\n");
    // Order of a create: ejbCreate, then for container-managed beans the insert, whose key
    // replaces what ejbCreate returned; the EJB object gets its key before ejbPostCreate, so the
    // bean can already use it there. The object is added to the transaction only when one exists.
    if (name.startsWith("create"))
    {
      source.append("Object __pk = " + bean + ".ejb" + suffix + "(" + compilation.getArguments() + ");\n");
      if (getEntity().isContainerManaged())
        source.append("__pk = __insert(" + bean + ", __state.transaction);\n__context.setLazy(false);\n");
      source.append("EntityEJBObject __wrapper = createBeanWrapperInstance(__context, " + !local + ");\n"
                    + "__wrapper.setPK_X(__pk);\n"
                    + bean + ".ejbPost" + suffix + "(" + compilation.getArguments() + ");\n"
                    + "if (__state.transaction != null)\n__state.transaction.addCreatedEntity(__wrapper);\n"
                    + "return (" + returnType + ")__wrapper;\n");
    }
    else if (name.startsWith("find"))
    {
      // A Collection or Enumeration return type means a multi-entity finder; any other type
      // expects exactly one entity.
      boolean many = java.util.Collection.class.isAssignableFrom(compilation.method.getReturnType())
        || java.util.Enumeration.class.isAssignableFrom(compilation.method.getReturnType());
      if (getEntity().isContainerManaged())
      {
        FinderMethod finder = getEntity().getFinderMethod(compilation.method);
        if (finder != null)
          finder.setUsed(true);
        // findByPrimaryKey always passes a null condition, which __findKeys turns into a key
        // comparison; other finders use the finder-method query if present, else the condition
        // derived from EJB QL.
        String where = name.equals("findByPrimaryKey") ? null : finder != null ? finder.getQuery() : getEJBQLCondition(compilation.method);
        // Backslashes are escaped before double quotes, so the condition stays a valid Java string
        // literal in the generated source.
        source.append("Object __found = __findKeys(__context, " + (where == null ? "null" : "\"" + BeanCompilation.escapeBackSlash(where).replace("\"", "\\\"") + "\"")
                      + ", " + compilation.getBoxedArguments() + ", " + many + ");\n");
      }
      else
        source.append("Object __found = " + bean + ".ejb" + suffix + "(" + compilation.getArguments() + ");\n");
      // The context is released once keys are known; each result gets its own context through
      // getWrapperByPK.
      source.append("releaseContextInstance(__context);\n");
      // For an Enumeration return type the found value may be an Enumeration from ejbFind or a
      // Collection from __findKeys, and both are read as a list. A single-entity finder that finds
      // nothing throws ObjectNotFoundException.
      if (many)
        source.append("java.util.List __objects = new java.util.ArrayList();\n"
                      + "for (java.util.Iterator __i = " + (compilation.method.getReturnType() == java.util.Enumeration.class
                        ? "(__found instanceof java.util.Enumeration ? java.util.Collections.list((java.util.Enumeration)__found) : (java.util.Collection)__found)" : "((java.util.Collection)__found)") + ".iterator(); __i.hasNext(); )\n"
                      + "__objects.add(getWrapperByPK(__state.transaction, __i.next()));\n"
                      + "return (" + returnType + ")" + (compilation.method.getReturnType() == java.util.Enumeration.class
                        ? "java.util.Collections.enumeration(__objects)" : "__objects") + ";\n");
      else
        source.append("if (__found == null)\nthrow new ObjectNotFoundException(\"No " + getEntity().getName() + " found by " + name + "\");\n"
                      + "return (" + returnType + ")getWrapperByPK(__state.transaction, __found);\n");
    }
    else
      source.append((compilation.method.getReturnType() == Void.TYPE ? "" : "return ") + bean + ".ejbHome" + suffix + "(" + compilation.getArguments() + ");\n");
    // SQLExceptions become EJBException first, so they count as system exceptions; those are
    // converted for the local or remote client and end receives true. Other exceptions pass
    // through unchanged and end receives false.
    source.append("}\ncatch (Throwable __f)\n{\n__failure = __f = __f instanceof java.sql.SQLException ? new EJBException(\"Database error: \" + __f.getMessage(), (Exception)__f) : __f;\n"
                  + "throw TransactionDemarcation.isSystemException(__f) ? TransactionDemarcation.toClientException(__f, " + local + ") : __f;\n}\n"
                  + "finally\n{\n__call.end(__failure != null && TransactionDemarcation.isSystemException(__failure));\n}\n");
  }

  /**
   * The where clause of the finder's EJB QL query ("select object(o) from Schema o [where ...]")
   * in the finder-method form: fields as columns and ?n as $n. findAll without query selects
   * every row.
   */
  private String getEJBQLCondition(java.lang.reflect.Method method) throws CompilationException
  {
    // A missing query is allowed only for findAll, whose empty condition makes __findKeys select
    // every row; any other finder stops the compilation.
    com.dorbevel.server.ejb.deployment.EJBQuery query = getEntity().getEJBQuery(method);
    if (query == null || query.getQuery() == null)
    {
      if (method.getName().equals("findAll"))
        return "";
      throw new CompilationException("No query for finder " + method.getName() + " of " + getEntity().getName());
    }
    // Case-insensitive and dot-matches-all, so keywords in any case and a multi-line where clause
    // match. "SELECT OBJECT(o) FROM Order o WHERE o.total > ?1" gives o as group 2 and "o.total >
    // ?1" as group 5.
    java.util.regex.Matcher select = java.util.regex.Pattern.compile("(?is)\\s*select\\s+(distinct\\s+)?object\\s*\\(\\s*(\\w+)\\s*\\)\\s+from\\s+\\w+\\s+(as\\s+)?\\w+\\s*(where\\s+(.*))?").matcher(query.getQuery());
    if (!select.matches())
      throw new CompilationException("Unsupported EJB QL for " + method.getName() + " of " + getEntity().getName() + ": " + query.getQuery());
    String condition = select.group(5) == null ? "" : select.group(5);
    StringBuffer sql = new StringBuffer();
    // The word boundary keeps no.total from being read as o.total. In the example o.total becomes
    // total's database column and ?1 becomes $1.
    java.util.regex.Matcher field = java.util.regex.Pattern.compile("\\b" + select.group(2) + "\\.(\\w+)|\\?(\\d+)").matcher(condition);
    while (field.find())
    {
      String replacement;
      // $ is escaped because appendReplacement would otherwise read $1 as a group reference.
      if (field.group(2) != null)
        replacement = "\\$" + field.group(2);
      else
      {
        com.dorbevel.server.ejb.deployment.ContainerManagedField cmf = getEntity().getContainerManagedField(field.group(1), getEntity());
        if (cmf == null)
          throw new CompilationException("Unknown cmp-field " + field.group(1) + " in EJB QL of " + method.getName());
        replacement = cmf.getDatabaseName();
      }
      field.appendReplacement(sql, replacement);
    }
    field.appendTail(sql);
    return sql.toString();
  }

  public void compile() throws CompilationException
  {
    compileMethods();
    appendHead("com.dorbevel.server.ejb.DBEntityEJBHome");
    String cmpClass = beanCompilation.getCMPClassName();
    String wrapper = beanCompilation.getName();
    Map references = beanCompilation.fieldPersistenceManagers;
    // Each entry maps a name to the static field that receives its FieldPersistenceManager in
    // init, after super.init; a null map generates no init.
    if (references != null)
    {
      source.append("protected void init()\n{\nsuper.init();\n");
      for (Iterator i = references.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry)i.next();
        staticDeclSource.append("static FieldPersistenceManager " + entry.getValue() + ";\n");
        source.append(entry.getValue() + " = getFieldPersistenceManager(\"" + entry.getKey() + "\");\n");
      }
      source.append("}\n\n");
    }
    // Keys compare by their own hashCode and equals, with null hashing to 0 and equal only to
    // null. getWrapperByPK takes a fresh context per EJB object and only sets the key.
    source.append("protected javax.ejb.EntityBean createInstance()\n{\nreturn new " + cmpClass + "();\n}\n\n"
                  + "protected void resetState(javax.ejb.EntityBean bean)\n{\n}\n\n"
                  + "public EntityEJBObject createBeanWrapperInstance(DorbevelEntityContext context, boolean remote)\n{\n"
                  + "return new " + wrapper + "(context, true, this);\n}\n\n"
                  + "public int hashCode(Object key)\n{\nreturn key == null ? 0 : key.hashCode();\n}\n\n"
                  + "public boolean equals(Object first, Object second)\n{\nreturn first == null ? second == null : first.equals(second);\n}\n\n"
                  + "public AbstractEJBObject getLazyInstance(Object key) throws java.rmi.RemoteException\n{\nreturn getWrapperByPK(ThreadState.getCurrentState().transaction, key);\n}\n\n"
                  + "public AbstractEJBObject getWrapperByPK(ApplicationServerTransaction transaction, Object key) throws java.rmi.RemoteException\n{\n"
                  + "DorbevelEntityContext context = getContextInstance(ThreadState.getCurrentState());\n"
                  + "EntityEJBObject object = createBeanWrapperInstance(context, " + !local + ");\n"
                  + "object.setPK_X(key);\nreturn object;\n}\n\n"
                  + "public javax.ejb.EJBObject getEJBObject(Object key) throws java.rmi.RemoteException\n{\nreturn (javax.ejb.EJBObject)getWrapperByPK(ThreadState.getCurrentState().transaction, key);\n}\n\n");
    if (getEntity().isContainerManaged())
    {
      appendFindKeys();
      appendInsert();
    }
    // remove by Handle and by key are generated only for a remote home; both go through the EJB
    // object's remove.
    if (!local)
      source.append("public void remove(Handle handle) throws java.rmi.RemoteException, RemoveException\n{\nhandle.getEJBObject().remove();\n}\n\n"
                    + "public void remove(Object key) throws java.rmi.RemoteException, RemoveException\n{\n"
                    + "((javax.ejb.EJBObject)getEJBObject(key)).remove();\n}\n\n");
    appendTail();
  }

  /**
   * The insert of a new entity's row from its state object; returns the entity's primary key.
   */
  private void appendInsert()
  {
    EntityBeanDescriptor entity = getEntity();
    com.dorbevel.server.ejb.database.TableView table = beanCompilation.persistenceManagerCompilation.table;
    String cmpClass = beanCompilation.getCMPClassName();
    java.util.List fields = new java.util.ArrayList();
    // A single-field or automatically generated key goes in as one field, a composite key as its
    // property fields; the table's fields follow.
    if (entity.getPrimaryKeyField() != null || entity.isAutomaticIdentity())
      fields.add(entity.getPrimaryKey());
    else
      fields.addAll(entity.getPrimaryKey().getPropertyFields());
    fields.addAll(table.getFields());
    StringBuffer columns = new StringBuffer();
    StringBuffer marks = new StringBuffer();
    java.util.List leaves = new java.util.ArrayList();
    // addColumns flattens each field into column fields in order; three leaves give columns "a, b,
    // c" (their database names) and marks "?, ?, ?".
    for (int i = 0; i < fields.size(); i++)
      com.dorbevel.server.ejb.database.TableView.addColumns((com.dorbevel.server.ejb.deployment.ContainerManagedField)fields.get(i), leaves);
    for (int i = 0; i < leaves.size(); i++)
    {
      columns.append(i == 0 ? "" : ", ").append(((com.dorbevel.server.ejb.deployment.ContainerManagedField)leaves.get(i)).getDatabaseName());
      marks.append(i == 0 ? "?" : ", ?");
    }
    // Inside a transaction its connection is used and left open; without one a local connection is
    // taken and released in finally.
    source.append("private Object __insert(" + cmpClass + " o, ApplicationServerTransaction transaction) throws Exception\n{\n"
                  + "DataSourceConnection connection = transaction == null ? dataSourceContainer.getLocalConnection() : transaction.getLocalConnection(dataSourceContainer);\n"
                  + "try\n{\njava.sql.PreparedStatement statement = connection.getConnection().prepareStatement(\"insert into "
                  + entity.getTableName() + " (" + columns + ") values (" + marks + ")\");\n");
    // One TableIteration serves every field, walked in the same order as the column list.
    com.dorbevel.server.ejb.database.TableIteration iteration = new com.dorbevel.server.ejb.database.TableIteration();
    for (int i = 0; i < fields.size(); i++)
    {
      com.dorbevel.server.ejb.deployment.ContainerManagedField field = (com.dorbevel.server.ejb.deployment.ContainerManagedField)fields.get(i);
      table.appendPreparedSet(source, true, "statement", field.getType(), iteration, "o." + field.getName(), field, "context", true);
    }
    // a row with the same key makes the create fail with the client's DuplicateKeyException
    source.append("try\n{\nstatement.executeUpdate();\n}\ncatch (java.sql.SQLIntegrityConstraintViolationException e)\n{\n"
                  + "throw new javax.ejb.DuplicateKeyException(e.getMessage());\n}\nfinally\n{\nstatement.close();\n}\n}\n"
                  + "finally\n{\nif (transaction == null)\nconnection.release();\n}\n");
    // A key field is returned from the state object, boxed if primitive; otherwise a new key
    // object receives each property field.
    if (entity.getPrimaryKeyField() != null)
      source.append("return " + MethodCompilation.box(entity.getPrimaryKey().getType(), "o." + entity.getPrimaryKey().getName()) + ";\n}\n\n");
    else
    {
      source.append(entity.getPrimaryKeyClassName() + " key = new " + entity.getPrimaryKeyClassName() + "();\n");
      for (java.util.Iterator i = entity.getPrimaryKey().getPropertyFields().iterator(); i.hasNext(); )
      {
        String part = ((com.dorbevel.server.ejb.deployment.ContainerManagedField)i.next()).getName();
        source.append("key." + part + " = o." + part + ";\n");
      }
      source.append("return key;\n}\n\n");
    }
  }

  /**
   * The keys of the rows matching a where clause (the key itself when where is null), with
   * $1, $2 ... standing for the finder's arguments.
   */
  private void appendFindKeys()
  {
    EntityBeanDescriptor entity = getEntity();
    // Only the key column is selected, and only column 1 of each row is read.
    String keyColumns = entity.getPrimaryKey().getDatabaseName();
    // A null where compares the key with ? and scans "$1", so args[0] is bound; an empty where
    // adds no clause; otherwise each $n becomes ?. Parameters bind in order of appearance, each
    // taking args[n-1]: "a = $2 or b = $1" binds args[1] then args[0]. EJB objects bind as their
    // primary key. Single finders get the first key or null, converted to the key class when one
    // is set.
    source.append("private Object __findKeys(DorbevelEntityContext context, String where, Object[] args, boolean many) throws Exception\n{\n"
                  + "String sql = \"select " + keyColumns + " from " + entity.getTableName() + "\";\n"
                  + "if (where == null)\n{\nsql += \" where " + keyColumns + " = ?\";\n}\n"
                  + "else if (where.length() > 0)\n{\nsql += \" where \" + where.replaceAll(\"\\\\$[0-9]+\", \"?\");\n}\n"
                  + "ApplicationServerTransaction transaction = ThreadState.getCurrentState().transaction;\n"
                  + "DataSourceConnection connection = transaction == null ? dataSourceContainer.getLocalConnection() : transaction.getLocalConnection(dataSourceContainer);\n"
                  + "try\n{\njava.sql.PreparedStatement statement = connection.getConnection().prepareStatement(sql);\n"
                  + "java.util.regex.Matcher parameters = java.util.regex.Pattern.compile(\"\\\\$([0-9]+)\").matcher(where == null ? \"$1\" : where);\n"
                  + "for (int position = 1; parameters.find(); position++)\n{\nObject value = args[Integer.parseInt(parameters.group(1)) - 1];\n"
                  + "statement.setObject(position, value instanceof javax.ejb.EJBObject ? ((javax.ejb.EJBObject)value).getPrimaryKey()"
                  + " : value instanceof javax.ejb.EJBLocalObject ? ((javax.ejb.EJBLocalObject)value).getPrimaryKey() : value);\n}\n"
                  + "java.sql.ResultSet set = statement.executeQuery();\n"
                  + "java.util.List keys = new java.util.ArrayList();\n"
                  + "while (set.next())\nkeys.add(set.getObject(1));\n"
                  + "set.close();\nstatement.close();\n"
                  + "return many ? (Object)keys : keys.isEmpty() ? null : " + (entity.getPrimaryKeyClass() == null ? "keys.get(0)" : "com.dorbevel.server.ejb.EJBUtils.convert(keys.get(0), " + entity.getPrimaryKeyClass().getName() + ".class)") + ";\n}\n"
                  + "finally\n{\nif (transaction == null)\nconnection.release();\n}\n}\n\n");
  }
}
