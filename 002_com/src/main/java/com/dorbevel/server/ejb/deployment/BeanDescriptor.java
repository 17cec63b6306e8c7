/*
 * Holds the deployment settings that every enterprise bean type shares: descriptive text, the bean
 * class name, and lists of resource, resource-environment, EJB and security-role references and
 * environment entries. It also keeps pooling, timeout and transaction-retry values. Assembly XML
 * children go one at a time to parseAssemblyNode, and server mapping children go to parseOrionNode
 * and parseOrionXML, which fill these fields; writeXML and writeOrionXML later write them back
 * out. initialize must run after the class name is set, because it loads the bean class through
 * the package's class loader. Transaction and role lookups delegate to the owning EJBPackage, and
 * initCache lazily creates a per-descriptor object cache for entity descriptors.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.EnvironmentEntryContainer;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.deployment.ResourceReferenceContainer;
import com.dorbevel.server.deployment.SecurityIdentity;
import com.dorbevel.server.deployment.SecurityRoleReference;
import com.dorbevel.server.deployment.SecurityRoleReferenceContainer;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.ExtendedContainerManagedObject;
import com.dorbevel.server.ejb.cache.AbstractCacheManager;
import com.dorbevel.server.ejb.cache.AlternateHashTable;
import com.dorbevel.server.ejb.cache.BMObjectsHashTable;
import com.dorbevel.server.ejb.cache.CMObjectsHashTable;
import com.dorbevel.server.ejb.cache.CachePolicy;
import com.dorbevel.server.ejb.cache.EntityCacheManager;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ExtendedComparator;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;
import com.oracle.iiop.deployment.IORConfigParser;
import com.sun.enterprise.deployment.OrderedSet;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.dms.instrument.NounIntf;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base for the concrete descriptor types. createHomeInstance only throws here, and writeXML leaves
 * room after ejb-class for output added by subclasses.
 */
public class BeanDescriptor extends AbstractDescribable
    implements EnvironmentEntryContainer,
               ResourceReferenceContainer,
               SecurityRoleReferenceContainer,
               EJBReferenceContainer,
               XMLizable
{
  /**
   * Codes stored in transactionType. setTransactionType maps the strings Bean and Container onto
   * them, ignoring case.
   */
  public static final int TRANSACTION_CONTAINER = 0;
  public static final int TRANSACTION_BEAN = 1;

  /**
   * Default for maxInstances. getMainOrionAttributes omits max-instances while the value still
   * equals this, and the DMS attribute text treats zero or less as no limit.
   */
  private static final int MAX_INSTANCES = 0;

  protected String smallIcon;
  protected String largeIcon;
  protected String ejbClassName;
  // holds ResourceReference's
  protected List resourceReferences;
  // holds ResourceEnvironmentReference's
  protected List resourceEnvironmentReferences;
  // holds EnvironmentEntry's
  protected List environmentEntries;
  // holds EJBReference's
  protected List ejbReferences;
  // holds SecurityRoleReference's
  protected List securityRoleReferences;
  /**
   * Set by initialize from ejbClassName and null until then.
   */
  protected Class ejbClass;

  /**
   * Owning package. It supplies the class loader, the names used for metrics, and the method
   * transaction and security-role tables.
   */
  public EJBPackage jar;

  /**
   * parseOrionAttribute clamps negative parsed values to 0.
   */
  protected int maxTXRetries = 0;
  /**
   * Held in encoded form, so read it through getTXRetryWait. See setTXRetryWait for the encoding.
   */
  protected int txRetryWait;
  /**
   * Written as call-timeout only when it differs from this default of 90000.
   */
  protected long callTimeout = 90000;

  protected boolean copyByValue = true;

  /**
   * Holds TRANSACTION_CONTAINER or TRANSACTION_BEAN. The field default of 0 makes
   * container-managed the starting value.
   */
  protected int transactionType;

  protected SecurityIdentity securityIdentity;

  /**
   * A transaction-scope assembly node replaces this text verbatim, with no check.
   */
  protected String transactionScope = "Distributed";

  /**
   * Pool bounds. parseOrionAttribute rejects a minimum above a positive maximum, and a
   * poolCacheTimeout of -1 comes from the literal never.
   */
  protected int maxInstances = MAX_INSTANCES;
  protected int minInstances = 0;
  protected int poolCacheTimeout = 60;

  protected boolean remoteOnly = false;

  public String beanType = "IERROR";

  public Hashtable methodTxnForIIOP = new Hashtable();

  public int __poolCount;
  public int __minimumPool;
  public int __activeInstancesCount;
  public int __waitingForInstance;
  public List __pool = new ArrayList();
  public final Object __poolLock = new Object();

  /**
   * The package is kept for the descriptor's lifetime; getEJBPackage and getPackage both return
   * it.
   */
  public BeanDescriptor(EJBPackage jar)
  {
    this.jar = jar;
  }

  /**
   * When set, getBeanNoun returns this instead of doing a lookup.
   */
  protected NounIntf beanNoun = null;

  /**
   * Returns the cached noun when there is one. Otherwise it asks AbstractEJBHome for a noun keyed
   * by application name, package name, bean name and the given bean type. The result is not
   * stored, so every call repeats the lookup.
   */
  protected NounIntf getBeanNoun(String bt) {
    if (beanNoun != null) return beanNoun;
    return
      AbstractEJBHome.getTheBeanTypeNoun
    (
      jar.getContainer().getApplication().getName(),
      jar.getName() ,
      getName(),
      bt
    );
  }

  /**
   * Looks the noun up with the IERROR bean-type constant from AbstractEJBHome.
   */
  protected NounIntf getBeanNoun() {
    return getBeanNoun(AbstractEJBHome.IERROR_BEANTYPE);
  }

  /**
   * Publishes transaction type, max-instances and, only when positive, min-instances as state
   * metrics on the bean noun. It does nothing unless ApplicationServer.DMS_GATE is set, and each
   * create call fetches the noun again.
   */
  protected void addDMSAttrs()  {
    if (ApplicationServer.DMS_GATE)  {
      ApplicationServer.stateFactory().create
      (
        getBeanNoun(),
        "transaction-type",
        "",
        "transaction",
        this.transactionType==TRANSACTION_BEAN?"Bean":"Container"
      );
      ApplicationServer.stateFactory().create
      (
        getBeanNoun(),
        "max-instances",
        "",
        "Maximum No. of Instances (<=0 means no limit)",
        this.maxInstances
      );
      if (minInstances>0) {
        ApplicationServer.stateFactory().create
        (
          getBeanNoun(),
          "min-instances",
          "",
          "Minimum No. of Instances",
          this.minInstances);
      }
    }
  }

   /**
    * Creates the list on first use and fires a change event with the entry as the new value.
    * Duplicates are appended, not rejected.
    */
   public void addEnvironmentEntry (EnvironmentEntry ee) {
    if (environmentEntries == null) {
        environmentEntries = new ArrayList ();
    }
    environmentEntries.add (ee);
    firePropertyChangeEvent("environmentEntries", null, ee);
  }

  /**
   * Fires with the removed entry as the old value. Precondition: an entry exists at pos, and only
   * addEnvironmentEntry creates the list.
   */
  public void removeEnvironmentEntry (int pos) {
    firePropertyChangeEvent("environmentEntries", environmentEntries.remove (pos), null);
  }

  /**
   * Same lazy-list pattern as addEnvironmentEntry. Local and remote references share this one
   * list.
   */
  public void addEJBReference(EJBReference reference)
  {
    if (ejbReferences == null)
      ejbReferences = new ArrayList();

    ejbReferences.add(reference);
    firePropertyChangeEvent("ejbReferences", null, reference);
  }

  /**
   * Returns silently, with no event, when nothing was ever added. Otherwise the event fires even
   * when the reference was not in the list.
   */
  public void removeEJBReference(EJBReference reference)
  {
    if (ejbReferences == null)
      return;

    ejbReferences.remove(reference);
    firePropertyChangeEvent("ejbReferences", reference, null);
  }

  public void addSecurityRoleReference(SecurityRoleReference reference)
  {
    if (securityRoleReferences == null)
      securityRoleReferences = new ArrayList();

    securityRoleReferences.add(reference);
    firePropertyChangeEvent("securityRoleReferences", null, reference);
  }

  /**
   * Returns the stored list itself, not a copy, so callers see later additions. With no entries it
   * returns the shared immutable empty list.
   */
  public List getEnvironmentEntries () {
    if (environmentEntries == null) {
      return Collections.EMPTY_LIST;
    }
    return environmentEntries;
  }

  /**
   * Records the name only; initialize loads the class later.
   */
  public void setEJBClassName(String ejbClassName)
  {
    String oldEjbClassName = this.ejbClassName;
    this.ejbClassName = ejbClassName;
    firePropertyChangeEvent("ejbClasName", oldEjbClassName, ejbClassName);
  }

  public void addResourceReference(ResourceReference r)
  {
    if (resourceReferences == null)
      resourceReferences = new ArrayList();
    resourceReferences.add(r);
    firePropertyChangeEvent("resourceReferences", null, r);
  }

  public void addResourceEnvironmentReference(ResourceEnvironmentReference r)
  {
    if (resourceEnvironmentReferences == null)
      resourceEnvironmentReferences = new ArrayList();
    resourceEnvironmentReferences.add(r);
    firePropertyChangeEvent("resourceEnvironmentReferences", null, r);
  }

  /**
   * Removal fires an event with r as the old value, following the same pattern as
   * removeEJBReference.
   */
  public void removeResourceReference(ResourceReference r)
  {
    if (resourceReferences == null)
      return;
    resourceReferences.remove(r);
    firePropertyChangeEvent("resourceReferences", r, null);
  }

  public void removeResourceEnvironmentReference(ResourceEnvironmentReference r)
  {
    if (resourceEnvironmentReferences == null)
      return;
    resourceEnvironmentReferences.remove(r);
    firePropertyChangeEvent("resourceEnvironmentReferences", r, null);
  }

  public EJBPackage getEJBPackage()
  {
    return jar;
  }

  public String getEJBClassName()
  {
    return ejbClassName;
  }

  /**
   * These getters all return the live list, or the immutable empty list when nothing was added.
   * Callers must not add to the empty one.
   */
  public List getResourceReferences()
  {
    if (resourceReferences == null)
      return Collections.EMPTY_LIST;

    return resourceReferences;
  }

  public List getResourceEnvironmentReferences() {
    if (resourceEnvironmentReferences == null)
      return Collections.EMPTY_LIST;

    return resourceEnvironmentReferences;
  }

  public List getEJBReferences()
  {
    if (ejbReferences == null)
      return Collections.EMPTY_LIST;

    return ejbReferences;
  }

  public Class getEJBClass()
  {
    return ejbClass;
  }

  /**
   * Loads the bean class through the package's EJB class loader. A missing name or a class that
   * cannot be found becomes InvalidEJBAssemblyException. Any other failure, including errors from
   * static initializers, is wrapped in InstantiationException with the cause's text.
   */
  public void initialize(EJBDeploymentContext container) throws InstantiationException
  {
    if (ejbClassName == null)
      throw new InvalidEJBAssemblyException("EJB-Class not specified for bean", "22.2", "2.0");

    try
    {
      // Passing true runs static initializers now, so their failures surface here rather than at
      // first use.
      this.ejbClass = Class.forName(ejbClassName, true, jar.getEJBClassLoader());
    } catch (ClassNotFoundException cnfe)
    {
      throw new InvalidEJBAssemblyException("Class '" + ejbClassName + "' not found", "22.2", "2.0");
    } catch (Throwable e)
    {
      throw new InstantiationException("Error loading class '" + ejbClassName + "': " + e);
    }
  }

  // *********************************************************************
  // DEPLOYMENT
  // *********************************************************************

  public StringBuffer getMainOrionAttributes() {
    // Builds the attribute text of the bean's server deployment element. Each attribute starts
    // with a space, so the result can follow the element name directly. Only name and
    // max-tx-retries are always written; the rest appear only when they differ from their
    // defaults.
    StringBuffer buffer = new StringBuffer();

    buffer.append(" name=\"").append(XMLUtils.encode(getName())).append("\"");
    buffer.append(" max-tx-retries=\"").append(maxTXRetries).append("\"");
    // Written decoded. A stored 10025 is written as 25000, and setTXRetryWait re-encodes that to
    // 10025 when it is parsed back.
    if (txRetryWait > 0)
      buffer.append(" tx-retry-wait=\"").append(getTXRetryWait()).append("\"");
    if (!copyByValue)
      buffer.append(" copy-by-value=\"false\"");

    if (maxInstances!=MAX_INSTANCES)
      buffer.append(" max-instances=\"").append(maxInstances).append("\"");
    if (minInstances>0)
      buffer.append(" min-instances=\"").append(minInstances).append("\"");
    // A timeout of 0 or below is written as never. Parsing never stores -1, so a stored 0 comes
    // back as -1.
    if (poolCacheTimeout!=60)
      buffer.append(" pool-cache-timeout=\"").append(
          poolCacheTimeout<=0?"never":String.valueOf(poolCacheTimeout)).
        append("\"");
    if (callTimeout!=90000)
      buffer.append(" call-timeout=\"").append(callTimeout).append('"');
    return buffer;
  }

  /**
   * Writes child mapping elements one tab deeper than indention, in this order: environment
   * entries that have a runtime value, every EJB reference, IOR security configs, resource
   * references, then resource-environment references.
   */
  public void writeOrionXML (PrintWriter pw, String indention) throws IOException {
    List eelist = getEnvironmentEntries ();
    for (int i = 0; i < eelist.size (); i++) {
      EnvironmentEntry ee = (EnvironmentEntry) eelist.get (i);
      if (ee.hasRuntimeValue ()) {
        ee.writeOrionXML (pw, indention + "\t");
      }
    }
    List reflist = getEJBReferences ();
    for (int i = 0; i < reflist.size (); i++) {
      EJBReference r = (EJBReference) reflist.get (i);
      r.writeOrionXML (pw, indention + "\t");
    }
    // The iterator and size are taken together, so the set must not change while writing.
    Iterator it = iorConfigDescriptors.iterator();
    int size = iorConfigDescriptors.size();
    for (int i = 0; i < size; i++)
      IORConfigParser.writeOrionXML(pw, indention + "\t", it.next());

    for (Iterator itr = getResourceReferences().iterator(); itr.hasNext(); )
      ((ResourceReference)itr.next()).writeOrionXML(pw, indention + "\t");

    for (int i = 0; i < getResourceEnvironmentReferences().size(); i++)
      ((ResourceEnvironmentReference)getResourceEnvironmentReferences().get(i)).writeOrionXML(pw, indention + "\t");
  }


  /**
   * Always throws InternalError here; each concrete descriptor type has to override it to build
   * its home.
   */
  public AbstractEJBHome createHomeInstance(EJBContainer container, ClassLoader cl, boolean local) throws InstantiationException
  {
    throw new InternalError("Called on baseclass");
  }


  /**
   * Writes the assembly elements common to all bean types, each only when set: description,
   * display-name, icons, ejb-name, whatever writeExposableFields adds, then ejb-class.
   */
  public void writeXML(PrintWriter pw, String indention) throws IOException
  {
    if( getDescription() != null )
      pw.println(indention + "\t<description>" + XMLUtils.encode(getDescription()) + "</description>");

    if( getDisplayName() != null )
      pw.println(indention + "\t<display-name>" + XMLUtils.encode(getDisplayName()) + "</display-name>");

    if( smallIcon != null )
      pw.println(indention + "\t<small-icon>" + XMLUtils.encode(smallIcon) + "</small-icon>");

    if( largeIcon != null )
      pw.println(indention + "\t<large-icon>" + XMLUtils.encode(largeIcon) + "</large-icon>");

    if( getName() != null )
      pw.println(indention + "\t<ejb-name>" + XMLUtils.encode(getName()) + "</ejb-name>");

    writeExposableFields(pw, indention);

    if( ejbClassName != null )
      pw.println(indention + "\t<ejb-class>" + XMLUtils.encode(ejbClassName) + "</ejb-class>");
    
    /* subclasses write more XML here */
  }
  
  /**
   * Hook that runs between ejb-name and ejb-class. It is empty here, so nothing is written unless
   * a subclass overrides it.
   */
  protected void writeExposableFields(PrintWriter pw, String indention) {
    
  }

  // *********************************************************************
  // DEPLOYMENT
  // *********************************************************************

  protected void parseOrionAttribute(String name, String value) throws InstantiationException
  {
    // Dispatches one attribute by name, and unknown names throw. The min/max check at the end runs
    // after each accepted attribute. For example, min-instances=5 then max-instances=3 fails on
    // the second attribute, while a max-instances of 0 disables the check.
    if (name.equals("name"))
    {
      // that will be set from elsewhere!
    } else if (name.equals("max-tx-retries"))
    {
      // A value such as -2 becomes 0.
      this.maxTXRetries = XMLUtils.parseInt("max-tx-retries", value);
      if (maxTXRetries < 0)
        maxTXRetries = 0;
    } else if (name.equals("tx-retry-wait"))
    {
      // Goes through the setter so the value gets encoded.
      setTXRetryWait(XMLUtils.parseInt("tx-retry-wait", value));
    } else if (name.equals("max-instances"))
    {
      this.maxInstances = XMLUtils.parseInt("max-instances", value);
    } else if (name.equals("min-instances"))
    {
      this.minInstances = XMLUtils.parseInt("min-instances", value);
    } else if (name.equals("pool-cache-timeout"))
    {
      // never, in any case, maps to -1. Any other text must parse as an integer, and zero or
      // negative numbers are kept as given.
      if (value.equalsIgnoreCase("never"))
        this.poolCacheTimeout = -1;
      else
      {
        try
        {
          this.poolCacheTimeout = Integer.parseInt(value);
        } catch (NumberFormatException n)
        {
          throw new InstantiationException("Illegal pool-cache-timeout value: \'"+value+"\', must be numeric or 'never'");
        }
      }
    } else if (name.equals("copy-by-value"))
    {
      this.copyByValue = XMLUtils.parseBoolean("copy-by-value", value);
    }
    else if (name.equals("call-timeout"))
    {
      callTimeout = XMLUtils.parseLong("call-timeout", value);
    }
    else
      throw new InstantiationException("Unknown deployment attribute: \'"+name+"\'");

    if (minInstances>maxInstances && maxInstances>0) {
      throw new InstantiationException("Illeagal values: min-instances is greater than max-instances");
    }
  }

  /**
   * Parses the orion deployment attributes of the given node.
   * @param parent the node whose attributes are read
   */
  public void parseOrionXML(Node parent) throws InstantiationException
  {
    // Attributes are handled in the node map's order. A node without an attribute map is skipped
    // without error.
    NamedNodeMap attributes = parent.getAttributes();
    if (attributes!=null)
    {
      for (int i = 0; i < attributes.getLength(); i++)
      {
        Node a = attributes.item(i);
        parseOrionAttribute(a.getNodeName(), a.getNodeValue());
      }
    }
  }

  public List getSecurityRoleReferences()
  {
    if (securityRoleReferences == null)
      return Collections.EMPTY_LIST;

    return securityRoleReferences;
  }

  /**
   * Delegates to the package's table by bean name. The two-argument form below passes false for
   * isLocal.
   */
  public int getTransactionType(Method method, boolean isHome, boolean isLocal)
  {
    return jar.getTransactionType(getName(), method, isHome, isLocal);
  }

  public int getTransactionType(Method method, boolean isHome)
  {
    return getTransactionType(method, isHome, false);
  }

  /**
   * Delegates to the package's role table, keyed by this bean's name.
   */
  public List getSecurityRoles(Method method, boolean isHome, boolean isLocal)
  {
    return jar.getSecurityRoles(getName(), method, isHome, isLocal);
  }

  /**
   * Maps each role reference name to its link. It returns null rather than an empty map when there
   * are no references, so callers must check. When names repeat, the later link wins.
   */
  public Map getRoleReferences() throws InstantiationException
  {
    List srl = getSecurityRoleReferences();
     if (srl.isEmpty()) return null;

    HashMap map = new HashMap();
    for (int i = 0; i < srl.size(); i++)
    {
      SecurityRoleReference r = (SecurityRoleReference)srl.get(i);
      map.put(r.getName(), r.getLink());
    }
    return map;
  }

  public EJBPackage getPackage()
  {
    return jar;
  }

  /**
   * Equality compares bean names only, so same-named descriptors in different packages are equal.
   * Both names must be non-null.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof BeanDescriptor))
      return false;

    return ((BeanDescriptor)o).getName().equals(getName());
  }

  public String toString()
  {
    return "bean "+getDisplayName();
  }

  /**
   * Linear search returning the first reference with a matching name. It returns null when the
   * list was never created or nothing matches.
   */
  public EJBReference getEJBReference(String name)
  {
    if (ejbReferences == null)
      return null;

    for (Iterator i = ejbReferences.iterator(); i.hasNext(); )
    {
      EJBReference r = (EJBReference)i.next();
      if (r.getName().equals(name))
        return r;
    }

    return null;
  }

  /**
   * Same first-match search, over resource references only.
   */
  public ResourceReference getResourceReference(String name)
  {
    if (resourceReferences == null)
      return null;

    for (Iterator i = resourceReferences.iterator(); i.hasNext(); )
    {
      ResourceReference r = (ResourceReference)i.next();
      if (r.getName().equals(name))
        return r;
    }

    return null;
  }

  /**
   * Same first-match search, over resource-environment references.
   */
  public ResourceEnvironmentReference getResourceEnvironmentReference(String name)
  {
    if (resourceEnvironmentReferences == null)
      return null;

    for (Iterator i = resourceEnvironmentReferences.iterator(); i.hasNext(); )
    {
      ResourceEnvironmentReference r = (ResourceEnvironmentReference)i.next();
      if (r.getName().equals(name))
        return r;
    }

    return null;
  }

  public long getCallTimeout()
  {
    return callTimeout;
  }

  public int getMaxTXRetries()
  {
    return maxTXRetries;
  }

  /**
   * Same first-match search, over environment entries.
   */
  public EnvironmentEntry getEnvironmentEntry (String name) {
    if (environmentEntries == null)
      return null;

    for (Iterator i = environmentEntries.iterator (); i.hasNext();) {
      EnvironmentEntry ee = (EnvironmentEntry) i.next ();
      if (ee.getName ().equals (name)) {
        return ee;
      }
    }

    return null;
  }




  /**
   * Handles one child of the bean's assembly element. It returns true when the node name is
   * recognised and stored, and false otherwise so the caller can try elsewhere. Reference nodes
   * are parsed into new objects and appended; text nodes overwrite the earlier value.
   */
  public boolean parseAssemblyNode(Node node) throws InstantiationException
  {
    String nodeName = node.getNodeName();
    String text = XMLUtils.getStringValue(node);
    if( nodeName.equals("resource-ref") ) {
      addResourceReference(new ResourceReference(node));
    } else if( nodeName.equals("display-name") ) {
      setDisplayName( text );
    } else if( nodeName.equals("description") ) {
      setDescription( text );
    } else if( nodeName.equals("small-icon") ) {
      smallIcon = text;
    } else if( nodeName.equals("large-icon") ) {
      largeIcon = text;
    } else if( nodeName.equals("ejb-name") ) {
      setName( text );
    } else if( nodeName.equals("ejb-class") ) {
      setEJBClassName( text );
    } else if( nodeName.equals("security-role-ref") ) {
      addSecurityRoleReference(new SecurityRoleReference(node));
    } else if( nodeName.equals("ejb-ref") ) {
      // The boolean marks a local reference. Both kinds end up in ejbReferences.
      addEJBReference(new EJBReference(node, false));
    } else if( nodeName.equals("ejb-local-ref") ) {
      addEJBReference(new EJBReference(node, true));
    } else if( nodeName.equals("env-entry") ) {
      addEnvironmentEntry(new EnvironmentEntry(node));
    } else if( nodeName.equals("resource-env-ref") ) {
      addResourceEnvironmentReference(new ResourceEnvironmentReference(node));
    } else if( nodeName.equals("transaction-scope") ) {
      setTransactionScope(text);
    } else if( nodeName.equals("security-identity") ) {
      setSecurityIdentity(new SecurityIdentity(node));
    } else if (nodeName.equals("ejb-local-ref")) {
    } else  { /* Unknown node */
    return false;
    }
    return true;
  }

  /**
   * Applies one server mapping child to a reference or entry that is already parsed, matched by
   * its name attribute, so assembly nodes must be parsed first. A name with no match is accepted
   * and ignored. Only resource and resource-env mappings reject a missing name.
   */
  public boolean parseOrionNode(Node node) throws InstantiationException
  {
    String nodeName = node.getNodeName();
    if (nodeName.equals("ejb-ref-mapping"))
    {
      String ref_name;
      ref_name = XMLUtils.getNodeAttribute(node, "name");
      if (ref_name != null) {
        EJBReference ref = getEJBReference(ref_name);
        if (ref != null) {
          ref.parseOrionXML(node);
        }
      }
      return true;
    } else if (nodeName.equals("resource-ref-mapping"))
    {
      String ref_name;
      ref_name = XMLUtils.getNodeAttribute(node, "name");
      if (ref_name == null)
        throw new InstantiationException("resource-ref-mapping with missing name attribute");
      // A ResourceReference is held in a ResourceEnvironmentReference variable here, so it must be
      // assignable to that type. A name found in neither list is skipped.
      ResourceEnvironmentReference ref = getResourceReference(ref_name);
      if (ref == null){
        /* not in ResourceReferences, look in ResourceEnvironmentReferences */
        ref = getResourceEnvironmentReference(ref_name);
      }
      if (ref != null)
      ref.parseOrionXML(node);
      return true;
    } else if (nodeName.equals("resource-env-ref-mapping"))
    {
      String ref_name;
      ref_name = XMLUtils.getNodeAttribute(node, "name");
      if (ref_name == null)
        throw new InstantiationException("resource-env-ref-mapping with missing name attribute");
      ResourceEnvironmentReference ref = getResourceEnvironmentReference(ref_name);
      if (ref != null)
        ref.parseOrionXML(node);
      return true;
    } else if (nodeName.equals("env-entry-mapping"))
    {
      String ref_name;
      ref_name = XMLUtils.getNodeAttribute(node, "name");
      if (ref_name != null) {
        EnvironmentEntry ee = getEnvironmentEntry (ref_name);
        if (ee != null) {
          ee.parseOrionXML(node);
        }
      }
      return true;
    } else if  (nodeName.equals("ior-security-config")) {
      // Each parsed config is appended in parse order to the set that writeOrionXML later writes
      // back.
      iorConfigDescriptors.add(IORConfigParser.parseIORConfig(node));
      return true;
    }

    return false;
  }

  public void setTransactionScope(String transactionScope)
  {
    this.transactionScope = transactionScope;
  }

  public void setSecurityIdentity(SecurityIdentity securityIdentity)
  {
    this.securityIdentity = securityIdentity;
  }

  /**
   * Ignores case; any value other than Bean or Container is rejected.
   */
  public void setTransactionType(String transactionType) throws InstantiationException
  {
    if (transactionType.equalsIgnoreCase("Bean"))
      this.transactionType = TRANSACTION_BEAN;
    else if (transactionType.equalsIgnoreCase("Container"))
      this.transactionType = TRANSACTION_CONTAINER;
    else
      throw new InvalidEJBAssemblyException("Unknown transaction-type: "+transactionType+" (must be either Bean or Container)", "17.3.6");
  }

  public int getTransactionType()
  {
    return transactionType;
  }

  // roles

  public void removeSecurityRoleReference(SecurityRoleReference securityRoleReference)
  {
    if (securityRoleReferences == null)
      return;

    securityRoleReferences.remove(securityRoleReference);
    firePropertyChangeEvent("securityRoleReferences", securityRoleReference, null);
  }

  public String isDeployed(long modifyTime)
  {
    return null;
  }

  public SecurityIdentity getSecurityIdentity()
  {
    return securityIdentity;
  }

  public boolean isCopyByValue()
  {
    return copyByValue;
  }

  public int getMaxInstances()
  {
    return maxInstances;
  }

  public int getMinInstances() {
    return minInstances;
  }

  public int getPoolCacheTimeout() {
    return poolCacheTimeout;
  }

  public void setPoolCacheTimeout(int poolCacheTimeout) {
    this.poolCacheTimeout = poolCacheTimeout;
  }

  /**
   * No check against minInstances here, unlike parseOrionAttribute.
   */
  public void setMaxInstances(int maxInstances)
  {
    this.maxInstances = maxInstances;
  }

  /**
   * The stored wait is read back through a different formula depending on whether it is at least
   * 10000, so a maintainer must keep this and setTXRetryWait's encoding in step when changing
   * either.
   */
  public long getTXRetryWait()
  {
    // A stored 10025 reads back as 25000, and a stored 500 reads back as 500.
    if (txRetryWait >= 10000)
      return (txRetryWait-10000)*1000L;
    else
      return txRetryWait;
  }

  /**
   * Values below 10000 are stored as given. Larger ones become 10000 plus whole thousands: 25000
   * becomes 10025, and 12345 becomes 10012, which reads back as 12000.
   */
  public void setTXRetryWait(long txRetryWait)
  {
    if (txRetryWait >= 10000)
      txRetryWait = 10000+(txRetryWait/1000);
    this.txRetryWait = (int)txRetryWait;
  }

  public boolean isRemoteOnly() {return remoteOnly;}
  public void setRemoteOnly(boolean ro) {this.remoteOnly = ro;}

  public void setCopyByValue(boolean copyByValue)
  {
    this.copyByValue = copyByValue;
  }

  public void setCallTimeout(long ct)
  {
    callTimeout =  ct;
  }

  /**
   * No clamping here, unlike parsing max-tx-retries.
   */
  public void setMaxTXRetries(int ct)
  {
    maxTXRetries = ct;
  }

  /**
   * Copies only the retry, timeout and copy-by-value settings. txRetryWait is copied in stored
   * form, so no re-encoding is needed.
   */
  public void initDeployment (BeanDescriptor inTemp) {
    maxTXRetries = inTemp.maxTXRetries;
    txRetryWait = inTemp.txRetryWait;
    callTimeout = inTemp.callTimeout;
    copyByValue = inTemp.copyByValue;
  }



  public java.util.Set getIORConfigurationDescriptors() {
    return iorConfigDescriptors;
  }

  /**
   * Filled by parseOrionNode from ior-security-config nodes.
   */
  private Set iorConfigDescriptors = new OrderedSet();


  /**
   * Once getTransactionType sets this to true, it stays true for this descriptor and also turns on
   * output in getMatchedMethodDescriptors.
   */
  private boolean JTADebug = false;

  /**
   * Resolves a transaction attribute from a method name, without reflection. Bean-managed beans
   * get 0 at once, which the log labels TX_DEFAULT. Otherwise the package's container transactions
   * are scanned in order, and the first descriptor for this bean and method name with Home or
   * Remote origin decides. When parameterTypes is given, the exact signature must also match. If
   * nothing matches, 4 is returned, logged as TX_SUPPORTS.
   */
  public int getTransactionType(String methodName, String[] parameterTypes, boolean home, boolean local)  {
    if ("true".equalsIgnoreCase(System.getProperty("transaction.debug"))) JTADebug=true;

    if (JTADebug) debug ("BeanDescriptor.getTransactionType(methodName,parameters,home,local): begin");
    if (transactionType == TRANSACTION_BEAN)  {
      if (JTADebug) debug("BeanDescriptor.getTransactionType(methodName,home,local): end--returning ApplicationServerTransaction.TX_DEFAULT");
      return 0;
    }

    List list = jar.getContainerTransactions();
    if (list != null)  {
      if (JTADebug) debug("containerTransactions.size()=" + list.size());
      for (int i = 0; i < list.size(); i++)  {
        ContainerTransaction xact = (ContainerTransaction)list.get(i);
        MethodDescriptor[] mds = getMatchedMethodDescriptors(xact.getMethods(),methodName);
        for (int p = 0; mds != null && p < mds.length; p++) {
          // For example, bean Acct, method pay and types int and String give Acct.pay(int,
          // String), which must equal the descriptor's toString.
          String methodToMatch = constructMethod(methodName,parameterTypes);
          if (JTADebug) {
            debug("constructedMethod    =" + methodToMatch);
            debug("matchedDescriptors["+p+"]=" + mds[p]);
          }
          // without parameter types the first descriptor matching by name is taken
          if (parameterTypes == null || methodToMatch.equals(mds[p].toString())) {
            return xact.getTransactionType();
          }
        }
      }
    }
    if (JTADebug) debug("BeanDescriptor.getTransactionType(methodName,home,local): end--returning ApplicationServerTransaction.TX_SUPPORTS");
    return 4;
  }

  /**
   * Returns, in input order, the descriptors naming this bean and methodName whose origin name is
   * Home or Remote. It returns null rather than an empty array when none match or mds is null.
   */
  protected MethodDescriptor[] getMatchedMethodDescriptors(MethodDescriptor[] mds, String methodName)  {
    if (JTADebug) debug("BeanDescriptor.getMatchedMethodDescriptors(methodDescriptors, methodName): begin");
    Vector v = null;
    for (int i = 0; mds != null && i < mds.length; i++)
    {
      if (JTADebug) {
        debug("methodDescriptors.length=" + mds.length);
        debug("methodDescriptors["+i+"]=" + mds[i]);
      }
      String methodBeanName;
      methodBeanName = mds[i].getBeanName();
      if (JTADebug) {
        debug("methodBeanName=" + methodBeanName);
        debug("this.getName()=" + getName());
      }
      if (methodBeanName.equals(getName()))  {
        String methodDescrName;
        methodDescrName = mds[i].getName();
        if (JTADebug) {
          debug("methodDescrName=" + methodDescrName);
          debug("methodName=" + methodName);
        }
        if (methodDescrName.equals(methodName))
        {
          String methodType;
          methodType =
            MethodDescriptor.getMethodOriginName(mds[i].getType());
          if (JTADebug) debug("methodType=" + methodType);
          if (methodType.equals("Home")||methodType.equals("Remote")) {
            if (v == null) v = new Vector();
            v.add(mds[i]);
          }
        }
      }
    }
    if (v != null) {
      if (JTADebug) debug("BeanDescriptor.getMatchedMethodDescriptors(methodDescriptors, methodName): end--returning MethodDescriptor.length=" + v.size());
      return (MethodDescriptor[])v.toArray(new MethodDescriptor[v.size()]);
    }
    if (JTADebug) debug("BeanDescriptor.getMatchedMethodDescriptors(methodDescriptors, methodName): end--returning NULL");
    return null;
  }

  /**
   * Joins the types with a comma and a space. With null or empty parameterTypes, params stays null
   * and concatenation gives Acct.pay(null), not Acct.pay().
   */
  protected String constructMethod(String methodName, String[] parameterTypes) {
    String params = null;
    for(int i=0;parameterTypes!=null&& i<parameterTypes.length;++i) {
      if(i==0)
        params = parameterTypes[i];
      else
        params+=", "+parameterTypes[i];
    }
    return getName()+'.'+methodName+'('+params+')';
  }

  /**
   * Prefixes the current thread state's text and writes to standard output.
   */
  protected void debug(String s) {
    System.out.println("Thr["+ThreadState.getCurrentState().toString()+"]-"+s);
  }

  // *** Cache ***
  protected AlternateHashTable _cache = null;
  /**
   * Reported by getTTL and left at Integer.MAX_VALUE here.
   */
  protected int _ttl = Integer.MAX_VALUE;

  public int getTTL() { return _ttl; }

  /**
   * Creates the cache once. The outer null check skips the lock after creation, and init re-checks
   * under the lock so that two racing callers build only one table. It returns true in every case,
   * even when init builds nothing for a non-entity descriptor.
   */
  public boolean initCache(ExtendedComparator comp) {
    if (_cache == null) {
      synchronized(this) {
        init(this, comp, CachePolicy.DEFAULT_POLICY, 1001);
      }
    }
    return true;
  }

  /**
   * Picks the table by persistence style, using BMObjectsHashTable for bean-managed entity
   * descriptors and CMObjectsHashTable for the others. It then registers this descriptor with
   * EntityCacheManager under its name. For non-entity descriptors _cache stays null.
   */
  protected void init(BeanDescriptor desc, ExtendedComparator comp,
                      CachePolicy pol,int buckets) {
     if (_cache == null) {

      if (AbstractCacheManager.DEBUG) {
        AbstractCacheManager.debug(1, "initCache with "+buckets+" buckets.");
      }
      if (desc instanceof EntityBeanDescriptor) {
        EntityBeanDescriptor desc2 = (EntityBeanDescriptor)desc;
        if (desc2.isBMP()) {
           _cache = new BMObjectsHashTable(buckets, comp, pol);
        } else {
           _cache = new CMObjectsHashTable(buckets, comp, pol);
        }
        EntityCacheManager.instance().registerDescriptor(getName(), this);
      }
    }
  }

  /**
   * Stores under key through putClone and returns the previous entry. initCache must have created
   * the cache first.
   */
  public Object updateCache(Object key, Object val) {
    Object old = _cache.putClone(key, null, val);
    if (AbstractCacheManager.DEBUG) {
      AbstractCacheManager.debug(2, "updateCache key:"+key+
                                    " value:"+val+" old:"+old);
    }
    return old;
  }

  /**
   * Hands key and value to getClone with false and returns whatever getClone gives.
   */
  public Object cloneFromCache(Object key, Object value) {
    Object old = _cache.getClone(key, value, false);
    if (AbstractCacheManager.DEBUG) {
      AbstractCacheManager.debug(2, "cloneFromCache key:"+key+
                                    " clone:"+old+" dest:"+value);
    }
    return old;
  }

  /**
   * Removes key and casts the old entry to ExtendedContainerManagedObject, so entries must be of
   * that type or null.
   */
  public ExtendedContainerManagedObject removeFromCache(Object key) {
    Object old = _cache.remove(key, false);
    if (AbstractCacheManager.DEBUG) {
      AbstractCacheManager.debug(2, "removeFromCache key:"+key+
                                    " old:"+old);
    }
    return (ExtendedContainerManagedObject)old;
  }

  public AlternateHashTable getCache() { return _cache; }
  // *** Cache ***
}
