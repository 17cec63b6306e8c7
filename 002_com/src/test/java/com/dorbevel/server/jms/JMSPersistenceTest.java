/*
 * Starts a server whose demo queue has a persistence file, sends one message, and stops the
 * server. It then starts a second server in a fresh home seeded with a copy of that file. Draining
 * the queue there through JMSUtils must return the message.
 */
package com.dorbevel.server.jms;

import static org.junit.Assert.assertTrue;

import com.dorbevel.server.RunningServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.Test;

/** A queue with a persistence file keeps its messages over a server restart. */
public class JMSPersistenceTest
{
  static void persistent(Path home) throws Exception
  {
    Path jms = home.resolve("config/jms.xml");
    String xml = new String(Files.readAllBytes(jms), "UTF-8");
    // Both servers get this edit, so the second one also looks for the demoQueue file.
    Files.write(jms, xml.replace("location=\"jms/demoQueue\"", "location=\"jms/demoQueue\" persistence-file=\"demoQueue\"").getBytes("UTF-8"));
  }

  @Test
  public void messagesOfAPersistentQueueOutliveTheServer() throws Exception
  {
    Path first;
    // try-with-resources closes the first server before the file check below runs.
    try (RunningServer server = new RunningServer(JMSPersistenceTest::persistent))
    {
      first = server.home;
      // Connects straight to the default JMS port without JNDI; a queue is then named through the
      // session rather than looked up.
      QueueConnection c = new DorbevelQueueConnectionFactory(InetAddress.getByName("localhost"), JMSServer.DEFAULT_PORT, null, null, null, false).createQueueConnection();
      QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      s.createSender(s.createQueue("Demo Queue")).send(s.createTextMessage("kept"));
      c.close();
    }
    // The persistence-file value demoQueue turns into persistence/demoQueue under the server home.
    assertTrue(Files.exists(first.resolve("persistence/demoQueue")));
    try (RunningServer server = new RunningServer(home -> {
      persistent(home);
      // The directory is created first because Files.copy does not create missing parent
      // directories.
      Files.createDirectory(home.resolve("persistence"));
      Files.copy(first.resolve("persistence/demoQueue"), home.resolve("persistence/demoQueue"));
    }))
    {
      Process p = RunningServer.java(null, JMSUtils.class.getName(), "drain", "Demo Queue");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      p.getInputStream().transferTo(out);
      p.waitFor();
      // The full drain output is the assertion message, so a failure shows what was read.
      assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<body>kept</body>"));
    }
  }
}
