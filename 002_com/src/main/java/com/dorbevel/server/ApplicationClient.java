/*
 * Loads an application client from its directory or jar and runs its main method on a thread of
 * its own. The constructor reads Main-Class from the manifest, builds a class loader over the
 * client's location, and builds the naming environment from the client archive. start then
 * launches the thread, and run marks that thread's ThreadState with this client and its user
 * before calling main. getCurrentClient relies on that mark to find the client from code running
 * on the thread. One environment context serves both getEnvironmentContext and getAssemblyContext.
 */
package com.dorbevel.server;

import com.dorbevel.security.User;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.ClientModule;
import com.dorbevel.util.ConfigUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.naming.Context;

/**
 * An application client run inside the server: the Main-Class of the client archive is started on
 * its own thread with the client's java:comp/env naming context and user.
 */
public class ApplicationClient implements ContextContainer, Runnable
{
  private final ClientModule definition;
  private final Application application;
  private final User user;
  private final ClassLoader classLoader;
  private final Context environment;
  private final String mainClass;
  private Thread thread;

  public ApplicationClient(ClientModule definition, Application application, ApplicationClientArchive archive, User user, ClassLoader parent)
    throws InstantiationException, IOException
  {
    this.definition = definition;
    this.application = application;
    this.user = user;
    // The module path is resolved against the application's configuration URL and then used as a
    // local file.
    File file = new File(ConfigUtils.getURL(application.getConfig().getURL(), definition.getPath()).getFile());
    Manifest manifest;
    if (file.isDirectory())
    {
      // An unpacked client must carry META-INF/MANIFEST.MF; if it is missing, this line fails with
      // an IOException.
      InputStream in = new FileInputStream(new File(file, JarFile.MANIFEST_NAME));
      try
      {
        manifest = new Manifest(in);
      }
      finally
      {
        in.close();
      }
    }
    else
    {
      JarFile jar = new JarFile(file);
      try
      {
        manifest = jar.getManifest();
      }
      finally
      {
        jar.close();
      }
    }
    // A jar without a manifest gives null, which is handled the same as a missing Main-Class.
    this.mainClass = manifest == null ? null : manifest.getMainAttributes().getValue("Main-Class");
    if (mainClass == null) throw new InstantiationException("No Main-Class in the manifest of " + file);
    // URLClassLoader asks the parent first, so the client's location is searched only for classes
    // the parent lacks.
    this.classLoader = new URLClassLoader(new URL[] { file.toURL() }, parent);
    this.environment = ApplicationClientContext.createContext(archive.getName(), new ApplicationResourceFinder(application), application.getContext(),
                                                              archive.getEnvironmentEntries(), archive.getResourceReferences(),
                                                              archive.getResourceEnvironmentReferences(), archive.getEJBReferences(),
                                                              archive.getMailSessions());
  }

  /** The client the current thread runs for, or null. */
  public static ApplicationClient getCurrentClient()
  {
    ContextContainer container = ThreadState.getCurrentState().contextContainer;
    return container instanceof ApplicationClient ? (ApplicationClient) container : null;
  }

  public User getUser()
  {
    return user;
  }

  public synchronized void start()
  {
    thread = new Thread(this, "Application client " + definition.getPath());
    // Code on the new thread that loads through the context class loader sees the client's
    // classes.
    thread.setContextClassLoader(classLoader);
    thread.start();
  }

  public void run()
  {
    ThreadState state = ThreadState.getCurrentState();
    // This is set in run and not in start because run executes on the new thread, and that
    // thread's state is what getCurrentClient reads.
    state.contextContainer = this;
    state.user = user;
    try
    {
      Method main = classLoader.loadClass(mainClass).getMethod("main", new Class[] { String[].class });
      String[] args = definition.getArguments();
      // A null argument list from the module becomes an empty array, so main always receives an
      // array.
      main.invoke(null, new Object[] { args == null ? new String[0] : args });
    }
    catch (InvocationTargetException e)
    {
      // Exceptions thrown by main arrive wrapped, and the wrapped exception is the one logged.
      application.log("Application client " + definition.getPath() + " failed", e.getTargetException());
    }
    catch (Exception e)
    {
      application.log("Error starting application client " + definition.getPath(), e);
    }
  }

  public synchronized void stop()
  {
    // Interrupting only sets the thread's flag or breaks off a blocking call; a main that ignores
    // the interrupt keeps running.
    if (thread != null) thread.interrupt();
    thread = null;
  }

  public void destroy()
  {
    stop();
  }

  public Context getEnvironmentContext()
  {
    return environment;
  }

  public Application getApplication()
  {
    return application;
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public Context getAssemblyContext()
  {
    return environment;
  }
}
