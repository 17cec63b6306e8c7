package com.dorbevel.server.ejb;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * One deployed ejb-jar of an application: its descriptors, the generated wrapper classes and the
 * homes of its beans.
 */
public class EJBPackageDeployment
{
  /**
   * Name of the wrapper sub-context inside the deployment directory.
   */
  private static final String WRAPPER_CONTEXT = "wrappers";

  protected final EJBContainer container;
  protected final EJBPackage ejbPackage;
  protected final Context context;
  private Context wrapperClassContext;
  /**
   * Homes by bean name, remote and local apart.
   */
  private final Map homes = new HashMap();
  private final Map localHomes = new HashMap();
  private final Map runtimeRoles = new HashMap();
  /**
   * The tasks registered by maintain, kept so undeploy removes exactly those.
   */
  private final List maintenance = new ArrayList();

  /**
   * Reads ejb-jar.xml from context and orion-ejb-jar.xml from deploymentContext (copying the
   * jar's own one there on first deployment).
   */
  public EJBPackageDeployment(EJBContainer container, String name, Context context, Context deploymentContext)
    throws InstantiationException
  {
    this.container = container;
    this.context = context;
    ejbPackage = new EJBPackage(this, name, context);
    ejbPackage.init();
    // The deployment context must be set before deployAndInit, which reads the deployment
    // descriptor from it.
    if (deploymentContext != null)
      ejbPackage.setDeploymentContext(deploymentContext);
    try
    {
      ejbPackage.deployAndInit();
    }
    catch (IOException e)
    {
      throw new InstantiationException("IO error deploying " + name + ": " + e.getMessage());
    }
  }

  public EJBPackage getPackage()
  {
    return ejbPackage;
  }

  public EJBContainer getContainer()
  {
    return container;
  }

  public Context getContext()
  {
    return context;
  }

  public ClassLoader getEJBClassLoader()
  {
    return container.getBeansClassLoader();
  }

  /**
   * Beans and wrappers share one loader, since deploy adds the wrapper context to the beans
   * loader.
   */
  public ClassLoader getWrapperClassLoader()
  {
    return container.getBeansClassLoader();
  }

  public Context getDeploymentContext() throws InstantiationException
  {
    return ejbPackage.getDeploymentContext();
  }

  /**
   * Where the generated wrapper classes are kept: a sub-context of the deployment directory.
   */
  public synchronized Context getWrapperClassContext() throws InstantiationException
  {
    // Created on first use (true creates it); synchronized so concurrent callers share one
    // context.
    if (wrapperClassContext == null)
    {
      try
      {
        wrapperClassContext = ContextUtils.getContext(getDeploymentContext(), WRAPPER_CONTEXT, true);
      }
      catch (NamingException e)
      {
        throw new InstantiationException("Error creating wrapper directory for " + ejbPackage.getName() + ": " + e.getMessage());
      }
    }
    return wrapperClassContext;
  }

  /**
   * The IIOP client jar of this ejb-jar, in its deployment directory.
   */
  public MemoryArchiveContext getClientJarContext() throws InstantiationException
  {
    return getJarContext(getDeploymentContext(), "iiop_client.jar");
  }

  /**
   * The IIOP client jar of the whole application, in the application's deployment directory.
   */
  public MemoryArchiveContext getAppClientJarContext() throws InstantiationException
  {
    return getJarContext(container.getConfig().getDeploymentContext(), container.getApplication().getName() + "_iiop_client.jar");
  }

  private static MemoryArchiveContext getJarContext(Context where, String name) throws InstantiationException
  {
    try
    {
      try
      {
        Context jar = ContextUtils.getContext(where, name, false);
        // An existing archive is reused only as a MemoryArchiveContext. Otherwise, or when none
        // exists, an empty zip is bound in its place.
        if (jar instanceof MemoryArchiveContext)
          return (MemoryArchiveContext)jar;
      }
      catch (NameNotFoundException e)
      {
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Closing an unused ZipOutputStream writes just the end record, giving a valid empty zip.
      new ZipOutputStream(bytes).close();
      byte[] data = bytes.toByteArray();
      where.rebind(name, data);
      return new MemoryArchiveContext(where, name, data, 0, data.length, false);
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Error creating " + name + ": " + e.getMessage());
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error creating " + name + ": " + e.getMessage());
    }
  }

  /**
   * Makes newly written wrapper classes visible to the beans class loader.
   */
  public void resetClassLoaders()
  {
    container.flushCache();
  }

  /**
   * Initializes the beans, generates and compiles their wrappers when any is out of date, and
   * creates and binds their homes.
   */
  public void deploy(String classpath) throws InstantiationException
  {
    List beans = ejbPackage.getBeans();
    // The wrapper context joins the loader before compiling, so the classes written there can
    // load. resetClassLoaders afterwards drops lookups cached before they existed.
    container.addWrapperContext(getWrapperClassContext());
    for (int i = 0; i < beans.size(); i++)
      ((BeanDescriptor)beans.get(i)).initialize(container);

    long lastModified;
    try
    {
      lastModified = ejbPackage.getDeploymentFileLastModified();
    }
    catch (IOException e)
    {
      // When the time cannot be read, 0 is passed to the beans' checks.
      lastModified = 0;
    }
    String reason = null;
    // Stops at the first bean that gives a reason; one stale bean recompiles the whole jar.
    for (int i = 0; i < beans.size() && reason == null; i++)
      reason = ((BeanDescriptor)beans.get(i)).isDeployed(lastModified);
    if (reason != null)
    {
      System.out.println("Auto-deploying " + ejbPackage.getName() + " (" + reason + ")...");
      try
      {
        new Compilation(container, this, classpath).compile(true);
      }
      catch (com.dorbevel.compiler.CompilationException e)
      {
        throw new InstantiationException("Error compiling " + ejbPackage.getName() + ": " + e.getMessage());
      }
      resetClassLoaders();
    }

    for (int i = 0; i < beans.size(); i++)
    {
      BeanDescriptor bean = (BeanDescriptor)beans.get(i);
      if (!(bean instanceof ExposableBeanDescriptor))
        continue;
      ExposableBeanDescriptor exposable = (ExposableBeanDescriptor)bean;
      // Only remote homes are bound in naming. A bean without a home wrapper gets neither remote
      // home nor binding.
      if (exposable.getHomeWrapperClassName() != null)
      {
        AbstractEJBHome home = maintain(bean.createHomeInstance(container, getWrapperClassLoader(), false));
        homes.put(bean.getName(), home);
        container.bindHome(exposable.getLocation(), home);
      }
      if (exposable.getLocalHomeWrapperClassName() != null)
        localHomes.put(bean.getName(), maintain(bean.createHomeInstance(container, getWrapperClassLoader(), true)));
    }
  }

  /**
   * Has the server's task manager run a stateful home's clean-up (timed-out and idle sessions)
   * every cache check interval while the home is deployed.
   */
  private AbstractEJBHome maintain(final AbstractEJBHome home)
  {
    if (home instanceof StatefulSessionEJBHome)
    {
      Runnable task = new Runnable()
      {
        public void run()
        {
          ((StatefulSessionEJBHome)home).cleanUpMaintenance();
        }
      };
      maintenance.add(task);
      // Registered with home's cacheCheckInterval.
      container.getApplication().getServer().getTaskManager().addTask(task, home.cacheCheckInterval);
    }
    return home;
  }

  /**
   * container is not read. Null when the bean has no home of that kind.
   */
  public AbstractEJBHome getHomeInstance(EJBContainer container, String beanName, boolean local)
  {
    return (AbstractEJBHome)(local ? localHomes : homes).get(beanName);
  }

  /**
   * The home of a bean of this application, found by bean name or, with byLocation set, by its
   * location (JNDI name).
   */
  public AbstractEJBHome getHomeInstance(EJBContainer container, String name, boolean local, boolean byLocation)
    throws InstantiationException
  {
    // Searches the whole application and its parent, not just this jar.
    return container.getHomeInstance(name, local, byLocation);
  }

  /**
   * The users and groups that the given security roles take in, looked up in this jar and then in
   * the application; the result is kept per role list.
   */
  public synchronized RuntimeSecurityRole getRuntimeRole(String[] roleNames) throws InstantiationException
  {
    StringBuffer key = new StringBuffer();
    // Names are joined with newlines, so {"ab"} and {"a","b"} get different keys. Order counts
    // too: {a,b} and {b,a} are cached apart.
    for (int i = 0; i < roleNames.length; i++)
      key.append(roleNames[i]).append('\n');
    RuntimeSecurityRole role = (RuntimeSecurityRole)runtimeRoles.get(key.toString());
    if (role == null)
    {
      Set roles = new HashSet();
      for (int i = 0; i < roleNames.length; i++)
      {
        SecurityRole securityRole = ejbPackage.getSecurityRole(roleNames[i]);
        // A role of this jar takes precedence; the application's roles are read only when its
        // config is a SecurityRoleContainer.
        if (securityRole == null && container.getApplication().getConfig() instanceof com.dorbevel.server.deployment.SecurityRoleContainer)
        {
          List appRoles = ((com.dorbevel.server.deployment.SecurityRoleContainer)container.getApplication().getConfig()).getSecurityRoles();
          for (int r = 0; r < appRoles.size() && securityRole == null; r++)
            if (((SecurityRole)appRoles.get(r)).getName().equals(roleNames[i]))
              securityRole = (SecurityRole)appRoles.get(r);
        }
        // One unknown role fails the whole lookup, and nothing is cached for that key.
        if (securityRole == null)
          throw new InstantiationException("No security-role named '" + roleNames[i] + "' in " + ejbPackage.getName());
        roles.add(securityRole);
      }
      role = new RuntimeSecurityRole(container.getApplication().getUserManager(), roles);
      runtimeRoles.put(key.toString(), role);
    }
    return role;
  }

  public boolean isCallerInRole(String roleName, AddressContainer client)
  {
    try
    {
      User user = ThreadState.getCurrentState().getUser();
      return getRuntimeRole(new String[] {roleName}).impliesUser(user, client);
    }
    catch (InstantiationException e)
    {
      // An unknown role counts as the caller not being in it.
      return false;
    }
  }

  /**
   * Unbinds the homes, stops their clean-up and empties their caches.
   */
  public void undeploy()
  {
    for (java.util.Iterator i = homes.values().iterator(); i.hasNext(); )
    {
      AbstractEJBHome home = (AbstractEJBHome)i.next();
      // Only remote homes were bound, so only they are unbound.
      container.unbindHome(home.getBindingPath());
      home.removeUnusedCache(true);
    }
    for (java.util.Iterator i = localHomes.values().iterator(); i.hasNext(); )
      ((AbstractEJBHome)i.next()).removeUnusedCache(true);
    // The clean-up tasks are removed after the caches are emptied.
    for (int i = 0; i < maintenance.size(); i++)
      container.getApplication().getServer().getTaskManager().removeTask((Runnable)maintenance.get(i));
    maintenance.clear();
    homes.clear();
    localHomes.clear();
  }
}
