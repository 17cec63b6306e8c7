/*
 * Runs the ejb-jars of one application through a fixed lifecycle. initLibraries builds the library
 * loader; preInit stores the config, drops any earlier deployments, builds the beans class loader
 * on top of the library loader and reads each jar into an EJBPackageDeployment; postInit deploys
 * them and then gives each bean's homes their environment context. Every lookup (classes, homes,
 * beans) scans the deployments in list order and asks the parent container only when nothing here
 * matches.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationClientContext;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.deployment.Module;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.util.ConfigUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Runs the ejb-jars of one application: loads their classes, deploys them (generating wrappers
 * where needed), binds the remote homes in the application's naming context and resolves homes
 * and beans for the deployments and the web tier.
 */
public class EJBContainer implements com.dorbevel.server.ejb.deployment.EJBDeploymentContext
{
  public Application application;
  /**
   * Lookups that find nothing here fall back to this container, and through it to its own parent;
   * null ends the chain.
   */
  protected EJBContainer parent;
  /**
   * Session replication between cluster peers; null when the application is not clustered.
   */
  public ClusteredEJBService clusterService;
  protected EJBContainerConfig config;
  protected ClassLoader libraryClassLoader;
  /**
   * Starts empty so that a config without library URLs, whose null list is also read as empty,
   * compares equal.
   */
  protected URL[] libraryURLs = new URL[0];
  /**
   * Built fresh by preInit and given each jar and wrapper context; initLibraries sets it to null
   * when the libraries change.
   */
  protected ContextClassLoader beansClassLoader;
  /**
   * One deployment per ejb-jar, in the config's module order; lookups take the first match in this
   * order.
   */
  protected List deployments = new ArrayList();

  public EJBContainer(Application application, EJBContainer parent)
  {
    this.application = application;
    this.parent = parent;
  }

  public Application getApplication()
  {
    return application;
  }

  public EJBContainerConfig getConfig()
  {
    return config;
  }

  public ClassLoader getBeansClassLoader()
  {
    return beansClassLoader;
  }

  /**
   * A change of the library path needs new class loaders, so the container starts again.
   */
  public boolean needsRestart(EJBContainerConfig config)
  {
    URL[] urls = config.getLibraryURLs() == null ? new URL[0] : config.getLibraryURLs();
    // Before the first preInit the config is null, so no restart is asked for. After that, a
    // restart is asked for only when the URL arrays differ element by element from those
    // initLibraries recorded.
    return this.config != null && !Arrays.equals(urls, libraryURLs);
  }

  /**
   * Builds the loader of the application's libraries, below which the beans are loaded.
   */
  public void initLibraries(EJBContainerConfig config)
  {
    URL[] urls = config.getLibraryURLs() == null ? new URL[0] : config.getLibraryURLs();
    // The loaders are rebuilt only when none exists yet or the URLs changed; otherwise the current
    // ones are kept.
    if (libraryClassLoader == null || !Arrays.equals(urls, libraryURLs))
    {
      libraryURLs = urls;
      ClassLoader parentLoader = application.getLibraryClassLoader();
      // With no URLs the application's library loader is used directly rather than wrapped in an
      // empty URLClassLoader.
      libraryClassLoader = urls.length == 0 ? parentLoader : new URLClassLoader(urls, parentLoader);
      // The old beans loader sits on the replaced parent, so it is dropped and preInit must build
      // a new one.
      beansClassLoader = null;
    }
  }

  /**
   * Reads the descriptors of every ejb-jar and puts the jars on the beans class loader.
   */
  public void preInit(EJBContainerConfig config, ApplicationInstallation installation) throws InstantiationException
  {
    this.config = config;
    // Unbinds the homes of a previous run and empties the list before the jars are read again, so
    // repeated preInit calls do not stack deployments.
    undeployAll();
    beansClassLoader = new ContextClassLoader(libraryClassLoader);
    Collection modules = config.getEJBPackages();
    // With no modules the container keeps an empty beans loader and no deployments.
    if (modules == null)
      return;
    for (Iterator i = modules.iterator(); i.hasNext(); )
    {
      Module module = (Module)i.next();
      String path = module.getPath();
      try
      {
        // The jar is resolved inside the config's context when there is one, otherwise from the
        // path taken as a file.
        Context jar = config.getContext() != null
          ? ContextUtils.getContext(config.getContext(), path, false)
          : ContextUtils.getContext(new File(path).toURL(), false);
        Context deploymentContext = null;
        // A per-jar deployment directory is created only when the config has a deployment context;
        // otherwise the deployment gets null.
        if (config.getDeploymentContext() != null)
          deploymentContext = ContextUtils.getContext(config.getDeploymentContext(), path, true);
        // The jar joins the loader before its deployment is built, so the bean classes can load
        // while the descriptors are read.
        beansClassLoader.addContext(jar, jar, null);
        deployments.add(new EJBPackageDeployment(this, path, jar, deploymentContext));
      }
      catch (NamingException e)
      {
        // Both failure kinds stop the loop with the jar path and application name. Jars already
        // read stay in the deployment list.
        throw new InstantiationException("Error loading ejb-jar '" + path + "' in application '" + application.getName() + "': " + e.getMessage());
      }
      catch (IOException e)
      {
        throw new InstantiationException("Error loading ejb-jar '" + path + "' in application '" + application.getName() + "': " + e.getMessage());
      }
    }
  }

  /**
   * Deploys the jars read in preInit and binds their homes.
   */
  public void postInit(EJBContainerConfig config, ApplicationInstallation installation) throws InstantiationException
  {
    String classpath = application.getClasspath();
    // Deploys in list order. An exception leaves the later jars undeployed and skips the context
    // step below.
    for (int i = 0; i < deployments.size(); i++)
      ((EJBPackageDeployment)deployments.get(i)).deploy(classpath);
    // each bean's java:comp/env, once every home of the application exists
    for (int i = 0; i < deployments.size(); i++)
    {
      EJBPackageDeployment deployment = (EJBPackageDeployment)deployments.get(i);
      for (Iterator beans = deployment.getPackage().getBeans().iterator(); beans.hasNext(); )
      {
        BeanDescriptor bean = (BeanDescriptor)beans.next();
        Context context = ApplicationClientContext.createContext(bean.getName(), new ApplicationResourceFinder(application), application.getContext(),
          bean.getEnvironmentEntries(), bean.getResourceReferences(), bean.getResourceEnvironmentReferences(), bean.getEJBReferences(),
          application.getConfig() == null ? null : application.getConfig().getAllMailSessions());
        // Pass 0 takes the remote home and pass 1 the local one; both get the same context, and a
        // missing view is null and skipped.
        for (int local = 0; local < 2; local++)
        {
          AbstractEJBHome home = deployment.getHomeInstance(this, bean.getName(), local == 1);
          if (home != null)
            home.setContext(context);
        }
      }
    }
  }

  void addWrapperContext(Context wrappers)
  {
    // Puts the generated wrapper classes on the same loader as the bean classes.
    beansClassLoader.addContext(wrappers, wrappers, null);
  }

  void bindHome(String location, AbstractEJBHome home) throws InstantiationException
  {
    try
    {
      // rebind replaces whatever is already at the location, so a redeploy to the same name does
      // not fail.
      application.getContext().rebind(location, home);
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Error binding EJBHome at '" + location + "': " + e.getMessage());
    }
  }

  void unbindHome(String location)
  {
    try
    {
      // Unbind failures are ignored, so undeploying continues when the name is already gone.
      application.getContext().unbind(location);
    }
    catch (NamingException e)
    {
    }
  }

  /**
   * Closes the archives read during deployment, so the files are not held open.
   */
  public void unlockJars()
  {
    for (int i = 0; i < deployments.size(); i++)
    {
      Context context = ((EJBPackageDeployment)deployments.get(i)).getContext();
      // Only archive contexts have something to unload; other contexts are left as they are.
      if (context instanceof com.dorbevel.naming.archive.ArchiveContext)
        ((com.dorbevel.naming.archive.ArchiveContext)context).unload();
    }
  }

  /**
   * Appends the libraries and ejb-jars, which the generated wrappers are compiled against.
   */
  public void appendLibraryPaths(StringBuffer classpath)
  {
    for (int i = 0; i < libraryURLs.length; i++)
      if ("file".equals(libraryURLs[i].getProtocol()))
        classpath.append(File.pathSeparatorChar).append(ConfigUtils.toFile(libraryURLs[i]).getPath());
    for (int i = 0; i < deployments.size(); i++)
    {
      try
      {
        // A jar without a file, or one whose file lookup fails, is left off without notice.
        File file = ((EJBPackageDeployment)deployments.get(i)).getPackage().getFile(false);
        if (file != null)
          classpath.append(File.pathSeparatorChar).append(file.getPath());
      }
      catch (IOException e)
      {
      }
    }
  }

  public void flushCache()
  {
    if (beansClassLoader != null)
      beansClassLoader.flushCache();
  }

  private void undeployAll()
  {
    for (int i = 0; i < deployments.size(); i++)
      ((EJBPackageDeployment)deployments.get(i)).undeploy();
    // Runs after each deployment has unbound its homes and before the list is cleared, since it
    // walks the list to find the archives.
    unlockJars();
    deployments.clear();
  }

  public void destroy()
  {
    undeployAll();
    unlockJars();
  }

  /**
   * A class of a bean or wrapper for a remote client; empty data when the client's copy is as
   * new, null when the container does not hold the class.
   */
  public RemoteData getClassData(String name, long lastModified) throws IOException
  {
    // Turns a class name into an archive path, e.g. "a.b.C" becomes "a/b/C.class".
    String path = name.replace('.', '/') + ".class";
    for (int i = 0; i < deployments.size(); i++)
    {
      EJBPackageDeployment deployment = (EJBPackageDeployment)deployments.get(i);
      Context[] contexts;
      try
      {
        // The wrapper context is searched before the jar, so a generated class shadows a jar entry
        // with the same path.
        contexts = new Context[] {deployment.getWrapperClassContext(), deployment.getContext()};
      }
      catch (InstantiationException e)
      {
        throw new IOException(e.getMessage());
      }
      for (int c = 0; c < contexts.length; c++)
      {
        Object data;
        try
        {
          data = contexts[c].lookup(path);
        }
        catch (NamingException e)
        {
          continue;
        }
        // Contexts without timestamps report 0, which never counts as current, so their bytes are
        // always sent.
        long modified = contexts[c] instanceof LastModifiedContainer ? ((LastModifiedContainer)contexts[c]).getLastModified(path) : 0;
        // Compares whole seconds: e.g. 1500 and 1999 both give 1, so the client's copy counts as
        // current and no bytes are sent.
        if (modified > 0 && modified / 1000 == lastModified / 1000)
          return new RemoteData(null, modified);
        // Data that is neither a byte array nor a ByteString falls through to the next context.
        if (data instanceof byte[])
          return new RemoteData((byte[])data, modified);
        if (data instanceof com.dorbevel.util.ByteString)
          return new RemoteData(((com.dorbevel.util.ByteString)data).getBytes(true), modified);
      }
    }
    return parent == null ? null : parent.getClassData(name, lastModified);
  }

  /**
   * The home of bean beanName of the ejb-jar named jarName.
   */
  public AbstractEJBHome getHome(String jarName, String beanName, boolean local)
  {
    // The first jar whose name matches decides. If that jar lacks the bean, the result is null and
    // the parent is not asked.
    for (int i = 0; i < deployments.size(); i++)
    {
      EJBPackageDeployment deployment = (EJBPackageDeployment)deployments.get(i);
      if (deployment.getPackage().getName().equals(jarName))
        return deployment.getHomeInstance(this, beanName, local);
    }
    return parent == null ? null : parent.getHome(jarName, beanName, local);
  }

  /**
   * A home of this application (or its parent) by bean name or, with byLocation, by location.
   */
  public AbstractEJBHome getHomeInstance(String name, boolean local, boolean byLocation)
  {
    for (int i = 0; i < deployments.size(); i++)
    {
      EJBPackageDeployment deployment = (EJBPackageDeployment)deployments.get(i);
      List beans = deployment.getPackage().getBeans();
      for (int b = 0; b < beans.size(); b++)
      {
        BeanDescriptor bean = (BeanDescriptor)beans.get(b);
        // Only exposable beans have a location; the others are matched by name even when
        // byLocation is set.
        String key = byLocation && bean instanceof ExposableBeanDescriptor ? ((ExposableBeanDescriptor)bean).getLocation() : bean.getName();
        // The first matching bean decides. If it has no home of the requested view, null is
        // returned without asking the parent.
        if (name.equals(key))
          return deployment.getHomeInstance(this, bean.getName(), local);
      }
    }
    return parent == null ? null : parent.getHomeInstance(name, local, byLocation);
  }

  /**
   * Reads serialized sessions (a count, then id, checksum and state of each) into home.
   */
  public void restoreSessions(StatefulSessionEJBHome home, ByteArrayInputStream in, ThreadState state, boolean replica)
    throws IOException
  {
    EJBInternalInputStream stream = new EJBInternalInputStream(in, home);
    try
    {
      // Layout: an int count, then for each session a long id and a long checksum, followed by
      // what readSession reads.
      int count = stream.readInt();
      for (int i = 0; i < count; i++)
      {
        long id = stream.readLong();
        long checksum = stream.readLong();
        try
        {
          stream.readSession(home, id, checksum, replica);
        }
        catch (IOException e)
        {
          // IOExceptions pass through unchanged; any other exception becomes an IOException whose
          // message carries the session id and the exception's text.
          throw e;
        }
        catch (Exception e)
        {
          throw new IOException("Error restoring session " + id + ": " + e);
        }
      }
    }
    finally
    {
      // The stream is closed whether the restore completes or fails.
      stream.close();
    }
  }

  // ---------------------------------------------------------------- EJBDeploymentContext

  public BeanDescriptor getBeanByLocation(String location)
  {
    for (int i = 0; i < deployments.size(); i++)
    {
      List beans = ((EJBPackageDeployment)deployments.get(i)).getPackage().getBeans();
      for (int b = 0; b < beans.size(); b++)
      {
        Object bean = beans.get(b);
        // Only exposable beans carry a location, so other beans are never returned here.
        if (bean instanceof ExposableBeanDescriptor && location.equals(((ExposableBeanDescriptor)bean).getLocation()))
          return (BeanDescriptor)bean;
      }
    }
    return parent == null ? null : parent.getBeanByLocation(location);
  }

  /**
   * The beans exposing any of the given interface names (null names are skipped).
   */
  public Collection getBeansByInterface(String home, String remote, String localHome, String local, boolean useCache)
  {
    List found = new ArrayList();
    for (int i = 0; i < deployments.size(); i++)
    {
      List beans = ((EJBPackageDeployment)deployments.get(i)).getPackage().getBeans();
      for (int b = 0; b < beans.size(); b++)
      {
        Object bean = beans.get(b);
        if (!(bean instanceof ExposableBeanDescriptor))
          continue;
        ExposableBeanDescriptor exposable = (ExposableBeanDescriptor)bean;
        if ((home != null && home.equals(exposable.getHomeName())) || (remote != null && remote.equals(exposable.getRemoteName()))
            || (localHome != null && localHome.equals(exposable.getLocalHomeName())) || (local != null && local.equals(exposable.getLocalName())))
          found.add(bean);
      }
    }
    // The parent is searched only when nothing here matched; results from different levels are
    // never merged.
    if (found.isEmpty() && parent != null)
      return parent.getBeansByInterface(home, remote, localHome, local, useCache);
    return found;
  }

  public String getProperCMTSourceName(String name)
  {
    return application.getProperCMTSourceName(name);
  }

  public DatabaseSchema getDatabaseSchema(String name) throws InstantiationException
  {
    return application.getDatabaseSchema(name);
  }
}
