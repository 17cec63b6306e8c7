/*
 * Starts one server for all tests and shares one authenticated ORMI naming context for its
 * factories and destinations. The tests send and receive on the demo queue and topic with
 * selectors and run JMSUtils in child JVMs. One test rewrites server.xml and jms.xml round after
 * round and expects the JMS port to take connections again each time. All tests share the demo
 * queue, so each test receives or drains what it sends there.
 */
package com.dorbevel.server.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.RunningServer;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A remote JMS client of the running server: JNDI over ORMI for the factories and destinations, then the JMS port. */
public class JMSClientTest
{
  /**
   * The server process shared by every test; stop closes it.
   */
  static RunningServer server;
  static Context context;

  @BeforeClass
  public static void start() throws Exception
  {
    // The setup lambda edits the config files of the new server's home.
    server = new RunningServer(home -> {
      Path principals = home.resolve("config/principals.xml");
      String xml = new String(Files.readAllBytes(principals), "UTF-8");
      // Replaces the deactivated flag with a password, giving admin the secret that the
      // credentials below send.
      Files.write(principals, xml.replace("deactivated=\"true\"", "password=\"secret\"").getBytes("UTF-8"));
      Path config = home.resolve("config/server.xml");
      // Inserts a global thread pool before rmi-config: 16 threads at minimum and maximum, plus a
      // queue of 4. That is 20 slots in all, fewer than the 30 idle sockets of round 1 in the
      // server.xml test.
      Files.write(config, new String(Files.readAllBytes(config), "UTF-8").replace("<rmi-config", "<global-thread-pool min=\"16\" max=\"16\" queue=\"4\"/><rmi-config").getBytes("UTF-8"));
    });
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
    env.put(Context.PROVIDER_URL, "ormi://localhost:23791");
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, "secret");
    // A single InitialContext serves every test; each lookup goes over ORMI to port 23791.
    context = new InitialContext(env);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // server is still null if the constructor threw, so the check keeps stop from adding a
    // NullPointerException.
    if (server != null) server.close();
  }

  /**
   * Runs JMSUtils.main in a child JVM and returns its standard output decoded as UTF-8; the exit
   * code is not checked.
   */
  static String jmsUtils(String... args) throws Exception
  {
    Process p = RunningServer.java(null, JMSUtils.class.getName(), args);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.getInputStream().transferTo(out);
    // waitFor comes after the output is drained, so the child cannot block on a full pipe buffer.
    p.waitFor();
    return out.toString("UTF-8");
  }

  @Test
  public void sendsToTheQueueAndReceivesWithAndWithoutSelector() throws Exception
  {
    QueueConnection c = ((QueueConnectionFactory) context.lookup("jms/QueueConnectionFactory")).createQueueConnection();
    try
    {
      Queue queue = (Queue) context.lookup("jms/demoQueue");
      QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      // Starts the connection before any receive; a stopped connection delivers nothing.
      c.start();
      QueueSender sender = s.createSender(queue);
      // Sends two messages with property n set to 1 and 2, in that order.
      for (int i = 1; i <= 2; i++)
      {
        TextMessage m = s.createTextMessage("message " + i);
        m.setIntProperty("n", i);
        sender.send(m);
      }
      // The selector n > 1 passes over message 1 and takes message 2, even though message 1 was
      // sent first. Message 1 stays queued for the plain receiver on the next line, and the third
      // receive then times out after 500 ms with null.
      assertEquals("message 2", ((TextMessage) s.createReceiver(queue, "n > 1").receive(5000)).getText());
      assertEquals("message 1", ((TextMessage) s.createReceiver(queue).receive(5000)).getText());
      assertNull(s.createReceiver(queue).receive(500));
      try
      {
        // "n >" has no right operand, so creating the receiver must throw
        // InvalidSelectorException.
        s.createReceiver(queue, "n >");
        fail();
      }
      catch (InvalidSelectorException e)
      {
      }
    }
    finally
    {
      c.close();
    }
  }

  /** A socket to the JMS port, once a server (at the sixth change, the one that refused jms.xml) listens there. */
  static Socket jmsSocket() throws Exception
  {
    // Retries the connection every 100 ms while the port refuses it; after 5 s the last
    // ConnectException is rethrown. Any other IOException propagates at once.
    for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(100))
      try
      {
        return new Socket("localhost", JMSServer.DEFAULT_PORT);
      }
      catch (ConnectException e)
      {
        if (System.currentTimeMillis() > end) throw e;
      }
  }

  /** The server's bounded pool is full of idle clients at the first change; the fifth change meets a jms.xml that it refuses, the sixth the mended one. */
  @Test
  public void theJmsServerAnswersAfterEachChangeOfServerXml() throws Exception
  {
    // Both original texts are kept, so each round's edit starts from the unchanged file.
    Path xml = server.home.resolve("config/server.xml");
    String text = new String(Files.readAllBytes(xml), "UTF-8");
    Path jms = server.home.resolve("config/jms.xml");
    String good = new String(Files.readAllBytes(jms), "UTF-8");
    // Odd rounds add a comment to server.xml and even rounds write it back unchanged, so the
    // content differs from the previous round every time. For example, round 1 adds the comment,
    // round 2 removes it, and round 3 adds it again.
    for (int i = 1; i <= 10; i++)
    {
      // Round 1 opens 30 idle sockets, more than the pool's 16 threads plus 4 queued slots; every
      // other round opens one.
      Socket[] idle = new Socket[i == 1 ? 30 : 1];
      for (int k = 0; k < idle.length; k++)
        idle[k] = jmsSocket();
      // Only idle[0] is watched. The try closes it, and the loop after the try closes every socket
      // again, which Socket.close allows on a closed socket.
      try (Socket held = idle[0])
      {
        // Round 5 adds a topic named Demo Queue under a new location, reusing the queue's name;
        // round 6 writes the original jms.xml back.
        if (i == 5 || i == 6)
          Files.write(jms, (i == 5 ? good.replace("</jms-server>", "<topic name=\"Demo Queue\" location=\"jms/twice\"/></jms-server>") : good).getBytes("UTF-8"));
        Files.write(xml, (i % 2 == 1 ? text.replace("</application-server>", "<!-- changed --></application-server>") : text).getBytes("UTF-8"));
        // A read that waits 20 s throws SocketTimeoutException, which is not a SocketException, so
        // it escapes the catch and fails the test.
        held.setSoTimeout(20000);
        // Reading to end of stream makes the round wait until the listener that accepted the held
        // socket closes it.
        try
        {
          while (held.getInputStream().read() != -1);
        }
        catch (SocketException e)
        {
          // reset: the socket of the server that refused jms.xml closed before it accepted this one
        }
      }
      for (Socket s : idle)
        s.close();
      if (i == 5)
        continue;
      QueueConnection c = null;
      // createQueueConnection is retried every 100 ms for up to 5 s, because the new listener may
      // not yet accept connections; c stays null until a call succeeds.
      for (long end = System.currentTimeMillis() + 5000; c == null; Thread.sleep(100))
      {
        try
        {
          c = ((QueueConnectionFactory) context.lookup("jms/QueueConnectionFactory")).createQueueConnection();
        }
        catch (JMSException e)
        {
          if (System.currentTimeMillis() > end) throw e;
        }
      }
      try
      {
        QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        c.start();
        Queue queue = (Queue) context.lookup("jms/demoQueue");
        // The round number in the text means a message left from another round fails the assertion
        // instead of passing it.
        s.createSender(queue).send(s.createTextMessage("after change " + i));
        assertEquals("after change " + i, ((TextMessage) s.createReceiver(queue).receive(5000)).getText());
      }
      finally
      {
        c.close();
      }
    }
  }

  @Test
  public void topicSubscribersGetWhatTheirSelectorsMatch() throws Exception
  {
    TopicConnection c = ((TopicConnectionFactory) context.lookup("jms/TopicConnectionFactory")).createTopicConnection();
    try
    {
      Topic topic = (Topic) context.lookup("jms/demoTopic");
      TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      // Both non-durable subscribers exist before the first publish; messages published earlier
      // would not reach them.
      TopicSubscriber all = s.createSubscriber(topic);
      // noLocal is false, so this subscriber also gets messages published through its own
      // connection, which the publisher below uses.
      TopicSubscriber red = s.createSubscriber(topic, "color = 'red'", false);
      c.start();
      TopicPublisher publisher = s.createPublisher(topic);
      for (String color : new String[] { "blue", "red" })
      {
        TextMessage m = s.createTextMessage(color);
        m.setStringProperty("color", color);
        publisher.publish(m);
      }
      // The subscriber without a selector receives blue and then red, in publish order.
      assertEquals("blue", ((TextMessage) all.receive(5000)).getText());
      assertEquals("red", ((TextMessage) all.receive(5000)).getText());
      assertEquals("red", ((TextMessage) red.receive(5000)).getText());
      // The red subscriber never saw blue, so after red its next receive times out with null.
      assertNull(red.receive(500));
    }
    finally
    {
      c.close();
    }
  }

  @Test
  public void jmsUtilsListsBrowsesAndDrainsTheServersDestinations() throws Exception
  {
    assertTrue(jmsUtils("destinations").contains("name=\"Demo Queue\""));
    QueueConnection c = ((QueueConnectionFactory) context.lookup("jms/QueueConnectionFactory")).createQueueConnection();
    try
    {
      QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      // Sending works on a connection that is not started. With no receiver, the message stays
      // queued after c is closed.
      s.createSender((Queue) context.lookup("jms/demoQueue")).send(s.createTextMessage("left for JMSUtils"));
    }
    finally
    {
      c.close();
    }
    // browse must leave the message in place: the drain that follows reports 1 processed, and the
    // next browse reports 0.
    assertTrue(jmsUtils("browse", "Demo Queue").contains("<body>left for JMSUtils</body>"));
    assertTrue(jmsUtils("drain", "-silent", "Demo Queue").contains("1 messages processed"));
    assertTrue(jmsUtils("browse", "Demo Queue").contains("0 messages processed"));
    // An unknown destination is reported in the output, which is all this check reads.
    assertTrue(jmsUtils("browse", "No Queue").contains("unknown destination name `No Queue'"));
  }

  @Test
  public void aDurableSubscriptionKeepsWhatItsSelectorMatchesWhileNobodyListens() throws Exception
  {
    // Creates durable subscription d for client id c with selector n > 1 before anything is
    // published, so it keeps matching messages while nobody listens.
    jmsUtils("-clientID", "c", "subscribe", "-name", "d", "-selector", "n > 1", "Demo Topic");
    TopicConnection c = ((TopicConnectionFactory) context.lookup("jms/TopicConnectionFactory")).createTopicConnection();
    try
    {
      TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      TopicPublisher publisher = s.createPublisher((Topic) context.lookup("jms/demoTopic"));
      // Publishes n = 1 and n = 2; only message 2 passes the subscription's selector.
      for (int i = 1; i <= 2; i++)
      {
        TextMessage m = s.createTextMessage("message " + i);
        m.setIntProperty("n", i);
        publisher.publish(m);
      }
    }
    finally
    {
      c.close();
    }
    // The same client id and subscription name reach the stored messages. Output must contain
    // message 2 and must not contain message 1.
    String out = jmsUtils("-clientID", "c", "drain", "-name", "d", "Demo Topic");
    assertTrue(out, out.contains("<body>message 2</body>") && !out.contains("message 1"));
    jmsUtils("-clientID", "c", "unsubscribe", "-name", "d");
    // After unsubscribe, the durables listing has no durable-subscription element left.
    assertTrue(jmsUtils("durables").indexOf("<durable-subscription") < 0);
  }
}
