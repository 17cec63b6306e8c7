/*
 * Generates the Java source of the wrapper class for one view of an entity bean, local or remote,
 * into the inherited source buffer, and drives the home, persistence manager and object-relational
 * collection compilations that belong to it. The constructor reads the descriptor, the bean's
 * class bytes and its schema. preCompile then builds and creates the table view, and compile emits
 * the class text method by method. The local and remote compilations of one bean share a single
 * persistence manager, table view and one-to-one field list through the descriptor, and the
 * descriptor's compiled flag lets the first compile() do that shared work so the other view reuses
 * it. The static appendJDBCGetterMethod family turns a container-managed field into code that
 * reads it from a JDBC ResultSet and is also called on behalf of other compilations, which pass
 * themselves in; reset and cleanSource drop cached state so the bean can be compiled again.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.bytecode.ClassData;
import com.dorbevel.bytecode.ClassSerialization;
import com.dorbevel.bytecode.MethodData;
import com.dorbevel.bytecode.RawCodeAttribute;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.Table;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;
import com.dorbevel.server.ejb.deployment.CommitOptionDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.FinderMethod;
import com.dorbevel.server.ejb.deployment.MapORMapping;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

public class EntityBeanCompilation extends BeanCompilation
{
  /**
   * Database schema of the bean's data source. It is looked up only for container-managed beans,
   * so it stays null for bean-managed ones, and preCompile refuses to continue for a CMP bean that
   * has none.
   */
  public  DatabaseSchema schema;
  
  /**
   * Home compilation, created at the start of compile(). The load-state generators read the commit
   * option through home.beanCompilation, so they can only run after compile() has assigned it.
   */
  public EntityHomeCompilation home;
  /**
   * Shared between the local and remote compilations of the same bean. The first view constructed
   * creates and registers it and the second takes it from the first, so its table view and
   * generated class exist once per bean.
   */
  public PersistenceManagerCompilation persistenceManagerCompilation;
  public EntityBeanDescriptor descriptor;

  // Does the bean have an isModified() method?
  public boolean hasIsModifiedMethod;

  /**
   * When set, compile() adds a lazily created __remoteWrapper member and its accessor to the
   * generated class, and compiles this wrapper and remoteHomeWrapper after the main class text is
   * finished.
   */
  public RemoteLocalEntityWrapperCompilation remoteWrapper;
  public RemoteLocalEntityHomeWrapperCompilation remoteHomeWrapper;
  
  /**
   * Maps a field's compound name to the generated variable name of its field persistence manager;
   * it is created on first use by getFieldPersistenceManagerReference.
   */
  protected Map fieldPersistenceManagers;
  
  /**
   * Set in preCompile when any container-managed field has an OR mapping; it keeps saveState
   * generating store code even when the table view has no updatable columns.
   */
  public boolean containsORMapping;
  /**
   * Copy of the descriptor's exclusive write access flag. When false, the generated wrapper
   * declares a transient connection member, and the generated load and save code fill and clear it
   * besides the local connection variable.
   */
  public boolean exclusiveAccess;
  /**
   * Container-managed fields whose relation is one-to-one on both sides and whose peer has a
   * relation. It is null rather than empty when there are none, and that null decides whether the
   * one-to-one helper methods are generated.
   */
  public List oneToOneFields;
  
  /**
   * Parser and parsed class file of the bean class, read in the constructor. Both stay null when
   * the class resource is not found, cannot be read or cannot be parsed, and then getMethodCode
   * finds nothing.
   */
  public ClassSerialization beanClassSerialization;
  public ClassData beanClassData;
  
  public ContainerManagedField[] primaryKeyFields;
  /**
   * Array copy of the descriptor's container-managed fields, filled only for CMP beans; reset()
   * walks it to drop each field's OR compilation.
   */
  public ContainerManagedField[] containerManagedFields;
  
  // true for container-managed CMP 2.0 beans
  public boolean cmp2_0; 
  
  /**
   * The order of steps matters: the descriptor's CMP fields are initialized before the field array
   * is copied, the data source name is normalized before it is used as the schema key, and the
   * persistence manager is created last because its constructor receives this partly built
   * compilation.
   */
  public EntityBeanCompilation (Compilation compilation, EntityBeanDescriptor descriptor, boolean local)
    throws CompilationException
  {

    // The fixed class name prefix goes to the superclass together with the bean's local or remote
    // interface, depending on which view this compilation generates.
    super (compilation, "EntityBeanWrapper", local ? descriptor.getLocal () : descriptor.getRemote(), local);

    if (descriptor == null)
      throw new NullPointerException ("descriptor was null");

    // The generated class name is stored on the descriptor in the local or the remote slot, so the
    // other view and later stages can refer to this wrapper by name.
    if (local)
      descriptor.setLocalWrapperClassName (getName ());
    else
      descriptor.setWrapperClassName (getName ());

    this.descriptor = descriptor;

    // CMP 2.0 handling is on only for container-managed beans. It decides where generated code
    // keeps dirty bits: on the persistent object as __dirtyBSet instead of on the wrapper.
    cmp2_0 = descriptor.isContainerManaged() && descriptor.isCMP2_0();
    exclusiveAccess = descriptor.hasExclusiveWriteAccess();
    
    try {
      // Field initialization must come before getContainerManagedFields is read. Its
      // InstantiationException is turned into a CompilationException carrying the same message.
      descriptor.initializeCMPFields (compilation.container);
      
      if (descriptor.isContainerManaged()) {
        containerManagedFields = (ContainerManagedField[]) descriptor.getContainerManagedFields().toArray(new ContainerManagedField[descriptor.getContainerManagedFields().size()]);
      }
    }
    catch (InstantiationException ie)
    { throw new CompilationException (ie.getMessage ());}
    
    try{
      // The class file is located through the bean's EJB class loader by turning the class name
      // into a resource path, for example com.example.Account becomes com/example/Account.class.
      URL url = this.descriptor.getPackage().getEJBClassLoader().getResource(this.descriptor.getEJBClassName().replace('.','/')+".class");
      
      // A missing resource, an IOException or a ClassFormatError all leave beanClassData null. The
      // bytecode checks then find no method code instead of failing the compilation.
      if (url != null){
        byte data[] = IOUtils.getContent(url);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        
        this.beanClassSerialization = new ClassSerialization();
        this.beanClassData = beanClassSerialization.read(descriptor.getEJBClassName(),in,null, 3, false);
      }
    }catch (IOException ignore){
    }
    catch (ClassFormatError  ignore){}
    
    // Keeps the EJB container reachable through getContainer(), which the static getter helpers
    // and the association table lookup use via the compilation passed to them.
    this.container = compilation.container;

    try
    {
      // The descriptor's data source name is replaced by the application's proper CMT source name
      // before it serves as the schema key below and, later, for getDataSourceContainer.
      descriptor.setDataSourceName (compilation.container.getApplication().getProperCMTSourceName (descriptor.getDataSourceName ()));
      
      // No schema support if not CMP
      
      if (descriptor.isContainerManaged())
        schema = compilation.container.getApplication().getDatabaseSchema (descriptor.getDataSourceName());
      
    }
    catch (InstantiationException e)
    { throw new CompilationException (e.getMessage()); }

    // Only CMP beans get a persistence manager. getEntityBeanCompilation(!local) asks whether the
    // opposite view already cached itself on the descriptor. Only the view that creates the
    // manager caches itself, so the second view's lookup succeeds and it reuses the same manager.
    // reset() clears both slots so the next run starts over.
    if (descriptor.isContainerManaged ())
    {
      // Create the persistenceManager for the CMP field,
      // if one of local or remote does not already have it, then create one.
      if(descriptor.getEntityBeanCompilation(!local)==null){
        persistenceManagerCompilation = new PersistenceManagerCompilation (this);
      
        this.compilation.addGenerator (persistenceManagerCompilation);
        // Cache it.
        descriptor.setEntityBeanCompilation(this, local);
      }
      else{
        persistenceManagerCompilation = descriptor.getEntityBeanCompilation(!local).persistenceManagerCompilation;
      }
    }
  }

  /*
   * Check whether a given method code is empty, i.e, just "return ;"
   */
  public boolean isMethodEmpty(ByteString name, ByteString signature) {
    // A code array of at most one byte can hold only a single return instruction, so this reports
    // a body that is just "return". When the class data or the method is unavailable, the code is
    // null and the answer is false.
    ByteString toDelete = getMethodCode(name, signature);

    if(toDelete != null && toDelete.length <= 1) {
      return true;
    }
    return false;
  }   

  /**
   * Emits code that reads the bean's primary key from a result set variable named set into the
   * variable named by _key. It returns the TableIteration positioned after the key columns. With
   * _partial true the key columns are addressed by position, otherwise by name, because byName is
   * passed as !_partial. Callers in this class pass a throwaway buffer and keep only the returned
   * iteration.
   */
  public TableIteration getPKFromJDBCResultSet (ByteString _source, String _key, boolean _partial)
    throws CompilationException
  {
    TableIteration _tableIter = new TableIteration ();
      
    _source.append ("\n");
      
    // The key is compound when there is no single primary key field and no automatic identity. A
    // new key object is then created and each property field is read into key.<field>, for example
    // key.id and key.region for a key class with those two fields.
    if (descriptor.getPrimaryKeyField () == null && !descriptor.isAutomaticIdentity())
    {
      _source.append (_key + " = new " + descriptor.getPrimaryKeyClassName() + "();\n");

      Set fields = descriptor.getPrimaryKey().getPropertyFields ();

      for (Iterator iterator = fields.iterator (); iterator.hasNext ();)
      {
        ContainerManagedField field = (ContainerManagedField) iterator.next ();

        appendJDBCGetterMethod (local, _key+"."+field.getName(), _source, true, "set", field, _tableIter, this, local ? "localWrapper.context" : "remoteWrapper.context", !_partial,false,null);
      }
    }
    else
    {
      // A single key is read into a local tempKey of the key field's type and then converted to
      // the primary key class by ClassUtils.getConvertSource, because the field type and the key
      // class need not be the same.
      _source.append (ClassUtils.getSourceNotation (descriptor.getPrimaryKey().getType(), 0) + " tempKey;\n");
      appendJDBCGetterMethod (local, "tempKey", _source, true, "set", descriptor.getPrimaryKey(), _tableIter, this, local ? "localWrapper.context" : "remoteWrapper.context", !_partial,false,null);
      _source.append (_key + " = "+ClassUtils.getConvertSource ("tempKey", descriptor.getPrimaryKey().getType(), descriptor.getPrimaryKeyClass()));
      _source.append (";\n");
    }
     
    return _tableIter;
  }

  /**
   * Emits code that binds the primary key into the prepared statement named _stmt, taking the
   * value from the expression _rhs. A fresh TableIteration is used, so parameter positions are
   * counted from the first key parameter. _ctxString names the context expression that
   * appendPreparedSet receives.
   */
  public void setPKVariablesInJDBCStatement (ByteString _source, String _stmt, String _lhs, 
                                             String _rhs, String _ctxString) 
    throws CompilationException
  {
      
    EntityBeanDescriptor _desc = descriptor;
    PersistenceManagerCompilation persistenceManagerCompilation =  this.persistenceManagerCompilation;
      
    TableIteration tableIteration = new TableIteration ();

    // For a compound key each property is bound from _rhs.<field>, in the order of the key's
    // property field set.
    if (_desc.getPrimaryKeyField () == null && !_desc.isAutomaticIdentity())
    {
      Set fields = _desc.getPrimaryKey().getPropertyFields ();

      for (Iterator iterator = fields.iterator (); iterator.hasNext ();)
      {
        ContainerManagedField field = (ContainerManagedField) iterator.next ();
          
        persistenceManagerCompilation.table.appendPreparedSet (_source, true, _stmt, field.getType(), tableIteration, _rhs + "." + field.getName (),field, _ctxString,true);
      }
    }
    else
    {
      // With automatic identity the value is first cast into a new local named _lhs of the key
      // field's type and bound from that local; otherwise _rhs is converted straight to the key
      // field's type.
      if(_desc.isAutomaticIdentity())
        _source.append(_desc.getPrimaryKey().getType().getName()+" "+_lhs +" = ("+_desc.getPrimaryKey().getType().getName()+") "+_rhs+";\n");
      ContainerManagedField field = _desc.getPrimaryKey();
      persistenceManagerCompilation.table.appendPreparedSet (_source, true, _stmt, field.getType(), tableIteration, ClassUtils.getConvertSource(_desc.isAutomaticIdentity()?_lhs:_rhs, _desc.getPrimaryKeyClass(), field.getType()),field, _ctxString,true);
    }
  }

  // Is the given opcode one of the return instructions?
  public static boolean isReturn(int opcode) {
    // Covers the six consecutive return opcodes, ireturn through return; any other opcode, athrow
    // included, gives false.
    switch(opcode) {
    case 172: // ireturn
    case 173: // lreturn
    case 174: // freturn
    case 175: // dreturn
    case 176: // areturn
    case 177: // return
      return true;
    }
    return false;
  } 
  
  /*
   * Is the given method a true getter,
   * that is to say, it does nothing but return a field.
   */
  public boolean isGetterOnly(ByteString name, ByteString signature) {
    // A body of at most one byte counts as a getter. Otherwise the first byte is compared with the
    // getfield opcode, and the byte three positions on, where the next instruction starts after
    // getfield's two-byte index, is passed to isReturn.
    ByteString toCopy = getMethodCode(name, signature);
    
    if(toCopy != null &&
       (toCopy.length <= 1 || 
        ((toCopy.data[toCopy.offset] ==  180 && // getfield
          isReturn(toCopy.data[toCopy.offset + 3]))))) {                       
      return true;
    }
    return false;
  }   

  /*
   * Look up the raw code of the bean class method with the given name and signature,
   * using the class data read from the bean's class file.
   */
  public ByteString getMethodCode(ByteString name, ByteString signature) {
    
    // Methods are matched on both name and descriptor, so overloads are told apart. A match that
    // has no code attribute, as for an abstract or native method, gives null just like no match at
    // all.
    if(this.beanClassData != null) {
      for(int ii = 0; ii < this.beanClassData.methodCount; ++ii) {
        MethodData md = this.beanClassData.methods[ii];
      
        if(md.name.equals(name) && md.descriptor.equals(signature)) {
          RawCodeAttribute rca = md.getCodeAttribute();
          if(rca == null) return null;
          return rca.getCode();
        }
      }
    }
    return null;
  }
  
  /**
   * Resolves the bean's DataSourceConnectionContainer and hands table creation to the parent
   * compilation. Failure to find a data source becomes a CompilationException that names the
   * cause.
   */
  public void createTable (TableView table) throws CompilationException
  {
    DataSourceConnectionContainer container;

    try
    {
      container = descriptor.getDataSourceContainer(compilation.container);
      compilation.createTable (table, container);
    }
    catch (InstantiationException e)
    { throw new CompilationException ("Error finding a suitable DataSource: " + e.getMessage ()); }
  }

  /**
   * Same data source lookup as createTable, but asks the compilation to describe the table's
   * columns. compile() calls it only when TableView.DEFINE_COLUMN_TYPE is on and the bean is
   * container-managed.
   */
  public void describeTable (TableView table, EntityBeanDescriptor desc) throws CompilationException {
    DataSourceConnectionContainer container;

    try {
      container = descriptor.getDataSourceContainer(compilation.container);

      compilation.describeTable (table, desc, container);
    }
    catch (InstantiationException e) {
      throw new CompilationException ("Error finding a suitable DataSource: " + e.getMessage ());
    }
  }
  
  public ExposableBeanDescriptor getDescriptor ()
  { return descriptor; }
  
  public EntityBeanDescriptor getEntityBeanDescriptor ()
  { return descriptor; }

  /**
   * Works only for CMP beans. When the descriptor's compiled flag, which compile() sets, is still
   * off, it checks every field name against the schema, records OR mappings and one-to-one
   * relations, and builds and creates the shared table view. When the flag is already on, it only
   * copies the one-to-one list from the opposite view.
   */
  public void preCompile () throws CompilationException
  {
    // No schema support if bmp
    if (descriptor.isContainerManaged())
    {
      // just get the cmp bean from other compilation instead of regenerate same code again.
      if(!descriptor.getCmp20_compiled()){
        Iterator it = descriptor.getContainerManagedFields().iterator(); 
      
        while (it.hasNext()) {
          ContainerManagedField field = (ContainerManagedField) it.next();
        
          field.checkName (schema);

          if (field.getORMapping () != null)
            containsORMapping = true;

          // A field qualifies as one-to-one when it has a peer, neither the peer nor the peer's
          // peer is a many side, and the peer has a relation. The list is created on the first
          // match.
          if(field.getPeer()!=null
             && !field.getPeer().isMany() && !field.getPeer().getPeer().isMany()
             && field.getPeer().getRelation()!=null
             ){
            if(oneToOneFields ==null ) oneToOneFields = new ArrayList();
            oneToOneFields.add(field);
          }

        }
        // if regenerate, have to do the following everytime.
        if (schema==null) {
          // The table view below needs the schema, so a CMP bean whose data source has no schema
          // fails here with a NullPointerException.
          throw new NullPointerException ("Schema was null");
        }

        try
        {
          // The table view combines the bean's table, its primary key resolved against the schema,
          // and all container-managed fields. It becomes the shared table that every generated SQL
          // statement and positional read uses.
          persistenceManagerCompilation.table = new TableView(
                                                              compilation.getTable (descriptor),
                                                              descriptor.getPrimaryKey (compilation.container, schema),
                                                              descriptor.getContainerManagedFields(),
                                                              true,
                                                              this);
          persistenceManagerCompilation.table.setEnvironment(compilation.container, schema);
        }
        catch (InstantiationException e) 
          { throw new CompilationException (e.getMessage()); }

        // The new view is passed to createTable along with the bean's data source container.
        createTable (persistenceManagerCompilation.table); 
      }
      else{
        // This relies on the opposite view having cached itself on the descriptor, which the
        // constructor does for the view that created the persistence manager.
        oneToOneFields =  descriptor.getEntityBeanCompilation(!local).oneToOneFields;
      }
    }//  end if is cmp
  }

  /**
   * Runs after preCompile. It detects isModified, creates the home, compiles the OR mappings and
   * persistence manager once per bean, checks the key class and compiles methods. Only then does
   * it append the class text: imports, header, members, constructor, key handling, business
   * methods, load, save and lifecycle methods, and static code. Finally it compiles the home and
   * remote wrappers and warns about unused finder tags.
   */
  public void compile ()
    throws CompilationException
  {
    // See if the bean has an isModified() method in order to
    // generate different ejbStore() code
    try
    {
      // isModified counts only when it is public, non-abstract and non-static and returns
      // primitive boolean. Such a method switches saveState to call ejbStore only when it reports
      // a change and then mark every column dirty. A matching method that declares exceptions
      // stops the compilation.
      Method m = descriptor.getEJBClass().getMethod("isModified",ClassUtils.CLASS_NOARGS);
      if(Modifier.isPublic(m.getModifiers())
         && !Modifier.isAbstract(m.getModifiers()) 
         && !Modifier.isStatic(m.getModifiers()) 
         && m.getReturnType() == Boolean.TYPE) 
      {
        this.hasIsModifiedMethod = true;
        if( m.getExceptionTypes().length != 0 )
          throw new CompilationException("The isModified() method may not declare a throws clause");
      }
    }
    catch (java.lang.NoSuchMethodException ignore )
    {}
    
    home = new EntityHomeCompilation (this);

    // compile the persistence manager along with the table
    // if regenerate, have to do the following everytime.
    if(!descriptor.getCmp20_compiled()){
      if (descriptor.isContainerManaged ())
      {
        Iterator it = descriptor.getContainerManagedFields().iterator(); 

        while (it.hasNext())
        {
          ContainerManagedField field = (ContainerManagedField) it.next ();

          if (field.getORMapping() != null)
          {
            if (field.getORMapping().compilation == null)
              field.getORMapping().compilation = createORCompilation (field, null);

            field.getORMapping().compilation.setEnvironment (field, this);

            if (field.getORMapping().compilation.init ())
              field.getORMapping().compilation.compile ();
          }
        }
      }

      descriptor.setCmp20_compiled(true);
      // setFields hands the manager the container-managed fields before it compiles; the manager
      // is null for bean-managed beans.
      if(persistenceManagerCompilation!=null){
        // call set field for local/remote bean
        persistenceManagerCompilation.setFields(descriptor.getContainerManagedFields());
        persistenceManagerCompilation.compile ();
      }
    }
    // Fails the compilation before any class text is appended when the descriptor has no primary
    // key class.
    checkPrimaryKeyIntegrity();

    if (TableView.DEFINE_COLUMN_TYPE) {
      if (descriptor.isContainerManaged ()) describeTable(persistenceManagerCompilation.table, descriptor);
    }

    // compile the methods
    compileMethods();
    if (remoteWrapper != null)
      remoteWrapper.compileMethods();
    
    addDmsImports();
    
    String pessiClass;
    String dbClass;
    
    if (local)
    {
      pessiClass = "LocalEntityEJBObject";
      dbClass = "LocalDBEntityEJBObject";
    }
    else
    {
      pessiClass = "RemoteEntityEJBObject";
      dbClass = "RemoteDBEntityEJBObject";
    }
    
    // When the locking mode equals 4, the base class is the value held in pessiClass; any other
    // mode selects the DB variant. For example, a remote view with mode 2 extends
    // com.dorbevel.server.ejb.RemoteDBEntityEJBObject.
    String baseClassName =
      "com.dorbevel.server.ejb." + (
        (descriptor.getLockingMode() == 4)
        ? pessiClass
        : dbClass);
    
    // These imports let the generated code use short names such as ResultSet, BitSet,
    // EntityEJBHome, Flag and the cache managers.
    source.append
      ("import java.sql.*;\nimport javax.transaction.*;\nimport com.dorbevel.server.*;\nimport java.util.*;\nimport javax.ejb.*;\nimport com.dorbevel.server.ejb.*;"+
       "import com.dorbevel.server.ejb.cache.EntityCacheManager;\nimport com.dorbevel.server.ejb.cache.CMPCacheManager;\nimport com.dorbevel.server.ejb.cache.AbstractCacheManager;\nimport com.dorbevel.server.ejb.cache.BMPCacheManager;\n\n"
       );

    source.append ("public class " + className + " extends " + baseClassName
            + "  implements " + interfaceClass.getName() + "\n{\n");

    // When true, the generated loadState takes the first prepared statement even inside a
    // transaction.
    source.append ("public boolean finderSFUPessimisticFlag=false;\n");
    
    // validityCheck holds an expiry time, which the generated loadState sets to the current time
    // plus the descriptor's validity timeout.
    if (descriptor.getValidityTimeout () > 0)
      source.append ("long validityCheck;\n");

    // The condition amounts to a container-managed bean that either is not CMP 2.0 or has
    // isModified. fieldCount is the total column count, getFieldCount(true), and sizes the
    // wrapper's dirtyBSet; for example, five columns give "int fieldCount = 5".
    if ((((descriptor.isContainerManaged () && !cmp2_0) || hasIsModifiedMethod) && descriptor.isContainerManaged ()))
    {
      int fieldCount = persistenceManagerCompilation.table.getFieldCount (true);

      source.append( "int fieldCount = "+fieldCount+" ;\n"+
                     "BitSet dirtyBSet = new BitSet(fieldCount);\n"
                     );
      
    }


    // The connection member is declared exactly when exclusive access is off, matching the
    // generated code that assigns and clears this.connection.
    if (descriptor.isContainerManaged () && !exclusiveAccess)
      source.append ("transient DataSourceConnection connection;\n");
    
    // For a compound key, __key caches the assembled key object and one __<name> member per key
    // property holds its value; for example, a key class with id and region gives __id and
    // __region. Otherwise a single primaryKey member is declared, typed by the key field for
    // automatic identity and by the key class otherwise.
    if (descriptor.isContainerManaged() && descriptor.getPrimaryKeyField () == null && !descriptor.isAutomaticIdentity())
    {
      source.append ("private " + descriptor.getPrimaryKeyClassName () + " __key = null;\n");

      Set fields = descriptor.getPrimaryKey().getPropertyFields ();

      for (Iterator iterator = fields.iterator (); iterator.hasNext ();)
      {
        ContainerManagedField field = (ContainerManagedField) iterator.next ();
        if(descriptor.isAutomaticIdentity() && field.getName().startsWith("<"))
          continue;
        source.append (ClassUtils.getSourceNotation (field.getType (), 0) + " __" + field.getName () + ";\n");
      }
    }
    else
      source.append ((descriptor.isAutomaticIdentity()?descriptor.getPrimaryKey().getType().getName():descriptor.getPrimaryKeyClassName()) + " primaryKey;\n");

    // trail is returned by the generated __getTrail and tested by the generated reActivate loop.
    source.append ("transient " + getName() + " trail;\n");


    if (remoteWrapper != null)
    {
      // The generated __getRemoteObject creates the remote wrapper on its first call and returns
      // the same instance afterwards.
      source.append
        (remoteWrapper.getName() + " __remoteWrapper;\n" +
         "\n" +
         remoteWrapper.getName() + " __getRemoteObject()\n" +
         "{\n" +
         "if(this.__remoteWrapper == null)\n" +
         "\tthis.__remoteWrapper = new " + remoteWrapper.getName() + "(this);\n" +
         "\n" +
         "return __remoteWrapper;\n" +
         "}\n" +
         "\n");
    }
    
    appendSerialization();
      
    // The generated constructor binds the context and the home. Only when init is true does it
    // register itself as the context's local or remote wrapper. beanName, classNmX and beanType
    // are set in every case, and beanType marks read-only BMP beans apart from other entities.
    source.append ("\npublic "+className+"(DorbevelEntityContext context, boolean init, AbstractEJBHome _myHome)\n"
                   + "{\n"
                   + "super(context, init);\n"
                   + "this.context = context;\n"
                   + "setMyHome(_myHome);\n"
                   + "if(init)\n"
                   + "{\n");
    
    if(local)
      source.append ("context.localWrapper = this;\n");
    else
      source.append ("context.remoteWrapper = this;\n");
    
    source.append ("}\n"+
                   "beanName = \""+ descriptor.getName()+"\";\n"+
                   "classNmX = \""+ className +"\";\n");
    if(descriptor.isReadOnlyBMP())
      source.append("beanType = AbstractEJBObject.BEANTYPE_BMP_READ_ONLY;\n");
    else
      source.append("beanType = AbstractEJBObject.BEANTYPE_ENTITY;\n");
    
    source.append("}\n");
    
    // The generated setPK_X copies a key object into the wrapper and, for CMP 2.0, into the
    // persistent object when one is attached. Compound keys copy each property into its __<name>
    // member and into __key, which is created on first use; other keys are stored in primaryKey.
    // The generated catch ignores any exception raised during the copy.
    source.append ("public void setPK_X (Object __pk) {\n"+
                   " try {\n");
    String pKClassNm__ = descriptor.isAutomaticIdentity()?descriptor.getPrimaryKey().getType().getName():descriptor.getPrimaryKeyClassName();
    
    if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField () == null && !descriptor.isAutomaticIdentity())
    {

      source.append("if(__key == null) __key = new " + descriptor.getPrimaryKeyClassName() + "();\n");
      
      Iterator fpkIter = descriptor.getPrimaryKey().getPropertyFields().iterator();
      while ( fpkIter.hasNext() )
      {
        ContainerManagedField field = (ContainerManagedField) fpkIter.next ();
        source.append ("__" + field.getName () + " = (("+pKClassNm__ + ") __pk)." + field.getName () + ";\n");
        if ( descriptor.isContainerManaged () && descriptor.getPrimaryKeyField () == null && !descriptor.isAutomaticIdentity())
          source.append ("__key."+field.getName () + " = (("+pKClassNm__ + ") __pk)." + field.getName () + ";\n");
      }

      // For CMP 2.0, the persistent object's key fields are updated too, but only while a context
      // and an object are attached.
      if (descriptor.isCMP2_0 ()) {
        source.append("if(context !=null && _getObject() != null) \n{\n");
        fpkIter = descriptor.getPrimaryKey().getPropertyFields ().iterator ();
        while ( fpkIter.hasNext() ) {
          ContainerManagedField field = (ContainerManagedField) fpkIter.next ();
          if(descriptor.isAutomaticIdentity() && field.getName().startsWith("<")) 
            continue;
          source.append ("_getObject()." + field.getName () + " = (("+pKClassNm__ + ") __pk)." + field.getName () + ";\n");
        }
        source.append("}\n");
      }
    }
    else   {
      source.append( "primaryKey = (" + pKClassNm__ + ") __pk;\n" );
      if (descriptor.isCMP2_0 ()) {
        // The persistent object's field is named by the key's database name for automatic identity
        // and by its field name otherwise. For a primitive key field, the unboxing call is built
        // from the lowercased type name, so int gives primaryKey.intValue() and long gives
        // primaryKey.longValue().
        String aFieldName = (descriptor.isAutomaticIdentity())?descriptor.getPrimaryKey().getDatabaseName():descriptor.getPrimaryKey().getName();

        boolean isFieldPrimitive = descriptor.getPrimaryKey().getType().isPrimitive();
        if (isFieldPrimitive) {
          source.append("if(context !=null && _getObject() != null) _getObject()." + aFieldName + " = primaryKey." + descriptor.getPrimaryKey().getType().toString().toLowerCase() + "Value() ;\n");
        } else {
          source.append("if(context !=null && _getObject() != null) _getObject()." + aFieldName + " = (" + pKClassNm__ + ") __pk;\n");
        }
      }
    }
    source.append("}\n" );
    source.append("catch(Exception e) {\n");
    source.append("}\n" ); 
    source.append("}" ); // end setPK_X
    // getPrimaryKey_X only delegates to the generated getPrimaryKey.
    source.append("\npublic Object getPrimaryKey_X ()\n{\nreturn getPrimaryKey ();\n}\n");
    
    appendMethods ();

    // The three core load methods read CMP fields from a result set and exist only for
    // container-managed beans; loadState, saveState and the lifecycle methods follow for every
    // bean.
    if (descriptor.isContainerManaged ())
    {
      appendLoadStateCoreNoPKMethod (); 
      appendLoadStateCoreNoPKWithColumnAliasMethod ();
      appendLoadStateCorePKMethod (); 
    }
    appendLoadStateMethod ();
    appendSaveStateMethod ();
    // The persistence manager writes the ejbRemove code into this class, using the home of this
    // view.
    if (descriptor.isContainerManaged ())
      persistenceManagerCompilation.appendEJBRemoveCode (source, local ? "((EntityEJBHome)context.localHome)" : "((EntityEJBHome)context.remoteHome)");
    
    addGetTrailMethod ();
    addReActivateMethod ();
    addReActivateNewMethod ();
    appendGetPrimaryKeyMethod ();
    addIsIdenticalMethod ();
    addIsRecursiveMethod ();
    appendGetObjectMethod ();

    // The finalizer is emitted only under the conditions checked in appendFinalizer.
    appendFinalizer(source);

    //track when updates to a sub object are flushed.
    appendGetDelayUpdateUntilCommit();

    // The one-to-one update method and the owner lookups are generated only when preCompile found
    // one-to-one fields.
    if (oneToOneFields != null){
      appendUpdateOneToOneMethod();
      appendOneToOneGetMasterInSlaveBean();
    }
    
    // Called after compilation of methods
    compilation.addGenerator (this);
      
    // staticDeclSource and staticFuncSource are appended last, the latter between
    // ClassCompilation's begin and end markers, and then the class is closed.
    source.append (staticDeclSource);
    ClassCompilation.addStaticFuncBgn (source);
    source.append (staticFuncSource);
    ClassCompilation.addStaticFuncEnd (source);
    
    source.append ("}\n");
    // The home, and then the remote wrapper and its home, are compiled only after this class's
    // text is complete.
    home.compile ();
    if (remoteWrapper != null)
    {
      remoteWrapper.compile();
      remoteHomeWrapper.compile();
    }

    // warn about <finder-method> tags that were never used
    List finderMethods = descriptor.getFinderMethods();
    
    // Each finder-method entry never marked used produces a warning that names the bean and the
    // method and goes both to the application log and to the server's error writer.
    for (int i=0;i<finderMethods.size();i++)
    {
      FinderMethod finder = (FinderMethod)finderMethods.get(i);
      if (!finder.isUsed())
      {
        MethodDescriptor method = finder.getMethod();
        // A null method or name prints '*'. Parameter names are listed when present, so name
        // findByCity with parameters String and int gives method name 'findByCity(String, int)';
        // without parameter names, the quote closes right after the name.
        StringBuffer message = new StringBuffer(
          "WARNING: Unused <finder-method> tag found in <entity-deployment> '"+
          descriptor.getName() + "', method name '"+
          (method==null?"*":(method.getName()==null?"*":method.getName())));
        if (method == null || method.getParameterNames() == null)
        { message.append('\''); } else
        {
          message.append("(");
          for (int x=0;x<method.getParameterNames().length;x++)
          {
            if (x>0) message.append(", ");
            message.append(method.getParameterNames()[x]);
          }
          message.append(")'");
        }
        compilation.getContainer().getApplication().log(message.toString());
        compilation.getContainer().getApplication().
          getServer().getErrorWriter().println(message.toString());
      }
    }
  }

  /**
   * Emits finalize() only for CMP beans when IIOP generation is on. It releases the context when a
   * bean is still attached and then deactivates the object.
   */
  private void appendFinalizer(ByteString out)
  {
    if ((descriptor.isContainerManaged())   
        && Compilation.iiopGen)
    {
      out.append ("protected void finalize()\n");
      out.append ("{\n");
      out.append ("    if (this.context != null && this.getEntityBean() != null)\n");
      out.append ("    {");
      out.append ("        this.releaseContext(false);\n");
      out.append ("    }\n");
      if (Compilation.iiopGen) out.append("deactivateObject();\n");
      out.append ("}\n");
    }
  }   

  /**
   * Compiles for the view this compilation generates.
   */
  public MethodCompilation compileMethod (Method method)
    throws CompilationException
  {
    return compileMethod (method, local);
  }

  /**
   * Methods declared directly on EJBObject or EJBLocalObject are handled here only for the
   * no-argument remove(), which gets a RemoveEntityBeanMethodCompilation; every other such method
   * yields null. Methods declared elsewhere get an EntityBeanMethodCompilation under their own
   * name. The interface Class objects are loaded once and kept in static members.
   */
  public MethodCompilation compileMethod (Method method, boolean local)
    throws CompilationException
  {
    Class declaringClass = method.getDeclaringClass();
    Class ejbClass;

    if (local)
    {
      if (ejbLocalObjectClass == null)
        ejbClass = ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject");
      else
        ejbClass = ejbLocalObjectClass;
    }
    else
    {
      if (ejbObjectClass == null)
        ejbClass = ejbObjectClass = classForName("javax.ejb.EJBObject");
      else
        ejbClass = ejbObjectClass;
    }

    if (declaringClass == ejbClass)
    {
      if (method.getName().equals("remove") && method.getParameterTypes().length == 0)
      {
        MethodCompilation methodWrapper = new RemoveEntityBeanMethodCompilation (this, method, local);
        methodWrapper.compile ();
        return methodWrapper;
      }
      else
        return null;
    }
    else
    {
      MethodCompilation methodWrapper = new EntityBeanMethodCompilation (this, method, method.getName(), local);
      methodWrapper.compile ();
      return methodWrapper;
    }
  }

  /**
   * The two key-first variants differ only in how they address the non-key columns: the partial
   * one by position, the non-partial one by column name.
   */
  public void appendLoadStateCorePKMethod ()
    throws CompilationException
  {
    appendLoadStateCorePKPartialMethod ();
    appendLoadStateCorePKNonPartialMethod ();
  }
  
  /**
   * The generated loadStateCorePKPartial reads a row whose leading columns are the primary key.
   * The key-reading code is generated into a throwaway buffer only to advance the TableIteration
   * past the key columns, so each field's positional read continues after them; the key value
   * itself is copied in from the wrapper.
   */
  public void appendLoadStateCorePKPartialMethod ()
    throws CompilationException
  {
    source.append
      ("// the _set passed in contained PK which, however, were parsed already\n"
       +  "public void loadStateCorePKPartial (ResultSet _set) throws java.sql.SQLException, java.io.IOException, java.lang.ClassNotFoundException, java.rmi.RemoteException {\n");

    appendCopyObjectPkFieldFromWrapper(source, "this");

    // the _set passed in contained PK which, however, were parsed already
    TableIteration getterTableIteration = getPKFromJDBCResultSet (new ByteString (2000), "key", false);

    // Fields are taken from the shared table view in its order, not from the descriptor's list.
    Iterator it = persistenceManagerCompilation.table.getFields ().iterator ();
      
    while (it.hasNext ())
    {
      ContainerManagedField field = (ContainerManagedField) it.next ();          
      appendJDBCGetterMethod (local, "this._getObject()."+field.getName(), source, false, "_set",
                              field, getterTableIteration, this, "context",false,false,null);
      
    }
          
    
    // Compound-key beans drop the cached __key and call getPrimaryKey(), so the key object is
    // rebuilt from the __<name> members.
    if (descriptor.isContainerManaged() && descriptor.getPrimaryKeyField () == null && !descriptor.isAutomaticIdentity())
    {
      source.append ("__key = null; /* 2 */\n"
                     + "getPrimaryKey();\n");
    }
    // The lazy flag should be reset since a _getObject might be called on this bean
    source.append ("this.context.setLazy(false);\n");
    
    // With a cacheable commit option, the loaded persistent object is marked k_loaded.
    if (home.beanCompilation.descriptor.commitOption.isCacheable() ) {
      source.append("this._getObject()._setState(ExtendedContainerManagedObject.State.k_loaded, false);\n");
    }
    
    source.append ("}\n\n");
  }

  /**
   * Same structure as the partial variant, but every field is read by column name.
   * appendPreLoadCMRCode calls the generated method on a related wrapper to fill that bean from
   * the same result set.
   */
  public void appendLoadStateCorePKNonPartialMethod ()
    throws CompilationException
  {
    source.append
      ("// the _set passed in contained PK which, however, were parsed already\n"
       +  "public void loadStateCorePKNonPartial (ResultSet _set) throws java.sql.SQLException, java.io.IOException, java.lang.ClassNotFoundException, java.rmi.RemoteException {\n");

    appendCopyObjectPkFieldFromWrapper(source, "this");

    // the _set passed in contained PK which, however, were parsed already
    TableIteration getterTableIteration = getPKFromJDBCResultSet (new ByteString (2000), "key", false);

    Iterator it = persistenceManagerCompilation.table.getFields ().iterator ();
      
    while (it.hasNext ())
    {
      ContainerManagedField field = (ContainerManagedField) it.next ();          
      appendJDBCGetterMethod (local, "this._getObject()."+field.getName(), source, false, "_set",
                              field, getterTableIteration, this, "context",true,false,null);
      
    }
          
    
    if (descriptor.isContainerManaged() && descriptor.getPrimaryKeyField () == null && !descriptor.isAutomaticIdentity())
    {
      source.append ("__key = null; /* 3 */\n"
                     + "getPrimaryKey();\n");
    }
    // The lazy flag should be reset since a _getObject might be called on this bean
    source.append ("this.context.setLazy(false);\n");
    
    if (home.beanCompilation.descriptor.commitOption.isCacheable() ) {
      source.append("this._getObject()._setState(ExtendedContainerManagedObject.State.k_loaded, false);\n");
    }
    
    source.append ("}\n\n");
  }
  
  /**
   * The generated loadStateCoreNoPK reads every container-managed field from a result set that
   * holds no key columns. It starts a fresh TableIteration and addresses columns by position after
   * copying the key in from the wrapper. loadState uses it unless joined unidirectional one-to-one
   * fields are present.
   */
  public void appendLoadStateCoreNoPKMethod ()
    throws CompilationException
  {
    source.append
      ("public void loadStateCoreNoPK (ResultSet _set) throws java.sql.SQLException, java.io.IOException, java.lang.ClassNotFoundException,  java.rmi.RemoteException  {\n");
    appendCopyObjectPkFieldFromWrapper(source, "this");

    // NO PK IN RESULT SET
    TableIteration getterTableIteration = new TableIteration ();

    Iterator it = descriptor.getContainerManagedFields().iterator(); 
      
    while (it.hasNext ())
    {
      ContainerManagedField field = (ContainerManagedField) it.next ();          
      appendJDBCGetterMethod (local, "this._getObject()."+field.getName(), source, false, "_set",
                              field, getterTableIteration, home.beanCompilation, "context",null);
      
    }

    // set all the oneToOne UNI-Dindirectional owner to relation fields
    it = descriptor.getContainerManagedFields().iterator(); 
    // A second pass handles each non-synthetic CMR field that is the slave side of a
    // unidirectional one-to-one relation. Its owner is fetched through the generated
    // getOneToOneOwner<peer>_<pure>(transaction), so peer name Order and pure name customer give
    // getOneToOneOwnerOrder_customer.
    while (it.hasNext ())
    {
      ContainerManagedField field = (ContainerManagedField) it.next ();          
      
      if( !field.isCMR() || !field.isOneToOne() || !field.isSlaveInUniDirectional() || field.isSynthetic())
        continue;

      Dependent dependent = field.getDependent();

      String fieldType;
      // The cast uses the dependent compilation's class name when the field has a dependent,
      // otherwise the field type in source notation.
      if(dependent != null){
        DependentCompilation dependentCompnls = compilation.getDependent(field.getDependent().getClassName());
        fieldType = dependentCompnls.getName();
      }
      else fieldType = ClassUtils.getSourceNotation(field.getType(),0);

      source.append("this._getObject()."+field.getName()
                    +" = (" + fieldType + ") getOneToOneOwner"
                    + field.getPeerName()+ "_"+field.getPureName() 
                    + "(transaction);\n");        
    }
    
    if (descriptor.isContainerManaged () && descriptor.getPrimaryKeyField () == null && !descriptor.isAutomaticIdentity())
    {
      source.append ("__key = null; /* 4 */\n"
                     + "getPrimaryKey();\n");
    }
    // The lazy flag should be reset since a _getObject might be called on this bean
    source.append ("this.context.setLazy(false);\n");
    
    if (home.beanCompilation.descriptor.commitOption.isCacheable()){
      source.append("this._getObject()._setState(ExtendedContainerManagedObject.State.k_loaded, false);\n");
    }
      
    source.append ("}\n\n");
  }

  /**
   * The generated loadStateCoreNoPKWithColumnAlias reads the row of a joined query by aliased
   * column name and skips lazy-loading fields. The alias comes from the owning entity's name; it
   * is set on the field only while its getter is generated and cleared afterwards, so other
   * generators see the plain name.
   */
  public void appendLoadStateCoreNoPKWithColumnAliasMethod ()
    throws CompilationException
  {
    
    source.append
      ("public void loadStateCoreNoPKWithColumnAlias (ResultSet _set, boolean aFlag) throws java.sql.SQLException, java.io.IOException, java.lang.ClassNotFoundException,  java.rmi.RemoteException  {\n");
    appendCopyObjectPkFieldFromWrapper(source, "this");

    // NO PK IN RESULT SET
    TableIteration getterTableIteration = new TableIteration ();
    
    ContainerManagedField field = null;
    // The local descriptor shadows the member of the same name: inside the loop it names each
    // field's owning entity, and the bean itself is reached as this.descriptor.
    EntityBeanDescriptor descriptor = null;
    // aFlag starts true and changes only at one-to-one fields, where it takes that field's
    // master-in-unidirectional setting; it is passed as the preload flag, so a later field
    // receives the value last set.
    boolean aFlag = true;

    Iterator it = this.descriptor.getContainerManagedFields().iterator(); 
      
    while (it.hasNext ())
    {
      field = (ContainerManagedField) it.next ();          

      if(field.isLazyLoading())
        continue;

      descriptor = field.getEntity();
      field.setDatabaseColumnAlias(descriptor.getName());

      if (field.isOneToOne()) aFlag = field.isMasterInUniDirectional();
      
      appendJDBCGetterMethod (local, "this._getObject()."+field.getName(), source, false, "_set",
                              field, getterTableIteration, home.beanCompilation, "context",true,aFlag,null);

      // Clearing the alias right after generation keeps it from leaking into statements and
      // getters built for other methods.
      field.setDatabaseColumnAlias(null);
    }

    // set all the oneToOne UNI-Dindirectional owner to relation fields
    it = this.descriptor.getContainerManagedFields().iterator(); 
    while (it.hasNext ())
    {
      field = (ContainerManagedField) it.next ();          
      
      if( !field.isCMR() || !field.isOneToOne() || !field.isSlaveInUniDirectional() || field.isSynthetic())
        continue;

      Dependent dependent = field.getDependent();

      String fieldType;
      if(dependent != null){
        DependentCompilation dependentCompnls = compilation.getDependent(field.getDependent().getClassName());
        fieldType = dependentCompnls.getName();
      }
      else fieldType = ClassUtils.getSourceNotation(field.getType(),0);

      source.append("this._getObject()."+field.getName()
                    +" = (" + fieldType + ") getOneToOneOwner"
                    + field.getPeerName()+ "_"+field.getPureName() 
                    + "(transaction);\n");        
    }
    
    if (this.descriptor.isContainerManaged () && this.descriptor.getPrimaryKeyField () == null && !this.descriptor.isAutomaticIdentity())
    {
      source.append ("__key = null; /* 4 */\n"
                     + "getPrimaryKey();\n");
    }
    // The lazy flag should be reset since a _getObject might be called on this bean
    source.append ("this.context.setLazy(false);\n");
    
    if (home.beanCompilation.descriptor.commitOption.isCacheable())
      source.append("this._getObject()._setState(ExtendedContainerManagedObject.State.k_loaded, false);\n");

    source.append ("}\n\n");
    
  }
  
  /**
   * Emits the cache helpers, then a one-argument loadState that delegates with _allowForUpdate
   * true, then the full loadState. For CMP beans the full method flushes pending changes, gets a
   * connection, tries the cache, runs the select, fills the object and releases the connection
   * when there is no transaction; every variant ends by calling ejbLoad on the bean once its data
   * is in place.
   */
  public void appendLoadStateMethod ()
    throws CompilationException
  {

    boolean oldMode = (descriptor.getLockingMode() == 4);
    boolean pessi = (descriptor.getLockingMode() == 1);
    
    descriptor.getIsolationSet ();
    descriptor.getIsolationLevel ();
    
    // The cache helper members and getIfValidFromCache must be in the class before the load code
    // that calls them.
    appendGetIfValidFromCache();

    source.append
      ("public void loadState(ApplicationServerTransaction transaction) " +
       "throws SQLException, ClassNotFoundException, java.io.IOException {\n" +
       "loadState(transaction, true);\n" +
       "}\n\n" );

    if (descriptor.isContainerManaged ())
    {
      // The select statement is written into a source comment of the generated class; it has no
      // effect at run time.
      source.append ("/*");
      source.append (persistenceManagerCompilation.table.getPreparedSelectStatement (true, null), true);
      source.append ("*/\n");
    }
    
    source.append
      ("public void loadState(ApplicationServerTransaction transaction, boolean _allowForUpdate) throws SQLException, ClassNotFoundException, java.io.IOException\n"+
       "{\n");
    
    source.append ("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In loadState method, transaction = \" + transaction);\n");

    if (descriptor.getValidityTimeout () > 0)
      source.append ("this.validityCheck = getCurrentTime() + " + descriptor.getValidityTimeout () + "l;\n");

    // Dirty fields are saved first, so pending changes reach the database before the reloaded row
    // would overwrite them. CMP 2.0 keeps the bits on the persistent object, other beans on the
    // wrapper.
    if (descriptor.isContainerManaged ())
    {
      // See if any dirty field exist, if so, update db
      if(cmp2_0)
        source.append("if(this.context.getObject() !=null && (this._getObject().__dirtyBSet.length() > 0)) saveState(transaction); \n" );
      else
        source.append("if(dirtyBSet.length() > 0) saveState(transaction);\n" );
      
      appendGetConnection (source);

      // get object from cache manager if cacheable
      appendGetFromCache(source);

      // sqlStatement holds the text of the statement used, so the error message can include it
      // when SQL logging is on.
      source.append ("String sqlStatement = \"\";\n");
      source.append ("try\n{\n");

      source.append ("if(com.dorbevel.server.ApplicationServer.DEBUG)  debug(\"loadState: Just obtained the connection, connection = \" + connection);\n");

      source.append ("Flag statementCached = new Flag(false);\n");
      source.append (" PreparedStatement statement = null;\n");
      // The first statement is used when updates are not allowed, when there is no transaction, or
      // when finderSFUPessimisticFlag is set; otherwise the alternative built with the last
      // argument true is used.
      source.append ("if (!_allowForUpdate || (transaction == null || finderSFUPessimisticFlag))\n{\n");
      source.append ("statement = connection.getCustomStatement(statementCached,\"");
      source.append (persistenceManagerCompilation.table.getPreparedSelectStatementOld (true, "statement",  oneToOneFields,false), true);
      // in case of UNI-one-one fields, the last string in the prepared
      // statement is already dealt with in persistenceManagerCompilation.table.getPreparedSelectStatement

      if(!persistenceManagerCompilation.table.getUniDirectionalOneToOneIsJoined(oneToOneFields)
         || persistenceManagerCompilation.table.getUniDirectionalOneToOneFields(oneToOneFields) == null)
        source.append ("\");\n");
      
      source.append ("sqlStatement = \"" +  persistenceManagerCompilation.table.getPreparedSelectStatementOld (true, null, oneToOneFields,false) +"\";\n"
                     +"}\n"
                     +"else\n"
                     +"{\n"
                     +"statement = connection.getCustomStatement(statementCached,\"");
      source.append (persistenceManagerCompilation.table.getPreparedSelectStatement   (true, "statement",  oneToOneFields,true), true);
       source.append ("sqlStatement = \""+persistenceManagerCompilation.table.getPreparedSelectStatement (true, null, oneToOneFields, true) +"\";\n"
                     +"}\n");
      // Locking mode 1 adds a query timeout in seconds, derived from the call timeout by dividing
      // by 1000, so 30000 gives setQueryTimeout(30); it applies only when
      // ApplicationServer.QUERY_TIMEOUT is on.
      if(pessi){
        source.append ("if(com.dorbevel.server.ApplicationServer.QUERY_TIMEOUT) statement.setQueryTimeout("
                       +descriptor.getCallTimeout () / 1000+");\n");
      }
      source.append ("if(com.dorbevel.server.ApplicationServer.DEBUG)  debug(\"loadState: Just got the prepared statement method, statement = \" + statement);\n");
      
      TableIteration findTableIteration = new TableIteration ();
      
      // use this.primaryKey instead of findByPrimaryKey();
      if (descriptor.getPrimaryKeyField () == null && !descriptor.isAutomaticIdentity())
      {
        Iterator iterator = descriptor.getPrimaryKey().getPropertyFields ().iterator ();

        while ( iterator.hasNext() ) 
        {
          ContainerManagedField field = (ContainerManagedField) iterator.next ();
          persistenceManagerCompilation.table.appendPreparedSet (source, false, "statement", field.getType(),findTableIteration, "__"+field.getName (), field, "context",true);
        }
      }
      else {
        persistenceManagerCompilation.table.appendPreparedSet (source, false, "statement", descriptor.getPrimaryKey().getType(),findTableIteration, ClassUtils.getConvertSource("this.primaryKey", descriptor.getPrimaryKeyClass(), descriptor.getPrimaryKey().getType()),descriptor.getPrimaryKey(), "context",true);
      } 
      // When no row comes back, the generated code closes the set, releases the connection if
      // there is no transaction, and throws NoSuchEntityException for a local view or
      // NoSuchObjectException for a remote one.
      source.append
        (
         "ResultSet set = statement.executeQuery();\n"+
         "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"loadState: executed the querry = \");\n"+
         
         "if(!set.next())\n"+
         "{\n"+
         "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"loadState: execute returned no rows  \");\n"+
         "set.close();\n"+
         "if(transaction == null)\n"+
         "{\n"+
         ""+"connection.release();\n"+
         "}\n"+
         "connection = null;\n");

      // The connection member is cleared only when it exists, that is, without exclusive write
      // access.
      if ( !descriptor.hasExclusiveWriteAccess() )
        source.append ("this.connection = null;\n");

      if (local)
        source.append("throw new javax.ejb.NoSuchEntityException(String.valueOf(this.getPrimaryKey()));\n");
      else
        source.append("throw new java.rmi.NoSuchObjectException(String.valueOf(this.getPrimaryKey()));\n");
       
      source.append ("}\n\n");

      // check if UNI-Directional OneToone field exists and is JOINED, if exists and is Joined,
      // load the data from the joined record.
      if(persistenceManagerCompilation.table.getUniDirectionalOneToOneFields(oneToOneFields)!=null
         && persistenceManagerCompilation.table.getUniDirectionalOneToOneIsJoined(oneToOneFields))
        source.append("loadStateCoreNoPKWithColumnAlias ( set, true );\n");
      else
        source.append("loadStateCoreNoPK ( set );\n");
        
      // An SQLException is rethrown as a new SQLException whose message carries the statement text
      // when SystemProperties.SQLLOG is on. The finally block releases a connection taken outside
      // a transaction.
      source.append
        ("set.close();\n"
         +"}\n"
         + "catch (java.sql.SQLException e)\n"
         +"{\n"
         +"String aMessage = null;\n"
         +"if (SystemProperties.SQLLOG) \n"
         +"{\n"
         +"aMessage = e.getMessage() +  sqlStatement;\n"
         +"}\n"
         +"else \n"
         +"{\n"
         +"aMessage = e.getMessage();\n"
         +"}\n"
         +"throw new java.sql.SQLException(\"Error loading state: \" + aMessage);\n"
         +"}\n"
         +"finally\n"
         +"{\n"
         +"if(transaction == null && connection != null)\n"
         + "{\n"
         + ""+"connection.release();\n"
         + "connection = null;\n" );

      if ( !exclusiveAccess )
        source.append ("this.connection = null;\n");

      source.append ("}\n"
                     + "}\n");
    } 
    else {
      // read only bean
      if(descriptor.isReadOnlyBMP()) appendGetFromCache(source);
      // Bean-managed beans have no row to read here: read-only BMP beans may take a cached copy,
      // and every BMP bean is marked not lazy before ejbLoad.
      source.append ("this.context.setLazy(false);\n");
    }
    
    
    // this is called after all the data is loaded successfully.
    source.append("this.context.getObject().ejbLoad();\n");
    source.append ("}\n\n");

  }

  /**
   * Emits the cache hit path, for cacheable commit options only. When the context is still lazy, a
   * valid cached clone is attached, laziness is cleared, ejbLoad runs except for read-only BMP
   * beans, and loadState returns early. On a miss, ejbActivate is called on the bean before the
   * normal load continues.
   */
  private void appendGetFromCache(ByteString source){
    if(descriptor.commitOption.isCacheable()) {
      source.append("if(context.isLazy())\n");
      source.append("{\n");
      source.append("  "+getCMPClassName()+" obj = getIfValidFromCache(connection, transaction);\n");
      source.append("  if(obj != null)\n");
      source.append("  {\n");
      source.append("      obj.__context = context;\n");
      source.append("      context.setLazy(false);\n");
    
      // if its not a read-only bean
      if(! descriptor.isReadOnlyBMP()) source.append("      this.context.getObject().ejbLoad();\n");
      
      source.append("      return;\n");
      source.append("  }\n");

      //call ejbActivate() before ejbLoad()
      appendEjbActivate(source, "this");
                      
      source.append("}\n");
     
    }
  }
  
  /**
   * Emits the connection lookup: without a transaction a connection comes from the home's data
   * source container, with one it comes from the transaction for that container. Local views use
   * the getLocalConnection variants. A NullPointerException during the lookup is printed and
   * rethrown.
   */
  private void appendGetConnection(ByteString source){
    source.append ("DataSourceConnection connection;\n"+"\n");
    source.append ("// add the try block to catch NPE seen in trade2 example\n" +
                   "try {\n");

    // With exclusive access only the local variable is set; otherwise the connection is also
    // stored in the connection member, which exists only in that case.
    if (exclusiveAccess) {
      if (local)
        source.append ("connection = transaction == null"
                     + " ? ((EntityEJBHome)getMyHome()).dataSourceContainer.getLocalConnection()"
                     + " : transaction.getLocalConnection(((EntityEJBHome)getMyHome()).dataSourceContainer);\n"
                       );
      else
        source.append ("connection = transaction == null"
                       + " ? ((EntityEJBHome)getMyHome()).dataSourceContainer.getConnection()"
                       + " : transaction.getConnection(((EntityEJBHome)getMyHome()).dataSourceContainer);\n"
                       );
    }
    else {
      source.append
        ("\nif(transaction == null)\n" +
         "{\n");

      if (local)
        source.append ("connection = this.connection = ((EntityEJBHome) getMyHome()).dataSourceContainer.getLocalConnection();\n");
      else
        source.append ("connection = this.connection = ((EntityEJBHome) getMyHome()).dataSourceContainer.getConnection();\n");
      source.append ("}\n" +
                     "else\n" +
                     "{\n");

      if (local)
        source.append ("connection = transaction.getLocalConnection(((EntityEJBHome) getMyHome()).dataSourceContainer);\n");
      else
        source.append ("connection = transaction.getConnection(((EntityEJBHome) getMyHome()).dataSourceContainer);\n");

      source.append ("}\n\n");
    }
    source.append ("// the following are for catching NPE seen under stress\n"
                   +"} catch (NullPointerException npe) {\n"
                   +   "npe.printStackTrace(System.out);\n"
                   +   "throw npe;\n"
                   +     "}\n\n");
  }

  /**
   * Emits members only for cacheable commit options or read-only BMP beans: a static cache manager
   * (the BMP one for read-only BMP, otherwise the CMP one), isCacheable(), isBMP() for read-only
   * BMP, and getIfValidFromCache, which returns a clone of the cached object for the current key
   * or null.
   */
  public void appendGetIfValidFromCache () throws CompilationException {

    CommitOptionDescriptor co = descriptor.commitOption;
    
    if (!co.isCacheable() && !descriptor.isReadOnlyBMP())
      return;


    if(descriptor.isReadOnlyBMP())
      source.append( "private static AbstractCacheManager _cacheMgr = BMPCacheManager.instance();\n");
    else
      source.append( "private static AbstractCacheManager _cacheMgr = CMPCacheManager.instance();\n");

    source.append( "public boolean isCacheable() { return true; }\n");

    if(descriptor.isReadOnlyBMP())
      source.append( "public boolean isBMP() { return "+ descriptor.isBMP()+"; }\n");
      

    source.append ("private "+getCMPClassName()+" getIfValidFromCache(DataSourceConnection connection, " +
                   "ApplicationServerTransaction transaction) " +
                   "throws SQLException, java.rmi.NoSuchObjectException\n");
    
    source.append("{\n"+
                  "    "+getCMPClassName()+" clone = ("+getCMPClassName()+") _cacheMgr.clone(getPrimaryKey(),getBeanDescriptor(), context.getObject());\n"+
                  "    if (clone != null)\n"+
                  "    {\n");

    // OCA version checking on cache hit
    if(co.useOCA() && co.getOption() == 2){      
      source.append("    "+co.getType ()+" ocn = -1;\n");
      generateOCASelectStatement(source, co, "ocn", false, "clone.");
      source.append("    if (clone."+co.getName()+" != ocn)\n"
                    + "        return null;\n"
      );
    }

    source.append
      ("        context.setObject(clone);\n");

    // A CMP clone gets the context set on its __context member, whereas a BMP clone receives it
    // through setEntityContext.
    if (descriptor.isContainerManaged()) {
      source.append
        ("        clone.__context = context;\n");
    }
    else
      source.append
        (
         "      clone.setEntityContext(context);\n" );
    
    source.append
      ("    }\n");
  
    source.append
      ("    return clone;\n"
       +"}\n");

  }
  
  /**
   * Emits code that selects the OCA version row for the current key. With doLock, the for-update
   * statement is used, the base version is bound too, and the generated code returns whether a row
   * was found. Without doLock, a missing row throws NoSuchObjectException and the version from the
   * first column is stored in ocnVar.
   */
  public void generateOCASelectStatement(ByteString source, CommitOptionDescriptor co, String ocnVar, boolean doLock, String objectString) throws CompilationException {

      source.append("com.dorbevel.server.Flag statementCached = new com.dorbevel.server.Flag(false);\n");
      source.append("PreparedStatement statement = null;\n");

      if (doLock)
      source.append("statement = connection.getCustomStatement(statementCached, \""+co.getOCASelectForUpdateStatement(descriptor)+"\");\n");
      else
      source.append("statement = connection.getCustomStatement(statementCached, \""+co.getOCASelectStatement(descriptor)+"\");\n");

      ByteString tempBuffer = new ByteString();
      TableView table = persistenceManagerCompilation.table;
      
      // The TableIteration is given the name of the generated counter, which starts at 1 as JDBC
      // parameter indexes do.
      source.append("int currentStatementPosition = 1;\n");
      TableIteration ti = new TableIteration( "currentStatementPosition" );
      String afield = descriptor.getPrimaryKey().getName();

      // Compound key parts are read from the current persistent object when not locking and from
      // objectString-prefixed fields when locking.
      if (descriptor.getPrimaryKeyField () == null && !descriptor.isAutomaticIdentity())
        {
          Iterator it = descriptor.getPrimaryKey().getPropertyFields ().iterator ();
          
          while ( it.hasNext() ) {
            ContainerManagedField field = (ContainerManagedField) it.next ();
            if (!doLock) afield = "this._getObject()."+field.getName();
            else afield = objectString + field.getName();
            table.appendPreparedSet(source, false, "statement", field.getType(), ti, afield, field, "context", true);
          }
        }
      else {
        if (!doLock) afield = "this._getObject()."+afield;
        table.appendPreparedSet (source, false, "statement", descriptor.getPrimaryKey().getType(), ti,
                                 ClassUtils.getConvertSource (afield, descriptor.getPrimaryKeyClass(),
                                                              descriptor.getPrimaryKey().getType()),
                                 descriptor.getPrimaryKey(), "context", true);
      }
      
      // The version parameter follows the key parameters and is bound as int or long according to
      // the commit option type of the field's entity.
      if (doLock)
      {
        ContainerManagedField ocafield = descriptor.commitOption.getField();

        tempBuffer.append("// ocafield: " + ocafield + "\n");

        if (ocafield != null) {
          EntityBeanDescriptor bean = ocafield.getEntity();

          if (bean.commitOption.getType().equalsIgnoreCase("int"))
            tempBuffer.append("statement.setInt(currentStatementPosition++, "+objectString+"_getBaseVersion());\n" );
          else
            tempBuffer.append("statement.setLong(currentStatementPosition++, "+objectString+"_getBaseVersion());\n" );

          source.append(tempBuffer);
        }
      }
      
      source.append("        ResultSet set = statement.executeQuery();\n");
      if (doLock)
      {
        ContainerManagedField ocafield = descriptor.commitOption.getField();

        source.append("boolean retCode = set.next();\n");
        source.append("set.close();\n");
        source.append("if(EntityCacheManager.DEBUG)\n{\n");
        source.append("if(retCode == false)\n{\n");
        source.append("System.err.println(\"Lock Failed: \" + "+ocafield.getName()+" + \" \" + "+ocafield.getName()+"Changed);\n");
        source.append("}\n");
        source.append("}\n");
        source.append("return retCode;\n");
      }
      else
      {
        source.append("        if (!set.next())\n"+
                      "        {\n"+
                      "            set.close();\n"+
                      "            throw new java.rmi.NoSuchObjectException(String.valueOf(this.getPrimaryKey()));\n"+
                      "        }\n"
                      );

        // The version variable is filled with getInt or getLong, matching the commit option's
        // declared type.
        if (co.getType().equalsIgnoreCase("int"))
          source.append(ocnVar+" = set.getInt(1);\n" );
        else
          source.append(ocnVar+" = set.getLong(1);\n" );


        source.append("        set.close();\n");
      }
   }
  
  /**
   * Convenience form that reads columns by position and turns CMR preloading off.
   */
  public static void appendJDBCGetterMethod
    (boolean _local,
     String destination,
     ByteString source,
     boolean home,
     String setName,
     ContainerManagedField field,
     TableIteration tableIteration,
     EntityBeanCompilation compilation,
     String contextName,
     ORCompilation orCompilation)
    throws CompilationException
  {
    appendJDBCGetterMethod(_local, destination, source, home, setName, field,
                           tableIteration, compilation, contextName, false,false,orCompilation);
  }
   
  /**
   * Emits code that assigns one container-managed field, read from the result set named setName,
   * to the expression destination. home tells whether the generated code runs in the home or in a
   * wrapper, tableIteration tracks column positions across calls, byName picks named over
   * positional columns, and preLoadCMRs allows a related bean to be filled from the same row.
   */
  public static void appendJDBCGetterMethod
    (boolean _local,
     String destination,
     ByteString source,
     boolean home,
     String setName,
     ContainerManagedField field,
     TableIteration tableIteration,
     EntityBeanCompilation compilation,
     String contextName,
     boolean byName,
     boolean preLoadCMRs,
     ORCompilation orCompilation)
    throws CompilationException
  {
    // the entity context is not loaded from the result set
    if (field.getType () == (entityContextClass == null ? (entityContextClass = classForName ("javax.ejb.EntityContext")) : entityContextClass))
    {
      return;
    }

    // A field with its own persistence manager is read entirely by that manager through a static
    // variable on the home class, named by getFieldPersistenceManagerReference.
    if (field.getPersistenceManager () != null)
    {
      Class type = field.getType ();

      DependentCompilation dependent = compilation.compilation.getDependent (type.getName());

      String castName = dependent == null ? ClassUtils.getSourceNotation (type, 0) : dependent.getName ();
      String varName = compilation.getFieldPersistenceManagerReference (field.getCompoundName ());
      
      // For primitive types, the manager's getPrimitive(ResultSet) is preferred when its return
      // type fits; otherwise get() is unboxed, so an int field gives dest =
      // ((Integer)Home._FIELD_PERSISTENCEMANAGER0.get(_set)).intValue().
      if (type.isPrimitive ())
      {
        boolean hasPrimitiveGetter = false;

        try {
          Method method = field.getPersistenceManager ().getClass ().getMethod ("getPrimitive", new Class[] { resultSetClass == null ? (resultSetClass = classForName ("java.sql.ResultSet")) : resultSetClass });

          if (type.isAssignableFrom (method.getReturnType ()))
            hasPrimitiveGetter = true;
        }
        catch (NoSuchMethodException e) {}

        if (hasPrimitiveGetter)
        {
          source.append (destination + " = (" + castName + ")" + compilation.home.getName () + "." + varName + ".getPrimitive(" + setName + ");\n");
        }
        else if (type == Boolean.TYPE)
          source.append (destination + " = ((Boolean)" + compilation.home.getName () + "." + varName + ".get(" + setName + ")).booleanValue();\n");
        else if (type == Byte.TYPE)
          source.append (destination + " = ((Byte)" + compilation.home.getName () + "." + varName + ".get(" + setName + ")).byteValue();\n");
        else if (type == Short.TYPE)
          source.append (destination + " = ((Short)" + compilation.home.getName () + "." + varName + ".get(" + setName + ")).shortValue();\n");
        else if (type == Character.TYPE)
          source.append (destination + " = ((Character)" + compilation.home.getName () + "." + varName + ".get(" + setName + ")).charValue();\n");
        else if (type == Integer.TYPE)
          source.append (destination + " = ((Integer)" + compilation.home.getName () + "." + varName + ".get(" + setName + ")).intValue();\n");
        else if (type == Float.TYPE)
          source.append (destination + " = ((Float)" + compilation.home.getName () + "." + varName + ".get(" + setName + ")).floatValue();\n");
        else if (type == Long.TYPE)
          source.append (destination + " = ((Long)" + compilation.home.getName () + "." + varName + ".get(" + setName + ")).longValue();\n");
        else if (type == Double.TYPE)
          source.append (destination + " = ((Double)" + compilation.home.getName () + "." + varName + ".get(" + setName + ")).doubleValue();\n");
        else
          throw new InternalError ("Unsupported type: " + type);
      }
      else
        source.append (destination + " = (" + castName + ")" + compilation.home.getName () + "." + varName + ".get(" + setName + ");\n");

      // The persistence manager handles all columns of the field itself, so
      // skip the positions of those columns in the table iteration.
      if (field.getPersistenceManager ().getColumns () != null)
      {
        // The iteration advances once per column key of the manager, so a manager covering two
        // columns moves later positional reads on by two.
        Iterator iterator = field.getPersistenceManager ().getColumns ().keySet().iterator ();
        
        while ( iterator.hasNext() )
          tableIteration.getNextPos ((String) iterator.next (), 1);
      }
   
      return;
    }
    
    try
    {
      // The persistence type selects the code shape: 4 an EJB reference, 1 a single column, 2 an
      // object built through write methods, 3 an object built through public fields, 5, 7 and 8 OR
      // wrappers, and -1 and 9 no code.
      switch (field.getPersistenceType ())
      {
        case 4:
          {
          // The referenced bean is looked up by the field's EJB reference home. When the result is
          // not an entity descriptor, the reference home is cleared and re-initialized against the
          // container, and the lookup is repeated when that succeeds.
          BeanDescriptor referencedBeanDescriptor = compilation.compilation.getContainer ().getBeanByLocation (field.getEJBReferenceHome ());

          if (!(referencedBeanDescriptor instanceof EntityBeanDescriptor))
          {
                // It's an ejb-jar.xml field, and it was not deployed the first time,
                // now it's deployed, so chase down the dependencies...
            field.setEJBReferenceHome (null);
            if (!field.initializeEJBReferenceHome (compilation.compilation.getContainer()))
            {
              appendJDBCGetterMethod( _local, destination, source, home, setName, field,
                 tableIteration, compilation, contextName, byName, false, orCompilation);
              return;
            }
            else {
              referencedBeanDescriptor = compilation.container.getBeanByLocation (field.getEJBReferenceHome ());
            }
          }

          EntityBeanDescriptor entityBeanDescriptor = (EntityBeanDescriptor) referencedBeanDescriptor;          

          // The field must be typed as the referenced entity's local or remote interface; any
          // other type fails with a CompilationException naming the field, the entity and the
          // type.
          if ((field.getType () == entityBeanDescriptor.getLocal ()) || (field.getType () == entityBeanDescriptor.getRemote ()))
          {
            ContainerManagedField orphanField = field.getEJBReferenceField ();
          
            // Synthetic reference fields produce no code here.
            if (!field.isSynthetic())
            {
              Class primaryKeyType = entityBeanDescriptor.getPrimaryKey ().getType ();
              // The generated key variable gets a unique numeric suffix from
              // ClassCompilation.getNextID, because several reference fields can be read within
              // one generated method.
              String primaryKeyVar = "primaryKey"+ClassCompilation.getNextID();
              
              // If this is a many side relation *and* propertyName is null
              // then this is an associationTable
              if (field.isPersistedToAssociationTable () && field.isOneToMany_Many())
              {
                // A many side persisted to an association table gets its key from that table
                // instead of from the current row.
                appendAssociationTableLookup(_local, destination, source, home, field, orphanField, compilation, contextName, entityBeanDescriptor);
                break;
              }
              
              // The key variable starts at the default value of the referenced key type inside a
              // try block whose catch maps a NullPointerException to a null reference.
              source.append
                (
                 "try\n"+
                 "{\n"+
                 primaryKeyType.getName () + " " + primaryKeyVar + " = " + ClassUtils.getDefaultValue (primaryKeyType) + ";\n"
                 );
              
            
              // The reference's key field is read by column name and with the same preload
              // setting.
              appendJDBCGetterMethod (_local, primaryKeyVar, source, home, setName, orphanField,tableIteration, compilation, contextName, true,preLoadCMRs,null);

              // A primitive key without the treat-zero-as-null setting tests wasNull(); otherwise
              // the key is compared with its type's default, so an int key gives a test against
              // the int default, and zero then counts as no reference.
              if (primaryKeyType.isPrimitive () && !compilation.getContainer ().getConfig ().getTreatZeroAsNull ())             
                source.append ("if(!" + setName + ".wasNull()");
              
              else
                source.append ("if(" + primaryKeyVar + " != " + ClassUtils.getDefaultValue (primaryKeyType));
            
              // For a compound reference key (persistence type 3), the first property field is
              // tested as well, in the same way.
              if ((orphanField.getPersistenceType () == 3) && !orphanField.getPropertyFields ().isEmpty ())
              {
                ContainerManagedField type = (ContainerManagedField) orphanField.getPropertyFields ().iterator ().next ();

                if (type.getType().isPrimitive () && !compilation.getContainer ().getConfig ().getTreatZeroAsNull ())
                  source.append (" && !" + setName + ".wasNull()");
              
                else
                  source.append (" && " + primaryKeyVar + "." + type.getName () + " != " + ClassUtils.getDefaultValue (type.getType()));
              }

              source.append (")\n"+
                             "{\n");
              
              // A present key resolves the peer home and fetches the peer wrapper by key; the
              // related bean is then optionally preloaded.
              genWrapperLoadWithPKey(source, home, field, destination,
                                     primaryKeyVar, primaryKeyType, entityBeanDescriptor);

              appendPreLoadCMRCode(preLoadCMRs, orCompilation, field, compilation, source, destination, 
                                   entityBeanDescriptor, primaryKeyVar,setName);
              
              source.append("}\n");
              // An absent key, or a NullPointerException raised while resolving it, leaves the
              // destination null.
              source.append("else\n"
                            + "{\n"
                            +destination+" = null;\n"
                            +"}\n");

              source.append ("}\n"+"catch(NullPointerException t)\n");
              source.append("{\n"+
                            destination+" = null;\n"+
                            "}\n"+
                            "\n");
            }
          }
          else
            throw new CompilationException (field.getName() + " cannot be an EJB reference to entity '"+entityBeanDescriptor.getName()+"', it's type must be either a local or remote interface of that entity, not: '"+field.getType().getName()+"'");
          break;
        }

        case 1:
        {
          source.append (destination);
          source.append (" = ");

          // The position is advanced on every call, even when the column is read by name, so later
          // positional reads stay aligned; for example, if getNextPos returns 3 for a float column
          // PRICE, the result is dest = _set.getFloat(3), or _set.getFloat("PRICE") when byName is
          // true.
          int pos = tableIteration.getNextPos (field.getDatabaseName (), 1);
          String databaseName = byName ? field.getDatabaseName () : String.valueOf (pos);
          String alias = field.getDatabaseColumnAlias ();

          // A column alias replaces the plain column name only for named reads.
          if (byName && alias != null)
            databaseName = field.createDatabaseColumnAlias ();

          appendJDBCGetterMethodCore (_local, source, home, setName, field,
                                      byName ? "\"" + databaseName + "\"" : databaseName, field.getType ());
          source.append (";\n");

          break;
        }

        // The value object is created with its no-argument constructor, and each property is set
        // through its JavaBean write method from a temporary variable filled recursively.
        case 2:
        {
          Iterator iterator = field.getPropertyFields ().iterator ();

          Class type = field.getType ();
          DependentCompilation dependent = compilation.compilation.getDependent (type.getName ());

          String className = dependent == null ? type.getName () : dependent.getName ();

          source.append ("{\n"+
                         destination+" = new " + className + "();\n");

          while ( iterator.hasNext() )
          {
            ContainerManagedField propertyField = (ContainerManagedField) iterator.next ();
            boolean handled = false;

            // the relation back to this bean is set from the context
            if (orCompilation != null && orCompilation.mapping.peer != null
                && orCompilation.mapping.peer.getRelation () != null
                && propertyField.getName ().equals (orCompilation.mapping.peer.getRelation ().getName ()))
            {
              // The property that points back to this bean through the OR mapping's peer relation
              // is not read from the row; it is set to the context's EJBObject.
              source.append (destination+"."+propertyField.getPropertyDescriptor ().getWriteMethod ().getName ()
                             +"(("+propertyField.getType ().getName ()+")"+contextName+".getEJBObject());\n");
              handled = true;
            }

            if (!handled)
            {
              // Temporary names get unique suffixes, because nested property fields recurse
              // through this same method.
              String tempInstanceName = "__propertyTemp"+ClassCompilation.getNextID();

              source.append (propertyField.getType ().getName () + " "+ tempInstanceName + ";\n");
              appendJDBCGetterMethod (_local, tempInstanceName, source, home, setName, propertyField, tableIteration, compilation, contextName, null);
              source.append (destination+"."+propertyField.getPropertyDescriptor ().getWriteMethod ().getName ()+"("+tempInstanceName+");\n");
            }
          }

          source.append ("}\n\n");

          break;
        }

        // Like the write-method case, except that each property is assigned directly to the public
        // field named by its field descriptor.
        case 3:
        {
          Iterator iterator = field.getPropertyFields ().iterator ();

          DependentCompilation dependent = compilation.compilation.getDependent (field.getType ().getName ());

          String className = dependent == null ? field.getType ().getName () : dependent.getName ();
          
          source.append ("{\n"+
                         destination+" = new " + className + "();\n");

          while ( iterator.hasNext() )
          {
            String tempInstanceName = "__fieldTemp"+ClassCompilation.getNextID();
                    
            ContainerManagedField propertyField = (ContainerManagedField) iterator.next ();
                    
            source.append (propertyField.getType ().getName () + " "+ tempInstanceName + ";\n");
            appendJDBCGetterMethod (_local, tempInstanceName, source, home, setName, propertyField, tableIteration, compilation, contextName,null);
            source.append (destination+"."+propertyField.getFieldDescriptor().getName()+" = "+tempInstanceName+";\n");
          }
                 
          source.append ("}\n\n");
                  
          break;
        }
                
        // An array field is filled from the OR list wrapper and copied into an array of the
        // component type. A Vector field gets an ORVector over the wrapper, and any other type
        // gets the wrapper itself.
        case 5:
        {
                // check if OR map/vector...
          if (field.getType ().isArray ())
            source.append ("{\nORList __theList = new "+ field.getORMapping ().getWrapperName () + "(context);\n" +
                           destination +" = ("+ClassUtils.getSourceNotation (field.getType (), 0)+")__theList.toArray(new "+ClassUtils.getSourceNotation (field.getType (), -1)+"[__theList.size()]);\n"+
                           "}\n"+
                           "\n");
          else if (field.getType () == (vectorClass == null ? (vectorClass = classForName ("java.util.Vector")) : vectorClass))
            source.append (destination+" = new ORVector(new " + field.getORMapping ().getWrapperName () + "("+contextName+"));\n");
          else
            source.append (destination+" = new " + field.getORMapping ().getWrapperName () + "("+contextName+");\n");

          break;
        }
            
        // Persistence types 7 and 8 assign a new OR wrapper built on the context, as
        // createORCompilation pairs them with set and collection compilations.
        case 7:
        {
          source.append (destination+" = new " + field.getORMapping ().getWrapperName () + "("+contextName+");\n");

          break;
        }
            
        case 8:
        {
          source.append (destination+" = new " + field.getORMapping ().getWrapperName () + "("+contextName+");\n");

          break;
        }
            
        // Persistence types -1 and 9 produce no read code, and any other value stops the
        // compilation.
        case -1:
        case 9:
          break;
            
        default:
          throw new CompilationException ("Unknown persistence mode: "+field.getPersistenceType ());
      }

      // OCA fields have a companion Changed flag that is cleared after the field is loaded from
      // the row.
      if (field.isOCA())
        source.append(destination+"Changed = false;\n");
    }
    catch (InstantiationException ie)
    { throw new CompilationException (ie.getMessage ()); }
  }
    
  /**
   * Emits code that resolves the peer home and fetches the related wrapper by key. In the home,
   * getHome is called on this; in a wrapper, the context's local home is used when present,
   * otherwise its remote home. The boolean argument is fixed at generation time and is true when
   * the field type is an EJBLocalObject subtype.
   */
  protected static void genWrapperLoadWithPKey(ByteString source, boolean home,
                                               ContainerManagedField field,
                                               String destination,String primaryKeyVar,
                                               Class primaryKeyType,
                                               EntityBeanDescriptor entityBeanDescriptor)    
  {
    source.append("com.dorbevel.server.ejb.EntityContainer peerHome;\n");
    
    if (home)
    {
      source.append("peerHome = ");
      source.append("(com.dorbevel.server.ejb.EntityContainer) this.getHome(\"" + field.getEJBReferenceHome () + "\", "+
                    (ejbLocalObjectClass == null ? (ejbLocalObjectClass = classForName ("javax.ejb.EJBLocalObject")) : ejbLocalObjectClass).isAssignableFrom(field.getType())+");\n");
    }
    else
    {
      source.append("if (this.context.localHome != null) {\n");
      source.append("peerHome = ");
      source.append("(com.dorbevel.server.ejb.EntityContainer) this.context.localHome.getHome(\"" + field.getEJBReferenceHome () + "\", "+
                    (ejbLocalObjectClass == null ? (ejbLocalObjectClass = classForName ("javax.ejb.EJBLocalObject")) : ejbLocalObjectClass).isAssignableFrom(field.getType())+");\n");
      source.append("} else {\n");
      source.append("peerHome = ");
      source.append("(com.dorbevel.server.ejb.EntityContainer) this.context.remoteHome.getHome(\"" + field.getEJBReferenceHome () + "\", "+
                    (ejbLocalObjectClass == null ? (ejbLocalObjectClass = classForName ("javax.ejb.EJBLocalObject")) : ejbLocalObjectClass).isAssignableFrom(field.getType())+");\n");
      source.append("}\n");
    }

    source.append(destination+ " = ("+ClassUtils.getSourceNotation (field.getType (), 0)+")"); 
      
    // The key variable is converted from the referenced key field's type to the referenced bean's
    // key class before getWrapperByPK is called.
    source.append("peerHome.getWrapperByPK(transaction, "+
                  ClassUtils.getConvertSource(primaryKeyVar, primaryKeyType, entityBeanDescriptor.getPrimaryKeyClass())+
                  ");\n");
  }


  /**
   * Emits code that fills a related bean from the same result set when preloading is on. The
   * related bean comes from the OR mapping's peer role source or from the resolved one-to-one
   * peer; for any other field, nothing is emitted.
   */
  private static void appendPreLoadCMRCode(boolean preLoadCMRs, 
                                           ORCompilation orCompilation,
                                           ContainerManagedField field,
                                           EntityBeanCompilation compilation,
                                           ByteString source,
                                           String destination,
                                           EntityBeanDescriptor entityBeanDescriptor,
                                           String primaryKeyVar,
                                           String setName) 
    throws CompilationException
  {
    
    if(!preLoadCMRs) return;
    
    String cmrBeanName;
      
    if (orCompilation != null)
      cmrBeanName = orCompilation.mapping.peer.getRoleSource().getName() ;
    else if (field.isOneToOne()) 
      cmrBeanName = field.getPeer().getRelation().getResolved().getEntity().getName();
    else return;

    // The related bean's compilation supplies the wrapper class name for the cast.
    EntityBeanCompilation cmrCompilation = (EntityBeanCompilation) compilation.compilation.getCompilation (cmrBeanName);
    String wrapperClass = cmrCompilation.className;

    String wrapperVar = "wrapper" + ClassCompilation.getNextID();
    source.append(wrapperClass + " " + wrapperVar + " = (" 
                  + wrapperClass + ") "
                  + destination + ";\n");
      
    // Without an OR compilation, the generated check uses the aFlag parameter of the enclosing
    // generated method; with one, it is always true.
    String aFlag = orCompilation == null ? "aFlag" : "true";

    // Preloading runs only when the related wrapper has a context and an object and is still lazy,
    // so a bean already loaded is not read twice.
    source.append("if ( " + wrapperVar + ".context != null && "+ wrapperVar +".context.getObject() != null && "
                  + wrapperVar + ".context.isLazy () && " + aFlag + " ) {\n");


    // A joined master in a unidirectional one-to-one relation is filled by the alias-reading
    // method with aFlag set false, so the related bean does not in turn preload its own relations;
    // any other case uses the named key-first method.
    if (field.isOneToOne() && field.isMasterInUniDirectional() 
        && field.getOneToOneOption().isJoined()) {
      source.append( "aFlag = false;\n");
      source.append( wrapperVar + ".loadStateCoreNoPKWithColumnAlias (  " +
                     setName + ", aFlag);\n" );
    } else {
      source.append( wrapperVar + ".loadStateCorePKNonPartial ( " +
                     setName + " );\n");
    }// end oneToOne JOINED
          
    // ejbLoad runs on the related bean once its fields are set, as loadState does for this bean.
    source.append(wrapperVar + ".context.getObject().ejbLoad();\n");
    source.append("}");
  }
  
  // one-to-many association table (key -> value)
  // In which case DomainBeanClass side is the 'many' (value) side
  public static void appendAssociationTableLookup (boolean local,
                                                   String primaryKeyVariable,                                            
                                                   ByteString source,
                                                   boolean home,
                                                   ContainerManagedField oneSideField,
                                                   ContainerManagedField ejbReferenceField,
                                                   EntityBeanCompilation compilation,
                                                   String contextName,
                                                   EntityBeanDescriptor entityBeanDescriptor)
    throws CompilationException
  {
    // Builds a lookup on the association table of a one-to-many relation: the row whose value
    // column matches this bean gives the key of the one side, which is read into
    // primaryKeyVariable.
    ContainerManagedField manySideField = oneSideField.getPeer().getRelation().getResolved();
    
    ORMapping manySideORMapping = manySideField.getORMapping();
    
    Table assocTable = compilation.compilation.getTable(manySideORMapping);
    
    // The value field forms the where clause and the key field the select list.
    SortedSet fieldsForWhereClause = new TreeSet();
    Set fieldsForSelectClause = new ArraySet();
    
    fieldsForWhereClause.add(manySideORMapping.getValueField());
    fieldsForSelectClause.add(manySideORMapping.getKeyField());
    
    // This is kind of a hack to work around the fact that BeanTable and TableView
    // use ContainerManagedField (field.getPropertyFields) to aggregate more than one
    // column per property (container managed field), whereas OROneToMany may translate
    // a single multi-property many-relation into multiple entries in the one-to-many 
    // association table
    ContainerManagedField artificialPrimaryKey = new ContainerManagedField(null,entityBeanDescriptor, "");

    // The artificial key holds the value field as its only property and uses persistence type 3,
    // so the table view treats it as a compound key for its where clause.
    artificialPrimaryKey.setProperties(fieldsForWhereClause);
    artificialPrimaryKey.setPersistenceType(3);
    
    // The view over the association table is not a bean table view (false) and is bound to this
    // compilation's container and schema.
    TableView tableView = new TableView(assocTable, artificialPrimaryKey, fieldsForSelectClause, false, compilation);
    tableView.setEnvironment(compilation.getContainer(), compilation.getSchema());
    
    String assocTableSelect = tableView.getPreparedSelectStatement(false,null);
    // The generated code picks the local home when present, otherwise the remote one, and takes
    // the connection from the current transaction or from the home's data source container.
    source.append("/*" + assocTableSelect + "*/\n" +
                  "try\n" +
                  "{\n" +
                  "EntityEJBHome theHome = (context.localHome==null) " +
                  "  ? (EntityEJBHome)context.remoteHome " +
                  "  : (EntityEJBHome)context.localHome;\n" + 
                  "ThreadState state = ThreadState.getCurrentState();\n" +
                  "ApplicationServerTransaction transaction = state.transaction;\n" + 
                  "DataSourceConnection connection = state.transaction == null " + 
                  "  ? theHome.dataSourceContainer.getConnection() " +
                  "  : state.transaction.getConnection(theHome.dataSourceContainer);\n" + 
                  
                  "ResultSet assocTableSet = null;\n" 
                  );
    
    source.append(
                  "try\n{\n" +
                  "Flag statementCached = new Flag(false);\n" +
                  " PreparedStatement statement = connection.getCustomStatement(statementCached,"
                  );
    source.append("\"");
    source.append(assocTableSelect,true);
    source.append("\");\n");
    // The value parameter is bound from this, the wrapper whose relation is being read.
    tableView.appendPreparedSet(source, home, "statement", manySideORMapping.getValueField().getType(), new TableIteration(), "this", manySideORMapping.getValueField(), contextName,true);
    source.append(
                  "assocTableSet = statement.executeQuery();\n" +
                  "if( assocTableSet.next() )\n" +
                  "{\n"
                  );
    // Only the first matching row is read; when no row matches, the variable keeps the value it
    // had before.
    appendJDBCGetterMethod(local,primaryKeyVariable, source, home, "assocTableSet", manySideORMapping.getKeyField(), new TableIteration(),compilation, contextName,null);

    // An SQLException is logged through the home, the transaction is rolled back and an
    // EJBException is thrown. The finally block closes the set and releases a connection taken
    // outside a transaction.
    source.append(
                  "}\n" +
                  "}\n" +
                  "catch(SQLException sqle)\n" +
                  "{\n" +
                  "if (context.localHome != null)\n" +
                  "context.localHome.log(\"Database Error\", sqle);\n" +
                  "else\n" +
                  "context.remoteHome.log(\"Database Error\", sqle);\n" +
                  BeanMethodCompilation.getRollbackTransaction("\"Database error: \" + sqle","sqle","ThreadState.getCurrentState().transaction","context.") +
                  "throw new javax.ejb.EJBException(\"Database error: \" + sqle.getMessage(), sqle);\n" +
                  "}\n"
                  );
    source.append(
                  "finally\n" +
                  "{\n" +
                  "if(assocTableSet != null) assocTableSet.close();\n" +
                  "if(state.transaction == null && connection != null)\n" +
                  "connection.release();\n" +
                  "}\n"
                  );
    // Remote and other exceptions from the whole lookup are wrapped in EJBException.
    source.append("}\n" +
                  "catch(java.rmi.RemoteException re)\n" +
                  "{\n" +
                  "throw new javax.ejb.EJBException(re);\n" +
                  "}\n" +
                  "catch(java.lang.Exception ge)\n" +
                  "{\n" +
                  "throw new javax.ejb.EJBException(ge);\n" +
                  "}\n\n"
                  );
  }
  
  /**
   * Emits one read expression for a column of the given type. Most branches open a call that is
   * closed at the end with databaseName and a parenthesis, so an int column at position 3 gives
   * _set.getInt(3). Branches that set wasObject emit the complete expression themselves.
   */
  public static void appendJDBCGetterMethodCore
    (boolean local,
     ByteString source,
     boolean home,
     String setName,
     ContainerManagedField field,
     String databaseName,
     Class propertyType)
  {
    boolean wasObject = false;

    if (propertyType == Integer.TYPE)
      source.append (setName + ".getInt(");
    else if (propertyType == Character.TYPE)
    {
      // Primitive char has no matching ResultSet getter, so EJBUtils.getChar is used with the
      // column.
      source.append ("com.dorbevel.server.ejb.EJBUtils.getChar(" + setName + ", " + databaseName + ")");
      wasObject = true;
    }
    else if (propertyType == Short.TYPE)
      source.append (setName + ".getShort(");
    else if (propertyType == Long.TYPE)
      source.append (setName + ".getLong(");
    else if (propertyType == Float.TYPE)
      source.append (setName + ".getFloat(");
    else if (propertyType == Double.TYPE)
      source.append (setName + ".getDouble(");
    else if (propertyType == Byte.TYPE)
      source.append (setName + ".getByte(");
    else if (propertyType == Boolean.TYPE)
      source.append (setName + ".getBoolean(");
    else if (propertyType == (stringClass == null ? (stringClass = classForName ("java.lang.String")) : stringClass))
    {
      // A String field whose column type is CLOB is read through EJBUtils.clobToString; otherwise
      // getString is used.
      if(field.getColumnType() == null)
        source.append (setName + ".getString(");
      else {
        if(field.getColumnType().equalsIgnoreCase("CLOB"))
          source.append ("EJBUtils.clobToString(" + setName+",");
        else 
          source.append (setName + ".getString(");
      }
    }
    else if (propertyType == (dateClass == null ? (dateClass = classForName ("java.util.Date")) : dateClass))
    {
      // cmp 2.0 support:
      source.append ("com.dorbevel.util.ObjectUtils.toDate("+setName+".getTimestamp("+databaseName+"))");
      // java.util.Date, InternetAddress, Locale and BigInteger are converted by ObjectUtils from a
      // timestamp or string column.
      wasObject = true;
    }
    else if (propertyType == (internetAddressClass == null ? (internetAddressClass = classForName ("javax.mail.internet.InternetAddress")) : internetAddressClass))
    {
      source.append ("com.dorbevel.util.ObjectUtils.toInternetAddress("+ setName + ".getString("+databaseName+"))");
      wasObject = true;
    }
    else if (propertyType == (sqlDateClass == null ? (sqlDateClass = classForName ("java.sql.Date")) : sqlDateClass))
      source.append (setName + ".getDate(");
    else if (propertyType == (timestampClass == null ? (timestampClass = classForName ("java.sql.Timestamp")) : timestampClass))
      source.append (setName + ".getTimestamp(");
    else if (propertyType == (sqlTimeClass == null ? (sqlTimeClass = classForName ("java.sql.Time")) : sqlTimeClass))
      source.append (setName + ".getTime(");
    else if (propertyType == (bigDecimalClass == null ? (bigDecimalClass = classForName ("java.math.BigDecimal")) : bigDecimalClass))
      source.append (setName + ".getBigDecimal(");
    else if (propertyType == (blobClass == null ? (blobClass = classForName ("java.sql.Blob")) : blobClass))
      source.append (setName + ".getBlob(");
    else if (propertyType == (clobClass == null ? (clobClass = classForName ("java.sql.Clob")) : clobClass))
      source.append (setName + ".getClob(");
    else if (propertyType == (localeClass == null ? (localeClass = classForName ("java.util.Locale")) : localeClass))
    {
        // cmp 2.0 support:  
      source.append ("com.dorbevel.util.ObjectUtils.toLocale("+setName+".getString("+databaseName+"))" );
      wasObject = true;
    }
    else if (propertyType == (bigIntegerClass == null ? (bigIntegerClass = classForName ("java.math.BigInteger")) : bigIntegerClass))
    {
      source.append ("com.dorbevel.util.ObjectUtils.toBigInteger("+ setName+".getString("+databaseName+"))");
      wasObject = true;
    }
    else if (propertyType == (integerClass == null ? (integerClass = classForName ("java.lang.Integer")) : integerClass))
      source.append ("EJBUtils.getInteger(" + setName + ", ");
    else if (propertyType == (characterClass == null ? (characterClass = classForName ("java.lang.Character")) : characterClass))
      source.append ("EJBUtils.getCharacter(" + setName + ", ");
    else if (propertyType == (shortClass == null ? (shortClass = classForName ("java.lang.Short")) : shortClass))
      source.append ("EJBUtils.getShort(" + setName + ", ");
    else if (propertyType == (longClass == null ? (longClass = classForName ("java.lang.Long")) : longClass))
      source.append ("EJBUtils.getLong(" + setName + ", ");
    else if (propertyType == (floatClass == null ? (floatClass = classForName ("java.lang.Float")) : floatClass))
      source.append ("EJBUtils.getFloat(" + setName + ", ");
    else if (propertyType == (doubleClass == null ? (doubleClass = classForName ("java.lang.Double")) : doubleClass))
      source.append ("EJBUtils.getDouble(" + setName + ", ");
    else if (propertyType == (byteClass == null ? (byteClass = classForName ("java.lang.Byte")) : byteClass))
      source.append ("EJBUtils.getByte(" + setName + ", ");
    else if (propertyType == (booleanClass == null ? (booleanClass = classForName ("java.lang.Boolean")) : booleanClass))
      source.append ("EJBUtils.getBoolean(" + setName + ", ");
        
    else if (propertyType == (byteArrayClass == null ? (byteArrayClass = classForName ("[B")) : byteArrayClass))
    {
      // byte[] reads a BLOB column through blobToByteArray and other columns through the binary
      // stream; char[] does the same with CLOB and the character stream.
      if(field.getColumnType() != null && field.getColumnType().equalsIgnoreCase("BLOB")) {
        source.append("EJBUtils.blobToByteArray(" + setName+",");
      }else {
        source.append ("EJBUtils.getContent(" + setName + ".getBinaryStream(" + databaseName + "))");
        wasObject = true;
      }
    }
    
    else if (propertyType == (charArrayClass == null ? (charArrayClass = classForName ("[C")) : charArrayClass))
    {
      if(field.getColumnType() != null && field.getColumnType().equalsIgnoreCase("CLOB")) {
        source.append("EJBUtils.clobToCharArray(" + setName +",");
      } else {
        source.append ("EJBUtils.getContent(" + setName + ".getCharacterStream(" + databaseName + "))");
        wasObject = true;
      }
    }
    else
    {
      // Any other type is deserialized from the column's binary stream using the home: this when
      // generated into the home, otherwise the context's local or remote home.
      if (local)
        source.append ("("+ClassUtils.getSourceNotation (propertyType, 0)+")com.dorbevel.server.ejb.EntityEJBObject.deSerialize("+(home ? "this" : "this.context.localHome")+", "+setName+".getBinaryStream(" + databaseName + "))");
      else
        source.append ("("+ClassUtils.getSourceNotation (propertyType, 0)+")com.dorbevel.server.ejb.EntityEJBObject.deSerialize("+(home ? "this" : "this.context.remoteHome")+", "+setName+".getBinaryStream(" + databaseName + "))");
        
      wasObject = true;
    }

    // Only open calls still need the column argument and the closing parenthesis.
    if (!wasObject)
      source.append (databaseName + ")");
  }

  /**
   * Emits saveState and updateFieldsBeforeLoadState. saveState calls ejbStore, writes the dirty
   * columns unless nothing is dirty, and always ends with stateChanged.
   * updateFieldsBeforeLoadState writes dirty columns using the thread's current transaction and is
   * called from the generated one-to-one update code.
   */
  public void appendSaveStateMethod ()
    throws CompilationException
  {
    boolean oldMode = (descriptor.getLockingMode() == 4);
    boolean onlyUpdateEffected = descriptor.getUpdateOnlyAffected ();
    boolean forceUpdate = descriptor.getForceUpdate ();
    String quickHome = local ? "((EntityEJBHome)context.localHome)" : "((EntityEJBHome)context.remoteHome)";
     
    boolean generateSaveFieldsCode = true;    
    
    // Store code is skipped for a CMP bean whose table view has no updatable columns and which has
    // no OR mapping.
    if ( descriptor.isContainerManaged()
         && (persistenceManagerCompilation.table.getFieldCount (false) == 0) 
         && (!containsORMapping ) )
    {
      generateSaveFieldsCode = false;
    }

    // The update statement is written into a source comment of the generated class.
    if (descriptor.isContainerManaged()
        && persistenceManagerCompilation.table.getFieldCount (false) > 0)
    {
      source.append ("// "); 
      source.append (persistenceManagerCompilation.table.getPreparedUpdateStatement(true), true);
      source.append ("\n");
    }

    source.append ("public void saveState(ApplicationServerTransaction transaction) throws java.rmi.RemoteException\n");

    // nothing to save for a read-only BMP bean
    if (!this.getEntityBeanDescriptor().isContainerManaged() && this.getEntityBeanDescriptor().getLockingMode() == 3) {
      // A bean-managed bean with locking mode 3 gets a saveState that returns at once.
      source.append( "{\n"
                     +"return;\n"
                     +    "}\n");
      return;
    }
    
    // The generated guards return when there is no context, when the context is still lazy,
    // meaning the state was never loaded, or when no bean object is attached.
    source.append( "{\n"
                   +"if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In saveState method, transaction = \" + transaction);\n" 
                   + "// isLazy is true only when wrapper acquired from getWrapperByPK and loadState is not invoked.\n"
                   + "if (this.context == null) return;\n"
                   + "if (this.context.isLazy()) return;\n"
                   + "if(this.context.getObject() == null) return;\n" );
    
    // With isModified, ejbStore runs only when the bean reports a change, and then every column is
    // marked dirty, because the bean gives no per-field information; for example, fieldCountTot 3
    // sets bits 0, 1 and 2.
    if(this.hasIsModifiedMethod) {
      
      source.append("if(((" + getCMPClassName() + ")this.context.getObject()).isModified())\n"
                    + "{\n"
                    + "this.context.getObject().ejbStore();\n");
      
      if (descriptor.isContainerManaged()){
        int fieldCountTot = persistenceManagerCompilation.table.getFieldCount (true); // true means ALL
        source.append("int fieldCountTot = "+fieldCountTot+" ;\n");
                    if (cmp2_0) {
                    source.append("\n int iSet = 0; \n"+
                    "   while (iSet < fieldCountTot) \n"+
                    "   { \n"+
                    "     this._getObject().__dirtyBSet.set(iSet) ; \n"+
                    "     iSet++ ; \n"+
                    "   }\n");
                    } else {
                    source.append("\n   int iSet = 0;\n"+
                    "   while (iSet < fieldCountTot) \n"+
                    "   { \n"+
                    "     this.dirtyBSet.set(iSet) ; \n"+
                    "     iSet++ ; \n"+
                    "   }\n");
                    }
      }
      source.append     ("}\n\n");
    } 
    //if there is no isModified method in the bean,
    // just call ejbStore and update db.
    else {
      //call ejbStore() before saveState
      source.append("this.context.getObject().ejbStore();\n\n");
    }


    if (descriptor.isContainerManaged())
    {
      // Unless forceUpdate is set, the method returns when no dirty bit is set, as BitSet.length()
      // is zero only for an empty set, which avoids a pointless update.
      if (!forceUpdate)
      {
        // it order to avoid an horrendously slow update, check if there really is
        // something to store...
        if (cmp2_0) {
          source.append( "if(this._getObject().__dirtyBSet.length() == 0)\n" +
                         "\treturn;\n\n");
        } else {
          source.append( "if(this.dirtyBSet.length() == 0)\n" +
                         "\treturn;\n\n");
        }
      }

      // Changes to a bean whose home reports locking mode 3 are rejected with
      // UnsupportedOperationException.
      if(local)
        source.append("if(context.localHome.getLockingMode() == 3)\n");
      else
        source.append("if(context.remoteHome.getLockingMode() == 3)\n");
      
      
      source.append
         ("  throw new java.lang.UnsupportedOperationException(\"You are not supposed to change anything in a read-only bean\");\n\n");
    }
    
    // use a local dirtyBSet if no isModified() method is defined.
    if (!hasIsModifiedMethod && descriptor.isContainerManaged() ) {
      // The dirty set is copied into a local dirtyBSet for the store code and the shared set is
      // cleared by repeatedly clearing its highest bit; for bits {1, 4}, length() gives 5 so bit 4
      // is cleared, then 2 so bit 1 is cleared, then 0 ends the loop.
      if (cmp2_0) source.append("\nBitSet dirtyBSet = (BitSet)this._getObject().__dirtyBSet.clone();\n" +
                                "int i ; \n"+
                                "   while ((i = this._getObject().__dirtyBSet.length()) !=0) \n"+
                                "   { \n"+
                                "     this._getObject().__dirtyBSet.clear(i-1) ; \n"+
                                "   }\n");
      else source.append("\nBitSet dirtyBSet = (BitSet)this.dirtyBSet.clone();\n" +
                         "int i ; \n"+
                         "   while ((i = this.dirtyBSet.length()) !=0) \n"+
                         "   { \n"+
                         "     this.dirtyBSet.clear(i-1) ; \n"+
                         "   }\n");
    }
      
    if (generateSaveFieldsCode && descriptor.isContainerManaged ())
    {
      Vector _lobVariables = new Vector ();
      StringBuffer sb = new StringBuffer("");

      // LOB variables declared by the persistence manager are collected so the store code can
      // refer to them.
      persistenceManagerCompilation.appendLOBDeclareCode(sb, _lobVariables);
      source.append(sb.toString());

      ByteString fieldStoreCode = new ByteString(); 

      // Store code goes into a separate buffer, and the connection, try and catch are emitted only
      // when appendEJBStoreCode reports that it produced any code.
      if(persistenceManagerCompilation.appendEJBStoreCode(fieldStoreCode, onlyUpdateEffected,_lobVariables)){

        if (local)
          source.append("DataSourceConnection connection = transaction == null ? ((EntityEJBHome)context.localHome).dataSourceContainer.getLocalConnection() : transaction.getLocalConnection(((EntityEJBHome)context.localHome).dataSourceContainer);\n");
        else
          source.append("DataSourceConnection connection = transaction == null ? ((EntityEJBHome)context.remoteHome).dataSourceContainer.getConnection() : transaction.getConnection(((EntityEJBHome)context.remoteHome).dataSourceContainer);\n");
    
        source.append ("String sqlStatement = \"\";");
        source.append
          (
           "\ntry\n"+
           "{\n");
        // After storing, a connection taken outside a transaction is released and the connection
        // member, when it exists, is cleared.
        source.append (fieldStoreCode);

        source.append
          ( "if(transaction == null)\n"+
            "{\n"+
            "connection.release();\n"+
            "connection = null;\n");
      
        if ( !descriptor.hasExclusiveWriteAccess() )
          source.append ("this.connection = null;\n");
      
        source.append ("}\n"+
                       "}\n"+
                       
                       "catch(SQLException e)\n"+
                       "{\n");
                                                                                                                                       
        // An SQLException during the store becomes a RemoteException. Without a transaction the
        // connection is released before the exception is thrown.
        source.append ("if(transaction == null && connection != null)\n"+
                       "{\n"+
                       "connection.release();\n"+
                       "connection = null;\n"+
                       "}\n");
        // An SQLException during the store becomes a RemoteException carrying the original cause.
        source.append ("throw new java.rmi.RemoteException( \"SQLException in update\", e );\n");
         
        source.append ("}\n");
      }
    }
    // stateChanged(transaction) closes every generated saveState body except the read-only BMP
    // one.
    source.append ("stateChanged(transaction);\n\n" +
                   "}\n");

    // The generated updateFieldsBeforeLoadState repeats the dirty check, the read-only check and
    // the dirty set snapshot of saveState without calling ejbStore.
    source.append("public void updateFieldsBeforeLoadState() \n"+
                  "{\n"+
                  "String sqlStatement = \"\";\n" +
                  "DataSourceConnection connection = null;\n" +
                  "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In insertCMR method, transaction = \" + transaction);\n" +
                  "if(this.context == null) return;\n" + 
                  "if(this.context.getObject() == null) return;\n");

        
    if (descriptor.isContainerManaged())
      {
        if (!forceUpdate)
          {
            // it order to avoid an horrendously slow update, check if there really is
            // something to store...
            if (cmp2_0) {
              source.append
                ( "if(this._getObject().__dirtyBSet.length() == 0)\n" +
                  "\treturn;\n\n");
            } else {
              source.append
                ( "if(this.dirtyBSet.length() == 0)\n" +
                  "\treturn;\n\n");
            }
          }

        source.append("if (" + quickHome + ".getLockingMode() == " + 3 + ")\n" +
                      
                      "  throw new java.lang.UnsupportedOperationException(\"You are not supposed to change anything in a read-only bean\");\n" +
                      "\n");
      }
            
    if (!hasIsModifiedMethod && descriptor.isContainerManaged () ){
      if (cmp2_0) source.append("\nBitSet dirtyBSet = (BitSet)_getObject().__dirtyBSet.clone();\n" +
                  "int i ; \n"+
                  "   while ((i = this._getObject().__dirtyBSet.length()) !=0) \n"+
                  "   { \n"+
                  "     this._getObject().__dirtyBSet.clear(i-1) ; \n"+
                  "   }\n");
      else source.append("\nBitSet dirtyBSet = (BitSet)this.dirtyBSet.clone();\n" +
                         "int i ; \n"+
                         "   while ((i = this.dirtyBSet.length()) !=0) \n"+
                         "   { \n"+
                         "     this.dirtyBSet.clear(i-1) ; \n"+
                         "   }\n");
    }

    if (generateSaveFieldsCode && descriptor.isContainerManaged())
      {
        Vector _lobVariables = new Vector ();
        StringBuffer sb = new StringBuffer("");
        
        persistenceManagerCompilation.appendLOBDeclareCode(sb, _lobVariables);
        source.append(sb.toString());
        
        ByteString fieldStoreCode = new ByteString(); 
        
        if(persistenceManagerCompilation.appendEJBStoreCode(fieldStoreCode, onlyUpdateEffected,_lobVariables)){
          // The transaction is taken from ThreadState, because this method has no transaction
          // parameter.
          source.append ("ApplicationServerTransaction transaction=ThreadState.getCurrentState().transaction;\n");
          
          // For remote views, a RemoteException while getting the connection is printed and not
          // rethrown.
          if(!local) source.append("try{\n");
          source.append("connection = transaction == null "
                       +"? "+quickHome+".dataSourceContainer.get"+ (local?"Local":"")+"Connection() "
                       +": transaction.get"+(local?"Local":"")+"Connection("+quickHome+".dataSourceContainer);\n");
          if(!local)
            source.append("}catch(java.rmi.RemoteException re){\nre.printStackTrace();\n}\n");
                      
          source.append
            (
             "try\n"+
             "{\n");
          source.append (fieldStoreCode);
          
          // An SQLException becomes an EJBException, with the statement text added when
          // SystemProperties.SQLLOG is on; the finally block releases a connection taken outside a
          // transaction.
          source.append
            ("}\n"
             + "catch(SQLException e)\n"
             +"{\n"
             +"String aMessage = null;\n"
             +"if (SystemProperties.SQLLOG) \n"
             +"{\n"
             +"aMessage = e.getMessage() +  sqlStatement;\n"
             +"}\n"
             +"else \n"
             +"{\n"
             +"aMessage = e.getMessage();\n"
             +"}\n"
             + "throw new EJBException(\"Error saving state: \" + aMessage);\n"
             + "}\n" );
          
          source.append ("finally\n"
                         + "{\n"
                         + "if(transaction == null && connection != null)\n"
                         + "{\n"
                         + "connection.release();\n"
                         + "connection = null;\n"
                         + "}\n"
                         + "}\n" );
        }// end if
      }
      
    source.append ("}\n");
  }
  
  /**
   * The generated getPrimaryKey returns the cached key for compound keys and primaryKey otherwise,
   * calling EJBUtils.throwGetPrimaryKeyInEJBCreateException when the key has not been set.
   */
  public void appendGetPrimaryKeyMethod ()
  {
    source.append
       ("\npublic Object getPrimaryKey()\n"+
        "{\n");

    // For a compound key, __key is assembled on first use. The throw happens only when every
    // __<name> member still equals its type's default, so for fields id and name the test reads
    // __id == default && __name == default; the members are then copied into a new key object that
    // becomes __key.
    if (descriptor.isContainerManaged() && descriptor.getPrimaryKeyField () == null && !descriptor.isAutomaticIdentity())
    {
      boolean first = true;

      Iterator iterator = descriptor.getPrimaryKey().getPropertyFields ().iterator ();

      ByteString fillSource = new ByteString (100);

      source.append("if(__key == null) {\n");
      
      source.append (descriptor.getPrimaryKeyClassName () + " __tempkey = new " + descriptor.getPrimaryKeyClassName () + "();\n");

      source.append ("if(");

      while ( iterator.hasNext() )
        {
          ContainerManagedField field = (ContainerManagedField) iterator.next ();
          
          if (!first)
            source.append (" && ");
          
          
          // fillSource collects the member-to-key assignments while the condition is being built,
          // so both come out in the same field order.
          source.append ("__" + field.getName () + " == " + ClassUtils.getDefaultValue (field.getType ()));
          
          fillSource.append ("__tempkey."+field.getName () + " = __" + field.getName () + ";\n");
          
          first = false;
        }
      
      source.append
        (") com.dorbevel.server.ejb.EJBUtils.throwGetPrimaryKeyInEJBCreateException();\n"+
         descriptor.getPrimaryKeyClassName () + " key = new " + descriptor.getPrimaryKeyClassName () + "();\n");
                
      source.append (fillSource);
      
      source.append ("__key = __tempkey;\n");

      source.append("}\n");
      
      source.append ("return this.__key;\n");
    }
    else
      source.append
        ("if(this.primaryKey == null) com.dorbevel.server.ejb.EJBUtils.throwGetPrimaryKeyInEJBCreateException();\n"+

         "return this.primaryKey;\n");
    source.append
        ("}\n\n");
  }
    
  /**
   * Throws an exception if the primary key class is not found or not specified.
   */
  public void checkPrimaryKeyIntegrity() 
    throws CompilationException
  {
    // Only the existence of the key class is checked, not its fields.
    Class primaryKeyClass = descriptor.getPrimaryKeyClass(); 
    if ( primaryKeyClass == null)
      throw new CompilationException("PrimaryKey class not found/specified" );
  }
  
  public void addGetTrailMethod ()
  {
    // __getTrail exposes the trail member, which reActivate checks before creating a context.
    source.append
      ("\npublic com.dorbevel.server.ejb.EntityEJBObject __getTrail()\n"+
       "{\n"+
       "return this.trail;\n"+
       "}\n");
  }
  
  /**
   * The generated reActivate sets the thread's context container to this view's home and restores
   * the previous one in finally. While there is no trail and no bean object, a context is obtained
   * from the home, registered with this wrapper and bound.
   */
  public void addReActivateMethod ()
  {
    String quickHome = local ? "((EntityEJBHome)context.localHome)" : "((EntityEJBHome)context.remoteHome)";
    String qqHome = local ? "context.localHome" : "context.remoteHome";

    boolean oldMode = (descriptor.getLockingMode() == 4);
    
    source.append
       ("protected void reActivate()"+(local ? "" : " throws java.rmi.RemoteException")+"\n"+

        "{\n"+
        
        "\n"+
        
        "ThreadState state = ThreadState.getCurrentState();\n"+
        "ContextContainer previousContainer = state.contextContainer;\n"+
        
        "try\n"+
        
        "{\n"+
        
        "state.contextContainer = this."+qqHome+";\n"+

        "while(this.trail == null && this.context.getObject() == null)\n"+
        "{\n"+
        
        "if(this.trail != null)\n"+
        
        "{\n"+
        
        "boolean recursiveCall = this.trail.startCall" + (local ? "Local" : "") + "(state, " + descriptor.getCallTimeout () + "l, true);\n"+
        
        "}\n"+
        
        "else\n"+
        
        "{\n");

    // With exclusive write access, the entity is looked up through findExistingEntity, and a
    // FinderException becomes NoSuchEntityException for this key.
    if (descriptor.hasExclusiveWriteAccess ())
        source.append ("try\n{\n");

    source.append
       ("DorbevelEntityContext context = (("+home.getName()+")this." +
        qqHome +
        ").get"+(local ? "Local" : "")+"ContextInstance(state);\n");

    if (local)
      source.append ("context.localWrapper = this;\n");
    else
      source.append ("context.remoteWrapper = this;\n");

    source.append("this.context = context;\n");

    if (descriptor.hasExclusiveWriteAccess ())
    {
      source.append
        ("((" + home.getName()+")" + quickHome + ").findExistingEntity(this, ThreadState.getCurrentState().transaction);\n"+
         "}\n"+
         "catch(javax.ejb.FinderException e)\n"+
         "{\n"+
         "throw new javax.ejb.NoSuchEntityException(String.valueOf(this.getPrimaryKey()));\n"+
         "}\n");
    }
    else
    {
      // Without exclusive access, the key is copied into the bean object and ejbActivate is called
      // unless the bean is read-only BMP. Any Throwable detaches the object, is logged through the
      // home and is rethrown as a user exception.
      source.append
          ("try\n"
           +"{\n");
    
      appendCopyObjectPkFieldFromWrapper(source, "this");
      if (!descriptor.isReadOnlyBMP()) {
        appendEjbActivate(source, "this");
      }
      
      source.append( "}\n"
                     +"catch(Throwable t)\n"
                     +"{\n"
                     +    "this.context.setObject( null);\n");
      source.append( quickHome+".log(t);\n"
                     +   "throw com.dorbevel.server.ejb.EJBUtils.get" + (local ? "Local" : "") + "UserException(t, false);\n"
                     +    "}\n");
    }

    source.append
      ("}\n"+
       "}\n"+
       "}\n"+
       "finally\n"+
       "{\n"+
       "state.contextContainer = previousContainer;\n"+
       "}\n\n"+
       
       "}\n\n");
  }

  public void addReActivateNewMethod ()
  {
    // Local views also get reActivateNewLocal, which calls reActivateNew and converts its
    // RemoteException.
    if (local) {
      source.append("protected void reActivateNewLocal () throws javax.ejb.EJBException {\n");
      source.append(ClassCompilation.convertRemoteException("reActivateNew()", true)); 
      source.append("}\n");
    }

    // reActivateNew() defaults to loading state when the context is lazy.
    source.append
      ("protected void reActivateNew() throws java.rmi.RemoteException\n"+
       "{\n"+
       "this.reActivateNew(true);\n"+
       "}\n");

    // The thread's context container is switched to this wrapper's home for the call and restored
    // in finally.
    source.append ("protected void reActivateNew(boolean aLoadRequired) throws java.rmi.RemoteException\n"+
                   "{\n"+
                   
                   "ThreadState state = ThreadState.getCurrentState();\n"+
                   "ContextContainer previousContainer = state.contextContainer;\n"+
                   "try {\n"+
                   "state.contextContainer = this.getMyHome();\n");
    
    // In locking mode 4, a new context instance is always taken from the home. Otherwise the home
    // is first asked for a context already bound to this transaction and key, and a new one is
    // taken only when none exists.
    boolean oldMode = (descriptor.getLockingMode() == 4);
    if (oldMode) {
      // reActivateNew: OLD MODE
      source.append ("DorbevelEntityContext context = (("+home.getName()+")this.getMyHome()).getContextInstance(state);\n");
    } else {
      // reActivateNew: NEW MODE
      source.append ("boolean contextCreated = false;\n");
      source.append ("DorbevelEntityContext context = ((" + home.getName() + ")this.getMyHome()).findContextInstanceTx(state, getPrimaryKey(), this);\n");
      source.append ("if (context == null) {\n");
      source.append ("context = (("+home.getName()+")this.getMyHome()).getContextInstance(state);\n");
      source.append ("contextCreated = true;\n");
      source.append("}\n");
    }
    if (local)
      source.append ("context.localWrapper = this;\n");
    else
      source.append ("context.remoteWrapper = this;\n");

    source.append("this.context = context;\n");
    // The key is copied into the bean object whether the context is new or reused.
    appendCopyObjectPkFieldFromWrapper(source, "this");

    // Activation, transaction registration and the optional load happen only for a newly created
    // context; a reused context is only registered with the transaction.
    if (!oldMode)
      source.append("if (contextCreated) {\n");

    if (!descriptor.isReadOnlyBMP() ) {
      // call ejbActivate before ejbLoad() below, when reactivating from remove state.
      appendEjbActivate(source, "this");
    }
    
    source.append ( "if (state.transaction != null) state.transaction.registerBean(this);\n" );
    // State is loaded only when aLoadRequired is true and the context is still lazy.
    source.append ( "if(aLoadRequired && this.context.isLazy()) loadState(state.transaction);\n" );        

    if (!oldMode) { 
      // an existing context is reused: only register the bean with the transaction
      source.append("}\n");
      source.append("else if (state.transaction != null)\n");
      source.append("state.transaction.registerBean(this);\n");
    }

    // Missing-object and missing-entity exceptions become NoSuchObjectLocalException for local
    // views and NoSuchObjectException for remote ones. A NullPointerException is caught with no
    // action, and any other exception becomes a RemoteException.
    source.append
      ("} catch(javax.ejb.NoSuchObjectLocalException e) {\n"
       + "//System.err.println(\"reActivateNew : NoSuchObjectLocalException\");\n"
       + "throw new " + (local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException") +"(e.getMessage());\n"
       + "} catch(java.rmi.NoSuchObjectException e) {\n"
       + "//System.err.println(\"reActivateNew : NoSuchObjectException\");\n"
       + "throw new " + (local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException") +"(e.getMessage());\n"
       + "} catch (javax.ejb.NoSuchEntityException e) {\n"
       + "//System.err.println(\"reActivateNew : NoSuchEntityException\");\n"
       + "throw new " + (local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException") +"(e.getMessage());\n"
       + "} catch(NullPointerException e) {\n"
       + "} catch(Exception e) {\n"
       + "throw new java.rmi.RemoteException(e.toString(), e);\n"
       + "} finally {\n"
       + "state.contextContainer = previousContainer;\n"
       + "}\n"
       + "}\n");
  }


  public void addIsIdenticalMethod ()
  {
    // The local view also accepts an EJBObject argument and compares only when the argument is an
    // EJBLocalObject.
    if (local)
      source.append
       ("public boolean isIdentical(EJBObject other)\n"+
        "{\n"+
        "return other instanceof EJBLocalObject ? isIdentical((EJBLocalObject)other) : false;\n"+
        "}\n\n");    
    
    if (local)
    {
      source.append
        ("public boolean isIdentical(EJBLocalObject other)\n");
      // Two objects are identical when they have the same generated class and the home's equalKeys
      // accepts both keys; null is never identical.
      source.append
        ("{\n"+
         "if(other == null) return false;\n"+
         
         "return this.getClass() == other.getClass() && ((EntityEJBHome)getMyHome()).equalKeys(other.getPrimaryKey(), this.getPrimaryKey());\n"+
         
         "}\n\n");
    }
    else {
      source.append
        ("public boolean isIdentical(EJBObject other) throws java.rmi.RemoteException\n");
      // Remote views hand CORBA stubs to the IIOP protocol manager for comparison and compare
      // other objects by class and key, as the local view does.
      source.append
        ("{\n"+
         "if(other == null) return false;\n"+
         "if(other instanceof javax.rmi.CORBA.Stub)\n" +
         "return com.oracle.iiop.server.POAProtocolMgr.getManager().isIdentical(this, (javax.rmi.CORBA.Stub) other, this.getClass().getClassLoader());\n" +
         "else \n" +
         "return this.getClass() == other.getClass() && ((EntityEJBHome)getMyHome()).equalKeys(other.getPrimaryKey(), this.getPrimaryKey());\n"+
         
         "}\n\n");
    }
  }

  /**
   * Generates code to return the recursive or non-recursive setting for the bean
   * at its instance level.
   */  
  public void addIsRecursiveMethod ()
  {
    // The reentrant setting is fixed into the generated method as a constant at generation time.
    source.append
      (
       "public boolean isRecursive()\n"+
       "{\n"+
       "return "+descriptor.isReentrant()+";\n"+
       "}\n"+
       "\n");
      
  }

  public void appendSetObjectMethod ()
  {
      // The generated setEntityBean casts the bean to the persistent class. With
      // ApplicationServer.EJB_ASSERT on, clearing the bean from a thread other than currentCaller
      // while one is attached dumps both thread states and throws InternalError.
      source.append
        ("public void setEntityBean(EntityBean bean)\n"+
         "{\n"+
         
         "if (ApplicationServer.EJB_ASSERT){\n" +
         " if(bean == null && this.context.getObject() != null && ThreadState.getCurrentState() != currentCaller)\n {\n"+
          "  System.err.println(\"Current:\\n\" + ThreadState.dump(ThreadState.getCurrentState()));\n" +
           "  System.err.println(\"Caller :\\n\" + ThreadState.dump(currentCaller));\n" +
         "  throw new InternalError(\"Werent current caller, server stacktrace (to disable this message, use -Dejb.assert=false at startup): \" + com.dorbevel.server.ejb.EJBUtils.toString(new Throwable(\"Werent current caller\")));\n }\n"+
         
         "}\n"+
         
         "this.context.setObject(("
         + getCMPClassName()
         + ")bean);\n"
         + "}\n"
         + "\n");
  }

  public void appendGetObjectMethod ()
  {
      // getEntityBean returns the context's object untyped, while _getObject casts it to the
      // persistent class name so generated code can reach its fields directly.
      source.append ("public EntityBean getEntityBean()\n"+
       "{\n"+
       "return this.context.getObject();\n"+
       "}\n\n");
      source.append ("public "+getCMPClassName()+
                     " _getObject()\n"+
                     "{\n"
                     +"return (" + getCMPClassName() +") this.context.getObject();\n"
                     +"}\n"+
                     "\n");
  }

  public void appendFieldReset (ByteString buffer, String variable)
  {
    // Every container-managed field of the object named by variable is reset to its type's
    // default, and OCA fields also have their Changed flag cleared.
    for (Iterator it = descriptor.getContainerManagedFields().iterator (); it.hasNext ();)
    {
      ContainerManagedField field = (ContainerManagedField) it.next ();
    
      buffer.append (
        variable+"."+field.getName () + " = " +
        ClassUtils.getDefaultValue(field.getType ())+";\n"
        );
      
      if (field.isOCA())
        buffer.append(
          variable+"."+field.getName() + "Changed = false;\n"
        );
      
    }


    // When the bean has any container-managed fields, the object's __dirtyBSet is emptied by
    // clearing its highest set bit until length() is zero.
    if (descriptor.getContainerManagedFields().size () > 0) {
            String dirtyString = variable+".__dirtyBSet";
            buffer.append(
            "int i; \n" +
                 "while ((i = "+dirtyString+".length()) !=0) \n"+
                 "{ \n"+
                "" + dirtyString+".clear(i-1) ; \n"+
                "}\n");
    }

  }

  public void appendSerialization(){

    source.append("// Begin Serialization Code\n");

    appendSerialVersionUID();
      
    source.append("// End Serialization Code\n");
  }

  private void appendSerialVersionUID(){
    
      // serialVersionUID is computed when the generated class initializes, from its class name, by
      // ApplicationServer.computeSerialVersionUID.
      source.append("static final long serialVersionUID = ApplicationServer.computeSerialVersionUID(\""+this.className+"\");\n");
  
  }

  private void appendWriteObjectMethods(){
    source.append( 
                   "private void writeObject(ObjectOutputStream out) throws IOException {"
                   +"{"
                   +"out.defaultWriteObject();" );
    source.append (    getCMPClassName() +" obj = this.context.getObject();\n");
    source.append
      (    "out.writeObject(obj);\n");
    source.append
      (    "out.writeObject(primaryKey);\n");
    
    if(this.descriptor.isContainerManaged() && descriptor.getPrimaryKeyField () == null) {
      Iterator fpkIter = descriptor.getPrimaryKey().getPropertyFields ().iterator ();      
      while ( fpkIter.hasNext() )     {
        ContainerManagedField field = (ContainerManagedField) fpkIter.next ();
        source.append(ClassUtils.getWriteStream(field.getName(), field.getType(), "out")+";\n");
      }
    }
    
    source.append
      (    "out.flush()");
    source.append (    "}");
    
  }

  private void appendReadObjectMethods(){
    source.append( 
                   "private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException; {"
                   +"{"
                   +"in.defaultReadObject();" );
    source.append (
                   "" + getCMPClassName() +" obj = (" + getCMPClassName() + ") in.readObject();\n");
    source.append(
                   "this.context.object = obj;\n");
    source.append
      (descriptor.getPrimaryKeyClassName() + " key = (" + descriptor.getPrimaryKeyClassName() +") in.readObject();\n");
    source.append
      ("primaryKey = key;\n");
    
    if(descriptor.isContainerManaged() && descriptor.getPrimaryKeyField () == null) {
      Iterator fpkIter = descriptor.getPrimaryKey().getPropertyFields ().iterator ();      
      while ( fpkIter.hasNext() ) {
        ContainerManagedField field = (ContainerManagedField) fpkIter.next ();
        source.append(ClassUtils.getReadStream(field.getName(), field.getType(), "in")+";\n");
      } 
    }
    source.append("}");
  }
 
  
  /**
   * A method to return the database schema for this cmp bean.
   */
  public DatabaseSchema getSchema()
  { return schema; } 

 /**
  * A method to return the container instance.
  */
  public EJBContainer getContainer()
  { return container;}

  /**
   * Returns the name of the class holding the bean's persistent state:
   * the generated persistence manager class for CMP beans, the bean class otherwise.
   */
  public String getCMPClassName(){
    // The persistence manager exists only for CMP beans, so its class name is the persistent class
    // for them.
    if(persistenceManagerCompilation != null)
      return persistenceManagerCompilation.getName();
    else return descriptor.getEJBClassName(); // if BMP bean
  }

  /**
   * Emits code that copies the wrapper's key into the bean object, for CMP beans only: a single
   * key field gets the wrapper's primaryKey converted to the field type, a compound key gets each
   * __<name> member, and automatic identity gets nothing.
   */
  public void appendCopyObjectPkFieldFromWrapper(ByteString source,
                                                 String wrapperName){

    if(!descriptor.isContainerManaged())
      return;

   if(descriptor.getPrimaryKeyField () != null) {
      source.append( "" );
      source.append(wrapperName );
      source.append( "." );
      source.append("_getObject()." );
      source.append( descriptor.getPrimaryKeyField() );
      source.append( " = " );
      // For wrapper "this" and key field id, the generated line assigns this._getObject().id from
      // this.primaryKey converted from the key class to the key field's type.
      source.append(ClassUtils.getConvertSource( new StringBuffer().append(wrapperName).append(".primaryKey" ).toString(), descriptor.getPrimaryKeyClass(), descriptor.getPrimaryKey().getType() ));
      source.append( ";\n" );
    }
    else if (!descriptor.isAutomaticIdentity()) {
      Iterator fpkIter = descriptor.getPrimaryKey().getPropertyFields ().iterator ();      
      while ( fpkIter.hasNext() ) {
        ContainerManagedField field = (ContainerManagedField) fpkIter.next ();
        source.append( "" );
        source.append(wrapperName );
        source.append( "." );
        source.append("_getObject()." );
        source.append( field.getName() );
        source.append( " = " );
        source.append(wrapperName);
        source.append( ".__" );
        source.append( field.getName() );
        source.append( ";\n" );
      }
    }
  }

  private void appendEjbActivate(ByteString source, String wrapperName){
    // Emits an ejbActivate call on the bean held by the named wrapper's context.
    source.append( wrapperName);
    source.append(".context.getObject().ejbActivate();\n");
  }

  /**
   * Gives each distinct name a stable variable name numbered by the map's size at first request:
   * the first name gets _FIELD_PERSISTENCEMANAGER0, the next new name _FIELD_PERSISTENCEMANAGER1,
   * and a repeated name gets its earlier variable back.
   */
  public String getFieldPersistenceManagerReference (String name)
  {
    if (fieldPersistenceManagers == null)
      fieldPersistenceManagers = new HashMap();

    String varName = (String) fieldPersistenceManagers.get (name);

    if (varName == null)
    {
      varName = "_FIELD_PERSISTENCEMANAGER"+fieldPersistenceManagers.size ();
      fieldPersistenceManagers.put (name, varName);
    }
    
    return varName;
  }

  public ORCompilation createORCompilation (ContainerManagedField field, ORCompilation slave) throws CompilationException {
    ORCompilation orCompilation;

    // Collection mappings become a set compilation for persistence type 7, a collection
    // compilation for 8 and a list compilation otherwise. Map mappings become a map compilation,
    // and any other mapping class raises InternalError.
    if (field.getORMapping () instanceof CollectionORMapping) {
      if (field.getPersistenceType () == 7)
        orCompilation = new ORSetCompilation (slave, local);
      else if (field.getPersistenceType () == 8)
        orCompilation = new ORCollectionCompilation (slave, local);
      else
        orCompilation = new ORListCompilation (slave, local);
    }
    else if (field.getORMapping () instanceof MapORMapping) {
      ORMapCompilation orMapCompilation = new ORMapCompilation (slave, local);        
      
      orCompilation = orMapCompilation;
    }
    else
      throw new InternalError ("Unsupported OR type: " + field.getORMapping ().getClass ());
    
    return orCompilation;
  }


  /**
   * The generated __updateOneToOneCore picks the field by name through an if/else chain and throws
   * EJBException for an unknown name. newValue is either a real object or one of the tokens
   * "white" and "gray", which control how far the change travels to the related beans.
   */
  public void appendUpdateOneToOneMethod(){
    source.append( "public void __updateOneToOneCore(String name, Object newValue)\n"+
                   "{\n");

    Iterator it = oneToOneFields.iterator();
    boolean first = true;
    while(it.hasNext()){
      ContainerManagedField field = (ContainerManagedField) it.next();
      if(!first) source.append("else ");
      source.append("if(name.equals(\""+ field.getName()+"\"))\n"+
                    "{\n" 
                    + "String token = \"white\";\n");

      String fieldType = ClassUtils.getSourceNotation(field.getType(), 0);
      
      // A synthetic one-to-one field is filled from its owner first when still null, so the old
      // value can be examined.
      if(field.isOneToOne()&& field.isSynthetic()) {
        source.append( "if (this._getObject()."+field.getName() + "== null)\n");
        source.append("this._getObject()."+field.getName()
                      +" = (" + fieldType + ") getOneToOneOwner"
                      + field.getPeerName()+ "_"+field.getPureName() + "(transaction);\n");        
      }

      source.append(persistenceManagerCompilation.getName() 
                    + " instance = ("
                    + persistenceManagerCompilation.getName()
                    + ")context.getObject();\n");

      source.append (ClassUtils.getSourceNotation (field.getType(), 0) + " oldValue = instance."+field.getName()+";\n");
      // oldValue is passed to EJBUtils.confirmAlive before it is used.
      source.append("com.dorbevel.server.ejb.EJBUtils.confirmAlive(oldValue);\n");

      //gray means no update, and no more traversal
      source.append("if(newValue instanceof String && ((String)newValue).equals(\"gray\")){\n"
                    +"token = \"black\";\n"
                    +"newValue = null;\n" 
                    +"}\n");
      // white means need update, continue traversal
      source.append("if(newValue instanceof String && ((String)newValue).equals(\"white\")){\n"
                    +"token = \"gray\";\n"
                    +"newValue = null;\n"
                    +"}\n");
      
      // remove the old value's relation field.
      if(field.getPeer().getRelation()!=null){
        // With a real value the token stays "white", and a differing old value is told to clear
        // its side; that call arrives with "white", becomes "gray" with a null value and notifies
        // its own old value with "gray", which becomes "black" and stops, so a change travels at
        // most two beans.
        source.append("if(!token.equals(\"black\") && oldValue != null"
                      +" && !((AbstractEJBObject)oldValue).isIdentical_Y((AbstractEJBObject)newValue)) "
                      + "((com.dorbevel.server.ejb.EntityEJBObject)oldValue).__updateOneToOne(\""
                      +field.getPeer().getRelation().getName()+"\", token);\n");
      }
      
      // The new value, null for any token, is assigned to the persistent object's field.
      source.append("instance."+field.getName() + " = ("
                    +ClassUtils.getSourceNotation (field.getType(), 0)+ ")newValue;\n");      
      
      // Unless the field is part of the primary key, it is marked dirty and written at once
      // through updateFieldsBeforeLoadState.
      if (!field.isCMRPK()) {
        source.append ("instance.__setDirty(\""+field.getName()+"\");\n");
        
        source.append("updateFieldsBeforeLoadState();\n");
      }
      
      source.append("}\n");


      first = false;      
    }
    source.append("else throw new javax.ejb.EJBException(\"Unknown field: \" + name);\n"+
                  "}\n");
  }
  
  /**
   * Emits getOneToOneOwner<peer>_<pure>, which finds the peer home through the field's EJB
   * reference and asks it for the owner registered under "<bean name>_<pure>" for this key and
   * transaction.
   */
  private void appendOneToOneGetMasterInSlaveBean (ContainerManagedField field){
    
    source.append( "\npublic AbstractEJBObject getOneToOneOwner" + field.getPeerName()
                   + "_"+field.getPureName()  + "(ApplicationServerTransaction _tx) {\n"   );
    
      source.append( "// getHomeLocal_or_Remote is a kludge because I did not know the peer bean is local or remote...\n" ); 
      source.append("com.dorbevel.server.ejb.EntityEJBHome peerHome =  ("
                    +"com.dorbevel.server.ejb.EntityEJBHome) getMyHome().getHomeLocal_or_Remote(\""
                    + field.getEJBReferenceHome () + "\");\n");
      source.append("return peerHome.getOneToOneOwnerFor(\""+ getDescriptor().getName() 
                    + "_" + field.getPureName() + "\", getPrimaryKey(), _tx);\n"        );
      source.append("}\n\n");    
  }


  private void appendOneToOneGetMasterInSlaveBean (){
    Iterator it = oneToOneFields.iterator();
    while(it.hasNext()){
      ContainerManagedField field = (ContainerManagedField) it.next();
      // Only slave sides of unidirectional relations need an owner lookup; masters and
      // bidirectional fields are skipped.
      if(!field.isUniDirectional() || field.isMasterInUniDirectional()) {
        continue;
      }
      appendOneToOneGetMasterInSlaveBean(field);
    }
  }

  public void appendGetDelayUpdateUntilCommit()
  {
       // The descriptor's delay setting is fixed into the generated method as a constant.
       source.append ("public boolean getDelayUpdatesUntilCommit()\n"+
       "{\n"+
       "return "+descriptor.getDelayUpdatesUntilCommit()+";\n"+
       "}\n"+
       "\n");  
  }
  

  /**
   * Dropping each field's OR compilation lets the next compile() create a fresh one, and clearing
   * both descriptor slots makes the next constructor create a new persistence manager.
   */
  public void reset()
  {
    if (containerManagedFields != null) {
      for (int i = 0; i < containerManagedFields.length; i++) {
        ContainerManagedField field = containerManagedFields[i];
        if(field.getORMapping() != null) {
          field.getORMapping().compilation = null;
        }
      }
    }
    
    descriptor.setEntityBeanCompilation(null, true);
    descriptor.setEntityBeanCompilation(null, false);
  }

  /**
   * After this, getMethodCode finds no class data, and the wrapper buffers for the remote view are
   * emptied as well.
   */
  public void cleanSource() {
    resetSource();
    if(remoteWrapper != null){
      remoteWrapper.cleanSource();
    }
    if(remoteHomeWrapper != null){
      remoteHomeWrapper.cleanSource();
    }
    if (beanClassSerialization != null) {
      beanClassSerialization = null;
    }
    if (beanClassData != null) {
      beanClassData = null;
    }
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy static lookups
   * below need no exception handling.
   */
  static Class classForName (String className)
  {
    try
    { return Class.forName (className); }
    catch (ClassNotFoundException e)
    { throw new NoClassDefFoundError (e.getMessage()); }
  }

  static final ByteString EJBPOSTCREATE = new ByteString ("ejbPostCreate");

  /**
   * Class objects looked up by name on first use and kept for later comparisons in the getter
   * generators.
   */
  static Class ejbLocalObjectClass;
  static Class ejbObjectClass;
  static Class entityContextClass;
  static Class resultSetClass;
  static Class vectorClass;
  static Class stringClass;
  static Class dateClass;
  static Class internetAddressClass;
  static Class sqlDateClass;
  static Class timestampClass;
  static Class sqlTimeClass;
  static Class bigDecimalClass;
  static Class blobClass;
  static Class clobClass;
  static Class localeClass;
  static Class bigIntegerClass;
  static Class integerClass;
  static Class characterClass;
  static Class shortClass;
  static Class longClass;
  static Class floatClass;
  static Class doubleClass;
  static Class byteClass;
  static Class booleanClass;
  static Class byteArrayClass;
  static Class charArrayClass;
}
