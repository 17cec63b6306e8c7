/*
 * Parses an ejb-jar descriptor into beans, security roles, method permissions, container
 * transactions, relationship role pairs and dependents, then applies deployment settings to those
 * parsed beans and roles, and writes both descriptors back out. The parse methods run first:
 * parseDeploymentMainNode looks beans and roles up by name and fails on unknown beans, so the
 * assembly descriptor must already be parsed. assemblyPostInit then links each relationship role
 * to a container-managed field on its entity. Queries by bean and method pick the most specific
 * matching MethodDescriptor through its implies level, for security roles and transaction types.
 * parseRelationships stores roles as consecutive peer pairs, and writeXML reads them back two at a
 * time.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.server.Application;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One ejb-jar: the beans, security roles, method permissions, container transactions and
 * relationships of its ejb-jar.xml, refined by the deployment settings of its orion-ejb-jar.xml.
 */
public class EJBPackage extends ServerComponent implements XMLizable
{
  /**
   * Gives access to the container, the application and the EJB class loader; appendNamespace
   * checks it for null, but the other accessors call it without a check.
   */
  protected EJBPackageDeployment deployment;
  /**
   * BeanDescriptors in descriptor order; getBean returns the first one with a given name.
   */
  protected List beans = new ArrayList();
  protected List containerTransactions = new ArrayList();
  /**
   * Holds {List of role names (null for unchecked), MethodDescriptor[]} pairs.
   */
  protected List methodPermissions = new ArrayList();
  protected List securityRoles = new ArrayList();
  protected List dependents = new ArrayList();
  /**
   * Roles kept as consecutive pairs, each pair being one ejb-relation; index 2k and 2k+1 are
   * peers, which writeXML relies on.
   */
  protected List relationshipRoles = new ArrayList();
  /**
   * Persistence managers from the deployment descriptor keyed by name; a later one with the same
   * name replaces the earlier.
   */
  protected Map persistenceManagers = new HashMap();
  protected String clientJar;
  /**
   * True until a DOCTYPE public id or a root version attribute says otherwise.
   */
  protected boolean ejb20 = true;
  protected Compilation compilation;

  public EJBPackage(EJBPackageDeployment deployment, String name, Context context)
  {
    super(null);
    this.deployment = deployment;
    setName(name);
    setContext(context);
  }

  public EJBPackageDeployment getDeployment()
  {
    return deployment;
  }

  public EJBContainer getContainer()
  {
    return deployment.getContainer();
  }

  public Application getApplication()
  {
    return getContainer().getApplication();
  }

  public ClassLoader getEJBClassLoader()
  {
    return deployment.getEJBClassLoader();
  }

  public List getBeans()
  {
    return beans;
  }

  public BeanDescriptor getBean(String name)
  {
    // Linear scan by name; name must not be null since equals is called on it.
    for (int i = 0; i < beans.size(); i++)
    {
      BeanDescriptor bean = (BeanDescriptor)beans.get(i);
      if (name.equals(bean.getName()))
        return bean;
    }
    return null;
  }

  public List getContainerTransactions()
  {
    return containerTransactions;
  }

  public Collection getDependents()
  {
    return dependents;
  }

  public boolean isEJB2_0()
  {
    return ejb20;
  }

  public void setCompilation(Compilation compilation)
  {
    this.compilation = compilation;
  }

  /**
   * The default table name of a bean: its name, prefixed with the application name when the
   * container prepends deployment names.
   */
  public String appendNamespace(String name)
  {
    // For example, with deployment names prepended and an application named shop, the bean Order
    // gets the table name shop_Order.
    if (deployment != null && getContainer().getConfig() != null && getContainer().getConfig().prependDeploymentName())
      return getApplication().getName() + '_' + name;
    return name;
  }

  /**
   * Modification time of a file in the jar, or 0 when the jar cannot tell.
   */
  public long getFileLastModified(String path)
  {
    try
    {
      // An IOException while reading the time also yields 0.
      if (getContext() instanceof LastModifiedContainer)
        return getLastModified((LastModifiedContainer)getContext(), path);
    }
    catch (java.io.IOException e)
    {
    }
    return 0;
  }

  public SecurityRole getSecurityRole(String name)
  {
    for (int i = 0; i < securityRoles.size(); i++)
    {
      SecurityRole role = (SecurityRole)securityRoles.get(i);
      if (role.getName().equals(name))
        return role;
    }
    return null;
  }

  public List getSecurityRoles()
  {
    return securityRoles;
  }

  /**
   * The role names allowed to call the method, or null when the method is unchecked or no
   * permission names it.
   */
  public List getSecurityRoles(String beanName, Method method, boolean isHome, boolean isLocal)
  {
    // Starts as null, so a method that no permission matches also gets null.
    List roles = null;
    int best = 0;
    int origin = MethodDescriptor.getOrigin(isHome, isLocal);
    for (int i = 0; i < methodPermissions.size(); i++)
    {
      Object[] permission = (Object[])methodPermissions.get(i);
      MethodDescriptor[] methods = (MethodDescriptor[])permission[1];
      for (int m = 0; m < methods.length; m++)
      {
        int level = methods[m].implies(beanName, method, origin);
        // A more specific match replaces everything found so far, whatever its roles.
        if (level > best)
        {
          best = level;
          roles = (List)permission[0];
        }
        else if (level == best && level > 0 && roles != null && permission[0] != null)
        {
          List merged = new ArrayList(roles);
          merged.addAll((List)permission[0]);
          roles = merged;
        }
        else if (level == best && level > 0 && permission[0] == null)
          roles = null;
      }
    }
    return roles;
  }

  /**
   * The transaction attribute (an ApplicationServerTransaction TX_ code) of the best matching
   * container-transaction; beans managing their own transactions get 0, unmatched methods 4
   * (supports).
   */
  public int getTransactionType(String beanName, Method method, boolean isHome, boolean isLocal)
  {
    BeanDescriptor bean = getBean(beanName);
    // Bean-managed transactions return 0 before any container-transaction is consulted.
    if (bean != null && bean.getTransactionType() == BeanDescriptor.TRANSACTION_BEAN)
      return 0;
    int origin = MethodDescriptor.getOrigin(isHome, isLocal);
    int best = 0;
    int type = 4;
    for (int i = 0; i < containerTransactions.size(); i++)
    {
      ContainerTransaction transaction = (ContainerTransaction)containerTransactions.get(i);
      MethodDescriptor[] methods = transaction.getMethods();
      for (int m = 0; m < methods.length; m++)
      {
        int level = methods[m].implies(beanName, method, origin);
        // Only a strictly higher level replaces the type, so among equally specific matches the
        // first declared container-transaction wins.
        if (level > best)
        {
          best = level;
          type = transaction.getTransactionType();
        }
      }
    }
    return type;
  }

  public PersistenceManagerDescriptor getPersistenceManager(String name)
  {
    return (PersistenceManagerDescriptor)persistenceManagers.get(name);
  }

  /**
   * The deployment infos of the entities kept by a pluggable persistence manager.
   */
  public Collection getPPMs()
  {
    List infos = new ArrayList();
    for (int i = 0; i < beans.size(); i++)
    {
      Object bean = beans.get(i);
      if (bean instanceof EntityBeanDescriptor && ((EntityBeanDescriptor)bean).hasPPM())
      {
        try
        {
          // An InstantiationException from describing the entity is rethrown unchecked, naming the
          // entity.
          infos.add(new com.oracle.server.ejb.container.DeploymentInfo(((EntityBeanDescriptor)bean).getEntityDescriptor()));
        }
        catch (InstantiationException e)
        {
          throw new IllegalStateException("Error describing entity " + ((EntityBeanDescriptor)bean).getName() + ": " + e.getMessage());
        }
      }
    }
    return infos;
  }

  /**
   * Tells every persistence manager used in this jar about a compilation phase.
   */
  public void notifyPMs(int phase, Compilation compilation)
  {
    // HashMap order, so managers are notified in no fixed order.
    for (Iterator i = persistenceManagers.values().iterator(); i.hasNext(); )
      ((PersistenceManagerDescriptor)i.next()).notify(phase, compilation);
  }

  /**
   * Hands every EJB 2.0 CMP entity with queries to the EJB QL compiler's descriptors.
   */
  public void translateEjbqlQeries() throws InstantiationException
  {
    for (int i = 0; i < beans.size(); i++)
    {
      Object bean = beans.get(i);
      if (bean instanceof EntityBeanDescriptor)
      {
        EntityBeanDescriptor entity = (EntityBeanDescriptor)bean;
        // Entities that already have a descriptor are skipped, so repeated calls keep the first
        // one.
        if (entity.isContainerManaged() && entity.isCMP2_0() && entity.queries != null && entity.getEjbqlDescriptor() == null)
          entity.setEjbqlDescriptor(new com.sun.enterprise.deployment.EjbCMPEntityDescriptor(entity.getName(), entity.queries));
      }
    }
  }

  public List getRelationshipDescriptorsForBean(String beanName)
  {
    List roles = new ArrayList();
    for (int i = 0; i < relationshipRoles.size(); i++)
    {
      EJBRelationshipRole role = (EJBRelationshipRole)relationshipRoles.get(i);
      if (beanName.equals(role.getEJBName()))
        roles.add(role);
    }
    return roles;
  }

  /**
   * Writes orion-ejb-jar.xml to the deployment directory.
   */
  public void writeOrionDescriptor() throws IOException
  {
    // storeDeployment comes from the superclass; its InstantiationException is turned into an
    // IOException naming this package.
    try
    {
      storeDeployment();
    }
    catch (InstantiationException e)
    {
      throw new IOException("Error writing deployment descriptor of " + getName() + ": " + e.getMessage());
    }
  }

  // *********************************************************************
  // PARSING
  // *********************************************************************

  public String getDefaultDeploymentSubname()
  {
    return "META-INF";
  }

  public String getAssemblyDescriptorPath()
  {
    return "META-INF/ejb-jar.xml";
  }

  public String getDeploymentDescriptorPath()
  {
    return "orion-ejb-jar.xml";
  }

  protected String getDTDPath()
  {
    // inDeploymentMode picks the deployment descriptor's DTD instead of the ejb-jar one.
    return inDeploymentMode ? "META-INF/orion-ejb-jar-9_04.dtd" : "META-INF/ejb-jar_2_0.dtd";
  }

  public void verifyDocumentType(String documentType) throws InstantiationException
  {
    if (!documentType.equals("ejb-jar") && !documentType.equals("orion-ejb-jar"))
      throw new InstantiationException("Document-type of ejb-jar expected, found " + documentType);
  }

  /**
   * The EJB version follows the DOCTYPE of ejb-jar.xml; 1.1 descriptors make a 1.x package.
   */
  public InputSource resolveEntity(String publicID, String systemID)
  {
    // Only public ids naming 1.1 or 2.0 change the version; any other DOCTYPE leaves the current
    // value.
    if (publicID != null && publicID.indexOf("Enterprise JavaBeans 1.1") >= 0)
      ejb20 = false;
    else if (publicID != null && publicID.indexOf("Enterprise JavaBeans 2.0") >= 0)
      ejb20 = true;
    return super.resolveEntity(publicID, systemID);
  }

  protected void parseRootNodeValue(String name, String value) throws InstantiationException
  {
    if (name.equals("version"))
      ejb20 = !value.startsWith("1.");
    else if (!name.startsWith("xmlns") && !name.startsWith("xsi:"))
      super.parseRootNodeValue(name, value);
  }

  public void parseMainNode(Node node) throws InstantiationException
  {
    String name = node.getNodeName();
    if (name.equals("description"))
      setDescription(XMLUtils.getStringValue(node));
    else if (name.equals("display-name"))
      setDisplayName(XMLUtils.getStringValue(node));
    else if (name.equals("small-icon") || name.equals("large-icon") || name.equals("icon"))
    {
    }
    else if (name.equals("ejb-client-jar"))
      clientJar = XMLUtils.getStringValue(node);
    else if (name.equals("enterprise-beans"))
    {
      NodeList nodes = node.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
        Node child = nodes.item(i);
        String childName = child.getNodeName();
        // Names starting with # are DOM text and comment nodes and are skipped; any other tag than
        // session or entity is rejected.
        if (childName.equals("session"))
          beans.add(new SessionBeanDescriptor(this, child));
        else if (childName.equals("entity"))
          beans.add(new EntityBeanDescriptor(this, child));
        else if (!childName.startsWith("#"))
          throw new InstantiationException("Unsupported enterprise-beans tag: " + childName);
      }
    }
    else if (name.equals("assembly-descriptor"))
      parseAssemblyDescriptor(node);
    else if (name.equals("relationships"))
      parseRelationships(node);
    else if (name.equals("dependents"))
    {
      NodeList nodes = node.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
        if (nodes.item(i).getNodeName().equals("dependent"))
          dependents.add(new Dependent(nodes.item(i)));
    }
    else
      super.parseMainNode(node);
  }

  private void parseAssemblyDescriptor(Node parent) throws InstantiationException
  {
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      String name = node.getNodeName();
      if (name.equals("security-role"))
        securityRoles.add(new SecurityRole(node));
      else if (name.equals("container-transaction"))
        containerTransactions.add(new ContainerTransaction(node));
      else if (name.equals("method-permission"))
      {
        // roles becomes null when an unchecked tag is present, the marker that getSecurityRoles
        // and writeXML read as unchecked.
        List roles = new ArrayList();
        List methods = new ArrayList();
        NodeList children = node.getChildNodes();
        for (int c = 0; c < children.getLength(); c++)
        {
          Node child = children.item(c);
          if (child.getNodeName().equals("role-name"))
            roles.add(XMLUtils.getStringValue(child));
          else if (child.getNodeName().equals("unchecked"))
            roles = null;
          else if (child.getNodeName().equals("method"))
            methods.add(new MethodDescriptor(child));
        }
        // Stored as {roles, MethodDescriptor[]}, the pair layout that getSecurityRoles and
        // writeXML cast back.
        methodPermissions.add(new Object[] {roles, methods.toArray(new MethodDescriptor[methods.size()])});
      }
    }
  }

  private void parseRelationships(Node parent) throws InstantiationException
  {
    NodeList relations = parent.getChildNodes();
    for (int i = 0; i < relations.getLength(); i++)
    {
      Node relation = relations.item(i);
      if (!relation.getNodeName().equals("ejb-relation"))
        continue;
      List pair = new ArrayList(2);
      NodeList children = relation.getChildNodes();
      for (int c = 0; c < children.getLength(); c++)
        if (children.item(c).getNodeName().equals("ejb-relationship-role"))
          pair.add(new EJBRelationshipRole(children.item(c)));
      // Exactly two roles are required; fewer or more fail the whole package.
      if (pair.size() != 2)
        throw new InstantiationException("ejb-relation must have two ejb-relationship-role tags");
      EJBRelationshipRole first = (EJBRelationshipRole)pair.get(0);
      EJBRelationshipRole second = (EJBRelationshipRole)pair.get(1);
      // Peers are linked both ways, so assemblyPostInit can read the other side's bean name.
      first.setPeer(second);
      second.setPeer(first);
      // Added as a consecutive pair, which keeps the even/odd pairing writeXML depends on.
      relationshipRoles.addAll(pair);
    }
  }

  /**
   * Gives every CMR role its container-managed field on its entity, once the beans are parsed.
   */
  protected void assemblyPostInit()
  {
    // Must run after beans are parsed, since it looks each role's bean up by name; roles whose
    // bean is not an entity are skipped.
    for (int i = 0; i < relationshipRoles.size(); i++)
    {
      EJBRelationshipRole role = (EJBRelationshipRole)relationshipRoles.get(i);
      BeanDescriptor bean = getBean(role.getEJBName());
      if (bean instanceof EntityBeanDescriptor)
      {
        EntityBeanDescriptor entity = (EntityBeanDescriptor)bean;
        role.setRoleSource(entity);
        String fieldName = role.getRelation().getName();
        if (fieldName == null)
          fieldName = role.getPeer().getEJBName().toLowerCase() + "_" + role.getName();
        // An existing field of that name is reused; otherwise a new one is created and added to
        // the entity.
        ContainerManagedField field = entity.getContainerManagedField(fieldName, entity);
        if (field == null)
        {
          field = new ContainerManagedField(null, entity, fieldName);
          entity.addContainerManagedField(field);
        }
        field.setEJBRelationshipRole(role);
        // Links field and role both ways, so the CMRField can later find its field.
        role.getRelation().setResolved(field);
      }
    }
  }

  public void parseDeploymentMainNode(Node node) throws InstantiationException
  {
    String name = node.getNodeName();
    if (name.equals("enterprise-beans"))
    {
      NodeList nodes = node.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
        Node child = nodes.item(i);
        String childName = child.getNodeName();
        if (childName.startsWith("#"))
          continue;
        // Persistence managers need no matching bean; they are stored by name and the loop moves
        // on.
        if (childName.equals("persistence-manager"))
        {
          PersistenceManagerDescriptor pm = new PersistenceManagerDescriptor(child);
          persistenceManagers.put(pm.getName(), pm);
          continue;
        }
        String beanName = XMLUtils.getNodeAttribute(child, "name");
        // Every other child needs a name attribute naming a bean parsed from the assembly
        // descriptor, else the package fails.
        BeanDescriptor bean = beanName == null ? null : getBean(beanName);
        if (bean == null)
          throw new InstantiationException(childName + " for unknown bean '" + beanName + "' in " + getName());
        bean.parseOrionXML(child);
      }
    }
    else if (name.equals("assembly-descriptor"))
    {
      NodeList nodes = node.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
        Node child = nodes.item(i);
        if (child.getNodeName().equals("security-role-mapping"))
        {
          String roleName = XMLUtils.getNodeAttribute(child, "name");
          // Mappings for unknown or unnamed roles are ignored rather than failing.
          SecurityRole role = roleName == null ? null : getSecurityRole(roleName);
          if (role != null)
            role.parseOrionXML(child);
        }
      }
    }
    else
      super.parseDeploymentMainNode(node);
  }

  // *********************************************************************
  // WRITING
  // *********************************************************************

  public void writeConfig(PrintWriter out) throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    // The DOCTYPE follows ejb20, so a 1.1 package is written with the 1.1 DTD.
    out.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans " + (ejb20 ? "2.0" : "1.1")
                + "//EN\" \"http://java.sun.com/dtd/ejb-jar_" + (ejb20 ? "2_0" : "1_1") + ".dtd\">");
    writeXML(out, "");
  }

  public void writeXML(PrintWriter out, String indention) throws IOException
  {
    out.println(indention + "<ejb-jar>");
    if (getDescription() != null)
      out.println(indention + "\t<description>" + XMLUtils.encode(getDescription()) + "</description>");
    if (getDisplayName() != null)
      out.println(indention + "\t<display-name>" + XMLUtils.encode(getDisplayName()) + "</display-name>");
    out.println(indention + "\t<enterprise-beans>");
    for (int i = 0; i < beans.size(); i++)
    {
      BeanDescriptor bean = (BeanDescriptor)beans.get(i);
      // Entities get an entity tag and every other bean a session tag, matching what parseMainNode
      // accepts.
      String tag = bean instanceof EntityBeanDescriptor ? "entity" : "session";
      out.println(indention + "\t\t<" + tag + ">");
      bean.writeXML(out, indention + "\t\t");
      out.println(indention + "\t\t</" + tag + ">");
    }
    out.println(indention + "\t</enterprise-beans>");
    if (!relationshipRoles.isEmpty())
    {
      out.println(indention + "\t<relationships>");
      // Steps by two, relying on parseRelationships having stored each relation as a peer pair.
      for (int i = 0; i < relationshipRoles.size(); i += 2)
      {
        out.println(indention + "\t\t<ejb-relation>");
        ((EJBRelationshipRole)relationshipRoles.get(i)).writeXML(out, indention + "\t\t\t");
        ((EJBRelationshipRole)relationshipRoles.get(i + 1)).writeXML(out, indention + "\t\t\t");
        out.println(indention + "\t\t</ejb-relation>");
      }
      out.println(indention + "\t</relationships>");
    }
    out.println(indention + "\t<assembly-descriptor>");
    XMLUtils.writeAll(securityRoles, out, indention + "\t\t");
    for (int i = 0; i < methodPermissions.size(); i++)
    {
      Object[] permission = (Object[])methodPermissions.get(i);
      List roles = (List)permission[0];
      MethodDescriptor[] methods = (MethodDescriptor[])permission[1];
      out.println(indention + "\t\t<method-permission>");
      // A null role list is written as unchecked, mirroring parseAssemblyDescriptor.
      if (roles == null)
        out.println(indention + "\t\t\t<unchecked />");
      else
        for (int r = 0; r < roles.size(); r++)
          out.println(indention + "\t\t\t<role-name>" + XMLUtils.encode((String)roles.get(r)) + "</role-name>");
      for (int m = 0; m < methods.length; m++)
        methods[m].writeXML(out, indention + "\t\t\t");
      out.println(indention + "\t\t</method-permission>");
    }
    XMLUtils.writeAll(containerTransactions, out, indention + "\t\t");
    out.println(indention + "\t</assembly-descriptor>");
    if (clientJar != null)
      out.println(indention + "\t<ejb-client-jar>" + XMLUtils.encode(clientJar) + "</ejb-client-jar>");
    out.println(indention + "</ejb-jar>");
  }

  public void writeOrionConfig(PrintWriter out) throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    out.println("<!DOCTYPE orion-ejb-jar PUBLIC \"-//ORACLE//DTD OC4J Enterprise JavaBeans runtime 9.04//EN\" "
                + "\"http://xmlns.oracle.com/ias/dtds/orion-ejb-jar-9_04.dtd\">");
    out.println();
    writeOrionXML(out, "");
  }

  public void writeOrionXML(PrintWriter out, String indention) throws IOException
  {
    // deployment-time is the current time in milliseconds written in hex.
    out.println(indention + "<orion-ejb-jar deployment-version=\"10.1.2.0.2\""
                + " deployment-time=\"" + Long.toHexString(System.currentTimeMillis()) + "\">");
    out.println(indention + "\t<enterprise-beans>");
    // Persistence managers are written before the beans, in HashMap order.
    for (Iterator i = persistenceManagers.values().iterator(); i.hasNext(); )
      ((PersistenceManagerDescriptor)i.next()).writeOrionXML(out, indention + "\t\t");
    for (int i = 0; i < beans.size(); i++)
    {
      BeanDescriptor bean = (BeanDescriptor)beans.get(i);
      if (bean instanceof EntityBeanDescriptor)
        bean.writeOrionXML(out, indention + "\t\t");
      else
      {
        out.println(indention + "\t\t<session-deployment" + bean.getMainOrionAttributes() + ">");
        bean.writeOrionXML(out, indention + "\t\t");
        out.println(indention + "\t\t</session-deployment>");
      }
    }
    out.println(indention + "\t</enterprise-beans>");
    out.println(indention + "\t<assembly-descriptor>");
    for (int i = 0; i < securityRoles.size(); i++)
      ((SecurityRole)securityRoles.get(i)).writeOrionXML(out, indention + "\t\t");
    out.println(indention + "\t</assembly-descriptor>");
    out.println(indention + "</orion-ejb-jar>");
  }

  public String toString()
  {
    return "ejb-jar " + getName();
  }
}
