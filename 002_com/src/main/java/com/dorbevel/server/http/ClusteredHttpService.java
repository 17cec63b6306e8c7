/*
 * Replicates a web application's sessions and context attributes between cluster peers as JMS
 * object messages. Each message body is a Serializable array: a kind string, this service's
 * cluster ID, then the payload. Outgoing sessions are serialized through EJBOutputStream. receive
 * decodes incoming session bytes with the application's class loader and stores the session in the
 * application's session map, and it applies context changes to the attribute map, each under that
 * map's lock. Nothing is sent until setMessaging provides a JMS session and producer.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.cluster.ClusteredService;
import com.dorbevel.server.cluster.ClusteredServiceContext;
import com.dorbevel.server.ejb.EJBInputStream;
import com.dorbevel.server.ejb.EJBOutputStream;
import com.dorbevel.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

/**
 * Keeps a distributable web-app in step between cluster peers: session states and (with
 * replicateServletContext) context attributes travel as JMS object messages. The cluster listener
 * gives the service its JMS session and producer (setMessaging); until then nothing is sent.
 */
public class ClusteredHttpService implements ClusteredService
{
  /**
   * Fixed when the class loads; it turns debugPrint output on or off.
   */
  public static final boolean DEBUG = SystemUtils.getSystemBoolean("http.cluster.debug", false);

  private final String name;
  final HttpApplication application;
  private final long clusterID;
  public boolean replicateServletContext;
  private ClusteredServiceContext context;
  private Session session;
  private MessageProducer producer;

  public ClusteredHttpService(String name, HttpApplication application, long clusterID)
  {
    this.name = name;
    this.application = application;
    this.clusterID = clusterID;
  }

  public static void debugPrint(String message)
  {
    if (DEBUG)
      System.out.println("HTTP cluster: " + message);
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
   * Shares its lock with setMessaging, so session and producer are always used as a pair. Updates
   * sent before setMessaging are dropped with only a debug line, and a JMS failure is logged, not
   * thrown.
   */
  private synchronized void send(Serializable[] body)
  {
    if (producer == null)
    {
      debugPrint("not connected, dropped " + body[0]);
      return;
    }
    try
    {
      producer.send(session.createObjectMessage(body));
    }
    catch (JMSException e)
    {
      application.log("Error sending update of " + name + " to the cluster", e);
    }
  }

  public void registerSession(DorbevelHttpSession session)
  {
    sendSession(session);
  }

  /** Sends the whole state of session, so a peer can take it over. */
  void sendSession(DorbevelHttpSession session)
  {
    // A session that fails to serialize is logged and not sent.
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      EJBOutputStream out = new EJBOutputStream(bytes);
      session.write(out);
      out.close();
      send(new Serializable[] {"session", Long.valueOf(clusterID), bytes.toByteArray()});
    }
    catch (IOException e)
    {
      application.log("Error replicating session " + session.getId(), e);
    }
  }

  public void sendContextValueUpdate(String name, Serializable value)
  {
    // A null value tells peers to remove the attribute, as receive shows.
    send(new Serializable[] {"context", Long.valueOf(clusterID), name, value});
  }

  /** Tells peers that the context attribute name now lives on this server. */
  public void updateContextRMIValue(String name)
  {
    send(new Serializable[] {"owner", Long.valueOf(clusterID), name});
  }

  public void receive(Message message) throws JMSException
  {
    // Anything that is not an ObjectMessage holding a Serializable array is ignored.
    if (!(message instanceof ObjectMessage) || !(((ObjectMessage) message).getObject() instanceof Serializable[]))
      return;
    Serializable[] body = (Serializable[]) ((ObjectMessage) message).getObject();
    try
    {
      if ("session".equals(body[0]))
      {
        EJBInputStream in = new EJBInputStream(new ByteArrayInputStream((byte[]) body[2]), application.getClassLoader());
        // The received session replaces any local session with the same id.
        DorbevelHttpSession s = ClusteredHttpSession.read(in, this);
        synchronized (application.sessions)
        {
          application.sessions.put(s.id, s);
        }
        debugPrint("received session " + s.id);
      }
      else if ("context".equals(body[0]))
      {
        synchronized (application.attributes)
        {
          // A null value removes the attribute; any other value is stored under the name.
          if (body[3] == null)
            application.attributes.remove(body[2]);
          else
            application.attributes.put(body[2], body[3]);
        }
      }
    }
    catch (IOException | ClassNotFoundException e)
    {
      // Updates that cannot be decoded are logged instead of thrown out of receive.
      application.log("Error reading cluster update of " + name, e);
    }
  }
}
