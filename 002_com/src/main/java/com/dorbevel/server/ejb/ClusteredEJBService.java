/*
 * Bridges a container's stateful sessions to the cluster topic. It publishes attribute changes,
 * session requests and full session states as object messages whose body is an array led by a kind
 * string, a binding path and a session id. receive applies those from peers to the matching
 * session, found through the home bound at that path. A request is answered with the state only
 * when the local session's checksum matches, and errors while sending are logged, not thrown.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.cluster.ClusteredService;
import com.dorbevel.server.cluster.ClusteredServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.NamingException;

/**
 * Keeps the stateful sessions of an application in step between cluster peers: attribute
 * updates and whole session states travel as JMS object messages on the cluster topic.
 */
public class ClusteredEJBService implements ClusteredService
{
  protected final EJBContainer container;
  protected final Session session;
  protected final MessageProducer producer;
  protected ClusteredServiceContext context;

  public ClusteredEJBService(EJBContainer container, Session session, MessageProducer producer)
  {
    this.container = container;
    this.session = session;
    this.producer = producer;
  }

  public String getName()
  {
    // For an application named shop this gives ejb:shop.
    return "ejb:" + container.getApplication().getName();
  }

  public void setContext(ClusteredServiceContext context)
  {
    this.context = context;
  }

  private void send(Serializable[] body)
  {
    try
    {
      // A JMS Session is for one thread at a time, so creating and sending are serialized on it.
      synchronized (session)
      {
        ObjectMessage message = session.createObjectMessage(body);
        producer.send(message);
      }
    }
    catch (JMSException e)
    {
      container.getApplication().log("Error sending EJB session update to the cluster", e);
    }
  }

  public void sendSessionValueUpdate(StatefulSessionContext sessionContext, String name, Object value)
  {
    StatefulSessionEJBObject object = (StatefulSessionEJBObject)sessionContext.remoteWrapper;
    // Body: kind, binding path, session id, attribute name, value; the value must be Serializable
    // for the cast to succeed.
    send(new Serializable[] {"value", sessionContext.remoteHome.getBindingPath(), Long.valueOf(object.id), name, (Serializable)value});
  }

  public void requestSession(String bindingPath, long id, long checksum)
  {
    send(new Serializable[] {"request", bindingPath, Long.valueOf(id), Long.valueOf(checksum)});
  }

  /**
   * Sends the whole state of a session after a call, so a peer can take it over.
   */
  public void MigrateSFSBAtEndCall(StatefulSessionEJBObject object)
  {
    try
    {
      send(new Serializable[] {"state", object.getMyHome().getBindingPath(), Long.valueOf(object.id), getState(object)});
    }
    catch (IOException e)
    {
      object.log("Error replicating session " + object.id, e);
    }
  }

  /**
   * The session in the form EJBInputStream.readSession reads.
   */
  private static byte[] getState(StatefulSessionEJBObject object) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    EJBInternalOutputStream out = new EJBInternalOutputStream(bytes);
    // Locked so the fields written form one snapshot of the session.
    synchronized (object)
    {
      out.sessionContext = object.context;
      // A session without a user is written with an empty name.
      out.writeUTF(object.user == null ? "" : object.user.getName());
      out.writeLong(object.creationTime);
      out.writeLong(object.lastAccessedTime);
      out.writeObject(object.context.attributes);
      out.writeObject(object.context.object);
    }
    // Closed before the bytes are taken so nothing the stream buffers is left out.
    out.close();
    return bytes.toByteArray();
  }

  public void receive(Message message) throws JMSException
  {
    if (!(message instanceof ObjectMessage))
      return;
    Object[] body = (Object[])((ObjectMessage)message).getObject();
    StatefulSessionEJBHome home;
    try
    {
      home = (StatefulSessionEJBHome)container.getApplication().getContext().lookup((String)body[1]);
    }
    catch (NamingException e)
    {
      // A path this application cannot resolve is ignored and the message is dropped.
      return;
    }
    long id = ((Long)body[2]).longValue();
    if ("value".equals(body[0]))
    {
      StatefulSessionEJBObject object = home.getEJBObject(id);
      if (object != null)
        object.context.setAttributeSilently((String)body[3], body[4]);
    }
    else if ("request".equals(body[0]))
    {
      StatefulSessionEJBObject object = home.getEJBObject(id);
      // Answers a request with the full state, but only when the checksum sent equals this
      // session's checksum.
      if (object != null && object.checksum == ((Long)body[3]).longValue())
        MigrateSFSBAtEndCall(object);
    }
    else if ("state".equals(body[0]))
      home.setSessionState(id, (byte[])body[3]);
  }
}
