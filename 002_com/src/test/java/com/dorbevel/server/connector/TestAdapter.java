/*
 * Implements the adapter side of the connector contract. The server's connection manager calls
 * createConnectionFactory to get a Factory, and Factory.getConnection asks that manager to
 * allocate a connection. The manager either creates a Managed through createManagedConnection or
 * picks one through matchManagedConnections, then hands out a Handle. Closing a Handle sends
 * CONNECTION_CLOSED to the listeners the manager registered. Managed is its own LocalTransaction,
 * so begin and commit only record the state that Handle.info reports.
 */
package com.dorbevel.server.connector;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * A tiny resource adapter for ConnectorTest: its ManagedConnectionFactory (property Greeting), a
 * connection factory (Factory), managed connections numbered in order of creation with a local
 * transaction (Managed) and their handles (Handle), which tell the number, transaction state and greeting.
 */
public class TestAdapter implements ManagedConnectionFactory
{
  /**
   * Counts managed connections created in this JVM across all adapter instances; the first gets 1,
   * which is the mc1 ConnectorTest expects.
   */
  private static int created;
  private String greeting;

  public void setGreeting(String greeting) { this.greeting = greeting; }

  public Object createConnectionFactory(ConnectionManager manager) { return new Factory(this, manager); }

  public Object createConnectionFactory() throws ResourceException { throw new NotSupportedException("managed use only"); }

  /**
   * Each Managed takes the next number and the greeting as it is at this moment; a later
   * setGreeting call leaves existing ones unchanged.
   */
  public synchronized ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info) { return new Managed(++created, greeting); }

  public ManagedConnection matchManagedConnections(Set set, Subject subject, ConnectionRequestInfo info)
  {
    // Returns the first candidate the iterator yields and ignores subject and request info. An
    // empty set gives null, which tells the manager to create a new connection.
    return set.isEmpty() ? null : (ManagedConnection) set.iterator().next();
  }

  public void setLogWriter(PrintWriter out) { }

  public PrintWriter getLogWriter() { return null; }

  public static class Factory implements Serializable
  {
    private final TestAdapter adapter;
    private final ConnectionManager manager;

    Factory(TestAdapter adapter, ConnectionManager manager) { this.adapter = adapter; this.manager = manager; }

    /**
     * Passes null request info and casts the result to Handle, the type Managed.getConnection
     * returns.
     */
    public Handle getConnection() throws ResourceException { return (Handle) manager.allocateConnection(adapter, null); }
  }

  public static class Handle
  {
    private final Managed managed;

    Handle(Managed managed) { this.managed = managed; }

    public String info() { return "mc" + managed.number + " " + managed.state + " " + managed.greeting; }

    public void close()
    {
      // The event carries the managed connection as source and this handle attached, and each
      // registered listener is notified in order.
      ConnectionEvent event = new ConnectionEvent(managed, ConnectionEvent.CONNECTION_CLOSED);
      event.setConnectionHandle(this);
      for (Object l : managed.listeners) ((ConnectionEventListener) l).connectionClosed(event);
    }
  }

  static class Managed implements ManagedConnection, LocalTransaction
  {
    final int number;
    final String greeting;
    final List listeners = new ArrayList();
    /**
     * Starts as none. begin, commit and rollback overwrite it and nothing resets it, so a reused
     * pooled connection reports its last state.
     */
    String state = "none";

    Managed(int number, String greeting) { this.number = number; this.greeting = greeting; }

    /**
     * Creates a new Handle on every call; all handles of one Managed read its shared number, state
     * and greeting.
     */
    public Object getConnection(Subject subject, ConnectionRequestInfo info) { return new Handle(this); }

    public void destroy() { }

    public void cleanup() { }

    public void associateConnection(Object handle) { }

    public void addConnectionEventListener(ConnectionEventListener l) { listeners.add(l); }

    public void removeConnectionEventListener(ConnectionEventListener l) { listeners.remove(l); }

    public XAResource getXAResource() throws ResourceException { throw new NotSupportedException("local transactions only"); }

    public LocalTransaction getLocalTransaction() { return this; }

    public ManagedConnectionMetaData getMetaData() { return null; }

    public void setLogWriter(PrintWriter out) { }

    public PrintWriter getLogWriter() { return null; }

    public void begin() { state = "begun"; }

    public void commit() { state = "committed"; }

    public void rollback() { state = "rolledback"; }
  }
}
