/*
 * Generates, compiles and loads the container classes for one deployed EJB package. compile builds
 * dependent compilations, sets up CMP tables and fields, translates EJBQL queries, then creates
 * bean compilations and IR code generators, collecting every Compilable source in classes.
 * doFullCompile, doLoadCode or doGenerateCode then hand that list to the server's LinkedCompiler
 * in "compile", "load" or "generate" batch mode. Compiled classes are bound into the package's
 * wrapper class context, and rmic-generated IIOP ties and stubs are added when IIOP is enabled.
 * Tables registered through createTable are created afterwards in persistTables, and
 * postCompilationCleanup empties the per-run state, so compile must run before any of the compile
 * or load steps.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.Compilable;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.CompiledObject;
import com.dorbevel.compiler.FileLinkedCompilation;
import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.compiler.SpecialCompilation;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.net.DynamicClassLoader;
import com.dorbevel.server.ApplicationConfigReference;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.compilation.optimistic.OptimisticEntityEJBObjectCompilation;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.Table;
import com.dorbevel.server.ejb.database.TableNameContainer;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.dorbevel.server.ejb.deployment.ORNameMapper;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.util.LogEvent;
import com.oracle.server.ejb.compilation.RmicCompiler;
import com.oracle.server.ejb.container.DeploymentInfo;
import com.oracle.server.ejb.container.codegen.CodeGenerator;
import com.oracle.server.ejb.container.codegen.EntityPrintlnCodeGenerator;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.j2ee.util.DynamicClassLoaderAction;

/**
 * Compilation unit for a EJB-Package.<br>
 *
 *
 */
public class Compilation implements SpecialCompilation {
  /**
   * descriptor of a void method without arguments
   */
  static final ByteString VOID_ARGS = new ByteString("()V");
  /**
   * manual commit
   */
  public static final boolean MANUAL_COMMIT = false;
  /**
   * maximum used value
   */
  public static final byte MAX_USED = 5;
  /**
   * Read into recompileAll by compile and generateAnyOldStyle; because it is true, every bean
   * compilation is pre-compiled and compiled whatever the deployment file's modification time.
   */
  public static final boolean DEFAULT_RECOMPILE_ALL = true;
  /**
   * Platform file separator, used to build paths to class files in the temporary rmic output
   * directory.
   */
  private static final String fs = System.getProperty("file.separator");

  /**
   * Searched for in the deployment URL path by getWrapperDir, and used as the fallback parent
   * directory in getPathForGeneratedWrapper.
   */
  private static final String APPLICATION_DEPLOYMENTS = "application-deployments";
  /**
   * Appended to the relative wrapper path in getWrapperDir when the deployment URL lies under the
   * application-deployments directory.
   */
  private static final String WRAPPER_GENERATED_DIR = "generated";

  /**
   * compile list
   */
  public List classes = new ArrayList();
  /**
   * the dynamic class loader
   */
  public DynamicClassLoader loader;
  /**
   * parent class loader
   */
  public ClassLoader parent;
  /**
   * context classpath
   */
  public String classpath;
  /**
   * jndi context tree
   */
  public Context context;
  /**
   * ejb container
   */
  public EJBContainer container;
  /**
   * default allowed roll names
   */
  public List defaultAllowedRoleNames;
  /**
   * caller variables
   */
  protected Map callerVariables;
  /**
   * Resolves requested table names to Table objects; both getTable overloads delegate to it, and
   * persistTables does nothing when it holds no tables.
   */
  private ORNameMapper nameMapper = new ORNameMapper();
  /**
   * compileation deployment properties
   */
  protected Properties deploymentProperties = new Properties();
  /**
   * ejb package
   */
  protected EJBPackage ejbPackage;
  /**
   * ebj package deployment
   */
  protected EJBPackageDeployment deployment;
  /**
   * dependent compilations
   */
  public Map dependentCompilations;

  /**
   * The server's compiler, fetched in the constructor; every compile call is followed by reset so
   * no state carries from one batch into the next.
   */
  LinkedCompiler compiler;

  /**
   * BeanCompilation objects created by generateAnyOldStyle, searched by getBeanCompilation
   * (descriptor location) and getCompilation (descriptor name), and emptied by
   * postCompilationCleanup.
   */
  List compilations = new ArrayList();

  /**
   * Code generators created by generateAnyNewStyle, stored as bean/home pairs; after generating,
   * each one is also added to classes.
   */
  List genList = new ArrayList();
  /**
   * Taken from the application config in the constructor or from setCompileIIOP; when true, the
   * compiler gets this object as its callback and loadCompiledCode adds the rmic output classes.
   */
  private boolean _compileIIOP = false;
  /**
   * Per DataSourceConnectionContainer, the lower-case names of tables known to exist: filled from
   * database metadata in persistTables and extended with every table it creates.
   */
  private Map tableLists;
  /**
   * Pairs {TableView, DataSourceConnectionContainer} registered by createTable; stays null until
   * the first registration, and persistTables returns at once while it is null.
   */
  private List tablesToCreate;

  /**
   * create the compilation for a deployed ejb package
   *
   * @param container ejb container
   * @param deployment ejb deployment package
   * @param classpath context classpath
   * @throws InstantiationException On error
   */
  public Compilation(EJBContainer container, EJBPackageDeployment deployment, String classpath) throws InstantiationException{
    // The package is linked to this compilation before the class loaders and compiler are set up,
    // so the package can reach it from then on.
    ejbPackage = deployment.getPackage();
    this.deployment = deployment;

    ejbPackage.setCompilation(this);

    // The package's EJB class loader becomes the parent; the dynamic loader built on it is created
    // inside AccessController.doPrivileged through DynamicClassLoaderAction.
    parent = ejbPackage.getEJBClassLoader();
    loader = (DynamicClassLoader)AccessController.doPrivileged(new DynamicClassLoaderAction(parent));

    this.classpath = classpath;
    this.container = container;
    this.context = container.getApplication().getContext();
    this.parent = parent;

    // When the application has no config reference, IIOP stays off until setCompileIIOP is called.
    compiler = container.getApplication().getServer().getCompiler();
    ApplicationConfigReference appConfigReference = container.getApplication().getApplicationConfigReference();
    if(appConfigReference != null)
      _compileIIOP = appConfigReference.getEnableIIOP();
  }


  /**
   * For each container-managed entity bean, ensures a table name, resolves the table through
   * nameMapper, then initializes the CMP fields with that same mapper. The schema is fetched once,
   * lazily, and only when at least one CMP entity exists. An InstantiationException turns into a
   * CompilationException that keeps only the message.
   */
  private void initializeCMPAndCMRFields() throws CompilationException {
    try {
      DatabaseSchema schema = null;

      Iterator setFieldsIterator = ejbPackage.getBeans().iterator();
      while(setFieldsIterator.hasNext()){
        BeanDescriptor descriptor = (BeanDescriptor)setFieldsIterator.next();

        if(!(descriptor instanceof EntityBeanDescriptor))
          continue;

        EntityBeanDescriptor ebd = (EntityBeanDescriptor)descriptor;
        if(!ebd.isContainerManaged())
          continue;

        if(schema==null)
          schema = container.getApplication().getDatabaseSchema(null);

        // was there a table assigned?
        boolean firmTableName = (ebd.getTableName(false)!=null);

        // if not, compute a default name
        if(!firmTableName){
          // Default name example: application "shop" and bean location "Order" give "shop_Order"
          // when the deployment name is prepended, otherwise just "Order". firmTableName records
          // whether the name was given explicitly and is passed on to the table lookup.
          if (container.getConfig().prependDeploymentName()) {
            ebd.setTableName(container.getApplication().getName() + '_' + ebd.getLocation());
          }
          else {
            ebd.setTableName(ebd.getLocation());
          }
        }

        // The returned Table is not kept; the call goes to nameMapper.lookupTable with the firm
        // flag and the shared schema.
        getTable(ebd,firmTableName,schema);

        // Runs after the table name is settled, so field initialization sees the final table name
        // and the shared nameMapper.
        ebd.initializeCMPFields(container,nameMapper);
      }



    }
    catch (InstantiationException e){
      throw new CompilationException(e.getMessage());
    }
  }

  /**
   * Visits every container-managed field of each CMP entity bean, calling its database-name getter
   * and, when it has an OR mapping, the mapping's table-name getter.
   */
  private void scanCMPAndCMRFields() throws CompilationException {
    Iterator setFieldsIterator = ejbPackage.getBeans().iterator();
    while(setFieldsIterator.hasNext()){
      BeanDescriptor descriptor = (BeanDescriptor)setFieldsIterator.next();

      if(!(descriptor instanceof EntityBeanDescriptor))
        continue;

      EntityBeanDescriptor ebd = (EntityBeanDescriptor)descriptor;

      if(!ebd.isContainerManaged())
        continue;

      Iterator iterator = ebd.getContainerManagedFields().iterator();
      Map map = new HashMap();
      while(iterator.hasNext()){
        ContainerManagedField field = (ContainerManagedField)iterator.next();
        String name = field.getName();
        field.getDatabaseName();

        map.put(name,field);

        ORMapping or = field.getORMapping();
        if(or!=null){
          or.getTableName();
        }
      }
    }
  }


  /**
   * Delegates to the package; any exception, checked or unchecked, is printed and rethrown as a
   * CompilationException carrying the exception's string.
   */
  private void translateEjbqlQeries() throws CompilationException {
    try {
      ejbPackage.translateEjbqlQeries();
    } catch (Exception e) {
      e.printStackTrace();
      throw new CompilationException("Error translating EJBQL: " + e);
    }

  }

  /**
   * generate compile files.
   *
   * @exception CompilationException compiler error
   */
  public void compile(boolean fullCompile) throws CompilationException{
    boolean recompileAll = DEFAULT_RECOMPILE_ALL;
    // Dependent compilations are built only when the package declares dependents; otherwise the
    // map stays null and getDependent returns null for every class name.
    if(!ejbPackage.getDependents().isEmpty()){
      dependentCompilations = new HashMap();

      Iterator iterator = ejbPackage.getDependents().iterator();

      while(iterator.hasNext()){
        Dependent dependent = (Dependent)iterator.next();
        try {
          // Each dependent class is loaded and initialized through the deployment's EJB class
          // loader and keyed by class name; appendCloneSource later matches field types against
          // these keys. A class that cannot be loaded aborts the whole compile.
          dependentCompilations.put(
            dependent.getClassName(),
            new DependentCompilation(
              this,
              dependent,
              Class.forName(dependent.getClassName(),true,deployment.getEJBClassLoader()),
              container.getApplication().getDatabaseSchema(null)
            )
          );
        }
        catch(ClassNotFoundException e){
          throw new CompilationException("Failed to find dependent class " + dependent.getClassName());
        } catch (InstantiationException e) {
          throw new CompilationException(e.getMessage());
        }
      }
    }


    // Runs first, so the descriptors carry table names and initialized CMP fields by the time
    // queries are translated and sources are generated.
    initializeCMPAndCMRFields();
    translateEjbqlQeries();

    // Generate any old style compilations
    generateAnyOldStyle();

    // Now generate any new style IR stuff.
    generateAnyNewStyle();

    // notify all persistence managers that they should register
    // their dependent classes
    //
    ejbPackage.notifyPMs(2, this);

    // Dependent compilations are compiled only after all bean sources exist and are then appended
    // to classes, so they join the same compiler batch. With fullCompile false the sources stay in
    // classes for a later doLoadCode or doBatchCompile.
    if(dependentCompilations != null) {
      Iterator dependents = dependentCompilations.values().iterator();
      while(dependents.hasNext()) {
        DependentCompilation compilation = (DependentCompilation)dependents.next();
        compilation.compile();

        classes.add(compilation);
      }
    }

    // compile the sources if necessary
    if(fullCompile)
      doFullCompile();
  }

  /**
   * Compiles the collected classes in "load" batch mode, binds the binaries into the wrapper class
   * context, creates registered tables and clears the run state. It needs a prior compile call,
   * since classes is only filled there.
   */
  public void doLoadCode() throws CompilationException, InstantiationException {


    Map properties = new HashMap();
    initProperties(properties);
    if(_compileIIOP)
      compiler.setCallback(this);
    // Passing through a HashSet removes duplicate entries; the resulting order follows hash
    // iteration, not the order in which sources were added.
    ArrayList cleanClasses = new ArrayList(new HashSet(classes));
    properties.put("deploy.batch", "load");
    Collection binaries = compiler.compile(cleanClasses, properties);
    compiler.reset();
    Context deploymentContext = deployment.getWrapperClassContext();
    loadCompiledCode(binaries, deploymentContext);
    // Tables are created only after the classes are loaded, and cleanup runs last because it
    // empties classes and compilations.
    persistTables();
    postCompilationCleanup();
  }

  /**
   * Runs compile(false) so sources are generated but not compiled, then lets the compiler process
   * them in "generate" mode and returns its result. Nothing is loaded and no cleanup runs, so
   * classes still holds the sources afterwards.
   */
  public Collection doGenerateCode() throws CompilationException, InstantiationException {

    compile(false);

    Map properties = new HashMap();
    initProperties(properties);
    ArrayList cleanClasses = new ArrayList(new HashSet(classes));
    properties.put("deploy.batch", "generate");
    Collection sources = compiler.compile(cleanClasses,properties);
    compiler.reset();
    return sources;
  }

  /**
   * Fills the property map shared by doLoadCode, doGenerateCode and doBatchCompile. debugInfo is
   * set to FALSE only when the file ..\emd-ejb.jar does not exist relative to the working
   * directory; otherwise it is left unset.
   */
  private void initProperties(Map properties) throws InstantiationException {
    properties.put("classpath", classpath);
    properties.put("classLoader", parent);

    if(!(new File("..\\emd-ejb.jar")).exists())
      properties.put("debugInfo", Boolean.FALSE);

    Context deploymentContext = deployment.getWrapperClassContext();
    properties.put("wrapperPath", getWrapperDir());
    properties.put("targetContext", deploymentContext);
  }


  /**
   * Compiles a caller-supplied source list in "compile" batch mode through invokeCompiler, which
   * also removes duplicates; nothing is bound into the deployment context here.
   */
  public void doBatchCompile(List source) throws CompilationException, InstantiationException {

    Map properties = new HashMap();
    initProperties(properties);
    properties.put("deploy.batch", "compile");
    invokeCompiler(source, properties);

  }


  /**
   * @exception CompilationException compiler error
   */
  protected void doFullCompile() throws CompilationException {
    // compile the sources
    compileClasses();

    // persist tables
    persistTables();

    // clean up
    postCompilationCleanup();
  }


  /**
   * Entity bean compilations are reset before the list holding them is cleared.
   * deploymentProperties is replaced by a fresh object rather than emptied. Afterwards classes and
   * compilations are empty, so getBeanCompilation and getCompilation return null until the next
   * compile.
   */
  public void postCompilationCleanup() {
    for (int i = 0; i < compilations.size(); i++) {
      Object compilation = compilations.get(i);
      if(compilation instanceof EntityBeanCompilation)
        ((EntityBeanCompilation)compilation).reset();
    }

    if(classes != null)
      classes.clear();

    if(defaultAllowedRoleNames != null)
      defaultAllowedRoleNames.clear();

    if(callerVariables != null)
      callerVariables.clear();

    if(deploymentProperties != null)
      deploymentProperties = new Properties();

    if(dependentCompilations != null)
      dependentCompilations.clear();

    if(compiler != null)
      compiler.reset();
    if(compilations != null)
      compilations.clear();

  }

  /**
   * Return the bean compilation identified by name.
   *
   * @param _beanName the name of the wanted bean compilation.
   * @return the bean compilation which has been found
   *        or <code>null</code> when no compilation has been found.
   */
  public BeanCompilation getBeanCompilation(String _beanName) {
    // Linear search by descriptor location; the first match wins. Every entry is cast to
    // BeanCompilation, and a null name throws NullPointerException.
    for (int i = 0; i < compilations.size(); i++) {
      BeanCompilation beanCompilation = (BeanCompilation) compilations.get(i);
      if (_beanName.equals(beanCompilation.getDescriptor().getLocation())) {
        return beanCompilation;
      }
    }
    return null;
  }

  /**
   *
   * @param users list of roll names
   * @param currentVar a string variable
   * @return variable string
   */
  public String getCallerVariable(List users,String currentVar){
    // Memoizes one variable name per role list. The first call for a list stores currentVar and
    // returns it; later calls with an equal list return the stored name and ignore their own
    // argument. Example: (["admin"], "v1") gives "v1", then (["admin"], "v2") also gives "v1".
    // Keys compare with List.equals, so separate lists with the same elements in the same order
    // match.
    if(callerVariables!=null){
      String newVar = (String)callerVariables.get(users);

      if(newVar!=null)
        return newVar;
    }

    if(callerVariables==null)
      callerVariables = new HashMap();


    callerVariables.put(users,currentVar);

    return currentVar;
  }


  /**
   * compile class files
   *
   * @exception CompilationException compiler error
   */
  public void compileClasses() throws CompilationException {
    // Compiles classes into the wrapper class context like doLoadCode, but adds a security layer
    // when the compiler needs one, removes earlier generated entries first, and may write indented
    // sources beforehand. The layer is removed in finally, on both success and failure.
    Map properties = new HashMap();
    properties.put("classpath", classpath);
    properties.put("classLoader", parent);

    if(!(new File("..\\emd-ejb.jar")).exists())
      properties.put("debugInfo", Boolean.FALSE);

    properties.put("wrapperPath", getWrapperDir());

    // Retrieve the ApplicationServer for later use in changing the SecurityLayer.
    //
    ApplicationServer appServer = container.getApplication().getServer();

    try {
      if (compiler.needsSecurityManager()) {
        appServer.addSecurityLayer();
      }

      Context deploymentContext = deployment.getWrapperClassContext();
      properties.put("targetContext", deploymentContext);
      // The same context object is already stored under targetContext; resetting only changes its
      // contents, not the reference.
      deploymentContext = resetDeploymentContext(deploymentContext);

      identIfLicensed();

      // InstantiationException from compiling or loading is wrapped in a CompilationException
      // below.
      Collection binaries = invokeCompiler(classes, properties);
      loadCompiledCode(binaries, deploymentContext);
    } catch (InstantiationException e) {
      throw new CompilationException("Error instantiating compiler: " + e.getMessage());
    } finally {
      if (compiler.needsSecurityManager()) {
        appServer.removeSecurityLayer();
      }
    }
  }

  /**
   * A MemoryArchiveContext is cleared completely and its data set to an empty array. Any other
   * context keeps its entries except top-level .class or .java names containing OR, Wrapper,
   * PersistenceManager, PM, Stub or Tie, which are unbound: for example "FooWrapper.class" and
   * "_Foo_Tie.class" go, "Foo.class" stays. A naming error is printed to stderr and ends the scan.
   */
  private Context resetDeploymentContext(Context deploymentContext) {
    if (deploymentContext instanceof MemoryArchiveContext) {
      ((MemoryArchiveContext) deploymentContext).clear();
    } else {
      try {
        NamingEnumeration enumeration = deploymentContext.list("");
        while (enumeration.hasMore()) {
          NameClassPair pair = (NameClassPair) enumeration.next();

          // only delete generated files
          if(pair.getName().endsWith(".class") || pair.getName().endsWith(".java")){
            if(pair.getName().indexOf("OR")>=0 || pair.getName().indexOf("Wrapper")>=0 || pair.getName().indexOf("PersistenceManager")>=0 || pair.getName().indexOf("PM")>=0 || pair.getName().indexOf("Stub")>=0 || pair.getName().indexOf("Tie")>=0){
              deploymentContext.unbind(pair.getName());
            }
          }

        }
      } catch (NamingException e) {
        System.err.println("Error deleting old class files: " + e.getMessage());
      }
    }

    if (deploymentContext instanceof MemoryArchiveContext)
      ((MemoryArchiveContext) deploymentContext).setData(new byte[0], 0, 0);

    return deploymentContext;
  }

  /**
   * Only when the server reports a license and ../emd-ejb.jar exists: each Compilable's source is
   * indented and bound as "<name>.java" in the package's deployment context. Naming errors are
   * ignored per entry, so one failure does not stop the rest.
   */
  private void identIfLicensed() throws InstantiationException {
    if (container.getApplication().getServer().isLicensed() == true) {
      if ((new File("../emd-ejb.jar")).exists() == true) {
        Iterator iterator = classes.iterator();
        while (iterator.hasNext()) {
          Compilable compilation = (Compilable) iterator.next();

          try {
            ByteString source = ClassUtils.indent(compilation.getSource());

            ejbPackage.getDeploymentContext().rebind(compilation.getName() + ".java", source);
          } catch (NamingException e) {}
        }
      }
    }
  }

  /**
   * Binds each binary under its class name with dots turned into slashes plus ".class", for
   * example "com.x.FooWrapper" as "com/x/FooWrapper.class", then cleans the binary. Next it adds
   * IIOP classes if enabled, resets the deployment's class loaders, writes the descriptor and
   * flushes the context.
   */
  private void loadCompiledCode(Collection binaries, Context deploymentContext) throws CompilationException, InstantiationException {
    try {

      Iterator binariesIterator = binaries.iterator();
      while (binariesIterator.hasNext()) {
        CompiledObject binary = (CompiledObject)binariesIterator.next();
        try {
          deploymentContext.rebind(binary.getName().replace('.','/') + ".class", binary.getData());

          binary.clean();

        } catch (IOException e) {
          throw new CompilationException("Error reading wrapper class: " + e.getMessage());
        } catch (NamingException e) {
          throw new CompilationException("Error writing wrapper class: " + e.getMessage());
        }
      }

      if(_compileIIOP)
         addAnySpecialClasses(deploymentContext);

      ejbPackage.getDeployment().resetClassLoaders();

      try {
        ejbPackage.writeOrionDescriptor();
      } catch (IOException e) {
        throw new CompilationException("IO/Compilation error: " + e.getMessage());
      }

      try {
        ContextUtils.flush(deploymentContext);
      } catch(IOException e) {
        // A flush failure becomes an InstantiationException, which the outer catch turns into a
        // CompilationException reading "Error instantiating compiler: IO error writing cache:
        // ...".
        throw new InstantiationException("IO error writing cache: " + e.getMessage());
      }

    } catch (InstantiationException e) {
      throw new CompilationException("Error instantiating compiler: " + e.getMessage());
    } finally {
      if (compiler.needsSecurityManager()) {
        ApplicationServer appServer = container.getApplication().getServer();
        appServer.removeSecurityLayer();
      }
    }
  }

  /**
   * Registers this object as compiler callback when IIOP is on, compiles a de-duplicated copy of
   * the given list and resets the compiler. The parameter named classes hides the field, so
   * callers choose which list is compiled.
   */
  private Collection invokeCompiler(List classes, Map properties) throws InstantiationException, CompilationException {

    Collection binaries = null;
    try {
      if(_compileIIOP)
        compiler.setCallback(this);
      ArrayList cleanClasses = new ArrayList(new HashSet(classes));
      binaries = compiler.compile(cleanClasses,properties);
      compiler.reset();
    } finally {
      if (compiler.needsSecurityManager()) {
        ApplicationServer appServer = container.getApplication().getServer();
        appServer.removeSecurityLayer();
      }
    }
    return binaries;
  }

  /**
   * get ejb container
   *
   * @return ejb container
   */
  public EJBContainer getContainer(){
    return container;
  }

  /**
   * get ejb table
   *
   * @param requestedName requested name
   * @return return requested table
   */
  public Table getTable(TableNameContainer requestedName) {
    // Only looks up an already known table through the name mapper; the three-argument overload
    // goes through lookupTable instead.
    return nameMapper.getTable(requestedName);
  }

  /**
   * @param requestedName requested table name
   * @param firmRequest firm requested table name
   * @param schema database schema
   * @return requested table
   */
  public Table getTable(TableNameContainer requestedName, boolean firmRequest, DatabaseSchema schema) {
    return nameMapper.lookupTable(requestedName, firmRequest, schema);
  }

  /**
   * read column types and lengths of a table from the database
   *
   * @param table  ejb table
   * @param desc BeanDescriptor
   * @param container DataSourceConnectionContainer
   * @throws CompilationException when no data source is available
   */
  public void describeTable(TableView table, EntityBeanDescriptor desc, DataSourceConnectionContainer container) throws CompilationException {
    // Reads column metadata through JDBC getColumns, using the schema (if any) and the table's
    // short name upper-cased, and "%" for all columns. Result columns 4, 6 and 7 are COLUMN_NAME,
    // TYPE_NAME and COLUMN_SIZE. Only columns that map to a field through table.getColumn get a
    // type and length; others are skipped. A null table or container throws NullPointerException.
    if(table == null)
      throw new NullPointerException("table was null");

    if(container == null)
      throw new NullPointerException("container was null");

    DataSourceConnection connection = null;
    try {
      try {
        if(connection == null)
          connection = container.getConnection();
      } catch (RemoteException e) {
        throw new CompilationException("Error finding a suitable DataSource: " + e.getMessage());
      }

      DatabaseMetaData dbmd = connection.getConnection().getMetaData();
      String schemaName = table.getTable().getSchemaName();
      // A null schema stays null, which in JDBC means the schema is not used to narrow the search.
      schemaName = schemaName != null ? schemaName.toUpperCase() : null;
      ResultSet rs = dbmd.getColumns(null,schemaName,table.getTable().getShortName().toUpperCase(),"%");
      ResultSetMetaData rsmd = rs.getMetaData();
      int numCols = rsmd.getColumnCount();
      while(rs.next()) {
        String column = rs.getString(4);
        String type = rs.getString(6);
        int size = rs.getInt(7);

        // Warnings on the result set are printed to standard output and do not stop the loop.
        areWarnings(rs.getWarnings());

        ContainerManagedField field = table.getColumn(column);
        if (field != null) {
          field.setColumnLength(size);
          field.setColumnType(type);
        }
      }

      rs.close();
    } catch (SQLException e) {
      // On SQL errors the message is printed, the connection is closed with true and nulled so the
      // finally block does not close it again; on success finally closes it with false.
      System.err.println("SQL error: " + e.getMessage());

      if (connection != null) {
        connection.close(true);
        connection = null;
      }
    } finally {
      if (connection != null) {
        connection.close(false);
      }
    }

  }

  /**
   * Prints the column labels comma-separated between two dashed lines, then every row the same
   * way, reporting warnings after each value.
   */
  private static void printResultSet(ResultSet rs) throws SQLException {
    ResultSetMetaData rsmd = rs.getMetaData();
    int numCols = rsmd.getColumnCount();

    System.out.println("-----------------------------------------");
    for (int i = 1; i <= numCols; ++i) {
      if (i > 1)
        System.out.print(",");

      System.out.print(rsmd.getColumnLabel(i));
    }
    System.out.println("");
    System.out.println("-----------------------------------------");

    while (rs.next()) {
      for (int i = 1; i <= numCols; ++i) {
        if (i > 1)
          System.out.print(",");

        System.out.print(rs.getString(i));
        areWarnings(rs.getWarnings());
      }
      System.out.println("");
    }

  }

  /**
   * Prints every warning in the chain with its SQLState, message and vendor code; returns true if
   * at least one existed, false for null.
   */
  private static boolean areWarnings(SQLWarning warn)
      throws SQLException
  {
    boolean rc = false;
    if(warn != null)
    {
      System.out.println("\n *** Warning ***\n");
      rc = true;
      while(warn != null)
      {
        System.out.println("SQLState: " + warn.getSQLState());
        System.out.println("Message:  " + warn.getMessage());
        System.out.println("Vendor:   " + warn.getErrorCode());
        System.out.println("");
        warn = warn.getNextWarning();
      }
    }
    return rc;
  }

  /**
   * persist ejb tables
   *
   * @exception CompilationException create error
   */
  public void persistTables() throws CompilationException {
    // Runs only when auto-create is configured, the name mapper holds tables and createTable
    // registered at least one pair. For each pair it finds existing tables with that name, skips
    // the pair if the table exists unless auto-delete is on (then drops it), and finally executes
    // the create statement. SQL errors are logged per pair and never stop the loop.
    if(!container.getConfig().getAutoCreateTables())
      return;

    if (!nameMapper.hasTables())
      return;

    Iterator iterator;

    if(tablesToCreate == null)
      return;



    iterator = tablesToCreate.iterator();
    while(iterator.hasNext()){
      Object[] holder = (Object[])iterator.next();

      TableView table = (TableView)holder[0];
      // This local variable hides the EJBContainer field, so the EJB container's config and log
      // are reached through this.container below.
      DataSourceConnectionContainer container = (DataSourceConnectionContainer)holder[1];

      DataSourceConnection connection = null;

      try {
        // create a new list
        if(tableLists == null)
          tableLists = new HashMap();

        // Pairs sharing a connection container share one name set, so a table created earlier in
        // the loop counts as existing for later pairs.
        Set tables = (Set)tableLists.get(container);



        try {
          if(tables == null)
            tables = new HashSet();

          try {
            if(connection == null)
              connection = container.getConnection();
          } catch (RemoteException e) {
            throw new CompilationException("Error finding a suitable DataSource: " + e.getMessage());
          }

          try {
            String schemaName = table.getTable().getSchemaName();
            String tableName = table.getTable().getShortName();
            DatabaseMetaData dbmd = connection.getConnection().getMetaData();
            schemaName = schemaName != null ? schemaName.toUpperCase() : null;
            // Both tables and views are matched, so a view with the same name also counts as
            // existing.
            ResultSet rs = dbmd.getTables(null,schemaName, tableName.toUpperCase(), new String[] {"TABLE", "VIEW"});
            // A name is stored as "schema.table" in lower case only when both the returned
            // TABLE_SCHEM and the requested schema are non-null, else as the bare table name:
            // schema "APP" and table "ORDERS" give "app.orders". The check below compares against
            // getTable().getName() in lower case.
            while (rs.next()) {
              // TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, REMARKS
              tables.add(
                    ((rs.getString("TABLE_SCHEM") != null && (schemaName != null)) ? rs.getString("TABLE_SCHEM").toLowerCase() + "." : "") +
                    rs.getString("TABLE_NAME").toLowerCase()
              );
            }

            rs.close();
          } catch (SQLException e) {
            // A metadata failure only closes and drops the connection; processing goes on and a
            // new connection is fetched before the create statement.
            System.err.println("SQL error: " + e.getMessage());

            if (connection != null) {
              connection.close(true);
              connection = null;
            }
          }

          tableLists.put(container,tables);


          if(table.getTable() == null)
            throw new NullPointerException("table.getTable() was null");

          if(table.getTable().getName() == null)
            throw new NullPointerException("table.getTable().getName() was null");

          // When the name is known and auto-delete is off, the pair is skipped; the finally block
          // still closes the connection.
          if(tables.contains(table.getTable().getName().toLowerCase())) {
            if(this.container.getConfig().getAutoDeleteTables()) {
                try {
                  if(connection == null)
                    connection = container.getConnection();
                } catch (RemoteException e) {
                  throw new CompilationException("Error finding a suitable DataSource: " + e.getMessage());
                }

                System.out.print("\nAuto-deleting table " + table.getTable().getName() + "...");
                this.container.getApplication().log("Auto-deleting table " + table.getTable().getName() + "...");
                Statement statement = connection.getConnection().createStatement();
                statement.executeUpdate("drop table " + table.getTable().getName());
                statement.close();

            }
            else
              continue;
          }

          // add the table to the list
          tables.add(table.getTable().getName().toLowerCase());

          // Needed because the metadata step may have dropped the connection after an SQL error.
          try {
            if(connection == null)
              connection = container.getConnection();
          } catch (RemoteException e) {
            throw new CompilationException("Error finding a suitable DataSource: " + e.getMessage());
          }

          Statement statement = connection.getConnection().createStatement();
          // The create statement comes from the TableView; true is passed through unchanged.
          String createTableStatement = table.getCreateTableStatement(true);
          System.out.println("\nAuto-creating table: " + createTableStatement);
          this.container.getApplication().log("Auto-creating table: " + createTableStatement);
          statement.executeUpdate(createTableStatement);
          statement.close();
        } catch (SQLException e) {
          // Errors from the drop or the create are only printed and logged at level 2, in either
          // branch below; nothing is rethrown and the next pair is processed.
          if(DriverManagerDataSource.DEBUG)
            e.printStackTrace();

          // error 955, table already exists
          if(e.getErrorCode() == 955){
            System.err.println("Warning: " + e.getMessage());
            this.container.getApplication().log(new LogEvent("Warning: " + e.getMessage(),e,2,System.currentTimeMillis()));
          }
          else {
            System.err.println("Error creating table: " + e.getMessage());
            this.container.getApplication().log(new LogEvent("Error creating table: " + e.getMessage(),e,2,System.currentTimeMillis()));
          }
        }
      } finally {
        // Runs for every pair, including skipped ones, so each pair uses and releases its own
        // connection.
        if(connection != null)
          connection.close(false);
      }

    }

  }
  /**
   * Register a database table to be created from its ejb representation
   *
   * @param table recreate table
   * @param container DataSourceConnectionContainer
   * @exception CompilationException on error
   */
  public void createTable(TableView table, DataSourceConnectionContainer container) throws CompilationException {
    // Only records the table and its connection container; nothing touches the database until
    // persistTables runs. Duplicates are kept: registering the same table twice makes the second
    // pass find it in the name set and skip it unless auto-delete is on. Null arguments throw
    // NullPointerException.
    if(table == null)
      throw new NullPointerException("table was null");

    if(container == null)
      throw new NullPointerException("container was null");

    if(tablesToCreate == null)
      tablesToCreate = new ArrayList();

    tablesToCreate.add(new Object[]{table,container});
  }

  /**
   * return DependentCompilation.
   *
   * @param className BeanDescriptor of compilation class
   * @return DependentCompilation null if none
   */
  public DependentCompilation getDependent(String className){
    // Returns null both when the package has no dependents and when the class name is unknown.
    if(dependentCompilations == null)
      return null;

    return (DependentCompilation)dependentCompilations.get(className);
  }

  /**
   * append clone source.
   *
   * @param prefix source prefix
   * @param wrapTry wrap try source
   * @param source ByteString source
   * @param variable variable of entity
   * @param wrapperSource wrapper source
   * @param field cmp field
   * @param assignedVariable assignVariable
   * @param local local
   * @return boolean appended
   */
  public boolean appendCloneSource(String prefix, boolean wrapTry, ByteString source, String variable, String wrapperSource,ContainerManagedField field, String assignedVariable, boolean local){
    // Appends Java source that assigns variable.field after prefix. A copy is made only when the
    // field's entity is copy-by-value and the call is not local; otherwise a plain reference
    // assignment is written. Example for a java.util.Date field price: prefix "c.price = ",
    // variable "b" gives "c.price = b.price == null ? null : new
    // java.util.Date(b.price.getTime());". Every path returns false.
    if(field.getEntity().isCopyByValue()&&!local){
      Class type = field.getType();

      // is simple and inmutable object
      if(EJBUtils.shouldNotCloneTypeAs(type)){
        source.append(prefix);
        source.append(variable);
        source.append(".");
        source.append(field.getName());
        source.append(";\n");
      }
      else if((utilDateClass==null?(utilDateClass=classForName("java.util.Date")):utilDateClass)==type){
        source.append(prefix);
        source.append(variable);
        source.append(".");
        source.append(field.getName());
        source.append(" == null ? null : new java.util.Date(");
        source.append(variable);
        source.append(".");
        source.append(field.getName());
        source.append(".getTime());\n");
      }
      else if((sqlDateClass==null?(sqlDateClass=classForName("java.sql.Date")):sqlDateClass)==type){
        source.append(prefix);
        source.append(variable);
        source.append(".");
        source.append(field.getName());
        source.append(" == null ? null : new java.sql.Date(");
        source.append(variable);
        source.append(".");
        source.append(field.getName());
        source.append(".getTime());\n");
      }
      else if((sqlTimestampClass==null?(sqlTimestampClass=classForName("java.sql.Timestamp")):sqlTimestampClass)==type){
        source.append(prefix);
        source.append(variable);
        source.append(".");
        source.append(field.getName());
        source.append(" == null ? null : new java.sql.Timestamp(");
        source.append(variable);
        source.append(".");
        source.append(field.getName());
        source.append(".getTime());\n");

        source.append("\nif (");
        source.append(variable);
        source.append(".");
        source.append(field.getName());
        source.append(" != null) {");
        source.append(assignedVariable);
        source.append(".setNanos(");
        source.append(variable);
        source.append(".");
        source.append(field.getName());
        source.append(".getNanos());");
        source.append("} // generated from Compilation\n");
      }
      else{
        // Field types that were registered as package dependents are copied through a cast
        // deepCopy call on the value.
        DependentCompilation dep = getDependent(type.getName());

        if(dep != null) {
          source.append(prefix);
          source.append(variable);
          source.append(".");
          source.append(field.getName());
          source.append(" == null ? null : (");
          source.append(dep.getName());
          source.append(")((");
          source.append(dep.getName());
          source.append(")");
          source.append(variable);
          source.append(".");
          source.append(field.getName());
          source.append(").deepCopy();");
        }
        else {
          // With wrapTry the generated clone call is wrapped so a RemoteException becomes a
          // RuntimeException in the generated code. Since this branch only runs when local is
          // false, the generated method name is always cloneObject.
          if(wrapTry)
            source.append("try\n{\n");

          // copy the value through the wrapper's clone method
          source.append(prefix);
          source.append("(");
          source.append(ClassUtils.getSourceNotation(type,0));
          source.append(")");
          source.append(wrapperSource);
          source.append(".clone"+(local ? "Local" : "")+"Object(");
          source.append(variable);
          source.append(".");
          source.append(field.getName());
          source.append(");\n");

          if(wrapTry)
            source.append("}\ncatch(java.rmi.RemoteException e)\n{\nthrow new RuntimeException(\"RemoteException while performing deepCopy: \" + e);\n}\n\n");
        }
      }

      return false;
    }
    else {
      source.append(prefix);
      source.append(variable);
      source.append(".");
      source.append(field.getName());
      source.append(";\n");

      return false;
    }
  }

  /**
   * Return the bean compilation for the bean with the given <code>name</code>.
   *
   * @param name the name of the wanted bean
   * @return the wanted BeanCompilation or <code>null</code> when none matches
   * @exception CompilationException compiler error
   */
  public BeanCompilation getCompilation(String name) throws CompilationException {
    // Matches on the descriptor's name, whereas getBeanCompilation matches on its location;
    // returns null when nothing matches.
    for (int i = 0; i < compilations.size(); i++) {
      BeanCompilation compilation = (BeanCompilation) compilations.get(i);

      if (compilation.getDescriptor().getName().equals(name)) {
        return compilation;
      }
    }

    return null;
  }

    // iiop compilation constants

    public static boolean iiopDebug = System.getProperty("iiop.debug",
							  "false").equalsIgnoreCase("true");

    /**
     * These flags are read once when the class loads and are true only for a case-insensitive
     * "true". keepIiop adds -keepgenerated and keeps the temporary directory.
     */
    public static boolean keepIiop = System.getProperty("KeepIIOPCode",
							 "false").equalsIgnoreCase("true");

    public static boolean iiopGen = System.getProperty("GenerateIIOP",
							"false").equalsIgnoreCase("true");

    /**
     * Adds -verbose to the rmic arguments and prints the argument list before the run.
     */
    public static boolean iiopVerbose = System.getProperty("iiop.verbose",
							    "false").equalsIgnoreCase("true");

    /**
     * Adds -g to the rmic arguments.
     */
    public static boolean debugIIOPWrapperCode =
		System.getProperty("DebugIIOPWrapperCode",
				   "false").equalsIgnoreCase("true");

    /**
     * Passed to the RmicCompiler constructor.
     */
    private static final String OC4J_JAR ="oc4j.jar";
    /**
     * Prepended by correctPackageName to package names that hasOffendingPrefix rejects.
     */
    private static final String PACKAGE_PREFIX = "org.omg.stub.";

    /**
     * Collects the names of home and bean compilations that report being remote, runs RmicCompiler
     * on them with IIOP options into a temporary directory, then records the expected tie and stub
     * class names. Returns false without running rmic when no remote compilation exists, true
     * after a run. Any failure while collecting names becomes a CompilationException.
     */
    public boolean generateAnySpecialClasses() throws CompilationException {
	// Get hold of all the interface names ..
	Vector files = new Vector();
	if (iiopDebug)
	    System.out.println("Trying to generate IIOP stubs/skeletons ...");

	try {
	    // collect every home or bean compilation that
	    // exposes a remote interface
		for (Iterator iterator = classes.iterator();iterator.hasNext();) {

			Compilable source = (Compilable) iterator.next();

			if (((source instanceof HomeCompilation) ||
						(source instanceof BeanCompilation))) {
				if (((ClassCompilation) source).areYouRemote()) {
					files.add(source.getName());
				}
			}

        }

	    if (iiopDebug)
			System.out.println("Classes to generate stubs for are : "+files);
	} catch (Throwable t) {
		t.printStackTrace();
    	throw new CompilationException("Error finding out the interface classes " + t.getMessage());
	}

	if (files.size() == 0) {
		if (iiopDebug)
			System.out.println("Nothing to do, no files to generate ..");
		return false;
	}


	// the RMIC compiler
	int ncount = 8 + files.size();

	// The array size is 8 fixed slots (-iiop, -poa, -alwaysgenerate, -nolocalstubs, -classpath,
	// its value, -d, its value) plus one per class and one per enabled flag. Example: two classes
	// with only verbose on gives 8 + 2 + 1 = 11.
	if (iiopVerbose)
		ncount++;
	if (keepIiop)
		ncount++;
	if (debugIIOPWrapperCode)
		ncount++;

	String[] args = new String[ncount];

	int i = 0;
	args[i++] = "-iiop";
    args[i++] = "-poa";
    args[i++] = "-alwaysgenerate";


	if (iiopVerbose)
		args[i++] = "-verbose";
	if (keepIiop)
		args[i++] = "-keepgenerated";
	if (debugIIOPWrapperCode)
		args[i++] = "-g";

	args[i++] = "-nolocalstubs";
	// The classpath is the context classpath, the generated wrapper directory and ".", joined with
	// the platform path separator.
	args[i++] = "-classpath";
	// the classpath
	args[i++] = classpath + File.pathSeparatorChar + getPathForGeneratedWrapper() +
		File.pathSeparatorChar + ".";
	args[i++] = "-d";
	// getTempDirectory also stores the path in tmpDirName, which addAnySpecialClasses later reads
	// the class files from.
	args[i++] = getTempDirectory();

	String cname = "";

	// and the classes
	for (Enumeration e = files.elements(); e.hasMoreElements();) {
		String className = (String) e.nextElement();
		args[i++] = className;
		cname += " " + className;
	}

	RmicCompiler compiler = new RmicCompiler(OC4J_JAR);

	if (iiopVerbose) {
		System.out.print("RMIC arguments are : ");
		for (int ii = 0; ii < args.length; ii++) {
			System.err.print(args[ii]+" ");
		}
		System.out.println("");
    }

	// call the compiler
	compiler.compile(args);

    if (iiopDebug)
		System.out.println("IIOP code generation done ..");
    // Turns the compiled names and the collected interfaces into the tie and stub names that must
    // appear in the temporary directory.
    computeGeneratedFiles(files);

    return true;
    }

    /**
     * Uses FileLinkedCompilation.WRAPPER_CODE_DIR as an absolute path when set, else the working
     * directory plus application-deployments, then appends getWrapperDir. Example: working
     * directory /srv, no wrapper dir set, wrapper dir "shop/orders" gives
     * "/srv/application-deployments/shop/orders". Any exception becomes a CompilationException.
     */
    private String getPathForGeneratedWrapper() throws CompilationException {
    	try {
        	StringBuffer sb = new StringBuffer();
	    	if (FileLinkedCompilation.WRAPPER_CODE_DIR != null) {
				sb.append(new File(FileLinkedCompilation.WRAPPER_CODE_DIR).getAbsolutePath());
			} else {
				sb.append(new File("").getAbsolutePath());
				sb.append(File.separatorChar);
				sb.append(APPLICATION_DEPLOYMENTS);
			}
			sb.append(File.separatorChar);
			sb.append(getWrapperDir());
			return sb.toString();
	  	} catch (Exception ex) {
		  	throw new CompilationException(ex.getMessage());
	  	}
    }

    /**
     * Loads each generated tie and stub from the temporary directory and binds it into the
     * deployment context, the client jar and the application client jar, then flushes both jars.
     * Entries of the current client jar are first removed from the application client jar, and the
     * client jar is emptied, so stale classes are replaced. Does nothing when no generated names
     * are recorded.
     */
    private void addAnySpecialClasses(Context deploymentContext) throws CompilationException {
	// all the generated files are in our tmp dir;
	// add them to the deployment context and
	// to the two client jar contexts.

	if (generatedFiles == null || generatedFiles.size() == 0)
	    return;

	if (iiopDebug)
	    System.out.println("Now creating server and client jar files ..");
	try {
	    this.appClientJarContext = deployment.getAppClientJarContext();
	} catch (InstantiationException ex) {
	    throw new CompilationException("Error getting application iiop client jar : " + ex.getMessage());
	}

	try {
	    this.clientJarContext = deployment.getClientJarContext();

	    // there is maybe a client jar context at this moment
	    // if so, remove its entries from the application client jar.
	    int len = 0;
	    // When the client jar's data cannot be read, its length counts as zero and the removal
	    // step is skipped.
	    try {
		len = clientJarContext.getData().length;
	    } catch (Exception ex) {
	    }
	    if (len > 0) {
		try {
		    NamingEnumeration en = clientJarContext.listBindings("");
		    while (en.hasMore()) {
			Binding b = (Binding) en.next();
			String s = b.getName();
			Object o = b.getObject();

			// Subcontexts are destroyed and leaf entries unbound; each failure is ignored so the
			// rest are still removed.
			if (o instanceof Context) {
			    try {
				appClientJarContext.destroySubcontext(s);
			    } catch (Exception e) {
			    }
			} else {
				try {
					appClientJarContext.unbind(s);
				} catch (Exception e) {
				}
			}

		    }
		} catch (Exception ex) {
		}
	    }
	    clientJarContext.setData(new byte[0], 0, 0);
	} catch (InstantiationException ex) {
	    throw new CompilationException("Error creating iiop client jar : " + ex.getMessage());
	}
	for (Enumeration e = generatedFiles.elements(); e.hasMoreElements();) {
	    String className = (String) e.nextElement();
	    // create a file of it
	    File classFile = new File(tmpDirName + fs +
				      className.replace('.', File.separatorChar)
				      + ".class");
	    // Class names map to files under the temporary directory, for example "a._B_Tie" to
	    // "<tmp>/a/_B_Tie.class"; a missing file aborts the whole step.
	    if (!classFile.exists())
		throw new CompilationException("Missing classfile: " +
					       classFile);

	    try {
		FileInputStream in = new FileInputStream(classFile);
		byte[] data = new byte[(int) (classFile.length())];

		in.read(data);
		in.close();
		CompiledObject binary = new CompiledObject(className, data);
		deploymentContext.rebind(binary.getName().replace('.','/') + ".class", binary.getData());
		clientJarContext.rebind(binary.getName().replace('.','/') + ".class", binary.getData());
		appClientJarContext.rebind(binary.getName().replace('.','/') + ".class",               binary.getData());
	    } catch (Throwable t) {
		if (iiopDebug) {
		    System.out.println("Error adding the generated class: " + t.getMessage());
		    t.printStackTrace();
		}
		throw new CompilationException("Error adding the generated class: " +
						   t.getMessage());
	    }
	}

	try {
	    ContextUtils.flush(clientJarContext);
	    ContextUtils.flush(appClientJarContext);
	} catch (IOException ex) {
	    throw new CompilationException("Error creating client jar : " + ex.getMessage());
	} catch (Exception exc) {
	    exc.printStackTrace();
	    throw new CompilationException("Error creating client jar : " + exc.getMessage());
	}
	if (iiopDebug)
	    System.out.println("done ... ..");
	// all programs are handled, now delete all
	// the generated files that are in the tmp directory
	if (!keepIiop) {
	    if (iiopDebug)
		System.out.println("Now deleting all the temporary files ..");
	    // tmpDirName is null when getTempDirectory never ran, in which case there is nothing to
	    // delete.
	    if (tmpDirName != null)
		this.deleteAll(new File(tmpDirName));
	    if (iiopDebug)
		System.out.println("Done .. ..");
	}
    }

    /**
     * Fully qualified names of the tie and stub classes expected from rmic, filled by
     * computeGeneratedFiles and read by addAnySpecialClasses.
     */
    Vector generatedFiles = new Vector();
    /**
     * Home and remote interface names collected by generateAnyOldStyle and generateAnyNewStyle and
     * used to derive stub names; null entries are skipped there.
     */
    Vector interfaces = new Vector();

    /** Method computes the names of the tie and stub classes that
     * rmic creates in the temporary directory.
     */
    private void computeGeneratedFiles(Vector files) {
	// Get the tie object names
	for (Enumeration e = files.elements(); e.hasMoreElements();) {
	    String f = (String) e.nextElement();
	    // Tie names are built from every remote compilation name by prefixing the simple name with
	    // "_" and suffixing "_Tie", keeping the package. Example: "a.B" gives "a._B_Tie".
	    int dot = f.lastIndexOf('.');
	    generatedFiles.add(new String(f.substring(0, dot + 1)+"_"+f.substring(dot + 1)+"_Tie"));
	}

	// get the stubs
	for (Enumeration e = interfaces.elements(); e.hasMoreElements();) {
	   // Stub names put "_" before and "_Stub" after the simple name, and the package is passed
	   // through correctPackageName: "java.x.Home" gives "org.omg.stub.java.x._Home_Stub",
	   // "a.Remote" gives "a._Remote_Stub", and "Home" without a package gives "_Home_Stub".
	   String fullName = (String) e.nextElement();
	   if (fullName == null) continue;

	   String className = fullName;
	   String packageName = "";
	   int lastDot = fullName.lastIndexOf('.');
	   if (lastDot != -1) {
		className = fullName.substring(lastDot + 1, fullName.length());
		packageName =  fullName.substring(0, lastDot+1);
	    }
	   String stubName = correctPackageName(packageName) +"_"+className+"_Stub";
	   generatedFiles.add(stubName);
	    }

	if (iiopDebug)
	    System.out.println("Generated files are: " + generatedFiles);
    }

    String tmpDirName = null;
    /**
     * Creates the "_gen_" subcontext in the deployment context, accepting one that already exists.
     * The context is then cast to FileContext, so it has to be file-backed, and the subcontext's
     * file path is cached in tmpDirName and returned.
     */
    private String getTempDirectory() throws CompilationException  {
    	String path = "_gen_";
	Context ctx = null;
    	try {
	    ctx = this.deployment.getDeploymentContext();
    	    ctx.createSubcontext(path);
    	} catch (NameAlreadyBoundException e) {
	} catch (Throwable t) {
	    throw new CompilationException("Couldn't create tmp directory : " + t.getMessage());
	}
	FileContext fileContext = null;
	fileContext = (FileContext)ctx;
	tmpDirName = fileContext.getFile(path).getPath();
    	return tmpDirName;
    }

   MemoryArchiveContext clientJarContext = null;
   MemoryArchiveContext appClientJarContext = null;

    /**
     * Deletes depth-first: a plain file is deleted directly, a directory's children first and then
     * the directory itself. A directory whose listing is null is left in place, and the results of
     * delete are not checked.
     */
    private void deleteAll(File dir) throws CompilationException {
    	try {
	    	if (!dir.isDirectory()) {
	      		dir.delete();
	      		return;
	    	}

    	    String[] fileList = dir.list();
    	    if (fileList == null) {
	    		return;
	    	}

   		 	for (int i = 0; i < fileList.length; i++) {
				deleteAll(new File(dir.getPath(), fileList[i]));
	    	}

   		 	dir.delete();
    	} catch (Exception e) {
	    	throw new CompilationException("Error deleting the temp directory : " + e.getMessage());
		}

	return;
    }

    public static String packagePrefix() {
	return PACKAGE_PREFIX;
    }

    // A couple of methods to help us deal with package names that
    // might clash with reserved package names.
    public static String correctPackageName(String p) {
	// null passes through. Example: "javax.ejb." becomes "org.omg.stub.javax.ejb.", while
	// "com.acme." is returned unchanged.
	if ( p == null)
	    return p;
	if (hasOffendingPrefix(p))
	    return PACKAGE_PREFIX + p;
	else
	    return p;
    }

    /**
     * Null-safe form of hasOffendingPrefix, which itself throws NullPointerException on null.
     */
    public static boolean isOffendingPackage(String p) {
	return (p != null) && hasOffendingPrefix(p);
    }

    /**
     * Matches a root name exactly or followed by a dot, so "java" and "java.util" match while
     * "javax2" and "javafx" do not.
     */
    public static boolean hasOffendingPrefix(String p) {
	return p.startsWith("java.") || p.equals("java") ||
	    p.startsWith("com.sun.") || p.equals("com.sun") ||
	    p.startsWith("net.jini.") || p.equals("net.jini") ||
	    p.startsWith("jini.") || p.equals("jini") ||
	    p.startsWith("javax.") || p.equals("javax");
    }

  /**
   *  Iterate through the list of beans and create
   *   the matching bean compilations.
   */
  private void generateAnyOldStyle() throws CompilationException
  {
    // For every bean it sets a default location, records home and remote interface names, creates
    // local and remote compilations matching the bean kind, and gives CMP entities a default data
    // source. Then it runs two passes over all compilations: every preCompile finishes before any
    // compile starts, which generates the Java sources.
    boolean recompileAll = DEFAULT_RECOMPILE_ALL;

    // Iterate through the list, create the correct type for them.
    for (Iterator beans = ejbPackage.getBeans().iterator(); beans.hasNext();) {
      BeanDescriptor descriptor = (BeanDescriptor) beans.next();

      if (descriptor instanceof ExposableBeanDescriptor) {
          ExposableBeanDescriptor exposable = (ExposableBeanDescriptor)descriptor;

          // create default name if missing
          if (exposable.getLocation(false) == null) {
             // Example: application "shop" and bean "Order" give location "shop.Order" with
             // prepending, else "Order"; unlike table names, a dot joins the parts here.
             if (container.getConfig().prependDeploymentName()) {
                exposable.setLocation(container.getApplication().getName() + '.' + descriptor.getName());
             }
             else {
                exposable.setLocation(descriptor.getName());
             }
          }

          interfaces.add(exposable.getHomeName());
          interfaces.add(exposable.getRemoteName());
      }

      BeanCompilation localBeanCompilation = null;
      BeanCompilation remoteBeanCompilation = null;


      // Create Compilations for bean.
      if (descriptor instanceof EntityBeanDescriptor) {
        EntityBeanDescriptor entityDescriptor = (EntityBeanDescriptor)descriptor;

        if(entityDescriptor.getOptimsticLocking()){
          if(entityDescriptor.getLocalHome() != null) {
            localBeanCompilation = new OptimisticEntityEJBObjectCompilation(this,entityDescriptor,true);
          }

          if(entityDescriptor.getRemote() != null) {
            remoteBeanCompilation = new OptimisticEntityEJBObjectCompilation(this,entityDescriptor,false);
          }
        }
        else {
          if(entityDescriptor.getLocal() != null) {
            localBeanCompilation = new EntityBeanCompilation(this,entityDescriptor,true);
          }

          if(entityDescriptor.getRemote() != null) {
            remoteBeanCompilation = new EntityBeanCompilation(this,entityDescriptor,false);
          }

        }
      }
      else if (descriptor instanceof SessionBeanDescriptor) {
        SessionBeanDescriptor sessionDescriptor = (SessionBeanDescriptor)descriptor;
        if (sessionDescriptor.isStateful()) {
          if (sessionDescriptor.getLocal() != null) {
            localBeanCompilation = new StatefulSessionBeanCompilation(this,sessionDescriptor,true);
          }

          if (sessionDescriptor.getRemote() != null) {
            remoteBeanCompilation = new StatefulSessionBeanCompilation(this,sessionDescriptor,false);
          }
        } else {
          if (sessionDescriptor.getLocal() != null) {
            localBeanCompilation = new StatelessSessionBeanCompilation(this,sessionDescriptor,true);
          }

          if (sessionDescriptor.getRemote() != null) {
            remoteBeanCompilation = new StatelessSessionBeanCompilation(this,sessionDescriptor,false);
          }
        }
      }

    	// If this is a container managed entity bean then make sure it has a data source name
     	if (descriptor instanceof EntityBeanDescriptor &&
          ((EntityBeanDescriptor)descriptor).isContainerManaged()) {
          EntityBeanDescriptor entity = (EntityBeanDescriptor)descriptor;

        // set the data source name to the application specific data source if the data source is not defined in the package
        try {
          // Falls back to the container config's default data source, else to the application's
          // default CMT data source location. Any Throwable is ignored, so the name can remain
          // null.
          if(entity.getDataSourceName() == null) {
            if(container.getConfig().getDefaultDataSource() != null)
              entity.setDataSourceName(container.getConfig().getDefaultDataSource());
            else
              entity.setDataSourceName(container.getApplication().getDefaultCMTDataSourceConfig().getLocation());
          }
        } catch (Throwable t) {}
      }


  	  if (localBeanCompilation != null) {
          compilations.add(localBeanCompilation);
      }

      if (remoteBeanCompilation != null) {
          compilations.add(remoteBeanCompilation);
      }
    }

    // Get the last modified time from the ejb jar file and use it to
    // determine what files need to be generated

    long lastModified;

    // When the deployment file's time cannot be read it is taken as 0. While recompileAll is true,
    // the isDeployed checks in both loops are never evaluated.
    try {
      lastModified = this.ejbPackage.getDeploymentFileLastModified();
    } catch (Throwable t) {
      lastModified = 0;
    }

    // This is first out of two loops where all beans compile. This time we call
    // preCompile to get each bean to do whatever necessary before the main
    // compilation step.
    //
    for (int i = 0; i < compilations.size(); i++) {
      BeanCompilation beanCompilation = (BeanCompilation)compilations.get(i);

      if(!recompileAll && beanCompilation.getDescriptor().isDeployed(lastModified) == null)
        continue;

      beanCompilation.preCompile();
    }

    // and this is the second loop. Here we call compile on each bean compilation,
    // which generates the Java sources
    //
    for (int i = 0; i < compilations.size(); i++) {
      BeanCompilation beanCompilation = (BeanCompilation)compilations.get(i);

      if(!recompileAll && beanCompilation.getDescriptor().isDeployed(lastModified) == null)
        continue;

      beanCompilation.compile();
    }
  }

  // This method executes the IR style code generation for
  // EntityBeans.
  private void generateAnyNewStyle()
  {
    // Now use each entity descriptor to create a bunch of code generators.
    // We need one perEntity because each DeploymentInfo differ at least in
    // class name.
    //
    Iterator iterator = ejbPackage.getPPMs().iterator();
    // Each DeploymentInfo from the package yields code generators: its interfaces are recorded for
    // rmic, and a bean/home generator pair is built for the local and for the remote view when
    // defined. Generation starts only after all pairs exist, and each generator is then added to
    // classes for compilation.
    while (iterator.hasNext())
    {
      DeploymentInfo di = (DeploymentInfo)iterator.next();

      //	Add the interfaces to the interfaces list for later rmic'ing
      ContainerEntityDescriptor desc = di.getEntityDescriptor();
      interfaces.add(desc.getHomeName());
      interfaces.add(desc.getRemoteName());

      // Maybe desc defines local as well as EJBObject services.
      // Then build generators for both sets of services.
      //
      CodeGenerator localBeanGenerator = null;
      CodeGenerator remoteBeanGenerator = null;
      CodeGenerator localHomeGenerator = null;
      CodeGenerator remoteHomeGenerator = null;

      if (desc.isLocalDefined())
      {
        // Bean and home generator get the same arguments; the home is marked with setHome(true)
        // and the two are linked both ways before anything is generated.
        localBeanGenerator = new EntityPrintlnCodeGenerator(this,desc,true);
        localHomeGenerator  = new EntityPrintlnCodeGenerator(this,desc,true);
        localHomeGenerator.setHome(true);
        localHomeGenerator.setBeanGenerator(localBeanGenerator);
        localBeanGenerator.setHomeGenerator(localHomeGenerator);
      }

      if (desc.isRemoteDefined())
      {
        remoteBeanGenerator = new EntityPrintlnCodeGenerator(this,desc,false);
        remoteHomeGenerator  = new EntityPrintlnCodeGenerator(this,desc,false);
        remoteHomeGenerator.setHome(true);
        remoteHomeGenerator.setBeanGenerator(remoteBeanGenerator);
        remoteBeanGenerator.setHomeGenerator(remoteHomeGenerator);
      }


      if (desc.isContainerManaged())
      {
        // set the data source name to the application specific data source if the data source is not defined in the package
        try {
          if(desc.getDataSourceName() == null) {
            if(container.getConfig().getDefaultDataSource() != null)
              desc.setDSName(container.getConfig().getDefaultDataSource());
            else
              desc.setDSName(container.getApplication().getDefaultCMTDataSourceConfig().getLocation());
          }
        } catch (Throwable t) {
          // A failure while choosing the data source is printed and does not stop the generators
          // from being built.
          System.out.println("Caught exception while getting the datasource name " + t.getMessage());
        }
      }

      if (localBeanGenerator != null)
      {
        genList.add(localBeanGenerator);
        genList.add(localHomeGenerator);
      }

      if (remoteBeanGenerator != null)
      {
        genList.add(remoteBeanGenerator);
        genList.add(remoteHomeGenerator);
      }

    }

    // Go through all generators and have them generate.
    for (int i=0; i<genList.size(); i++) {
      CodeGenerator codeGenerator = (CodeGenerator)genList.get(i);
      codeGenerator.generateCode();

      // Register code out to compilations.
      addGenerator(codeGenerator);
    }

  }

  // Adds generated code to the classes to compile.
  public void addGenerator(Compilable cg)
  {
    // Accepts any Compilable; duplicates are removed later when the list is de-duplicated for
    // compiling.
    classes.add(cg);
  }


  /**
   * set allow roll names.
   *
   * @param names new allow roll names
   */
  public void setDefaultAllowedRoleNames(List names){
    defaultAllowedRoleNames = names;
  }

  /**
   * get allowed roll names
   *
   * @return allowed roll names
   */
  public List getDefaultAllowedRoleNames(){
    return defaultAllowedRoleNames;
  }

  /**
   * Has to be set before doLoadCode, compileClasses or doBatchCompile to affect the compiler
   * callback and the loading of IIOP classes.
   */
  public void setCompileIIOP(boolean compileIIOP) {
    _compileIIOP = compileIIOP;
  }

  public boolean getCompileIIOP() {
    return _compileIIOP;
  }

  /**
   * When the deployment URL path contains application-deployments after its first character, the
   * part after it is made relative and "generated" is appended:
   * "/srv/application-deployments/shop/orders.jar/" gives "shop/orders.jar/generated" on Unix.
   * Otherwise the result is the application name plus the normalized module name, such as
   * "shop/ejb/orders.jar".
   */
  private String getWrapperDir() {
    String wrapperPath = ejbPackage.getDeploymentURL().getPath();
	if (wrapperPath.indexOf("application-deployments") > 0) {
    	wrapperPath = wrapperPath.substring(wrapperPath.indexOf("application-deployments"));
    	wrapperPath = wrapperPath.substring(wrapperPath.indexOf("/") + 1);
    	if (wrapperPath.indexOf('/') > 0)
			wrapperPath = wrapperPath.replace('/', File.separatorChar);
		if (wrapperPath.indexOf('\\') > 0)
			wrapperPath = wrapperPath.replace('\\', File.separatorChar);
		wrapperPath += WRAPPER_GENERATED_DIR;
    	return wrapperPath;
  }
  	// otherwise build the path from application and module name
  	wrapperPath = ejbPackage.getApplication().getName();
  	wrapperPath += File.separator;
  	wrapperPath += moduleName(ejbPackage.getName());
	return wrapperPath;
  }

  /**
   * Drops one leading slash or backslash and converts both separator kinds to the platform's:
   * "\ejb\orders.jar" gives "ejb/orders.jar" on Unix.
   */
  private String moduleName(String name) {
	// Strip a leading separator and normalize the separators
	String pathAndModuleName = name;
	if (pathAndModuleName.startsWith("/") | pathAndModuleName.startsWith("\\"))
		pathAndModuleName = pathAndModuleName.substring(1);
	pathAndModuleName = pathAndModuleName.replace('/', File.separatorChar);
	pathAndModuleName = pathAndModuleName.replace('\\', File.separatorChar);
	return pathAndModuleName;
  }

  // cached class references used by appendCloneSource
  static Class utilDateClass;
  /**
   * Filled lazily by appendCloneSource through classForName and then reused.
   */
  static Class sqlDateClass;
  static Class sqlTimestampClass;

  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError carrying the same message, so
   * callers need no checked-exception handling.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException notFound) {
      throw new NoClassDefFoundError(notFound.getMessage());
    }
  }
}
