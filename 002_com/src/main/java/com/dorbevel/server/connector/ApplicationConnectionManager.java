/*
 * Manages the managed connections of one resource-adapter connection factory for an application.
 * init builds the managed connection factory reflectively from the adapter class and the merged
 * properties, binds the connection factory it creates, and schedules idle cleanup.
 * allocateConnection reuses a pooled managed connection when the factory matches one, or creates a
 * new one and listens to it, then enlists it in the thread's transaction. Connection events and
 * transaction ends move each managed connection between inTransaction, closedInTransaction and
 * pool: a closed handle returns it to the pool unless it is still enlisted, in which case
 * jtaTransactionEnded releases it, and an error destroys it.
 */
package com.dorbevel.server.connector;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.connector.deployment.ConnectorPropertySet;
import com.dorbevel.server.connector.deployment.ResourceAdapter;
import com.dorbevel.util.TaskManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.Status;

/**
 * Connection manager of one connection factory of a resource adapter: creates the managed
 * connection factory with its configuration properties, binds its connection factory in the
 * application's namespace, pools managed connections and enlists them in the thread's transaction
 * (as XA resource or local transaction, as the adapter supports).
 */
public class ApplicationConnectionManager implements ConnectionManager, ConnectionEventListener
{
  /**
   * Five minutes in milliseconds: the idle age before a pooled connection is destroyed, also
   * passed to the task manager with the cleanup task.
   */
  private static final long IDLE_TIMEOUT = 5 * 60 * 1000L;

  private transient Application application;
  /**
   * Compared with "NoTransaction" and "XATransaction"; any other value, including null, takes the
   * local-transaction path in enlist.
   */
  private transient String transactionSupport;
  /** free managed connections to the time they were freed */
  private final transient Map pool = new HashMap();
  /** managed connections in a transaction to their ConnectionContext */
  private final transient Map inTransaction = new HashMap();
  /** managed connections whose handle was closed while still in a transaction */
  private final transient Set closedInTransaction = new HashSet();

  public void init(Application application, ConnectorArchive archive, ConnectorPropertySet propertySet, TaskManager taskManager)
    throws InstantiationException
  {
    this.application = application;
    ResourceAdapter adapter = archive.getResourceAdapter();
    if (adapter == null) throw new InstantiationException("No resourceadapter in " + archive.getName());
    transactionSupport = adapter.getTransactionSupport();
    try
    {
      // The class is loaded through the archive's class loader so adapter classes packaged in it
      // resolve; newInstance needs an accessible no-argument constructor.
      ManagedConnectionFactory factory = (ManagedConnectionFactory) Class.forName(adapter.getManagedConnectionFactoryClass(), true, archive.getClassLoader()).newInstance();
      // Adapter defaults are copied first and property-set values override those of the same name.
      // Setters run in the adapter's order, with new names after.
      Map properties = new LinkedHashMap(adapter.getConfigurationProperties());
      properties.putAll(propertySet.getConfigurationProperties());
      for (Iterator i = properties.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry e = (Map.Entry) i.next();
        // Null values are skipped, leaving the factory's own default.
        if (e.getValue() != null) setProperty(factory, (String) e.getKey(), (String) e.getValue());
      }
      // rebind replaces any earlier binding at that location. The connection factory is given this
      // manager, so its connections are obtained through allocateConnection.
      application.getContext().rebind(propertySet.getLocation(), factory.createConnectionFactory(this));
    }
    catch (NamingException e)
    {
      // Naming errors are caught first so they get their own message; all other failures,
      // including bad property values, fall to the general catch.
      throw new InstantiationException("Error binding connection factory at " + propertySet.getLocation() + ": " + e.getMessage());
    }
    catch (Exception e)
    {
      throw new InstantiationException("Error creating connection factory of " + archive.getName() + ": " + e);
    }
    taskManager.addTask(new Runnable()
    {
      public void run()
      {
        destroyIdleConnections();
      }
    }, IDLE_TIMEOUT);
  }

  /** Sets a JavaBean property of the factory from its string value. */
  private static void setProperty(Object bean, String name, String value) throws Exception
  {
    // For example, "serverName" becomes "setServerName". An empty name throws an index exception,
    // which init reports as a creation error.
    String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    Method[] methods = bean.getClass().getMethods();
    for (int i = 0; i < methods.length; i++)
    {
      // Only one-argument methods with the exact setter name are considered.
      if (!methods[i].getName().equals(setter) || methods[i].getParameterTypes().length != 1) continue;
      Class type = methods[i].getParameterTypes()[0];
      Object arg = value;
      // Values are trimmed before conversion, so " 42 " sets an int of 42. A non-numeric value
      // throws and fails init. Boolean.valueOf gives false for anything other than "true" in any
      // case.
      if (type == int.class || type == Integer.class) arg = Integer.valueOf(value.trim());
      else if (type == long.class || type == Long.class) arg = Long.valueOf(value.trim());
      else if (type == boolean.class || type == Boolean.class) arg = Boolean.valueOf(value.trim());
      else if (type == double.class || type == Double.class) arg = Double.valueOf(value.trim());
      else if (type != String.class) continue;
      methods[i].invoke(bean, new Object[] { arg });
      // The first usable overload found is invoked and the search stops.
      return;
    }
    throw new NoSuchMethodException("No property " + name + " in " + bean.getClass().getName());
  }

  public Object allocateConnection(ManagedConnectionFactory factory, ConnectionRequestInfo info) throws ResourceException
  {
    ManagedConnection mc = null;
    synchronized (pool)
    {
      // The factory gets a copy of the free connections, so it cannot change the pool itself while
      // choosing one.
      if (!pool.isEmpty()) mc = factory.matchManagedConnections(new HashSet(pool.keySet()), null, info);
      // Taking the match out of the pool under the same lock keeps two threads from receiving the
      // same connection.
      if (mc != null) pool.remove(mc);
    }
    if (mc == null)
    {
      mc = factory.createManagedConnection(null, info);
      // The listener is added only at creation; pooled connections already have it.
      mc.addConnectionEventListener(this);
    }
    ApplicationServerTransaction tx = ThreadState.getCurrentState().transaction;
    if (tx != null && !"NoTransaction".equals(transactionSupport))
    {
      synchronized (inTransaction)
      {
        // A connection already recorded in a transaction is not enlisted a second time.
        if (!inTransaction.containsKey(mc)) enlist(mc, tx);
      }
    }
    return mc.getConnection(null, info);
  }

  private void enlist(ManagedConnection mc, ApplicationServerTransaction tx) throws ResourceException
  {
    ConnectionContext context = new ConnectionContext(this, mc, null);
    try
    {
      // With XA support the connection's XAResource is enlisted with the transaction. Otherwise a
      // local transaction begins now, and jtaTransactionEnded commits or rolls it back.
      if ("XATransaction".equals(transactionSupport))
      {
        context.setResource(mc.getXAResource());
        tx.enlistResource(context.getResource());
      }
      else
      {
        LocalTransaction local = mc.getLocalTransaction();
        local.begin();
        context.setLocalTransaction(local);
      }
      context.setXATransaction(tx);
      tx.registerSynchronization(context);
    }
    catch (ResourceException e)
    {
      // Resource exceptions pass through unchanged; other failures are wrapped.
      throw e;
    }
    catch (Exception e)
    {
      throw new ResourceException("Error enlisting connection in " + tx + ": " + e);
    }
    // The connection is recorded only after enlistment succeeds, so a failed enlistment leaves no
    // entry.
    inTransaction.put(mc, context);
  }

  /** Called when the transaction a managed connection was enlisted in has ended. */
  public void jtaTransactionEnded(ManagedConnection mc, LocalTransaction local, int status)
  {
    try
    {
      if (local != null)
      {
        // Only a committed status commits; any other status rolls the local transaction back.
        if (status == Status.STATUS_COMMITTED) local.commit();
        else local.rollback();
      }
    }
    catch (ResourceException e)
    {
      // The error is only logged, so the connection still leaves the transaction bookkeeping
      // below.
      application.log("Error ending local transaction of a connector connection", e);
    }
    boolean closed;
    synchronized (inTransaction)
    {
      inTransaction.remove(mc);
      closed = closedInTransaction.remove(mc);
    }
    // Only a connection whose handle was closed during the transaction goes back to the pool here.
    // Otherwise its later connectionClosed releases it, because it is no longer in inTransaction.
    if (closed) release(mc);
  }

  private void release(ManagedConnection mc)
  {
    try
    {
      // A connection that fails cleanup is destroyed instead of pooled.
      mc.cleanup();
      synchronized (pool)
      {
        // The release time is what destroyIdleConnections compares with its limit.
        pool.put(mc, new Long(System.currentTimeMillis()));
      }
    }
    catch (ResourceException e)
    {
      destroy(mc);
    }
  }

  private void destroy(ManagedConnection mc)
  {
    synchronized (pool)
    {
      // Removal comes before destroy so no allocation can pick up a connection that is being
      // destroyed.
      pool.remove(mc);
    }
    try
    {
      mc.destroy();
    }
    catch (ResourceException e)
    {
      application.log("Error destroying connector connection", e);
    }
  }

  private void destroyIdleConnections()
  {
    // For example, at a current time of 1,000,000 ms the limit is 700,000, and connections freed
    // before then are destroyed.
    long limit = System.currentTimeMillis() - IDLE_TIMEOUT;
    Set idle = new HashSet();
    // Idle connections are collected under the lock and destroyed outside it, so slow destroys do
    // not block allocation.
    synchronized (pool)
    {
      for (Iterator i = pool.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry e = (Map.Entry) i.next();
        if (((Long) e.getValue()).longValue() < limit)
        {
          idle.add(e.getKey());
          i.remove();
        }
      }
    }
    for (Iterator i = idle.iterator(); i.hasNext();) destroy((ManagedConnection) i.next());
  }

  public void connectionClosed(ConnectionEvent event)
  {
    ManagedConnection mc = (ManagedConnection) event.getSource();
    synchronized (inTransaction)
    {
      // A connection still enlisted is only marked, and the transaction's end releases it.
      if (inTransaction.containsKey(mc))
      {
        closedInTransaction.add(mc);
        return;
      }
    }
    release(mc);
  }

  public void connectionErrorOccurred(ConnectionEvent event)
  {
    // On an error the connection is dropped from both transaction sets and destroyed, whether or
    // not it was enlisted.
    ManagedConnection mc = (ManagedConnection) event.getSource();
    synchronized (inTransaction)
    {
      inTransaction.remove(mc);
      closedInTransaction.remove(mc);
    }
    destroy(mc);
  }

  /**
   * Local transactions are started and ended by this manager itself in enlist and
   * jtaTransactionEnded, so these events need no handling.
   */
  public void localTransactionStarted(ConnectionEvent event)
  {
  }

  public void localTransactionCommitted(ConnectionEvent event)
  {
  }

  public void localTransactionRolledback(ConnectionEvent event)
  {
  }
}
