/*
 * Reads EJB data from a stream, swapping placeholder holder objects for live references found
 * through the owning home or through JNDI naming contexts, and rebuilds stateful session beans.
 * The constructors pick the class loader and turn on object resolution, so each object read passes
 * through resolveObject. getInitialContext creates a shared naming context on first use, and
 * lookups go through it. readSession reads its fields in a fixed order, and sets sessionContext
 * while the bean is read so that nested "sessionContext" and "sessionEJBObject" placeholders
 * resolve to the session being rebuilt.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.io.ClassLoaderObjectInputStream;
import com.dorbevel.reflect.Proxy;
import com.dorbevel.security.User;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.rmi.SingletonHolder;
import com.dorbevel.util.ClassUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.ejb.HomeHandle;
import javax.ejb.SessionBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EJBInputStream
		extends ClassLoaderObjectInputStream
{
	public EJBInputStream(InputStream in, AbstractEJBHome home)
			throws java.io.IOException
	{
		// Uses the home's class loader when a home is given, or else the thread context loader, so
		// classes named in the stream load from that loader.
		super(in, home == null ? Thread.currentThread().getContextClassLoader() : home.getClass().getClassLoader());

		this.home = home;
		// With no home the context stays null, and getInitialContext later creates a default
		// InitialContext in its place.
		this.context = home == null ? null : home.container.getApplication().getContext();

		// Without this call ObjectInputStream never calls resolveObject, and holders would come
		// back as themselves.
		enableResolveObject(true);
	}

	public EJBInputStream(InputStream in, ClassLoader loader)
			throws java.io.IOException
	{
		super(in, loader);

		// home and context stay null here, so lookups use a context made by getInitialContext
		// unless setContext supplies one.
		enableResolveObject(true);
	}

	public boolean getAllowLocalsTransfer()
	{
		return true;
	}

	/**
	 * Called for each object read; a matched holder is replaced by what it names, and any other
	 * object is returned unchanged at the end. A NamingException is rethrown as an IOException
	 * that carries only its message.
	 */
	public Object resolveObject(Object obj)
			throws IOException
	{
		try
		{
			if (obj instanceof EntityBeanReferenceHolder)
			{
				EntityBeanReferenceHolder holder = (EntityBeanReferenceHolder) obj;

				return EntityHandle.getEJBObject(holder.homePath, holder.primaryKey, this.getInitialContext());
			}
			else if (obj instanceof SessionBeanReferenceHolder)
			{
				SessionBeanReferenceHolder holder = (SessionBeanReferenceHolder) obj;

				// A holder with its own environment is looked up through a new InitialContext
				// built from it. A Proxy result gets getRemoteSession; any other result gets
				// getSession.
				if (holder.remoteEnvironment != null)
				{
					//Slow version, involving RMI call to home
					InitialContext ictx = new InitialContext(holder.remoteEnvironment);
					SessionContainer dummyHome = (SessionContainer) ictx.lookup(holder.path);
					if (dummyHome instanceof Proxy)						
						return dummyHome.getRemoteSession(holder.id, holder.checksum);
					else
						return dummyHome.getSession(holder.id, holder.checksum);
				}
				else
				{
					//Fast local version
					SessionContainer shome = (SessionContainer) this.getInitialContext().lookup(holder.path);
					return shome.getSession(holder.id, holder.checksum);
				}
			}
			else if (obj instanceof HomeHandle)
			{
				return ((HomeHandle) obj).getEJBHome();
			}
			else if (obj instanceof LocalContextHolder)
			{
				return this.getLocalContext();
			}
			else if (obj instanceof InitialContextHolder)
			{
				// The cached context is static, so the first resolution in any stream creates it
				// and later ones reuse it.
				if (InitialContextHolder.initialContext == null)
					InitialContextHolder.initialContext = new InitialContext();

				return InitialContextHolder.initialContext;
			}
			else if (obj instanceof SingletonHolder)
			{
				String name = ((SingletonHolder) obj).getName();

				if ("UserTransaction".equals(name))
				{
					if (home != null)
						return home.container.getApplication().getServer().getTransactionManager();
					else
						return this.getInitialContext().lookup("java:comp/UserTransaction");
				}
				else if ("sessionEJBObject".equals(name))
				{
					// sessionContext is set only during readSession's object reads, so outside
					// them this resolves to null.
					if (sessionContext == null)
						return null;

					return sessionContext.remoteWrapper;
				}
				else if ("sessionContext".equals(name))
				{
					return this.sessionContext;
				}
				else if (name.startsWith("session:"))
				{
					// For example "session:ejb/Cart" looks up "ejb/Cart", while
					// "session:local:ejb/Cart" loses both prefixes and then throws.
					name = name.substring("session:".length());

					boolean local = name.startsWith("local:");

					if (local)
						name = name.substring("local:".length());

					if (local)
						throw new IOException("Local stateless session reference cannot be de-serialized in location:" + name);

					Object lookup = this.getInitialContext().lookup(name);

					if (lookup instanceof StatelessSessionEJBHome)
						return ((StatelessSessionEJBHome) lookup).getSingletonInstance();
					else
					{
						try
						{
							// Homes other than StatelessSessionEJBHome get a reflective
							// no-argument create call, and any failure becomes an IOException that
							// gives the name.
							return lookup.getClass().getMethod("create", ClassUtils.CLASS_NOARGS).invoke(lookup);
						}
						catch (Throwable t)
						{
							throw new IOException("Error resolving stateless session: " + name);
						}
					}
				}
				// Plain if: the session branch above returns or throws, so only other names reach
				// here. "contextObject:jdbc/Db" looks up "jdbc/Db". Names that match no branch
				// fall through and the holder itself is returned.
				if (name.startsWith("contextObject:"))
				{
					String location = name.substring("contextObject:".length());
                                        Context context;
                                        if (home != null && home.container != null)
                                        {
                                          context = home.container.getApplication().getContext();
                                        }
                                        else
                                        {
                                          context = this.getInitialContext();
                                        }

					return context.lookup(location);
				}
			}
		}
		catch (NamingException e)
		{
			throw new IOException("NamingException: " + e.getMessage());
		}

		return obj;
	}

	public Context getLocalContext()
	{
		return home.getEnvironmentContext();
	}

	public Context getInitialContext()
			throws NamingException
	{
		if (this.context == null)
			this.context = new InitialContext();

		return this.context;
	}

	public void readSession(StatefulSessionEJBHome home, long id, long checksum)
			throws IOException, ClassNotFoundException, Exception
	{
		readSession(home, id, checksum, false);
	}
	
	/**
	 * Reads, in this order, the user name, creationTime, lastAccessedTime, then the attributes
	 * Hashtable and the SessionBean. The user is found through the field home, not the parameter.
	 */
	public void readSession(StatefulSessionEJBHome home, long id, long checksum,
                                boolean isReplica)
			throws IOException, ClassNotFoundException, Exception
	{
		//read user object first
		String usr = this.readUTF();
		User user = this.home.getApplication().getUserManager().getUser(usr);

		StatefulSessionContext context = null;
		StatefulSessionEJBObject wrapper = home.getEJBObject(id);

		boolean wrapperFound = false;

		// An existing wrapper is reused only if its checksum matches; otherwise a new wrapper is
		// made.
		if (wrapper != null && wrapper.checksum == checksum)
		{
			wrapperFound = true;

			long start = System.currentTimeMillis();
			// Spins until the wrapper leaves its call. Elapsed time is counted in whole seconds,
			// so the throw comes once 61 seconds have passed.
			while (wrapper.isInCall())
			{
				long passedTime = (System.currentTimeMillis() - start) / 1000;
				if (passedTime > 60)
				{
					throw new RuntimeException("Cannot proceed with readSession because the object is being used");
				}
			}
			context = wrapper.context;
		}
		boolean maxInstancesIncremented = false;

		if (!wrapperFound)
		{
			// Replicas skip the instance-limit check. The flag records the increment so the catch
			// block can undo it.
			if (!isReplica)
			{
				home.checkMaxInstancesCount();
				maxInstancesIncremented = true;
			}
			context = new StatefulSessionContext();
			context.remoteHome = home;
			wrapper = home.getWrapperInstance(context, id, checksum, user);
		}
		try
		{
			synchronized (wrapper)
			{
                                if (OC4JServer.ejbClusterDebug)
                                  System.out.println("EJBInputStream reading wrapper=" + wrapper.getClass().getName());
				wrapper.creationTime = this.readLong();
				wrapper.lastAccessedTime = this.readLong();

				if (wrapperFound)
				{
					wrapper.context = context;
					wrapper.user = user;
				}
				// A new replica wrapper reads no attributes or bean from the stream.
				if (!isReplica || wrapperFound)
				{
					try
					{
						// Lets nested session placeholders resolve to this context. The finally
						// block clears it even when a read fails.
						this.sessionContext = context;

						context.attributes = (Hashtable) readObject();
						context.object = (SessionBean) readObject();
					}
					finally
					{
						this.sessionContext = null;
					}
					wrapper.setObject(context.object);
				}
				// A new non-replica bean is activated. A new replica is marked passivated and
				// counted. Both are then registered.
				if (!wrapperFound)
				{
					if (!isReplica)
					{
						context.object.ejbActivate();
					}
					else
					{
						wrapper.passivated = true;
						home.incPassivatedInstancesState();
					}
					wrapper.addToInstances();
				}
			}
		}

		catch (Exception e)
		{
			if (maxInstancesIncremented && !wrapperFound)
			{
				// The increment is undone under the pool lock.
				synchronized (home.getBeanDescriptor().__poolLock)
				{
					home.decActiveInstancesCount();
				}
			}
			home.log("readSession() removing bean due to error:" + e.getMessage(), e);
			throw e;
		}

		// An existing wrapper that is passivated gets passivated again here,
		// outside of the session sync obj
		if ((!isReplica) && (wrapperFound) && (wrapper.isPassivated()))
		{
			wrapper.passivateBean(false, false);
		}
	}

	public void setContext(Context c)
	{
		this.context = c;
	}

	public void setHttpApplication(com.dorbevel.server.http.HttpApplication httpApp)
	{
		this.httpApp = httpApp;
	}

	public com.dorbevel.server.http.HttpApplication getHttpApplication()
	{
		return this.httpApp;
	}

	/**
	 * Gives access to the container, the application and the environment context. It is null when
	 * the stream was built from a bare class loader.
	 */
	protected AbstractEJBHome home;
	protected Context context;
	/**
	 * Public so that readSession can expose the session under construction to resolveObject.
	 */
	public StatefulSessionContext sessionContext;

	private com.dorbevel.server.http.HttpApplication httpApp;
}
