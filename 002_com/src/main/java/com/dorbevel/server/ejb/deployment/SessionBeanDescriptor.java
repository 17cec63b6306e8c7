/*
 * Builds the descriptor of one session bean in two passes. The constructor reads the standard
 * session element, then parseOrionXML reads the server-specific session-deployment element, whose
 * attributes arrive in parseOrionAttribute. getMainOrionAttributes and writeXML write both back
 * and leave defaults out. createHomeInstance turns the finished descriptor into a home object: it
 * loads the generated wrapper class through the given loader and passes it the timeout, run-as
 * role, container and transaction settings gathered here.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.RoleUser;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.ejb.EJBHome;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Deployment descriptor for one session bean: the standard session tag and the
 * session-deployment tag.
 */
public class SessionBeanDescriptor extends ExposableBeanDescriptor
{
  protected boolean stateful;
  /**
   * Session timeout in seconds; 0 or less means sessions never time out.
   */
  protected int timeout = 1800;
  protected String persistenceFilename;
  /**
   * A value of -1 here means unset. getMainOrionAttributes writes each of these fields only when
   * it is above 0.
   */
  protected int idletime = -1;
  protected int resourceCheckInterval = -1;
  protected int memoryThreshold = -1;
  protected int maxInstancesThreshold = -1;
  protected int passivateCount = -1;

  public SessionBeanDescriptor(EJBPackage jar)
  {
    super(jar);
    // Stays session for a descriptor built without a session element; the parsing constructor
    // replaces it with stateful or stateless.
    beanType = "session";
  }

  public SessionBeanDescriptor(EJBPackage jar, Node parent) throws InstantiationException
  {
    this(jar);
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      String name = node.getNodeName();
      // DOM names for text, comment and similar nodes start with #, so whitespace between tags is
      // passed over.
      if (name.startsWith("#"))
        continue;
      // Any child tag other than session-type and transaction-type goes to parseAssemblyNode, and
      // the first one it does not accept ends the parse with InstantiationException.
      if (name.equals("session-type"))
      {
        String value = XMLUtils.getStringValue(node);
        // Matched without regard to case. With no session-type tag, stateful stays false and the
        // bean is treated as stateless.
        if (value.equalsIgnoreCase("Stateful"))
          stateful = true;
        else if (value.equalsIgnoreCase("Stateless"))
          stateful = false;
        else
          throw new InvalidEJBAssemblyException("Unknown session-type: " + value + " (must be either Stateful or Stateless)", "16.2");
      }
      else if (name.equals("transaction-type"))
        setTransactionType(XMLUtils.getStringValue(node));
      else if (!parseAssemblyNode(node))
        throw new InstantiationException("Unknown session subtag: " + name);
    }
    if (getName() == null)
      throw new InstantiationException("session tag with missing ejb-name subtag");
    beanType = stateful ? "stateful" : "stateless";
  }

  public boolean isStateful()
  {
    return stateful;
  }

  public String getPerstistenceFilename()
  {
    return persistenceFilename;
  }

  public int getIdletime()
  {
    return idletime;
  }

  public int getResourceCheckInterval()
  {
    return resourceCheckInterval;
  }

  public int getMemoryThreshold()
  {
    return memoryThreshold;
  }

  public int getMaxInstancesThreshold()
  {
    return maxInstancesThreshold;
  }

  public int getPassivateCount()
  {
    return passivateCount;
  }

  protected void parseOrionAttribute(String name, String value) throws InstantiationException
  {
    // The value never sets timeout to 0 but sets idletime and resource-check-interval to -1. So
    // idletime="never" is left out on writing and reads back as the same -1, while timeout="never"
    // is written as timeout="0", which parses to the same 0. Names not matched here go to the
    // superclass.
    if (name.equals("timeout"))
      timeout = "never".equalsIgnoreCase(value) ? 0 : XMLUtils.parseInt(name, value);
    else if (name.equals("persistence-filename"))
      persistenceFilename = value;
    else if (name.equals("idletime"))
      idletime = "never".equalsIgnoreCase(value) ? -1 : XMLUtils.parseInt(name, value);
    else if (name.equals("resource-check-interval"))
      resourceCheckInterval = "never".equalsIgnoreCase(value) ? -1 : XMLUtils.parseInt(name, value);
    else if (name.equals("memory-threshold"))
      memoryThreshold = XMLUtils.parseInt(name, value);
    else if (name.equals("max-instances-threshold"))
      maxInstancesThreshold = XMLUtils.parseInt(name, value);
    else if (name.equals("passivate-count"))
      passivateCount = XMLUtils.parseInt(name, value);
    else
      super.parseOrionAttribute(name, value);
  }

  /**
   * Parses the session-deployment tag: its attributes and its sub tags.
   */
  public void parseOrionXML(Node parent) throws InstantiationException
  {
    super.parseOrionXML(parent);
    // After the superclass pass over the same element, parseOrionNode must accept every non-#
    // child; the first one it rejects fails the parse.
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      if (!node.getNodeName().startsWith("#") && !parseOrionNode(node))
        throw new InstantiationException("Unknown session-deployment tag: " + node.getNodeName());
    }
    addDMSAttrs();
  }

  public StringBuffer getMainOrionAttributes()
  {
    StringBuffer buffer = super.getMainOrionAttributes();
    // Only values that differ from the defaults are written: timeout when it is not 1800, and the
    // other numbers only when they are positive.
    if (timeout != 1800)
      buffer.append(" timeout=\"").append(timeout).append('"');
    if (persistenceFilename != null)
      buffer.append(" persistence-filename=\"").append(XMLUtils.encode(persistenceFilename)).append('"');
    if (idletime > 0)
      buffer.append(" idletime=\"").append(idletime).append('"');
    if (resourceCheckInterval > 0)
      buffer.append(" resource-check-interval=\"").append(resourceCheckInterval).append('"');
    if (memoryThreshold > 0)
      buffer.append(" memory-threshold=\"").append(memoryThreshold).append('"');
    if (maxInstancesThreshold > 0)
      buffer.append(" max-instances-threshold=\"").append(maxInstancesThreshold).append('"');
    if (passivateCount > 0)
      buffer.append(" passivate-count=\"").append(passivateCount).append('"');
    return buffer;
  }

  public void writeXML(PrintWriter pw, String indention) throws IOException
  {
    super.writeXML(pw, indention);
    // Written after the superclass elements. Any transaction type other than TRANSACTION_BEAN
    // comes out as Container.
    pw.println(indention + "\t<session-type>" + (stateful ? "Stateful" : "Stateless") + "</session-type>");
    pw.println(indention + "\t<transaction-type>" + (transactionType == TRANSACTION_BEAN ? "Bean" : "Container") + "</transaction-type>");
  }

  /**
   * Loads the generated home wrapper and wires it to the container, transaction manager and
   * binding path.
   */
  public AbstractEJBHome createHomeInstance(EJBContainer container, ClassLoader loader, boolean local)
    throws InstantiationException
  {
    try
    {
      // local selects the local-home wrapper, otherwise the remote one, and isRemote is set to
      // match.
      String className = local ? getLocalHomeWrapperClassName() : getHomeWrapperClassName();
      AbstractEJBHome home = (AbstractEJBHome)Class.forName(className, true, loader).newInstance();
      home.isRemote = !local;
      home.setBeanDescriptor(this);
      home.setContainerManagedTransactions(getTransactionType() == TRANSACTION_CONTAINER);
      // A run-as identity must name a security role declared in this bean's package; otherwise
      // creation fails.
      if (getSecurityIdentity() != null && getSecurityIdentity().getSpecifiedIdentity() != null)
      {
        SecurityRole role = jar.getSecurityRole(getSecurityIdentity().getSpecifiedIdentity());
        if (role == null)
          throw new InstantiationException("No role named '" + getSecurityIdentity().getSpecifiedIdentity()
                                           + "' as specified in security-identity found in " + jar);
        home.setRunAsUser(new RoleUser(role));
      }
      // Seconds become milliseconds: the default 1800 gives 1,800,000, and a timeout of 0 or less
      // gives 0. Homes that are not stateful get no timeout.
      if (home instanceof StatefulSessionEJBHome)
        ((StatefulSessionEJBHome)home).sessionTimeout = timeout <= 0 ? 0 : timeout * 1000L;
      home.setContainer(container, getPackage().getDeployment(), getRoleReferences());
      home.setTransactionManager(container.getApplication().getServer().getTransactionManager());
      // Metadata is set only for homes that implement EJBHome. The stateless flag passed is the
      // inverse of stateful.
      if (home instanceof EJBHome)
        home.setMetaData(new DorbevelEJBMetaData((EJBHome)home, getRemote(), getHome(), null, true, !stateful, 0, 0));
      home.setBindingPath(getLocation());
      home.setCacheCheckInterval();
      home.registerWithPOA();
      return home;
    }
    catch (InstantiationException e)
    {
      // Rethrown unchanged, so the missing-role message reaches the caller as written instead of
      // being logged and wrapped below.
      throw e;
    }
    catch (Throwable t)
    {
      // Any other failure, such as a wrapper class that cannot be loaded or cast, is logged with
      // its stack trace and rethrown carrying only its text.
      container.getApplication().log("Error creating home instance for " + getName(), t);
      throw new InstantiationException("Error creating home instance for " + getName() + ": " + t);
    }
  }
}
