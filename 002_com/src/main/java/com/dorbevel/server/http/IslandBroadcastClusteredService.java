/*
 * Keeps this server's view of the clustered web-sites of its islands over JMS. sendImAlive and
 * sendImGoingDown publish an object message whose body is a Serializable array led by "alive" or
 * "down" and the key "site@island". receive applies such messages to the members map: an alive
 * message stores its whole array under the key, and a down message drops the key. Sending needs
 * setMessaging first; until then both send methods return without publishing anything.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.cluster.ClusteredService;
import com.dorbevel.server.cluster.ClusteredServiceContext;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

/**
 * Announces the clustered web-sites of this server to the other members of their islands, and
 * keeps the sites the others announce ("site@island" to {address, port, posing host, posing
 * port}). The cluster listener gives it its JMS session and producer (setMessaging).
 */
public class IslandBroadcastClusteredService implements ClusteredService
{
  private final String name;
  private ClusteredServiceContext context;
  private Session session;
  private MessageProducer producer;
  /**
   * Key "site@island" to the array of the latest alive message for it; guarded by its own monitor,
   * not by the lock that send and setMessaging take.
   */
  private final Map members = new HashMap();

  public IslandBroadcastClusteredService(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setContext(ClusteredServiceContext context)
  {
    this.context = context;
  }

  public synchronized void setMessaging(Session session, MessageProducer producer)
  {
    this.session = session;
    this.producer = producer;
  }

  /**
   * Synchronized with setMessaging so the session and the producer are read as the pair that was
   * set together.
   */
  private synchronized void send(Serializable[] body) throws JMSException
  {
    if (producer != null)
      producer.send(session.createObjectMessage(body));
  }

  public void sendImAlive(String site, int island, InetAddress address, int port, String posingHost, int posingPort)
    throws JMSException, IOException
  {
    // Body layout, e.g. for site "www" on island 2: {"alive", "www@2", address text, port, posing
    // host, posing port}.
    send(new Serializable[] {"alive", site + "@" + island, address.getHostAddress(), Integer.valueOf(port), posingHost, Integer.valueOf(posingPort)});
  }

  public void sendImGoingDown(String site, int island, InetAddress address, int port) throws JMSException, IOException
  {
    send(new Serializable[] {"down", site + "@" + island, address.getHostAddress(), Integer.valueOf(port)});
  }

  public void receive(Message message) throws JMSException
  {
    if (!(message instanceof ObjectMessage) || !(((ObjectMessage) message).getObject() instanceof Serializable[]))
      return;
    Serializable[] body = (Serializable[]) ((ObjectMessage) message).getObject();
    synchronized (members)
    {
      if ("alive".equals(body[0]))
        members.put(body[1], body);
      else if ("down".equals(body[0]))
        members.remove(body[1]);
    }
  }
}
