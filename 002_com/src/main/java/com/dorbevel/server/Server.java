/*
 * Base server that ties its configuration to logging, role checks and socket creation. setConfig
 * takes the logger from the config and attaches an in-memory logger when the configured one is a
 * CollectionLogger; getLogEvents reads that in-memory logger. setConfig then logs a start line,
 * and destroy logs the matching stop line. isCallerInRole resolves role names through the config's
 * user manager. createServerSocket builds listening sockets either directly or through a named
 * ServerSocketFactory, cached in a map that all servers share.
 */
package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.CollectionLogger;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.MemoryLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ServerSocketFactory;

import oracle.jsp.parse.tldcache.TldCache;

/**
 * Base class of the servers.
 */
public class Server implements AttributeContainer
{
  /**
   * Maps a factory class name to one instance created through its no-argument constructor; every
   * Server reuses that instance.
   */
  private static Map socketFactories;
  protected ServerConfig config;
  protected Logger logger;
  protected UserManager userManager;
  
  protected TldCache tldCache;

  public long startTime;
  protected MemoryLogger memoryLogger=new MemoryLogger();
  
  public Server()
  {
  }

  public LogEvent[] getLogEvents()
  {
    return memoryLogger.getEvents();
  }
  
  public Server(ServerConfig config)
  {
    setConfig(config);
  }
  
  protected void setConfig(ServerConfig config)
  {
    this.config=config;
    this.logger=config.getLogger();
    // The memory logger receives events only by way of a CollectionLogger.
    if(logger instanceof CollectionLogger)
    {
      ((CollectionLogger)logger).addLogger(memoryLogger);
    }

    userManager = null;
    // The start line is logged last, after the logger is assigned; before that, log calls do
    // nothing.
    startInternal();
  }
  
  final protected void startInternal()
  {
    writeStarted();
  }
  
  protected void writeStarted()
  {
    String version = getVersion();
    // With the default null version the line is just "Started"; a subclass returning v from
    // getVersion gives "v Started".
    log((version == null ? "" : (version + " "))
        + "Started");
  }
  
  protected String getVersion()
  {
    return null;
  }
  
 final protected void writeStopped() throws IOException
  {
    writeStopped(null);
  }
  
  protected void writeStopped(String message)
  {
    String version = getVersion();
    // For example, a null version and the message "shutdown" log "Stopped (shutdown)".
    log((version == null ? "" : (version + " "))
        + "Stopped"
        + (message == null ? "" : (" (" + message + ")" )));
  }
  
  public void log(LogEvent e)
  {
    // Each log variant does nothing while no logger is set, as with a server built by the
    // no-argument constructor.
    if (logger != null)
      logger.log(e);
  }
  
  public void log(String s)
  {
    if(logger != null)
      logger.log(new LogEvent(s));
  }
  
  public void log(String s, Throwable e)
  {
    if(logger != null)
      logger.log(new LogEvent(s, e));
  }
  
  public String getName() 
  {
    // Query the instance for a name, this can be overriden in subclasses
    if (config != null)
      return config.getName();
    else
      return toString();
  }
  
  public void destroy(String message)
  {
    destroy(message,true);
  }
  
  public void destroy(String message, boolean log)
  {
    // Passing false skips the stop line; the base class does nothing else on destroy.
    if (log)
      writeStopped(message);
  }
  
  public void initUserManagers(ClassLoader loader) throws InstantiationException
  {
    ((XMLServerConfig) config).initUserManagers(loader);
  }
  
  /**
   *  Answers if a given user name matches either a user name or a group name
   *  @param roleName the user or group name
   *  @param user the user to be checked
   */
  public boolean isCallerInRole(String roleName, User user)
  {
    // "[ALL]" is matched case-insensitively and admits every caller, even a null user, because it
    // is checked before the null test; roleName itself must not be null.
    if(roleName.equalsIgnoreCase("[ALL]"))
      return true;
    
    if(user == null)
      return false;

    UserManager userManager = config.getUserManager();
    if (userManager == null)
      return false;

    // Group lookup comes first, so if a group and a user share the name, only group membership
    // decides the result.
    Group g = userManager.getGroup(roleName);
    if(g != null)
    {
      return user.isMemberOf(g);
    }

    User u = userManager.getUser(roleName);
    if(u != null && u.equals(user))
    {
      return true;
    }
    return false;
  }
  
  protected Class getDynamicClass(String factoryName) throws ClassNotFoundException
  {
    return Class.forName(factoryName);
  }
  
  /**
   *  return the server configuration
   */
  public ServerConfig getServerConfig()
  {
    return config;
  }

  public static ServerSocket createServerSocket(
    int port, int backlog, InetAddress bindAddress, ClassLoader loader, String socketFactoryName)
    throws InstantiationException, IOException
  {
    // A null factory name bypasses the cache and creates a plain ServerSocket.
    if (socketFactoryName == null)
      return new ServerSocket(port, backlog, bindAddress);

    if (socketFactories == null)
      socketFactories = new HashMap();

    // The first request for a name loads and initializes the class through the given loader; later
    // calls reuse the cached factory and ignore their loader argument. A failure is rethrown as
    // InstantiationException and nothing is cached, so the next call tries again. A class that is
    // not a ServerSocketFactory fails its cast and is reported through the final catch.
    if (socketFactories.containsKey(socketFactoryName) == false)
    {
      try
      {
        socketFactories.put(
          socketFactoryName,
          (ServerSocketFactory) Class.forName(socketFactoryName, true, loader).newInstance());
      }
      catch (ClassNotFoundException e)
      {
        throw new InstantiationException("ServerSocketFactory class '"+socketFactoryName+"' not found");
      }
      catch (IllegalAccessException e)
      {
        throw new InstantiationException("ServerSocketFactory class '"+socketFactoryName+"' wasnt public");
      }
      catch (InstantiationException e)
      {
        throw new InstantiationException("Error initializing ServerSocketFactory '"+socketFactoryName+"': "+e.getMessage());
      }
      catch (Throwable e)
      {
        throw new InstantiationException("Error initializing ServerSocketFactory '"+socketFactoryName+"': "+e.getClass().getName()+" ("+e.getMessage()+")");
      }
    }
    return ((ServerSocketFactory) socketFactories.get(socketFactoryName)).createServerSocket(port, backlog, bindAddress);
  }

  public void logAndPrint(String message)
  {
    log(message);
    System.out.println(message);
  }

  public void logAndPrint(String message, Throwable t)
  {
    // The message goes both to the log and to standard output, and the stack trace goes to
    // standard error.
    log(message, t);
    System.out.println(message);
    t.printStackTrace();
  }

  private Map attributes;

  public Map getAttributes()
  {
    // The map is created on first use, and the same instance is returned afterwards for callers to
    // change directly.
    if (attributes == null)
      attributes = new HashMap();
    return attributes;
  }
  
  public TldCache getTldCache()
  {
    return tldCache;
  }
  
  public void setTldCache(TldCache tldCache)
  {
    this.tldCache=tldCache;
  }
}
