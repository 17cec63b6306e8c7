/*
 * Relays JMS messages between clustered services of the same name on different nodes, using
 * multicast datagrams to one group address and port. addService registers a service, gives it this
 * listener as context and, through reflection, hands it the shared session proxy and a producer
 * proxy bound to its name. Sending serializes the node id, a random sender tag, the service name
 * and the message into one datagram. run loops until destroy: it receives datagrams, drops its
 * own, finds the named service under the instance lock and, at intervals, asks the RMI service to
 * announce itself. The services map is guarded by this object's monitor, and alive is volatile so
 * another thread's destroy stops the loop.
 */
package com.dorbevel.server.cluster;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.jms.DorbevelBytesMessage;
import com.dorbevel.server.jms.DorbevelMessage;
import com.dorbevel.server.jms.DorbevelObjectMessage;
import com.dorbevel.server.rmi.ClusteredRMIService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * The node's part of a cluster: JMS messages of the clustered services travel as multicast
 * datagrams to the cluster's group address and port, and each received message goes to the service
 * of the same name. Services with a setMessaging(Session, MessageProducer) method get a session to
 * create messages and a producer that sends them to their peers. The RMI server's address is
 * announced to the "RMI" service of the peers.
 */
public class ClusterListener implements Runnable, ClusteredServiceContext
{
  /**
   * Milliseconds between announcements; it is also the socket's receive timeout, so an idle group
   * still wakes run often enough to announce on time.
   */
  private static final int ANNOUNCE_INTERVAL = 30000;
  /**
   * Largest UDP payload over IPv4 (65535 minus the 20-byte IP and 8-byte UDP headers); send
   * rejects larger messages and run's receive buffer has this size.
   */
  private static final int MAX_PACKET = 65507;

  public final InetAddress address;
  public final int port;
  public final long id;

  private final ApplicationServer server;
  private final MulticastSocket socket;
  /**
   * Random tag for this instance, written into every datagram; a multicast socket can receive its
   * own group sends, so run skips datagrams that carry this tag.
   */
  private final long sender = new SecureRandom().nextLong();
  /**
   * Service name to ClusteredService, read and written only under this object's monitor; adding a
   * second service with the same name replaces the first.
   */
  private final Map services = new HashMap();
  private final Session session;
  private volatile boolean alive = true;

  public ClusterListener(ApplicationServer server, InetAddress address, int port, long id) throws JMSException, IOException
  {
    this.server = server;
    this.address = address;
    this.port = port;
    this.id = id;
    // Binds the group port and joins the group, so every node using the same address and port both
    // sends to and hears from the others.
    socket = new MulticastSocket(port);
    socket.joinGroup(address);
    socket.setSoTimeout(ANNOUNCE_INTERVAL);
    // Only createObjectMessage, createBytesMessage, createMessage and close work; any other
    // Session method throws, so services can build messages here but cannot create consumers,
    // producers or transactions.
    session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class[] { Session.class }, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args) throws JMSException
      {
        String name = method.getName();
        // A proxy gets null args for a no-argument method, which is how the no-argument
        // createObjectMessage is told apart from the one taking a Serializable.
        if (name.equals("createObjectMessage")) return args == null ? new DorbevelObjectMessage() : new DorbevelObjectMessage((Serializable) args[0]);
        if (name.equals("createBytesMessage")) return new DorbevelBytesMessage();
        if (name.equals("createMessage")) return new DorbevelMessage();
        if (name.equals("close")) return null;
        throw new JMSException(name + " is not supported by the cluster session");
      }
    });
  }

  public synchronized void addService(ClusteredService service)
  {
    services.put(service.getName(), service);
    service.setContext(this);
    try
    {
      // getMethod finds only a public setMessaging; NoSuchMethodException means the service takes
      // no messaging, and any other failure is logged while the service stays registered.
      service.getClass().getMethod("setMessaging", new Class[] { Session.class, MessageProducer.class }).invoke(service, new Object[] { session, producer(service.getName()) });
    }
    catch (NoSuchMethodException e)
    {
    }
    catch (Exception e)
    {
      server.log("Error connecting clustered service " + service.getName(), e);
    }
  }

  public synchronized void removeService(String name)
  {
    services.remove(name);
  }

  /** A producer sending to the service of that name on the other nodes. */
  private MessageProducer producer(final String service)
  {
    return (MessageProducer) Proxy.newProxyInstance(MessageProducer.class.getClassLoader(), new Class[] { MessageProducer.class }, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args) throws JMSException
      {
        // Only a send whose first argument is a Message is relayed; send overloads that take a
        // Destination first fall through to the JMSException.
        if (method.getName().equals("send") && args[0] instanceof Message)
        {
          send(service, (Message) args[0]);
          return null;
        }
        if (method.getName().equals("close")) return null;
        throw new JMSException(method.getName() + " is not supported by the cluster producer");
      }
    });
  }

  /**
   * Writes id, sender, name and message in the order run reads them back; closing the stream first
   * flushes all bytes, so the size check sees the full datagram, for example a 70000-byte message
   * is refused before it reaches the socket.
   */
  private void send(String service, Message message) throws JMSException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeLong(id);
      out.writeLong(sender);
      out.writeUTF(service);
      out.writeObject(message);
      out.close();
      if (bytes.size() > MAX_PACKET) throw new JMSException("Cluster message for " + service + " too large: " + bytes.size() + " bytes");
      socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), address, port));
    }
    catch (IOException e)
    {
      JMSException je = new JMSException("Error sending to cluster " + address + ":" + port + ": " + e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }

  public void destroy()
  {
    // Cleared before closing the socket, so the exception the blocked receive then throws is not
    // logged.
    alive = false;
    socket.close();
  }

  public void run()
  {
    // One buffer serves every packet; each datagram is fully deserialized before the next receive
    // overwrites it.
    byte[] buffer = new byte[MAX_PACKET];
    // Starting at 0 makes the first pass announce at once.
    long announced = 0;
    while (alive)
    {
      if (System.currentTimeMillis() - announced >= ANNOUNCE_INTERVAL)
      {
        announce();
        announced = System.currentTimeMillis();
      }
      try
      {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
        // a datagram carries one of the server's own messages, with java.lang and java.util values
        in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;com.dorbevel.**;!*"));
        in.readLong(); // the sending node's id
        // Drops this instance's own datagrams; the node id before it is read only to advance the
        // stream.
        if (in.readLong() == sender) continue;
        String name = in.readUTF();
        Message message = (Message) in.readObject();
        ClusteredService service;
        // Only the lookup holds the lock; receive runs outside it, so a slow service does not
        // block addService or removeService, and datagrams for unknown names are dropped.
        synchronized (this)
        {
          service = (ClusteredService) services.get(name);
        }
        if (service != null) service.receive(message);
      }
      catch (SocketTimeoutException e)
      {
      }
      catch (Exception e)
      {
        // Errors after destroy come from the closed socket and are not logged; any other failure
        // is logged and the loop goes on with the next datagram.
        if (alive) server.log("Error receiving from cluster " + address + ":" + port, e);
      }
    }
  }

  /** Tells the peers' RMI service where this node's RMI server is. */
  private void announce()
  {
    ClusteredService rmi;
    synchronized (this)
    {
      rmi = (ClusteredService) services.get("RMI");
    }
    // Nothing is announced unless a service named RMI is registered and is a ClusteredRMIService.
    if (rmi instanceof ClusteredRMIService) ((ClusteredRMIService) rmi).announce(false, false);
  }
}
