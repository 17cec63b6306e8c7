/*
 * Holds and checks the deployment settings of one entity bean. The parsing constructor reads the
 * standard <entity> element, parseOrionXML and parseOrionAttribute then read the
 * <entity-deployment> element, and writeXML and writeOrionXML write both back, leaving out most
 * attributes that still hold their defaults. initialize validates the bean class and loads the
 * primary key class, which getPrimaryKey needs. initializeCMPFields then calls getPrimaryKey,
 * which moves key fields out of the shared cmp-field set, and types the remaining fields from
 * JavaBeans properties for 2.x beans or from public Java fields for 1.x beans. createHomeInstance
 * turns the parsed locking, data source, run-as role and clustering settings into a configured
 * home and starts the entity cache for cacheable commit options.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.RoleUser;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DBEntityEJBHome;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.cache.BMPCacheManager;
import com.dorbevel.server.ejb.cache.CMPCacheManager;
import com.dorbevel.server.ejb.cache.CacheManagerTask;
import com.dorbevel.server.ejb.cache.EntityCacheManager;
import com.dorbevel.server.ejb.compilation.EntityBeanCompilation;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.TableNameContainer;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.util.ExtendedComparator;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.xml.XMLUtils;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;
import com.oracle.server.ejb.container.deployment.EntityDescriptorImpl;
import com.oracle.server.ejb.container.deployment.FinderDescriptorImpl;
import com.sun.enterprise.deployment.EjbCMPEntityDescriptor;
import com.sun.enterprise.deployment.EjbEntityDescriptor;
import com.sun.enterprise.deployment.PersistenceDescriptor;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EntityBean;

import oracle.dms.instrument.NounIntf;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Passes itself as the PrimaryKeyContext when it builds ContainerManagedField objects and when it
 * looks fields up through getContainerManagedField(name, this).
 */
public class EntityBeanDescriptor
		extends ExposableBeanDescriptor
		implements PrimaryKeyContext, TableNameContainer {

	/**
	 * Clustering codes held in clusteringSchema; setClusteringSchema(String) maps "default" and
	 * "asynchronous-cache" to them, and getClusteringSchemaName maps any other code back to
	 * "default".
	 */
	public static final int CLUSTERING_DEFAULT = 1 ;
	public static final int CLUSTERING_ASYNCHRONOUS_CACHE = 2 ;

	/**
	 * Values of the locking-mode attribute, matched without regard to case in parseOrionAttribute;
	 * getModeString turns the numeric codes below back into these strings.
	 */
	public static final String PESSIMISTIC_LOCKING = "pessimistic";
	public static final String OPTIMISTIC_LOCKING = "optimistic";
	public static final String READ_ONLY_LOCKING = "read-only";
    public static final String OLD_PESSIMISTIC_LOCKING = "old_pessimistic";
	
	/**
	 * Codes stored in lockingMode; OLD_PESSIMISTIC makes createHomeInstance build the home itself,
	 * while the other codes go through createNewHomeInstance.
	 */
	public static final int PESSIMISTIC = 1;
	public static final int OPTIMISTIC = 2;
	public static final int READ_ONLY = 3;
	public static final int OLD_PESSIMISTIC = 4;

	/**
	 * Under this default, hasExclusiveWriteAccess clears the exclusive-write-access flag, because
	 * it keeps that flag only for read-only and old_pessimistic.
	 */
	public static final int LOCKING_DEFAULT = OPTIMISTIC;
	
	/**
	 * While true, parsePrimaryKeyMapping builds a new key field from each cmp-field-mapping even
	 * when its name matches an existing cmp-field.
	 */
	private boolean explicitCompositePrimaryKey = true;
	/**
	 * Set from persistence-type: true only for "Container", in any case; every other value means
	 * bean-managed persistence.
	 */
	private boolean containerPersistence;
	/**
	 * Kept as the string from prim-key-class; initialize loads primaryKeyClass from it, and
	 * getPrimaryKey swaps that class for Long when the name is java.lang.Object.
	 */
	private String primaryKeyClassName;
	private Class primaryKeyClass;
	private boolean reentrant;
	/**
	 * Created on first use as an ArraySet; after getPrimaryKey it holds only the non-key
	 * cmp-fields, because key fields are removed once the key is typed.
	 */
	private Set containerManagedFields;
	/**
	 * The resolved primary key: the cmp-field named by primkey-field, a field parsed from
	 * primkey-mapping, or a placeholder built in getPrimaryKey, which removes it or its property
	 * fields from containerManagedFields.
	 */
	private ContainerManagedField primaryKey;
	private List finderMethods;
    
	/**
	 * Name of the single cmp-field that is the primary key; null when the key is typed from the
	 * primary key class or is an automatic identity.
	 */
	String primaryKeyField;

	/**
	 * Required for container-managed 2.x beans; the parsing constructor fails without it.
	 */
	protected String abstractSchemaName;
	/**
	 * Raw cmp-version flag; isCMP2_0() also requires container-managed persistence, while most
	 * code here reads the field directly.
	 */
	protected boolean isCMP2_0;
	/**
	 * EJB-QL queries from <query> elements, created on the first addQuery and searched by both
	 * getEJBQuery overloads.
	 */
	protected List queries;
	/**
	 * Introspection result cached on the first getPrimaryKey call, with names whose first letter
	 * was upper case lowered; isPropertyMethod may replace entries in place.
	 */
	protected PropertyDescriptor[] properties;
    


	/**
	 * Null until set by the table attribute, by setTableName or by the first getTableName call.
	 */
	private String tableName;
	private String dataSourceName;
	/**
	 * Written by writeOrionXML only when false.
	 */
	private boolean doSelectBeforeInsert = true;
	private boolean exclusiveWriteAccess = false;
	/**
	 * Written by writeOrionXML only when positive.
	 */
	private long validityTimeout;
	/**
	 * Default 60; -1 stands for "never". writeOrionXML writes it only when it differs from 60, and
	 * writes "never" for any value of zero or less.
	 */
	protected int instanceCacheTimeout = 60;
	/**
	 * Set by the locking attribute; when true writeOrionXML writes locking="optimistic" in place
	 * of locking-mode.
	 */
	protected boolean optimisticLocking;
	protected int clusteringSchema = CLUSTERING_DEFAULT;
	/**
	 * JDBC isolation constant handed to getDataSourceContainer; isolationMode is its text form for
	 * output and DMS.
	 */
	private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	private String isolationMode = "committed";
	/**
	 * True only after an isolation attribute was parsed; otherwise DMS reports "DB-determined" and
	 * writeOrionXML omits isolation.
	 */
	private boolean isolationSet = false;
	
	protected int lockingMode = LOCKING_DEFAULT;
	/**
	 * getUpdateOnlyAffected forces this to false once forceUpdate is set.
	 */
	protected boolean updateOnlyAffected = true;
	protected boolean forceUpdate = false;
	/**
	 * parseOrionAttribute rejects a minimum above the maximum after every attribute it handles.
	 */
	private int minPKInstances = 0;
	private int maxPKInstances = 50;
	private boolean disableWrapperCache = true;
	private boolean delayUpdatesUntilCommit = true;

	/**
	 * The _specified flag records whether the attribute was present, so writeOrionXML writes the
	 * value back only then.
	 */
	private boolean findByPK_lazy_loading = false;
	private boolean findByPK_lazy_loading_specified = false;
	private boolean synchronizeBeforeFinder = false;

	/**
	 * Set at the start of initializeCMPFields so the field setup runs at most once.
	 */
	protected boolean fieldsInitialized;

	/**
	 * Non-null makes hasPPM true; set from the pm-name attribute.
	 */
	private PersistenceManagerDescriptor persistenceManagerDescriptor;
    
	/**
	 * Field-name to column-name map filled through addFieldToMap.
	 */
	private Hashtable fieldsMap = new Hashtable();

	public int fieldCounter = 0;

    private boolean cmp20_compiled = false;
    /**
     * Starts from the defaultBatchSize system integer, falling back to 1; 1 means no batching, and
     * writeOrionXML writes batch-size only above 1.
     */
    private int _batchSize = SystemUtils.getSystemInteger("defaultBatchSize", 1);

	public int getBatchSize() {
		return _batchSize;
	}
    
    public void setCmp20_compiled (boolean _compiled) {
        cmp20_compiled = _compiled;
	}

    public boolean getCmp20_compiled() {
        return cmp20_compiled;
	}



	/**
	 * Keeps one compilation per view, local or remote, chosen by the flag.
	 */
	public void setEntityBeanCompilation (EntityBeanCompilation _ebCompilation,
										boolean local) {
		if (local)
			localEntityBeanCompilation = _ebCompilation;
		else
			remoteEntityBeanCompilation = _ebCompilation;
	}

	public EntityBeanCompilation getEntityBeanCompilation (boolean local) {
		return (local) ? localEntityBeanCompilation : remoteEntityBeanCompilation;
	}
	
	/**
	 * Builds a descriptor to be filled in by setters; a null package leaves the bean in 2.x style.
	 */
	public EntityBeanDescriptor(EJBPackage jar) {
		super(jar);
		beanType = "entity";
		// Without a package the bean defaults to EJB 2.0 style
		isCMP2_0 = (jar == null) ? true : jar.isEJB2_0();
	}

	/**
	 * Reads each child element of <entity> into this descriptor, hands tags it does not know to
	 * parseAssemblyNode and fails on any that it rejects. The cross-field checks run only after
	 * every child is read, so persistence-type may follow the cmp-field tags. The package must be
	 * non-null here.
	 */
	public EntityBeanDescriptor(EJBPackage jar, Node parent)
			throws InstantiationException {
		super(jar);
		beanType = "entity";
		// The package decides the default; a cmp-version child overrides it.
		isCMP2_0 = jar.isEJB2_0();

		NodeList nodes = parent.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String name = node.getNodeName();

			// DOM gives text, comment and similar nodes names starting with '#', and they are
			// skipped.
			if (!name.startsWith("#")) {
				try {
					// A NullPointerException raised while handling one child is caught below, so
					// that child is skipped and the loop goes on with the next one.
					String value = XMLUtils.getStringValue(node);

					// Both the primkey-class and prim-key-class spellings set the same key class
					// name.
					if (name.equals("persistence-type"))
						containerPersistence = "Container".equalsIgnoreCase(value);
					else if (name.equals("primkey-class"))
						setPrimaryKeyClassName(value);
					else if (name.equals("prim-key-class"))
						setPrimaryKeyClassName(value);
					else if (name.equals("reentrant"))
						setReentrant("True".equalsIgnoreCase(value));
					else if (name.equals("cmp-field"))
						this.addContainerManagedField(new ContainerManagedField(null, this, node));
					else if (name.equals("primkey-field"))
						primaryKeyField = XMLUtils.getStringValue(node);
					else if (name.equals("cmp-version")) { //EJB 2.0
						// Only "1.x" and "2.x", in any case, are accepted.
						String versionName = XMLUtils.getStringValue(node);

						if (versionName.equalsIgnoreCase("1.x"))
							isCMP2_0 = false;
						else if (versionName.equalsIgnoreCase("2.x"))
							isCMP2_0 = true;
						else
							throw new InstantiationException("Unsupported cmp-version: " + versionName +
									", supported versions in this container is '1.x' and '2.x' as " +
									"defined in the EJB 2.0 specification");
					}
					else if (name.equals("abstract-schema-name"))
						abstractSchemaName = XMLUtils.getStringValue(node);
					else if (name.equals("query")) //EJB 2.0
						this.addQuery(new EJBQuery(node));
					else if (!parseAssemblyNode(node))
						throw new InstantiationException("Unknown entity subtag: " + name);
				}
				catch (NullPointerException e) {
					// Prints only when debugging is enabled.
					if (ApplicationServer.DEBUG)
						System.out.println("*** Name: " + name + " is null ***");
				}
			}
		}

		// getContainerManagedFields creates an empty set if none exists, so this check is false
		// for beans without cmp-field tags.
		if (!this.getContainerManagedFields().isEmpty() && !isContainerManaged())
			throw new InstantiationException("Invalid entity bean definition, beans with bean-managed " +
					"persistence cannot contain cmp-field tags");

		// A bean-managed bean may not name a primkey-field either.
		if (getPrimaryKeyField() != null && !isContainerManaged())
			throw new InstantiationException("Invalid entity bean definition, beans with " +
					"bean-managed persistence cannot contain a primkey-field tags");

		if (this.getName() == null)
			throw new InstantiationException("entity tag with missing ejb-name subtag");


		// The CMP test is repeated inside isCMP2_0(); 1.x and bean-managed beans need no
		// abstract-schema-name.
		if (isContainerManaged() && isCMP2_0() && getAbstractSchemaName() == null)
			throw new InstantiationException("abstract-schema-name not specified for entity '" + getName() +
					"', it must be specified for EJB 2.0 style CMP beans");
	}

	protected NounIntf getBeanNoun() {
		return (getBeanNoun("entity"));
	}

	/**
	 * Publishes persistence type, isolation and exclusive write access as DMS states, then the
	 * inherited ones; nothing is published unless DMS_GATE is set. It reads exclusiveWriteAccess
	 * directly, so it reports the parsed value before hasExclusiveWriteAccess can clear it.
	 */
	protected void addDMSAttrs() {
		if (ApplicationServer.DMS_GATE) {
			ApplicationServer.stateFactory().create(getBeanNoun(),
				"persistence-type", 
				"", 
				"persistence type", 
				containerPersistence ? "Container" : "Bean");

			// With no isolation attribute the level is left to the database, reported as
			// "DB-determined".
			if (isolationSet) {
				ApplicationServer.stateFactory().create(getBeanNoun(),
					"isolation", 
					"", 
					"isolation", 
					isolationMode);
			} else {
				ApplicationServer.stateFactory().create(getBeanNoun(),
					"isolation", 
					"", 
					"isolation", 
					"DB-determined");
			}
		
			ApplicationServer.stateFactory().create(getBeanNoun(),
				"exclusive-write-access", 
				"", 
				"exclusive writeaccess", 
				exclusiveWriteAccess ? "true" : "false");

			super.addDMSAttrs();
		}
	}

	/**
	 * Queries must be added before finder methods, because addFinderMethod binds the matching
	 * query at the moment the finder is added.
	 */
	public void addQuery(EJBQuery query) {
		if (queries == null)
			queries = new ArrayList();

		queries.add(query); 
	}

	public void setName(String name) {
		super.setName(name);

		// Fixes the table name on first naming, so later renames
		// do not change it (unless it is set explicitly)
		getTableName();
	}

	public boolean isBMP() {
		return !isContainerManaged();
	}

	/**
	 * True for a bean-managed bean deployed with read-only locking.
	 */
	public boolean isReadOnlyBMP() {
		return isBMP() && (getLockingMode() == READ_ONLY);
	}

	public boolean isContainerManaged() {
		return containerPersistence;
	}

	/**
	 * The event carries the new field as its new value and null as its old value.
	 */
	public void addContainerManagedField(ContainerManagedField field) {
		if (containerManagedFields == null)
			containerManagedFields = new ArraySet();

		containerManagedFields.add(field);

		firePropertyChangeEvent("containerManagedFields", null, field);
	}

	/**
	 * Does nothing, and fires no event, when no cmp-field was ever added.
	 */
	public void removeContainerManagedField(ContainerManagedField field) {
		if (containerManagedFields == null)
			return;
		containerManagedFields.remove(field);
		firePropertyChangeEvent("containerManagedFields", field, null);
	}
	
	public void setPersistenceType(boolean containerManaged) {
		this.containerPersistence = containerManaged;
	}

	/**
	 * A null name fails at the equals call.
	 */
	public void setPrimaryKeyClassName(String primaryKeyClassName) {
		// The shared literal lets isAutomaticIdentity() compare by reference
		if (primaryKeyClassName.equals("java.lang.Object"))
			this.primaryKeyClassName = "java.lang.Object";
		else
			this.primaryKeyClassName = primaryKeyClassName;
		
		// Fires with null as the old value even when a name was already set.
		firePropertyChangeEvent("primaryKeyClass", null, this.primaryKeyClassName);
	}

	/**
	 * Example: prim-key-class java.lang.Object read from XML is a separate String object, but the
	 * setter replaced it with the literal, so the reference test holds; any other class name gives
	 * false.
	 */
	public boolean isAutomaticIdentity() {
		return primaryKeyClassName == "java.lang.Object";
	}

	public void setReentrant(boolean reentrant) {
		this.reentrant = reentrant;
	}

	public String getPrimaryKeyClassName() {
		return primaryKeyClassName;
	}

	/**
	 * Derives the name once from the bean name through jar.appendNamespace and caches it; an
	 * explicit table attribute or setTableName takes precedence because it fills the field first.
	 */
	public String getTableName() {
		if (tableName == null)
			tableName = jar.appendNamespace(getName());

		return tableName;
	}

	/**
	 * With create false, returns only an explicit or already derived name, possibly null, without
	 * deriving one.
	 */
	public String getTableName(boolean create) {
		return (create) ? getTableName() : tableName;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String name) {
		dataSourceName = name;
	}

    public PersistenceManagerDescriptor getPersistenceManagerDescriptor() {
      return persistenceManagerDescriptor;
    }
	
    /**
     * Called only for a pm-name that names a persistence manager of the package.
     */
    private void setPersistenceManagerDescriptor(PersistenceManagerDescriptor newPersistenceManagerDescriptor) {
      this.persistenceManagerDescriptor = newPersistenceManagerDescriptor;
    }


	/**
	 * Runs the inherited initialization, then checks that the bean class implements EntityBean, is
	 * public, is not final and is abstract only for a container-managed 2.x bean, and finally
	 * loads the primary key class through the package's class loader, running its static
	 * initializers. Each failure surfaces as an InstantiationException.
	 */
	public void initialize(EJBDeploymentContext container) throws InstantiationException {
		super.initialize(container);
		
		if (!EntityBean.class.isAssignableFrom(getEJBClass()))
			throw new InstantiationException(getEJBClass().getName() + " does not implement javax.ejb.EntityBean");

		if (Modifier.isFinal(getEJBClass().getModifiers()))
			throw new InstantiationException("Bean class " + getEJBClassName() + " must not be declared final");

		// Example: an abstract class in a 1.x CMP bean gets "it is not an EJB 2.0 bean"; in a
		// bean-managed bean it gets "it is not a CMP bean".
		if (Modifier.isAbstract(getEJBClass().getModifiers()) &&
				(!isContainerManaged() || !isCMP2_0))
			throw new InstantiationException("Bean class " + getEJBClassName() + " must not be declared abstract (" +
					(isContainerManaged() ? "it is not an EJB 2.0 bean" : "it is not a CMP bean") + ")");

		if (!Modifier.isPublic(getEJBClass().getModifiers()))
			throw new InstantiationException("Bean class " + getEJBClassName() + " must be declared public");

		try {
			if (primaryKeyClassName == null)
				throw new InstantiationException("<prim-key-class> not specified in <entity> tag for bean " + getName());

			// getPrimaryKey needs this class for beans that have no primkey-field and are not
			// automatic identities.
			primaryKeyClass = Class.forName(primaryKeyClassName, true, jar.getEJBClassLoader());
		}
		catch (ClassNotFoundException e) {
			throw new InstantiationException("Class '" + primaryKeyClassName + "' not found");
		}
		catch (Throwable t) {
			throw new InstantiationException("Error loading class '" + primaryKeyClassName + "': " + t);
		}
	}

	/**
	 * Resolves the primary key once, on the first call that finds it missing or untyped; later
	 * calls return the stored key. A named primkey-field becomes a typed cmp-field removed from
	 * the cmp-field set; without one, a key of persistence type 3 is typed either as the automatic
	 * Long identity or from the primary key class, whose property fields leave the cmp-field set.
	 * Needs initialize to have loaded the bean and primary key classes.
	 */
	public ContainerManagedField getPrimaryKey(EJBDeploymentContext container, DatabaseSchema schema)
			throws InstantiationException {
		// An InternalError is thrown if the primary key is
		// still without a type after initialization
		
		initPropertyDescriptorsAndConvertNameToLowercase();
		
		// A key parsed from primkey-mapping but not yet typed also goes through this resolution.
		if ((primaryKey == null) || (primaryKey.getType() == null)) {
			if (getPrimaryKeyField() != null) {
				// The loop does not stop at a match, so the last cmp-field with that name wins.
				Iterator fields = this.containerManagedFields.iterator();

				while (fields.hasNext()) {
					ContainerManagedField field = (ContainerManagedField) fields.next();

					if (field.getName().equals(getPrimaryKeyField()))
						primaryKey = field;
				}

				if (primaryKey == null)
					throw new InstantiationException("The specified primkey-field '" + getPrimaryKeyField() +
							"' was not found among the cmp-fields for the bean " + getName());
			}
			else {
				// Without primkey-field, a key already parsed from primkey-mapping is kept and
				// only gets its persistence type; otherwise an unnamed placeholder is made.
				if (primaryKey == null)
					primaryKey = new ContainerManagedField(null, this, "");

				if (primaryKey.getPersistenceType() != 3)
					primaryKey.setPersistenceType(3);
			}

			try {
				if (getPrimaryKeyField() != null) {
					if (primaryKey == null)
						throw new NullPointerException("primaryKey was null");
					if (getEJBClass() == null)
						throw new NullPointerException("Missing ejb-class for entity " + getName());

					Class type = null;

					// 2.x beans type the key from its property accessor, 1.x beans from a public
					// field of that name, whose absence raises NoSuchFieldException and is turned
					// into an InstantiationException below.
					if (isCMP2_0)
						type = getPropertyType(getPrimaryKeyField(), primaryKey);
					else {
						Field field = getEJBClass().getField(getPrimaryKeyField());

						if (field == null)
							throw new InstantiationException("Class '" + getEJBClass().getName() +
									"' does not contain a field named '" + getPrimaryKeyField() + "'");

						type = field.getType();
					}

					primaryKey.init(container, schema, null, type);
					// Removing the key keeps initializeCMPFields from initializing it a second
					// time as an ordinary field and leaves writeOrionXML to write it only under
					// primkey-mapping.
					containerManagedFields.remove(primaryKey);

				}
				else if (isAutomaticIdentity()) {
					// An automatic identity gets the fixed name <<auto id>>, persistence type 1
					// and the Long type, and primaryKeyClass becomes Long, which
					// getRuntimePrimaryKeyClass then reports.
					primaryKey.setName("<<auto id>>");
					primaryKey.setPersistenceType(1);
					primaryKey.init(container, schema, null, Long.class);
					primaryKeyClass = Long.class;
				}
				else {
						primaryKey.init(container, schema, null, getPrimaryKeyClass());
						// Each field of the key class is taken out of the cmp-field set, so the
						// set keeps only non-key fields.
						containerManagedFields.removeAll(primaryKey.getPropertyFields());

					if (isCMP2_0) {
						// getPropertyType is called here for its side effect of binding each key
						// field to its property descriptor; the returned type is ignored.
						Iterator keyIter = primaryKey.getPropertyFields().iterator();
						
						while (keyIter.hasNext()) {
							ContainerManagedField field = (ContainerManagedField)keyIter.next();
							
							getPropertyType(field.getName(), field);
						}
					}
				}
			}
			catch (NoSuchFieldException e) {
				throw new InstantiationException("cmp-field '" + getPrimaryKeyField() +
						"' not found in class " + getEJBClassName());
			}
		}

		// An Error rather than an InstantiationException, so callers that catch only exceptions do
		// not handle it.
		if (primaryKey.getType() == null)
			throw new InternalError("Primary key type was null");

		return getPrimaryKey();
	}

	public PropertyDescriptor[] getProperties() {
		return properties;
	}

	/**
	 * Introspects the bean class once and lowers the first letter of names that start upper case.
	 * Example: for getURL the Introspector keeps the name "URL", which becomes "uRL"; for getName
	 * the name "name" is already lower case, lowerFirstCharacter returns null and the name is
	 * kept.
	 */
	private void initPropertyDescriptorsAndConvertNameToLowercase() throws InstantiationException {
		try {
			if (properties == null) {
				properties = Introspector.getBeanInfo(getEJBClass()).getPropertyDescriptors();
				for (int i=0; i < properties.length; i++) {
					String aName = properties[i].getName();
					aName = lowerFirstCharacter(aName);
					if (aName != null)
						properties[i].setName(aName);
				}
			}
		}
		catch (IntrospectionException e) {
			throw new InstantiationException(e.getMessage());
		}		
	}

	/**
	 * False whenever the cmp-field set was never created, even if the primary key would match;
	 * otherwise it also finds key fields through getContainerManagedField.
	 */
	public boolean containsCMPField(String name) {
		return containerManagedFields != null && getContainerManagedField(name, this) != null;
	}	

	public void initializeCMPFields(EJBDeploymentContext container) throws InstantiationException {
		initializeCMPFields(container, null);
	}

	/**
	 * Only for container-managed beans and only on the first call: resolves the data source name
	 * through the deployment context, fetches that source's schema, resolves the primary key, then
	 * types and initializes each remaining cmp-field with the optional name mapper.
	 */
	public void initializeCMPFields(EJBDeploymentContext container, ORNameMapper nameMapper) throws InstantiationException {
		if (!isContainerManaged() || fieldsInitialized)
			return;

		// Set before the work starts, so a call that fails part way is not repeated by a later
		// call.
		fieldsInitialized = true;

		// The resolved name replaces the stored one, so later calls and writeOrionXML see it.
		setDataSourceName(container.getProperCMTSourceName(getDataSourceName()));

		DatabaseSchema schema = container.getDatabaseSchema(getDataSourceName());	  
	 
		// Must come before the loop: it removes the key fields, so the loop sees only ordinary
		// cmp-fields.
		getPrimaryKey(container, schema);

		Iterator iterator = getContainerManagedFields().iterator();

		for(; iterator.hasNext();) {
			ContainerManagedField field = (ContainerManagedField) iterator.next();

			// The cmp-fields must be implemented with Java fields
			// for EJB 1.1
			try {
				// For 1.x beans each cmp-field has to be a public field of the bean class, because
				// getField finds only public fields.
				Class fieldType = (isCMP2_0) ? getPropertyType(field.getName(), field) : getEJBClass().getField(field.getName()).getType();

				field.init(container, nameMapper, schema, getEJBClass(), fieldType);
			}
			catch (NoSuchFieldException e) {
				throw new InstantiationException("cmp-field '" + field.getName() +
						"' not found in class " + getEJBClassName());
			}
		}
	}

	/**
	 * Creates the set on demand so callers get a set, not null; other methods test the field
	 * directly and treat null as no fields.
	 */
	public Set getContainerManagedFields() {
		if (containerManagedFields == null)
			containerManagedFields = new ArraySet();

		return containerManagedFields;
	}

	/**
	 * Returns a new list of names in set order; key fields are absent once getPrimaryKey has
	 * removed them.
	 */
	public Collection getContainerManagedFieldNames() {
		ArrayList fields = new ArrayList();

		if (containerManagedFields == null)
			return fields;

		Iterator fieldIter = this.containerManagedFields.iterator();

		while(fieldIter.hasNext()) {
			ContainerManagedField field = (ContainerManagedField) fieldIter.next();

			fields.add(field.getName());
		}

		return fields;
	}

	/**
	 * Looks a name up first among the property fields of a key with persistence type 3 or 2, then
	 * against the key's own name, then among the ordinary cmp-fields, returning the first match;
	 * the flag selects equals or equalsIgnoreCase.
	 */
	public ContainerManagedField getContainerManagedField(String name, boolean caseSensitive) {
		if (primaryKey != null) {
			if (primaryKey.getPersistenceType() == 3 ||
					primaryKey.getPersistenceType() == 2) {

				Iterator keyIter = primaryKey.getPropertyFields().iterator();

				while (keyIter.hasNext()) {
					ContainerManagedField field = (ContainerManagedField) keyIter.next();

					if (caseSensitive) { 
						if (field.getName().equals(name))
							return field;
					}
					else {
						if (field.getName().equalsIgnoreCase(name))
							return field;
					}
				}
			}

			if (caseSensitive) {
				if (primaryKey.getName().equals(name))
					return primaryKey;
			}
			else {
				if (primaryKey.getName().equalsIgnoreCase(name))
					return primaryKey;
			}
		}

		if (containerManagedFields == null)
			return null;

		Iterator fieldIter = this.containerManagedFields.iterator();

		while(fieldIter.hasNext()) {
			ContainerManagedField field = (ContainerManagedField) fieldIter.next();

			if (caseSensitive) {
				if(field.getName().equals(name))
					return field;
			}
			else {
				if(field.getName().equalsIgnoreCase(name))
					return field;
			}
		}

		return null;
	}

	/**
	 * Exact-name lookup like the overload above with two differences: a key with persistence type
	 * 0 is skipped entirely, and a key's own name is tried only when its type is neither 3 nor 2.
	 * The context argument is not used.
	 */
	public ContainerManagedField getContainerManagedField(String name, PrimaryKeyContext context) {
		if (primaryKey != null && primaryKey.getPersistenceType() != 0) {
			if (primaryKey.getPersistenceType() == 3 ||
					primaryKey.getPersistenceType() == 2) {
				Iterator iterator = primaryKey.getPropertyFields().iterator();

				while(iterator.hasNext()) {
					ContainerManagedField field = (ContainerManagedField) iterator.next();

					if (field.getName().equals(name))
						return field;
				}
			}
			else if (primaryKey.getName().equals(name))
				return primaryKey;
		}

		if (containerManagedFields == null)
			return null;

		Iterator iterator = this.containerManagedFields.iterator();

		while(iterator.hasNext()) {
			ContainerManagedField field = (ContainerManagedField) iterator.next();

			if (field.getName().equals(name))
				return field;
		}

		return null;
	}

	public Class getPrimaryKeyClass() {
		return primaryKeyClass;
	}

	public ContainerManagedField getPrimaryKey() {
		return primaryKey;
	}

    

	/**
	 * Loads the local or remote home wrapper class by name, builds and configures the home, then
	 * sets up the entity cache when the commit option is cacheable. A NoClassDefFoundError is
	 * logged and reported as missing stub classes, an InstantiationException passes through
	 * unchanged, and any other throwable is logged and wrapped.
	 */
	public AbstractEJBHome createHomeInstance (EJBContainer container, ClassLoader loader, boolean local)
		throws InstantiationException {

		EntityEJBHome retHome = null;

		try {
			Class homeClass;

			// Loaded with the given loader and initialized.
			if (local)
				homeClass = Class.forName(getLocalHomeWrapperClassName(), true, loader);
			else
				homeClass = Class.forName(getHomeWrapperClassName(), true, loader);
                
			// Only old_pessimistic builds an EntityEJBHome here; every other mode gets a
			// DBEntityEJBHome from createNewHomeInstance.
			if (getLockingMode() == OLD_PESSIMISTIC) {
				EntityEJBHome homeInstance = (EntityEJBHome)homeClass.newInstance();

				homeInstance.setBeanDescriptor(this);
				homeInstance.setLockingMode(lockingMode);

				// Unlike createNewHomeInstance, the setter is called here only to turn exclusive
				// access off.
				if (!hasExclusiveWriteAccess())
					homeInstance.setHasExclusiveWriteAccess(false);

				// Only container-managed beans get a data source container; getDataSourceContainer
				// also stores the resolved data source name.
				if (this.isContainerManaged())
					homeInstance.dataSourceContainer = getDataSourceContainer(container);

				// A run-as identity must name a security role defined in the package; if it does
				// not, deployment stops.
				if(getSecurityIdentity() != null && getSecurityIdentity().getSpecifiedIdentity() != null){
					SecurityRole role = jar.getSecurityRole(getSecurityIdentity().getSpecifiedIdentity());
						
					if(role == null)
						throw new InstantiationException("No role named '" +
								getSecurityIdentity().getSpecifiedIdentity() +
								"' as specified in security-identity found in " + jar);
					homeInstance.setRunAsUser(new RoleUser(role));
				}

				homeInstance.setContainer(container, getPackage().getDeployment(), getRoleReferences(),
								getClusteringSchema());

				homeInstance.setTransactionManager(container.getApplication().getServer().getTransactionManager());

				// Only a home that is a remote EJBHome gets metadata, built from the remote and
				// home interfaces and the declared primary key class.
				if (homeInstance instanceof EJBHome)
					homeInstance.setMetaData(new DorbevelEJBMetaData((EJBHome)homeInstance,
							getRemote(), getHome(), getPrimaryKeyClass(), false, false, 0, 0));

				// Registration with the POA comes after every setter above.
				homeInstance.setBindingPath(getLocation());
				homeInstance.setCacheCheckInterval();

				homeInstance.registerWithPOA();

				retHome = homeInstance;
                 
			}
			else {
                retHome = (EntityEJBHome)createNewHomeInstance(homeClass, container);
			}

			// The home itself is passed as the comparator to initCache.
			if (commitOption.isCacheable()) {
				initCache(retHome);
            }

			return retHome;

		}
		catch (NoClassDefFoundError e) {
			// The error is logged through the package's container, then reported as a failure to
			// load stub classes.
			jar.getContainer().getApplication().log("Error creating home instance for " + getName(), e);
			throw new InstantiationException("Error creating home instance, unable to load stub classes (" +
				e.getMessage() + ")");
		}
		catch (InstantiationException e) { throw e; }
		catch (Throwable t) {
			container.getApplication().log("Internal server error", t);
			throw new InstantiationException("Internal server error: " + t.getClass().getName() + " (" + t.getMessage() + ")");
		}
	}


	public boolean isReentrant() {
		return reentrant;
	}

	/**
	 * Writes the standard <entity> element; cmp-version and abstract-schema-name appear only when
	 * the package is 2.0, and each optional part is written only when present.
	 */
	public void writeXML(PrintWriter out, String indention) throws IOException {
		out.println(indention + "<entity>");

		super.writeXML(out, indention);

		out.println(indention + "\t<persistence-type>" + (containerPersistence ? "Container" : "Bean") + "</persistence-type>");

		if (primaryKeyClassName != null)
			out.println(indention + "\t<prim-key-class>" + XMLUtils.encode(primaryKeyClassName) +
					"</prim-key-class>");

		out.println(indention + "\t<reentrant>" + (reentrant ? "True" : "False") + "</reentrant>");

		if (getPackage().isEJB2_0()) {
			out.println(indention + "\t<cmp-version>" + (isCMP2_0 ? "2.x" : "1.x") + "</cmp-version>");

			if (abstractSchemaName != null)
				out.println(indention + "\t<abstract-schema-name>" + XMLUtils.encode(abstractSchemaName) + "</abstract-schema-name>");
		}

		if (containerManagedFields != null)
			XMLUtils.writeAll(containerManagedFields, out, indention + "\t");

		if (primaryKeyField != null)
			out.println(indention + "\t<primkey-field>" + XMLUtils.encode(primaryKeyField) + "</primkey-field>");

		XMLUtils.writeAll(getEnvironmentEntries(), out, indention + "\t");

		// Sorting changes the order of the stored list itself, so later readers see the sorted
		// order.
		if (ejbReferences != null) {
			Collections.sort(ejbReferences);
			XMLUtils.writeAll(getEJBReferences(), out, indention + "\t");
		}

		XMLUtils.writeAll(getSecurityRoleReferences(), out, indention + "\t");

		if(securityIdentity != null)
			securityIdentity.writeXML(out, indention + "\t");

		XMLUtils.writeAll(getResourceReferences(), out, indention + "\t");

		if (queries != null)
			XMLUtils.writeAll(queries, out, indention + "\t");

		XMLUtils.writeAll(getResourceEnvironmentReferences(), out, indention + "\t");

		out.println(indention + "</entity>");
	}

	/**
	 * Writes the <entity-deployment> element: attributes on the start tag, then the
	 * primkey-mapping, cmp-field mappings, finder methods, inherited content and a commit-option
	 * element. Most attributes are written only when they differ from their defaults, so parsing
	 * the output leaves the defaults in place.
	 */
	public void writeOrionXML(PrintWriter out, String indention) throws IOException {
		out.print(indention + "<entity-deployment" + super.getMainOrionAttributes().toString());

		// With a persistence manager, the generated class names are written only once
		// getEntityDescriptor has built ed.
		if (hasPPM()) {
			out.print(" pm-name=\"" + XMLUtils.encode(persistenceManagerDescriptor.getName()) + "\"");
			if (ed != null) {
				String beanClassName = ed.getConcreteBeanClassName();
				String localWrapper = ed.getLocalImplClassName();
				String remoteWrapper = ed.getRemoteImplClassName();
				String homeWrapper = ed.getHomeImplClassName();
				String localHomeWrapper = ed.getLocalHomeImplClassName();

				out.print(" concrete-bean-class=\"" + XMLUtils.encode(beanClassName) + "\"");
				if (remoteWrapper != null) {
					out.print(" remote-wrapper-name=\"" + XMLUtils.encode(remoteWrapper) + "\"");
				}
				if (localWrapper != null) {
					out.print(" local-wrapper-name=\"" + XMLUtils.encode(localWrapper) + "\"");
				}
				if (homeWrapper != null) {
					out.print(" home-wrapper-name=\"" + XMLUtils.encode(homeWrapper) + "\"");
				}
				if (localHomeWrapper != null) {
					out.print(" local-home-wrapper-name=\"" + XMLUtils.encode(localHomeWrapper) + "\"");
				}

			}
		}

		// Tested on the field, so a name derived by an earlier getTableName call is written too.
		if (tableName != null)
			out.print(" table=\"" + XMLUtils.encode(getTableName()) + "\"");

		// println ends the output line inside the start tag; XML treats the break as whitespace
		// between attributes.
		if(!getDataSynchronizationOption().isUnknown()){
    		out.println(" data-synchronization-option=\"" + getDataSynchronizationOption() + "\"");
		}

		// "none" and "default" were stored as "committed", so they come back as
		// isolation="committed".
		if (isolationMode != null && isolationSet)
			out.print(" isolation=\"" + isolationMode + "\"");

		if (dataSourceName != null)
			out.print(" data-source=\"" + XMLUtils.encode(getDataSourceName()) + "\"");

		// Written on every output from the raw field, not through hasExclusiveWriteAccess.
		out.print(" exclusive-write-access=\"" + exclusiveWriteAccess + "\"");

		if (!doSelectBeforeInsert)
			out.print(" do-select-before-insert=\"" + doSelectBeforeInsert + "\"");

		// Example: -1 and 0 are both written as "never", which parses back to -1; 120 is written
		// as "120"; 60 is omitted.
		if (instanceCacheTimeout != 60)
			out.print(" instance-cache-timeout=\"" +
					(instanceCacheTimeout <= 0 ? "never" : String.valueOf(instanceCacheTimeout)) + "\"");

		if (validityTimeout > 0)
			out.print(" validity-timeout=\"" + validityTimeout + "\"");

		// The two branches exclude each other: a bean parsed with locking="optimistic" is written
		// with that attribute and no locking-mode.
		if (optimisticLocking)
			out.print(" locking" + "=\"" + OPTIMISTIC_LOCKING + "\"");
		else 
			out.print(" locking-mode" + "=\"" + getModeString(lockingMode) + "\"");

		if (forceUpdate)
			out.print(" force-update=\"" + forceUpdate + "\"");

		// Raw field; getUpdateOnlyAffected may already have cleared it when force-update is on.
		out.print(" update-changed-fields-only=\"" + updateOnlyAffected + "\"");

		out.print(" delay-updates-until-commit=\"" + delayUpdatesUntilCommit + "\"");

        if (_batchSize > 1)
            out.print(" batch-size=\"" + _batchSize + "\"");

		if (synchronizeBeforeFinder)
			out.print(" synchronize-before-finder=\"true\"");

		// Written only when the attribute was present, so a bean without it keeps the unspecified
		// state on re-parse.
		if (findByPK_lazy_loading_specified) {
			if (!findByPK_lazy_loading)
				out.print(" findByPrimaryKey-lazy-loading=\"false\"");
			else
				out.print(" findByPrimaryKey-lazy-loading=\"true\"");
		}


		// A non-default schema is written by name.
		if( clusteringSchema != CLUSTERING_DEFAULT )
			out.print(" clustering-schema=\"" + getClusteringSchemaName(clusteringSchema) +"\"");

		out.println(">");

		// The key goes in its own element; after getPrimaryKey its fields are no longer in the
		// cmp-field set, so the loop below writes only ordinary fields.
		if (primaryKey != null) {
			out.println(indention + "\t<primkey-mapping>");
			primaryKey.writeOrionXML(out, indention + "\t\t");
			out.println(indention + "\t</primkey-mapping>");
		}

		if (containerManagedFields != null) {
			Iterator iterator = containerManagedFields.iterator();

			while (iterator.hasNext()) {
				ContainerManagedField field = (ContainerManagedField) iterator.next();

				field.writeOrionXML(out, indention + "\t");
			}
		}

		if (finderMethods != null) {
			Iterator iterator = finderMethods.iterator();

			while (iterator.hasNext()) {
				FinderMethod method = (FinderMethod) iterator.next();

				method.writeOrionXML(out, indention + "\t");
			}
		}

		super.writeOrionXML(out, indention);

		// write out commit option

		if(commitOption.getOption() != 3 ) {

			// Reached only when the commit option is not 3, the value commitOption is constructed
			// with.
			out.println(indention + "<commit-option " );
			out.println(indention + "mode=\"" + commitOption.getOptionStr() + "\" ");

			// Bucket count and ttl apply only to cacheable options; a ttl of -1 is left out.
			if (commitOption.isCacheable()) {
				out.println(indention + "number-of-buckets=\"" + commitOption.getNumberOfBuckets() + "\" ");
				 if (commitOption.getTTL()!=-1)
					 out.println(indention + "ttl=\"" + commitOption.getTTL() + "\" ");
			}

			out.println(indention + " >");

			// The OCA field mapping is written as a nested element with its name, type and
			// persistence name.
			if(commitOption.useOCA() ){
				out.println(indention + "<oca-field-mapping ");
				out.println(indention + "name=\"" + commitOption.getName() + "\" ");
    			out.println(indention + "type=\"" + commitOption.getType() + "\" ");
				out.println(indention + "persistence-name=\"" + commitOption.getDbNname() + "\" ");
				out.println(indention + " />");  
			}

			if(commitOption.hasNonCMRFields() ) {

				CommitOptionDescriptor.NonCMRField[] fields = commitOption.getNonCMRFields();

				for (int i =0 ; i < fields.length; i++) {
					CommitOptionDescriptor.NonCMRField o = fields[i];
					out.println(indention + "<non-cmr-field ");
    				out.println(indention + "name=\"" + o.getName() + "\" ");

					// Type is written only when set, clone only when true.
					if (o.getType() !=null)
						out.println(indention + "type=\"" + o.getType() + "\" ");

					if (o.getClone()!=false)
						out.println(indention + "clone=\"" + o.getClone() + "\" ");
					
					out.println(indention +" />");
				}

			}
	
			out.println(indention +"</commit-option>");

		}
		//end commit option
		out.println(indention + "</entity-deployment>");
			
	}

	/**
	 * Reads every cmp-field-mapping child. A named mapping that matches a cmp-field updates that
	 * field; while explicitCompositePrimaryKey is true, a new unnamed field is also parsed from
	 * the mapping and becomes the key. An unnamed mapping yields a new key field. With several
	 * mappings the last one is the key.
	 */
	public void parsePrimaryKeyMapping(Node parent, EJBPackage ejbPackage) throws InstantiationException {
		NodeList nodes = parent.getChildNodes();

		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				String name = node.getNodeName();

				// Only text nodes are skipped here; other nodes fall through and are ignored
				// unless named cmp-field-mapping.
				if (name.equals("#text"))
					continue;

				if (name.equals("cmp-field-mapping")) {
					String fieldName = XMLUtils.getNodeAttribute(node, "name");
					ContainerManagedField field = null;
                    
					if (fieldName != null) {
						field = getContainerManagedField(fieldName, this);

						if (field != null)
							field.parseOrionXML(node, ejbPackage);

						if (this.explicitCompositePrimaryKey) {
							field = new ContainerManagedField(null, this, "");
							field.parseOrionXML(node, ejbPackage);
						}
						// With the flag false and no matching cmp-field, field is null here and
						// the block below builds the key instead.
						primaryKey = field;
					}

					if (field == null) {
						field = new ContainerManagedField(null, this, "");
						field.parseOrionXML(node, ejbPackage);

						primaryKey = field;
					}
				}
			}
		}
	}

	/**
	 * Applies one entity-deployment attribute and passes unknown names to the superclass. The
	 * locking attribute sets optimisticLocking only for "optimistic", in any case, and clears it
	 * for any other value. After every attribute the min/max instance check runs, so order
	 * matters: with the default maximum of 50, min-instances-per-pk="60" read before
	 * max-instances-per-pk="100" fails.
	 */
	protected void parseOrionAttribute(String name, String value) throws InstantiationException {
		if (name.equals("data-source"))
			dataSourceName = value;
		else if (name.equals("table"))
			tableName = value;
		else if (name.equals("locking"))
			optimisticLocking = OPTIMISTIC_LOCKING.equalsIgnoreCase(value);
		else if (name.equals("clustering-schema"))
			setClusteringSchema(value);
		else if (name.equals("isolation")) {
			// isolationSet becomes true even for "none" and "default", which map to read committed
			// and are stored as "committed".
			isolationSet = true;
			isolationMode = value;

			// Example: isolation="Serializable" sets TRANSACTION_SERIALIZABLE and keeps the text
			// "Serializable" in isolationMode for output; an unknown value such as "snapshot"
			// throws.
			if (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("default")) {
				isolationMode = "committed";
				isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
			}
			else if (value.equalsIgnoreCase("serializable"))
				isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
			else if (value.equalsIgnoreCase("uncommitted"))
				isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
			else if (value.equalsIgnoreCase("committed"))
				isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
			else if (value.equalsIgnoreCase("repeatable_read"))
				isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
			else
				throw new InstantiationException("Invalid isolation attribute value specified, valid values are: " +
					"serializable, committed, uncommitted, repeatable_read: '" + value + "'");
		}
		else if (name.equals("validity-timeout")) {
			validityTimeout = XMLUtils.parseLong("validity-timeout", value);
		}
		else if (name.equals("exclusive-write-access")) {
			exclusiveWriteAccess = XMLUtils.parseBoolean("exclusive-write-access", value);
		}
		else if (name.equals("do-select-before-insert")) {
			doSelectBeforeInsert = XMLUtils.parseBoolean("do-select-before-insert", value);
		}
		else if (name.equals("data-synchronization-option")) {
			setDataSynchronizationOption(new DataSynchronizationOptionDescriptor(value));
		}
		else if (name.equals("instance-cache-timeout")) {
			// "never", in any case, becomes -1; anything else must parse as an integer.
			if (value.equalsIgnoreCase("never"))
				instanceCacheTimeout = -1;
			else {
				try {
					instanceCacheTimeout = Integer.parseInt(value);
				}
				catch (NumberFormatException e) {
					throw new InstantiationException("Illegal instance-cache-timeout value: '" +
						value + "', must be numeric or 'never'");
				}
			}
		}
		else if (name.equals("locking-mode")) {
			// Each accepted value, in any case, maps to its code; anything else throws.
			if (value.equalsIgnoreCase(PESSIMISTIC_LOCKING))
				lockingMode = PESSIMISTIC;
			else if (value.equalsIgnoreCase(OPTIMISTIC_LOCKING))
				lockingMode = OPTIMISTIC;
			else if (value.equalsIgnoreCase(READ_ONLY_LOCKING))
				lockingMode = READ_ONLY;
			else if (value.equalsIgnoreCase(OLD_PESSIMISTIC_LOCKING))
				lockingMode = OLD_PESSIMISTIC;
			else
				throw new InstantiationException("Illeagal locking-mode specified : " + value);

			// For a bean-managed bean this rejects only "pessimistic", since the other three modes
			// are allowed. It tests the persistence type held at that moment, so persistence-type
			// must already have been read.
			if (!isContainerManaged() && (lockingMode != OPTIMISTIC) && (lockingMode != OLD_PESSIMISTIC) && 
					(lockingMode != READ_ONLY)) {
				throw new InstantiationException("Only valid mode that can be specified for " +
					"BMP is optimistic or read-only. This " +
					"simply means that concurrent access is allowed, how the locking is done " +
					"is left to the Bean provider");
			}

		}
		else if (name.equals("max-instances-per-pk")) {
			maxPKInstances = XMLUtils.parseInt("max-instances-per-pk", value);
		}
		else if (name.equals("min-instances-per-pk")) {
			minPKInstances = XMLUtils.parseInt("min-instances-per-pk", value);
		}
		else if (name.equals("disable-wrapper-cache")) {
			disableWrapperCache = XMLUtils.parseBoolean("disable-wrapper-cache", value);
		}
		else if (name.equals("update-changed-fields-only")) {
			updateOnlyAffected = XMLUtils.parseBoolean("update-changed-fields-only", value);
		}
		else if (name.equals("force-update")) {
			forceUpdate = XMLUtils.parseBoolean("force-update", value);

			// Catches only the case where locking-mode was read first; otherwise getForceUpdate
			// and getUpdateOnlyAffected drop force-update for read-only beans when asked.
			if ((lockingMode == READ_ONLY) && forceUpdate)
					throw new InstantiationException("Cannot set force-update to true for read-only beans");
		}
		else if (name.equals("delay-updates-until-commit")) {
			delayUpdatesUntilCommit = XMLUtils.parseBoolean("delay-updates-until-commit", value);
		}
		else if (name.equals("batch-size")) {
			_batchSize = XMLUtils.parseInt("batch-size", value);
			// Values below 1 are rejected; 1 means no batching.
			if (_batchSize < 1)
				throw new InstantiationException("Batch size needs to be greater or equal "+
				"to 1 (1 means no batch)");
		}
		else if (name.equals("synchronize-before-finder")) {
			this.synchronizeBeforeFinder = XMLUtils.parseBoolean(
				"synchronize-before-finder", value);
		}
		else if (name.equals("pm-name")) {
			// Any value other than the one literal tested here must name a persistence manager of
			// the package; that literal leaves the descriptor null, so hasPPM stays false.
			if (!value.equals("oc4j")) {
				setPersistenceManagerDescriptor(getPackage().getPersistenceManager(value));
                 
				if (getPersistenceManagerDescriptor() == null) {
					throw new InstantiationException(
						"Unknown Persistence Manager specified: " + value);
				}
			}
		} else if (name.equals("concrete-bean-class")) {
			// The generated class names are kept for fillEntityDescriptor, which passes each on
			// only when present.
			_concreteBeanClassName = value;
		} else if (name.equals("remote-wrapper-name")) {
			_remoteWrapper = value;
		}
		else if (name.equals("local-wrapper-name")) {
			_localWrapper = value;
		}
		else if (name.equals("home-wrapper-name")) {
			_homeWrapper = value;
		} else if (name.equals("local-home-wrapper-name")) {
			_localHomeWrapper = value;
		}
		else if (name.equals("findByPrimaryKey-lazy-loading")) {
			// Recorded so writeOrionXML writes the attribute back only when it was given.
			findByPK_lazy_loading_specified = true;
			findByPK_lazy_loading = XMLUtils.parseBoolean(
				"findByPrimaryKey-lazy-loading", value);
		}
		else
			super.parseOrionAttribute(name, value);

		// Runs after every attribute, whichever one was just read.
		if( minPKInstances > maxPKInstances ) {
			throw new InstantiationException("Illeagal values: " +
			"min-pk-instances is greater than max-pk-instances");
		}
	}

	/**
	 * Lets the superclass read its part, then reads the child elements; a child that
	 * parseOrionNode does not accept stops parsing. DMS attributes are published last, once every
	 * setting is in place.
	 */
	public void parseOrionXML(Node parent) throws InstantiationException {
		super.parseOrionXML(parent);

		NodeList nodes = parent.getChildNodes();

		for (int i = 0; (nodes != null) && (i < nodes.getLength()); i++) {
			Node node = nodes.item(i);
			String name = node.getNodeName();

			if (!name.startsWith("#")) {
				// Each finder is bound to its EJB-QL query as it is added, using the queries
				// already present.
				if (name.equals("finder-method"))
					addFinderMethod(new FinderMethod(node));
				else if (name.equals("primkey-mapping"))
					parsePrimaryKeyMapping(node, getPackage());
				else if (name.equals("cmp-field-mapping")) {
					// A mapping with no name, or with a name that matches no cmp-field, is
					// ignored.
					String fieldName = XMLUtils.getNodeAttribute(node, "name");

					if (fieldName != null) {
						ContainerManagedField field = getContainerManagedField(fieldName, this);

						if (field != null)
							field.parseOrionXML(node, getPackage());
					}
				}
				else if(name.equals("commit-option"))
					parseCommitOption(node, getPackage());
				else if (!super.parseOrionNode(node))
					throw new InstantiationException("Unknown entity-deployment tag: " + name);
			}
		}

		addDMSAttrs();
	}

	/**
	 * Reads the commit-option element; when it uses an OCA field, that field is also added as a
	 * cmp-field with persistence type 0 and the given database name and type, and linked back to
	 * the commit option. getPropertyType later types such a field as int or long from the commit
	 * option type when the bean has no matching property.
	 */
	private void parseCommitOption(Node parent, EJBPackage aPackage) {
		parseCommitOptionNodes(parent, aPackage);

		if( commitOption.useOCA()) {
			
			ContainerManagedField field = new ContainerManagedField(null, this, commitOption.getName());

			field.setDatabaseType(commitOption.getDbType());
			field.setDatabaseName(commitOption.getDbNname());
			field.setPersistenceType(0);
			field.isOCA(true);

			addContainerManagedField(field);

			commitOption.setField(field);
	
		}
	}

	/**
	 * Copies the attributes into commitOption and recurses into oca-field-mapping children, whose
	 * name, type and persistence-name attributes land in the same commitOption; non-cmr-field
	 * children are handled separately. Unknown attribute names are printed to standard error and
	 * otherwise ignored.
	 */
	private void parseCommitOptionNodes(Node parent, EJBPackage aPackage ) {
		
		NamedNodeMap attrs = parent.getAttributes();

		if( attrs != null ) {

			for (int i = 0; i < attrs.getLength(); i++) {
				Node node = attrs.item(i);
				// get attribute name
				String name = node.getNodeName();
				// check the name against field canidates
				if( name.equals("mode")){
					commitOption.setOption(node.getNodeValue());
				} else if( name.equals("number-of-buckets")){
					// A non-numeric value throws an unchecked NumberFormatException out of this
					// method.
					commitOption.setNumberOfBuckets(Integer.parseInt(node.getNodeValue()));
				} else if( name.equals("ttl")){
					// The ttl is also kept on this descriptor and passed to the shared
					// CacheManagerTask instance.
					commitOption.setTTL(Integer.parseInt(node.getNodeValue()));
					this._ttl = commitOption.getTTL();
					CacheManagerTask.instance().updateTTL(this._ttl);
				} else if( name.equals("name")){
					commitOption.setName(node.getNodeValue());
				} else if( name.equals("type")){
					commitOption.setType(node.getNodeValue());
				} else if( name.equals("persistence-name")){
					commitOption.setDbNname(node.getNodeValue());
				} else {
					System.err.println("Invalid Option " + name);
				}
			}
		}

		NodeList nodes = parent.getChildNodes();

		if( nodes != null ) {

			for (int i =0 ; i< nodes.getLength(); i++ )		{
				Node node = nodes.item(i);
				String name = node.getNodeName();
				if (name.equals("#text")) continue;
				if( name.equals("oca-field-mapping") ) {
					parseCommitOptionNodes(node, aPackage);
				}
    			if( name.equals("non-cmr-field") ) {
		    		parseCommitOptionNonCMRNodes(node, aPackage);
			    }
			}
		}

	}
	
	/**
	 * Builds one non-CMR field from its name, type and clone attributes; a field without a name is
	 * reported on standard error and skipped.
	 */
	private void parseCommitOptionNonCMRNodes( Node parent, EJBPackage aPackage ){

		NamedNodeMap attrs = parent.getAttributes();
		String cname = null;
		String ctype = null;
		boolean cclone = false;

		if( attrs != null ) {
			for (int i=0; i <attrs.getLength(); i ++ ) {
				Node node = attrs.item(i);

				// get attribute name 
				String name = node.getNodeName();
				// check the name against field canidates
				if( name.equals("name") ){
					cname = node.getNodeValue();
				}
	    		else if( name.equals("type")){
		    		ctype = node.getNodeValue();
			    }
				else if ( name.equals("clone")) {
					// Only "true", in any case, sets clone.
					cclone = (node.getNodeValue().equalsIgnoreCase("true"));
				}
				else
					System.err.println("Invalid Option " + name);
			}
		}

		if( cname != null ){
			commitOption.addNonCMRField(cname, ctype, cclone);
		} else{
			System.err.println("invalid non-cmr-field");
		}
	}

	/**
	 * Binds the best matching EJB-QL query when the finder names a method; a finder without one is
	 * stored unbound.
	 */
	public void addFinderMethod(FinderMethod method) {
		if (finderMethods == null)
			finderMethods = new ArrayList();

		if (method.getMethod() != null)
			method.setEJBQuery(getEJBQuery(method.getMethod()));

		finderMethods.add(method);
	}

	/**
	 * Returns the shared immutable empty list when no finder was added.
	 */
	public List getFinderMethods() {
		if (finderMethods == null)
			return Collections.EMPTY_LIST;

		return finderMethods;
	}

	/**
	 * Picks the finder whose method descriptor implies the method at the highest level; ties keep
	 * the earlier finder, and if every level is 0 the result is null. Example: levels 1 and 3 pick
	 * the second finder.
	 */
	public FinderMethod getFinderMethod(Method method) {
		FinderMethod finder = null;
		int level = 0;

		if (finderMethods != null) {
			for (int i = 0; i < finderMethods.size(); i++) {
				FinderMethod newFinder = (FinderMethod)finderMethods.get(i);

				if ((newFinder != null) && (newFinder.getMethod() != null)) {
					int newLevel = newFinder.getMethod().implies(getName(), method, 0);

					if (newLevel > level) {
						level = newLevel;
						finder = newFinder;
					}
				}
			}
		}

		return finder;
	}

	/**
	 * Same best-match rule as getFinderMethod, applied to the queries with a method descriptor as
	 * the target.
	 */
	public EJBQuery getEJBQuery(MethodDescriptor method) {
		EJBQuery query = null;
		int level = 0;

		if (queries != null) {
			for (int i = 0; i < queries.size(); i++) {
				EJBQuery newQuery = (EJBQuery)queries.get(i);

				if ((newQuery != null) && (newQuery.getMethod() != null)) {
					int newLevel = newQuery.getMethod().implies(method);

					if (newLevel > level) {
						level = newLevel;
						query = newQuery;
					}
				}
			}
		}

		return query;
	}

	public String getPrimaryKeyField() {
		return primaryKeyField;
	}

	/**
	 * Resolves and stores the data source name through the application, then gets its connection
	 * container at this bean's isolation level and tells it whether the level was set explicitly.
	 */
	public DataSourceConnectionContainer getDataSourceContainer(EJBContainer container)
			throws InstantiationException {
		setDataSourceName(container.getApplication().getProperCMTSourceName(getDataSourceName()));

		DataSourceConnectionContainer dsContainer =
				container.getApplication().getDataSourceContainer(getDataSourceName(), isolationLevel);
	 
		dsContainer.setIsolationSet(getIsolationSet());

		return dsContainer;
	}

	/**
	 * Clears the flag for good in any mode other than old_pessimistic and read-only. Example:
	 * exclusive-write-access="true" with optimistic locking returns false here, and writeOrionXML
	 * then writes false.
	 */
	public boolean hasExclusiveWriteAccess() {
		if (lockingMode != OLD_PESSIMISTIC && lockingMode != READ_ONLY)
			exclusiveWriteAccess = false;

		return exclusiveWriteAccess;
	} 

	public void setPrimaryKeyField(String name) {
		primaryKeyField = name;

		firePropertyChangeEvent("primaryKeyField", null, primaryKeyField);
	}

	/**
	 * Switching to bean-managed persistence clears primkey-field, which fires an event, and drops
	 * the cmp-field set without one.
	 */
	public void setContainerManaged(boolean cmp) {
		if (!cmp) {
			setPrimaryKeyField(null);
			setContainerManagedFields(null);
		}

		containerPersistence = cmp;

		firePropertyChangeEvent("containerManagedPersistence", null, cmp ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setContainerManagedFields(Set fields) {
		containerManagedFields = fields;
	}

	/**
	 * Throws when containsCMPField finds no field of that name; otherwise removes the field found
	 * by name and adds the new one.
	 */
	public void replaceContainerManagedField(ContainerManagedField field) throws NoSuchFieldException {
		if (!containsCMPField(field.getName()))
			throw new NoSuchFieldException();

		removeContainerManagedField(getContainerManagedField(field.getName(), this));
		addContainerManagedField(field);
	}

	/**
	 * Scans the public methods of the local or remote home for a one-argument findByPrimaryKey
	 * whose parameter matches the primary key class under ClassUtils.equalsIgnorePrimitive or is
	 * Object; the first match is used, and its return type must equal the local or remote
	 * interface.
	 */
	public java.lang.reflect.Method getFindByPrimaryKeyMethod(boolean local) throws InstantiationException {
		java.lang.reflect.Method findByPrimaryKeyMethod = null;

		// A missing home interface for the requested view fails with a NullPointerException before
		// any search.
		Class homeClass = local ? getLocalHome() : getHome();
		if(homeClass == null)
			throw new NullPointerException((local ? "local " : "") + "homeclass was null");

		java.lang.reflect.Method[] methods = homeClass.getMethods();

		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals("findByPrimaryKey") &&
					(methods[i].getParameterTypes().length == 1) &&
					(
					 ClassUtils.equalsIgnorePrimitive( methods [ i ].getParameterTypes() [ 0 ], getPrimaryKeyClass() )
					 || 
					 methods[i].getParameterTypes()[0] == Object.class
					)
				)
			{
				findByPrimaryKeyMethod = methods[i];
				break;
			}
		}

		if (findByPrimaryKeyMethod == null) {
			throw new InstantiationException("No method matching 'public " + getHomeName() +
				" findByPrimaryKey(" + getPrimaryKeyClassName() + ")' found in " + getHomeName());
		}
		else if (!findByPrimaryKeyMethod.getReturnType().equals(local ? getLocal() : getRemote()))
			throw new InstantiationException("Invalid return-type for " + findByPrimaryKeyMethod + ", " +
				getRemoteName() + " expected");

		return findByPrimaryKeyMethod;
	}


	public void setTableName(String tableName) {
		this.tableName = tableName;
	}



	public boolean isExplicitCompositePrimaryKey() {
		return explicitCompositePrimaryKey;
	}


	/**
	 * Only ordinary cmp-fields are searched, by exact name; key fields removed by getPrimaryKey
	 * are not found.
	 */
	public Class getFieldType(String name, PrimaryKeyContext context) throws NoSuchFieldException {
		if (containerManagedFields != null) {
			Iterator iterator = containerManagedFields.iterator();

			while (iterator.hasNext()) {
				ContainerManagedField field = (ContainerManagedField) iterator.next();

				if (field.getName().equals(name))
					return field.getType();
			}
		}

		throw new NoSuchFieldException(name);
	}

	public ClassLoader getClassLoader() {
		return jar.getEJBClassLoader();
	}

	/**
	 * Maps a JDBC isolation constant to the text used by the isolation attribute; TRANSACTION_NONE
	 * and unknown levels both give "none".
	 */
	public static String getIsolationName(int level) {
		switch (level) {
			case Connection.TRANSACTION_READ_COMMITTED :
				return "committed";
			case Connection.TRANSACTION_NONE :
				return "none";
			case Connection.TRANSACTION_READ_UNCOMMITTED :
				return "uncommitted";
			case Connection.TRANSACTION_SERIALIZABLE :
				return "serializable";
			case Connection.TRANSACTION_REPEATABLE_READ :
				return "repeatable_read";
		}

		return "none";
	}

	/**
	 * Returns the string with its first character lower-cased, or null when that character is not
	 * upper case. Example: "URL" gives "uRL", "name" gives null. An empty string throws.
	 */
	public String lowerFirstCharacter(String original) {
		if( Character.isUpperCase(original.charAt(0)) ) {
			char[] old = original.toCharArray();
			old[0] = original.substring(0,1).toLowerCase().charAt(0);
			return new String(old);
		} else {
			return null;
		}
	}

	public long getValidityTimeout() {
		return validityTimeout;
	}


	/**
	 * Finds the Java type of a cmp- or cmr-field. For 2.x beans the property of that exact name is
	 * bound to the field and typed from its setter parameter, or from its getter through
	 * replaceIsMethods. When no property matches, or for 1.x beans, a relationship field without
	 * declared cmr-field gets Set, Collection or the peer bean's interface, an OCA field gets int
	 * or long from the commit option, and any other field throws an assembly error listing the
	 * found properties.
	 */
	public Class getPropertyType(String name, ContainerManagedField field) throws InstantiationException {
		try {
			PropertyDescriptor[] descriptors = getProperties();
			Class fieldType = null;

			if (isCMP2_0) {
				for (int i = 0; i < descriptors.length; i++) {
					if (descriptors[i].getName().equals(name)) {
						field.setPropertyDescriptor(descriptors[i]);
						// The setter's parameter type wins over the getter's return type when both
						// exist.
						if (descriptors[i].getWriteMethod() != null)
							return descriptors[i].getWriteMethod().getParameterTypes()[0];
						else if (descriptors[i].getReadMethod() != null)
							return replaceIsMethods(descriptors[i]);
					}
				}
			}
			
			// Only relationship roles whose relation has an unspecified cmr-field reach this
			// branch.
			if (field.getEJBRelationshipRole() != null && field.getEJBRelationshipRole().getRelation().unspecifiedCMRField()) {
				if (field.getPeer().isMany()) {
					if (field.getPeer().isMany()) {
						// A relation type of exactly "java.util.Set" gives Set; any other type
						// gives Collection.
						if ("java.util.Set".equals(field.getPeer().getRelation().getType()))
							return Set.class;
						else
							return Collection.class;
					}
					else {
						return Set.class;
					}
				}
				else {
					// The single-valued side is typed as the peer bean's local interface, or its
					// remote interface when it has no local one.
					EntityBeanDescriptor peer =
						(EntityBeanDescriptor)field.getPeer().getRelation().getResolved().getOwner();

					Class type = null;
                        
				  	if (peer.getLocal() != null)
						type = peer.getLocal();
				  	else
						type = peer.getRemote();
                    
					if (type == null)
						throw new NullPointerException ("type was null");
                    
					return type;
				}
			} else if ( ! field.isOCA() ) {
                
				StringBuffer propertiesBuffer = new StringBuffer();
                
				for (int i=0; i<descriptors.length; i++) {
					if (i>0)
						propertiesBuffer.append (", ");
					propertiesBuffer.append (descriptors[i].getName());
				}
                
				// The message says cmr-field when the field has a peer and cmp-field otherwise.
				// Example: "No abstract getter/setter found for cmp-field price in entity Order,
				// found properties were: id, name".
				throw new InvalidEJBAssemblyException ("No abstract getter/setter found for cm" + ((field.getPeer() != null) ? "r" : "p") + "-field " + name + " in entity " + getName() + ", found properties were: " + propertiesBuffer.toString(), "10.3.1");
			}
           
			else if ( field.isOCA() ) {
				// Only "int" and "long" are accepted for an OCA field, compared case-sensitively.
				if( commitOption.getType().equals("int") )
					return int.class;
				else if( commitOption.getType().equals("long") )
					return long.class;
				else
					throw new InstantiationException("No valid type found for Optimistic Control Attribute in bean " + getName());
			}
		}
		catch (IntrospectionException e) {
			// Introspection failures, including a descriptor rebuilt in replaceIsMethods with
			// mismatched types, become assembly errors.
			throw new InvalidEJBAssemblyException("Error introspecting bean-class " + getEJBClassName() + ": " + e.getMessage(), "10.3.1");
		}

		return null;
	}

	/**
	 * Called for a property with a getter but no setter. When that getter is a concrete isX
	 * method, it looks for a public getX and a matching setX, or any one-argument setX if getX is
	 * absent, and builds a local descriptor from them; the cached properties array is left as it
	 * is. The type comes from the read method, else from the write method's parameter.
	 */
	private Class replaceIsMethods (PropertyDescriptor descriptor) throws IntrospectionException {
		if (!Modifier.isAbstract (descriptor.getReadMethod().getModifiers()) && descriptor.getReadMethod().getName().startsWith ("is")) {
			Method readMethod = null;
			Method writeMethod = null;
			// Example: for a property named active the lookups are getActive and setActive.
			String upperCaseName = Character.toUpperCase (descriptor.getName().charAt(0)) + descriptor.getName().substring(1);
          
			try {
				// A missing getX leaves readMethod null; the exception is dropped.
				readMethod = getEJBClass().getMethod ("get" + upperCaseName);
			} catch (Throwable t) {}

			try {
				String matchName = "set" + upperCaseName;

				if (readMethod == null) {
					// We will now need to look up a set method with any type as the argument
					Method[] methods = getEJBClass().getMethods();

					for (int y = 0 ; y < methods.length ; y++) {
                            if (methods[y].getName().equals(matchName) && methods[y].getParameterTypes().length == 1) {
							writeMethod = methods[y];
							break;
						}
					}
				}
				else
					writeMethod = getEJBClass().getMethod (matchName, new Class[]{readMethod.getReturnType()});
			}
			catch (Throwable t) {}

			// If neither is found the original descriptor, with its isX getter, is kept.
			if (readMethod != null || writeMethod != null)
				descriptor = new PropertyDescriptor (descriptor.getName(), readMethod, writeMethod);
		}

		Method readMethod = descriptor.getReadMethod();

		if (readMethod != null)
			return readMethod.getReturnType();
		else
			return descriptor.getWriteMethod().getParameterTypes()[0];
	}

	/**
	 * Reports 2.x only for container-managed beans; a bean-managed bean gives false whatever the
	 * raw flag holds.
	 */
	public boolean isCMP2_0() {
		return isContainerManaged() && isCMP2_0;
	}

	public String getAbstractSchemaName() {
		return abstractSchemaName;
	}

	/**
	 * Same best-match rule, matching each query's method descriptor against the bean name and a
	 * reflected method.
	 */
	public EJBQuery getEJBQuery(Method method) {
		EJBQuery query = null;
		int level = 0;

		if (queries != null) {
			for (int i = 0; i < queries.size(); i++) {
				EJBQuery newQuery = (EJBQuery)queries.get(i);

				if (newQuery.getMethod() != null) {
					int newLevel = newQuery.getMethod().implies(getName(),
							method, 0);

					if (newLevel > level) {
						level = newLevel;
						query = newQuery;
					}
				}
			}
		}

		return query;
	}

	public int getClusteringSchema(){
		return this.clusteringSchema;
	}

	/**
	 * Names are matched case-sensitively; anything else throws.
	 */
	public void setClusteringSchema( String name )
		throws InstantiationException {
		if( name.equals("default") )
			this.clusteringSchema = EntityBeanDescriptor.CLUSTERING_DEFAULT;
		else if( name.equals("asynchronous-cache") ) {
			this.clusteringSchema = EntityBeanDescriptor.CLUSTERING_ASYNCHRONOUS_CACHE;
       } else
			throw new InstantiationException("Unknown clustering-schema value: " + name );
	}

	public void setClusteringSchema( int type ) {
		this.clusteringSchema = type;
	}

	public static String getClusteringSchemaName( int type ) {
		switch( type ) {
			case EntityBeanDescriptor.CLUSTERING_DEFAULT: {
				return "default";
			}
			case EntityBeanDescriptor.CLUSTERING_ASYNCHRONOUS_CACHE: {
				return "asynchronous-cache";
			}
			default: {
				return "default";
			}
		}
	}

	/**
	 * Returns the raw flag set by the locking attribute.
	 */
	public boolean getOptimsticLocking(){
		return this.optimisticLocking;
	}
	public void setOptimisticLocking( boolean locking ) {
		optimisticLocking = locking;
	}

	public int getLockingMode() {
		return lockingMode;
	}

	/**
	 * Normalizes before answering: read-only beans lose forceUpdate, and an active forceUpdate
	 * turns updateOnlyAffected off for good. Example: force-update="true" with pessimistic locking
	 * returns false here, and writeOrionXML afterwards writes update-changed-fields-only="false".
	 */
	public boolean getUpdateOnlyAffected(){
		if (forceUpdate && (lockingMode == READ_ONLY))
			forceUpdate = false;

		if (forceUpdate)
			updateOnlyAffected = false;
		return updateOnlyAffected;
	}
	/**
	 * Also clears forceUpdate for read-only beans, covering a force-update read before
	 * locking-mode.
	 */
	public boolean getForceUpdate() {
		if (forceUpdate && (lockingMode == READ_ONLY))
			forceUpdate = false;

		return forceUpdate;
	}	

	public boolean getDelayUpdatesUntilCommit() {
		return delayUpdatesUntilCommit;
	}

	public boolean getFindByPK_lazy_loading() {
		return findByPK_lazy_loading;
	}

	public boolean getFindByPK_lazy_loading_specified () {
		return findByPK_lazy_loading_specified;
	}

	public boolean getIsolationSet() {
		return this.isolationSet;
	}

	public int getInstanceCacheTimeout() {
		return instanceCacheTimeout;
	}

	public void setAbstractSchemaName(String name) {
		this.abstractSchemaName = name;
	}

	public int getIsolationLevel() {
		return isolationLevel;
	}

	public void setIsolationLevel(int level) {
		isolationLevel = level;
	}

	public void setHasExclusiveWriteAccess(boolean exclusive) {
		exclusiveWriteAccess = exclusive;
	}

	public void setValidityTimeout(int timeout) {
		validityTimeout = timeout;
	}

	public void setInstanceCacheTimeout(int timeout) {
		instanceCacheTimeout = timeout;
	}

	/**
	 * Copies only these deployment settings from another descriptor; locking mode, table name,
	 * batch size and the other settings keep this descriptor's values.
	 */
	public void initDeployment(EntityBeanDescriptor other) {
		dataSourceName = other.dataSourceName;
		isolationLevel = other.isolationLevel;
		exclusiveWriteAccess = other.exclusiveWriteAccess;
		doSelectBeforeInsert = other.doSelectBeforeInsert;
		validityTimeout = other.validityTimeout;
		instanceCacheTimeout = other.instanceCacheTimeout;
		poolCacheTimeout = other.poolCacheTimeout;
		optimisticLocking = other.optimisticLocking;
		clusteringSchema = other.clusteringSchema;
	}

	/**
	 * Like the inherited check, but also looks at the primary key class.
	 *
	 * @param lastModified lastModified in milliseconds
	 * @return <tt>null</tt> or failure/comment
	 */
	public String isDeployed(long lastModified) {
		// A failure found by the inherited check is returned first.
		String deployed = super.isDeployed(lastModified);

		if (deployed != null)
			return deployed;

		// The class name becomes a package path: a.b.Key is looked up as a/b/Key.class and its
		// time compared with the given one.
		if (jar.getFileLastModified(getPrimaryKeyClassName().replace('.', '/').concat(".class")) > lastModified)
			return "Class '" + getPrimaryKeyClassName() + "' had been updated";

		return null;
	}

	public boolean getDoSelectBeforeInsert() {
		return doSelectBeforeInsert;
	}

	/**
	 * Builds a DBEntityEJBHome in the same way as the old_pessimistic path, but always sets
	 * exclusive write access from hasExclusiveWriteAccess and sets the locking mode just before
	 * registration. Every throwable, including a missing run-as role, is logged and reported as an
	 * internal server error.
	 */
	private AbstractEJBHome createNewHomeInstance(Class homeClass, EJBContainer container)
			throws InstantiationException, IllegalAccessException {

					try {
						DBEntityEJBHome homeInstance = (DBEntityEJBHome)homeClass.newInstance();

						homeInstance.setBeanDescriptor(this);
						homeInstance.setHasExclusiveWriteAccess(hasExclusiveWriteAccess());

						if (isContainerManaged())
							homeInstance.dataSourceContainer = getDataSourceContainer(container);

						if(getSecurityIdentity() != null && getSecurityIdentity().getSpecifiedIdentity() != null){
							SecurityRole role = jar.getSecurityRole(getSecurityIdentity().getSpecifiedIdentity());

							if(role == null)
								throw new InstantiationException("No role named '" +
										getSecurityIdentity().getSpecifiedIdentity() +
										"' as specified in security-identity found in " + jar) ;
							homeInstance.setRunAsUser(new RoleUser(role));
						}

						homeInstance.setContainer(container, getPackage().getDeployment(), getRoleReferences(),
    											getClusteringSchema());

						homeInstance.setTransactionManager(container.getApplication().getServer().getTransactionManager());

						if (homeInstance instanceof EJBHome)
							homeInstance.setMetaData(new DorbevelEJBMetaData((EJBHome)homeInstance,
							getRemote(), getHome(), getPrimaryKeyClass(), false, false, 0, 0));
    												
						homeInstance.setBindingPath(getLocation());
						homeInstance.setCacheCheckInterval();
						homeInstance.setLockingMode(lockingMode);

						homeInstance.registerWithPOA();
						return homeInstance;
					}
					catch (Throwable t) {
						container.getApplication().log("Internal server error", t);
						throw new InstantiationException("Internal server error: " + t.getClass().getName() + " (" + t.getMessage() + ")");
					}
				}

  /**
   * Returns the locking-mode text for a code; an unknown code gives "invalid_mode", which
   * parseOrionAttribute rejects on re-parse.
   */
  private String getModeString( int mode )
  {
	switch( mode )
	{
	  case PESSIMISTIC :
		return PESSIMISTIC_LOCKING;
	  case OPTIMISTIC :
		return OPTIMISTIC_LOCKING;
	  case READ_ONLY :
		return READ_ONLY_LOCKING;
	  case OLD_PESSIMISTIC :
		return OLD_PESSIMISTIC_LOCKING;
	  default :
		return "invalid_mode";
	}
  }
  
  

	/**
	 * For an automatic identity reports the type chosen by getPrimaryKey, Long, in source
	 * notation, so getPrimaryKey must have run first; otherwise the declared class name.
	 */
	public String getRuntimePrimaryKeyClassName() {
		if (isAutomaticIdentity())
			return ClassUtils.getSourceNotation(getPrimaryKey().getType(), 0);

		return getPrimaryKeyClassName();
	}

	public Class getRuntimePrimaryKeyClass() {
		return isAutomaticIdentity() ? getPrimaryKey().getType() : getPrimaryKeyClass();
	}

	public boolean getSynchronizeBeforeFinder() {
		return this.synchronizeBeforeFinder;
	}

	/**
	 * Decides whether a method is an accessor of a cmp-field property in three passes: exact
	 * Method equality, then ClassUtils.signatureEquals, and last a name-only match of getX or setX
	 * against a property with a concrete getter. The last pass rebuilds that property's descriptor
	 * in the cached array and does not check that the property is a cmp-field. Needs the
	 * properties introspected by getPrimaryKey.
	 */
	public boolean isPropertyMethod(java.lang.reflect.Method method)
			throws java.beans.IntrospectionException {
		boolean isValid = false;
		java.beans.PropertyDescriptor[] properties = getProperties();

		for (int i = 0; i < properties.length; i++) {
			java.beans.PropertyDescriptor property = properties[i];

			if (property.getReadMethod() != null &&
					property.getReadMethod().equals(method) && containsCMPField(property.getName())) {
				isValid = true;
				break;
			}

			if (property.getWriteMethod() != null &&
					property.getWriteMethod().equals(method) &&
					containsCMPField(property.getName())) {
				isValid = true;
				break;
			}
		}

		if (!isValid) {
			for (int i = 0; i < properties.length; i++) {
				java.beans.PropertyDescriptor property = properties[i];

				if (property.getReadMethod() != null &&
						ClassUtils.signatureEquals(property.getReadMethod(), method) &&
						containsCMPField(property.getName())) {
					isValid = true;
					break;
				}

				if (property.getWriteMethod() != null &&
						ClassUtils.signatureEquals(property.getWriteMethod(), method) &&
						containsCMPField(property.getName())) {
					isValid = true;
					break;
				}
			}
		}

		// Allow property descriptor methods that are not abstract
		// but whose signature matches getX/setX

		if (!isValid && (method.getName().startsWith("get") || method.getName().startsWith("set"))) {
			for (int i = 0; i < properties.length; i++) {
				java.beans.PropertyDescriptor property = properties[i];

				// Example: for property price the candidate names are getPrice and then setPrice.
				String supposedName = "get" + Character.toUpperCase(property.getName().charAt(0)) +
						property.getName().substring(1);

				if (supposedName.equals(method.getName()) && property.getReadMethod() != null &&
						!Modifier.isAbstract(property.getReadMethod().getModifiers())) {
					Method writeMethod = null;

					try {
						// Looks for setX taking the getter's return type; a missing setter leaves
						// writeMethod null.
						writeMethod = method.getDeclaringClass().getMethod("set" +
								Character.toUpperCase(property.getName().charAt(0)) + property.getName().substring(1),
								new Class[]{method.getReturnType()});
					}
					catch (Throwable t) {}

					java.beans.PropertyDescriptor newProperty =
							new java.beans.PropertyDescriptor(property.getName(), method, writeMethod);

					// Replacing the cached entry means later getPropertyType calls see the rebuilt
					// accessors.
					properties[i] = newProperty;
					isValid = true;
					break;
				}

				supposedName = "set" + Character.toUpperCase(property.getName().charAt(0)) +
						property.getName().substring(1);

				if (supposedName.equals(method.getName()) && property.getReadMethod() != null &&
						!Modifier.isAbstract(property.getReadMethod().getModifiers())) {
					Method readMethod = null;

					try {
						// Looks up the no-argument getter of the property; readMethod stays null
						// when there is none.
						readMethod = method.getDeclaringClass().getMethod("get" +
								Character.toUpperCase(property.getName().charAt(0)) + property.getName().substring(1),
								new Class[0]);
					}
					catch (Throwable t) {}

					java.beans.PropertyDescriptor newProperty =
							new java.beans.PropertyDescriptor(property.getName(), readMethod, method);

					properties[i] = newProperty;
					isValid = true;
					break;
				}
			}
		}

		return isValid;
	}

	private Object ejbqlDescriptor;

	/**
	 * Stores the value, which must be an EjbCMPEntityDescriptor, and points its persistence
	 * descriptor back at this bean; any other type fails with ClassCastException after the value
	 * was stored.
	 */
	public void setEjbqlDescriptor( Object value) {
		ejbqlDescriptor = value;

		EjbEntityDescriptor eed = (EjbEntityDescriptor)value;
		EjbCMPEntityDescriptor cmped = (EjbCMPEntityDescriptor)eed;
		PersistenceDescriptor pd = (PersistenceDescriptor)cmped.getPersistenceDescriptor();

		pd.setOc4jEntity(this);
	}

	public Hashtable getFieldsMap() {
		return this.fieldsMap;
	}

	/**
	 * Hashtable rejects a null name or column with a NullPointerException.
	 */
	public void addFieldToMap(String aFieldName, String aColumnName) {
		this.fieldsMap.put(aFieldName, aColumnName);
	}

	/**
	 * Last descriptor built by getEntityDescriptor; writeOrionXML reads the generated class names
	 * from it.
	 */
	private EntityDescriptorImpl ed = null;

	/**
	 * Builds a new descriptor on every call and replaces the stored one.
	 */
	public ContainerEntityDescriptor getEntityDescriptor() throws InstantiationException {
		ed = new EntityDescriptorImpl();
		fillEntityDescriptor(ed);
		return ed;
	}

	/**
	 * Fills ed from this descriptor.
	 */
	private void fillEntityDescriptor(EntityDescriptorImpl ed)
			throws InstantiationException {

		// Copies names, classes and interfaces into ed, the generated class names only when
		// parsed; a persistence manager descriptor must be set, since its name and properties are
		// read. A missing data source name is filled from the defaults first.
		ed.setEntityBeanDescriptor(this);

		if (_concreteBeanClassName != null)
			ed.setConcreteBeanClassName(_concreteBeanClassName);
		if (_localWrapper != null)
			ed.setLocalImplClassName(_localWrapper);
		if (_remoteWrapper != null)
			ed.setRemoteImplClassName(this._remoteWrapper);
		if (_homeWrapper != null)
			ed.setHomeImplClassName(this._homeWrapper);
		if (_localHomeWrapper != null)
			ed.setLocalHomeImplClassName(this._localHomeWrapper);

		// The raw 2.x flag is passed, not isCMP2_0().
		ed.setEJB20(isCMP2_0);

		ed.setCMP(isContainerManaged());
		ed.setWrapperClassLoader(jar.getDeployment().getWrapperClassLoader());

		ed.setBeanName(getName());
		ed.setPMDescriptor(getPersistenceManagerDescriptor().getDescriptorName());
		ed.setPMMetaData(getPersistenceManagerDescriptor().getProperties());
		ed.setEJBClass(getEJBClass());
		ed.setRemoteIntfClass(getRemote());
		ed.setRemoteIntfName(getRemoteName());
		ed.setLocalIntfClass(getLocal());
		ed.setLocalIntfName(getLocalName());
		ed.setHomeIntfName(getHomeName());
		ed.setHomeIntfClass(getHome());
		ed.setLocalHomeIntfName(getLocalHomeName());
		ed.setLocalHomeIntfClass(getLocalHome());
		ed.setPrimaryKeyClassName(primaryKeyClassName);

		ed.setPrimaryKeyFieldName(primaryKeyField);

		// Only a missing name is filled; an explicit data-source attribute is kept.
		if (getDataSourceName() == null) {
			fillDataSourceName();
		}
		ed.setDSName(getDataSourceName());
		ed.setPMDescriptor(getPersistenceManagerDescriptor()); 
		// Null when the bean has no queries.
		ed.setFinderDescriptors(buildFinderDescriptors());
		ed.setRelationshipDescriptors(
				getEJBPackage().getRelationshipDescriptorsForBean(getName()));

	}

	public Object getEjbqlDescriptor() {
		return ejbqlDescriptor;
	}

	public boolean hasPPM() {
		return getPersistenceManagerDescriptor() != null;
	}

	public void addWrapperNames(StringBuffer buffer) {
		if (!hasPPM()) {
			super.addWrapperNames(buffer);
		}
	}

	 /**
	  * For container-managed beans, takes the container configuration's default data source, else
	  * the location of the application's default CMT data source; any failure is printed and the
	  * name stays unchanged.
	  */
	 private void fillDataSourceName() {
		 if (isContainerManaged()) {
			 try {
					if (jar.getContainer().getConfig().getDefaultDataSource() != null) {
						setDataSourceName(jar.getContainer().getConfig().getDefaultDataSource());
					} else {
						setDataSourceName(jar.getContainer().getApplication().getDefaultCMTDataSourceConfig().getLocation());
					}
				} catch (Throwable t) {
					System.out.println("Getting the datasource name failed: " +
									   t.getMessage());
				}
		 }
	 }

	 /**
	  * Turns each EJB-QL query into a finder descriptor with its query text, remote-result flag,
	  * method name and parameter names; returns null, not an empty collection, when there are no
	  * queries.
	  */
	 private Collection buildFinderDescriptors() {
	  
	  if (queries == null) {
		return (null);
	  }
	  
	  Collection finderDescriptors =
		new ArrayList(queries.size());
	  
	  Iterator i = queries.iterator();
	  
	  while (i.hasNext()) {
		EJBQuery query = (EJBQuery)i.next();
		FinderDescriptorImpl fd =  new FinderDescriptorImpl();
		fd.setEjbqlString(query.getQuery());
		fd.setIsRemoteQuery(query.getResultTypeRemotes());
		fd.setMethodName(query.getMethod().getName());
		// Arrays.asList gives a fixed-size list backed by the parameter-name array.
		fd.setMethodParams(Arrays.asList(query.getMethod().getParameterNames()));
		finderDescriptors.add(fd);
	  }
	  
	  return (finderDescriptors);
	}

    /**
     * Initializes the entity cache for this bean.
     */
    public boolean initCache (ExtendedComparator comp ) {
        // Sets up the entity cache while _cache is null: takes the ttl from the commit option and
        // picks the BMP or CMP cache manager by persistence type, sized by the commit option's
        // bucket count. Returns true in both cases.
        if ( this._cache == null )
			synchronized (this){
				this._ttl = commitOption.getTTL();
				if ( isBMP() )
					init( this, comp, BMPCacheManager.instance(), commitOption.getNumberOfBuckets() );
				else
					init( this, comp, CMPCacheManager.instance(), commitOption.getNumberOfBuckets());

				if (EntityCacheManager.DEBUG)
					EntityCacheManager.debug( 1, "Bean TTL= " + this._ttl);
			}
        return true;
    }

	/**
	 * Starts at option 3, for which writeOrionXML writes no commit-option element;
	 * createHomeInstance sets up the cache when the option reports itself cacheable.
	 */
	public CommitOptionDescriptor commitOption = new CommitOptionDescriptor(3);
	/**
	 * Written by writeOrionXML only when the option is not unknown.
	 */
	private DataSynchronizationOptionDescriptor dataSynchronizationOption = 
          new DataSynchronizationOptionDescriptor (2);

	/**
	 * Filled by setEntityBeanCompilation and read back per view.
	 */
	private EntityBeanCompilation localEntityBeanCompilation = null;
	private EntityBeanCompilation remoteEntityBeanCompilation = null;

	/**
	 * Generated class names from the deployment attributes, passed to the entity descriptor by
	 * fillEntityDescriptor.
	 */
	private String _concreteBeanClassName = null;
	private String _localWrapper = null;
	private String _remoteWrapper = null;
	private String _homeWrapper = null;
	private String _localHomeWrapper = null;

public DataSynchronizationOptionDescriptor getDataSynchronizationOption(){
	return dataSynchronizationOption;
}

public void setDataSynchronizationOption(DataSynchronizationOptionDescriptor newSynchronizationOption) {
	this.dataSynchronizationOption = newSynchronizationOption;
}
}
