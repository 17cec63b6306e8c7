package com.dorbevel.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.server.RunningServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two servers with the same cluster group and different node ids, the second started after the first has bound its names;
 * each deploys an application of its own, and both deploy twin; a third node, started by one test, deploys none.
 */
public class ClusterTest
{
  /**
   * Only node A declares this queue, so B must find it through the cluster.
   */
  static final String QUEUE = "<queue name=\"Cluster Queue\" location=\"jms/clusterQueue\"/>";
  static RunningServer a, b;
  static Path client;

  static void replace(Path file, String from, String to) throws Exception
  {
    // Replaces every occurrence; if from is absent, the file stays unchanged without error.
    Files.writeString(file, Files.readString(file).replace(from, to));
  }

  /** Node id, its ports (HTTP, RMI, JMS) on a host address as on separate machines, a clustered, distributable default web application mapping /test and applications with a stateful bean Greeter. */
  static RunningServer.Setup node(int id, String queue, String... applications) throws Exception
  {
    return home -> {
      Path config = home.resolve("config");
      for (String application : applications)
      {
        replace(config.resolve("server.xml"), "</application-server>", "<application name=\"" + application + "\" path=\"../apps/" + application + "\" />\n</application-server>");
        Path app = home.resolve("apps/" + application);
        Files.createDirectories(app.resolve("beans/META-INF"));
        Files.writeString(Files.createDirectories(app.resolve("META-INF")).resolve("application.xml"), "<?xml version=\"1.0\"?>\n<application><display-name>" + application
          + "</display-name><module><ejb>beans</ejb></module></application>");
        Files.writeString(app.resolve("beans/META-INF/ejb-jar.xml"), "<?xml version=\"1.0\"?>\n<ejb-jar><enterprise-beans><session><ejb-name>Greeter</ejb-name><home>"
          + application + ".GreeterHome</home><remote>" + application + ".Greeter</remote><ejb-class>" + application
          + ".GreeterBean</ejb-class><session-type>Stateful</session-type><transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>");
        // the bean's classes are the application's own, not on the other node's class path
        RunningServer.compile(app.resolve("beans"), beans(application, id));
      }
      replace(config.resolve("rmi.xml"), "<rmi-server port=\"23791\">", "<rmi-server port=\"" + (23790 + id) + "\" host=\"127.0.0.1\">"
        + "<cluster host=\"230.0.0.1\" port=\"9427\" id=\"" + id + "\" username=\"admin\" password=\"secret\"/>");
      // JMS port 9127 for node 1, 9128 for node 2.
      replace(config.resolve("jms.xml"), "<jms-server port=\"9127\">", "<jms-server port=\"" + (9126 + id) + "\">" + queue);
      // HTTP port 8888 for node 1, 8889 for node 2, which the session test uses.
      replace(config.resolve("default-web-site.xml"), "port=\"8888\"", "port=\"" + (8887 + id) + "\"");
      replace(config.resolve("default-web-site.xml"), "name=\"defaultWebApp\"", "name=\"defaultWebApp\" load-on-startup=\"true\"");
      replace(config.resolve("principals.xml"), "deactivated=\"true\"", "password=\"secret\"");
      // Web clustering uses the same multicast address as RMI.
      replace(config.resolve("global-web-application.xml"), "<web-app>", "<cluster-config host=\"230.0.0.1\" port=\"9427\"/><web-app>");
      // Marked distributable, so its sessions can be read through the other node.
      replace(home.resolve("default-web-app/WEB-INF/web.xml"), "</web-app>", "<distributable/>"
        + "<servlet><servlet-name>test</servlet-name><servlet-class>" + WebApplicationTest.TestServlet.class.getName() + "</servlet-class></servlet>"
        + "<servlet-mapping><servlet-name>test</servlet-name><url-pattern>/test</url-pattern></servlet-mapping></web-app>");
    };
  }

  /**
   * The classes of application's stateful bean Greeter, whose add(n) returns the sum of the numbers added, each times factor (the node's id);
   * add of a negative number returns a Total, a class that a node holding none of the application's classes loads only then, and add of a Total
   * returns it: an application's object passed and returned as Object.
   */
  static String[] beans(String application, int factor)
  {
    String p = "package " + application + "; ";
    // Pairs of class name and source, as RunningServer.compile takes them. For example, with
    // factor 2, add(3) returns 6.
    return new String[] { application + ".Greeter", p + "public interface Greeter extends javax.ejb.EJBObject { Object add(Object n) throws java.rmi.RemoteException; }",
      application + ".GreeterHome", p + "public interface GreeterHome extends javax.ejb.EJBHome { Greeter create() throws java.rmi.RemoteException, javax.ejb.CreateException; }",
      application + ".Total", p + "public class Total implements java.io.Serializable { public String toString() { return \"Total\"; } }",
      application + ".GreeterBean", p + "public class GreeterBean implements javax.ejb.SessionBean { int total; public void ejbCreate() { } public Object add(Object n) { if (n instanceof Total) return n; if ((Integer) n < 0) return new Total(); return total += (Integer) n * " + factor + "; }"
        + " public void setSessionContext(javax.ejb.SessionContext c) { } public void ejbRemove() { } public void ejbActivate() { } public void ejbPassivate() { } }" };
  }

  /** What a client JVM holding the interfaces of the applications gets from Greeter.create().add(n) at url (n < -1 passes a Total), retried for 10 seconds while it does not match expected. */
  static String add(String url, int n, String expected) throws Exception
  {
    // Each try starts a new client JVM, so every call gets a fresh stateful bean and the answer is
    // n times factor.
    for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(200))
    {
      // The client's compiled classes come before the server's class path.
      Process p = RunningServer.javaOn(client + java.io.File.pathSeparator + RunningServer.CLASS_PATH, client.toFile(), "Client", url, String.valueOf(n));
      if (!p.waitFor(30, TimeUnit.SECONDS))
      {
        p.destroyForcibly();
        return "no answer in 30 s";
      }
      String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
      // On timeout the last output is returned, so the caller's assertEquals shows it.
      if (out.matches(expected) || System.currentTimeMillis() > end) return out;
    }
  }

  /** Starts node A (first) or B. */
  static void start(boolean first) throws Exception
  {
    // A holds sess and the queue, B holds bapp, and both hold twin.
    if (first)
      a = new RunningServer(node(1, QUEUE, "sess", "twin"), "-clusterID", "1");
    else
      b = new RunningServer(node(2, "", "bapp", "twin"), "-clusterID", "2");
  }

  @BeforeClass
  public static void start() throws Exception
  {
    start(true);
    start(false);
    client = Files.createTempDirectory(a.home, "client");
    // The factor is irrelevant here; the client uses only the interfaces and Total.
    String[] s = beans("sess", 1), o = beans("bapp", 1), t = beans("twin", 1);
    RunningServer.compile(client, s[0], s[1], s[2], s[3], s[4], s[5], o[0], o[1], o[2], o[3], o[4], o[5], t[0], t[1], t[2], t[3], t[4], t[5], "Client", "public class Client { public static void main(String[] a) throws Exception {"
      + " java.util.Hashtable e = new java.util.Hashtable(); e.put(\"java.naming.factory.initial\", \"com.dorbevel.server.rmi.RMIInitialContextFactory\");"
      + " e.put(\"java.naming.provider.url\", a[0]); e.put(\"java.naming.security.principal\", \"admin\"); e.put(\"java.naming.security.credentials\", \"secret\");"
      + " Object home = new javax.naming.InitialContext(e).lookup(\"Greeter\"); Object greeter = home.getClass().getMethod(\"create\").invoke(home);"
      + " int n = Integer.parseInt(a[1]); Object arg = n < -1 ? Class.forName(a[0].substring(a[0].lastIndexOf('/') + 1) + \".Total\").newInstance() : (Object) n;"
      + " System.out.print(greeter.getClass().getMethod(\"add\", Object.class).invoke(greeter, arg)); } }");
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // Null checks cover a node that failed to start.
    if (b != null) b.close();
    if (a != null) a.close();
  }

  /** Looks name up at url, retrying for 5 seconds while B has not yet got A's names. */
  static Object lookup(String url, String name) throws Exception
  {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, "secret");
    // The lookup uses a context of its own, not a shared one.
    env.put("dedicated.rmicontext", "true");
    for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(200))
    {
      try
      {
        return new InitialContext(env).lookup(name);
      }
      catch (NamingException e)
      {
        // NamingExceptions are retried until 5 seconds pass, and then the last one is thrown.
        if (System.currentTimeMillis() > end) throw e;
      }
    }
  }

  /** Node A binds its queue at start (RMIServer.rebind); node B, started later, gets A's names when it joins. */
  @Test(timeout = 60000)
  public void nodeStartedLaterLooksUpNamesBoundOnTheOther() throws Exception
  {
    // Port 23792 is B, which must have received A's binding.
    assertEquals("Cluster Queue", ((Queue) lookup("ormi://localhost:23792", "jms/clusterQueue")).getQueueName());
  }

  /** B has deployed its own application, which A doesn't hold; A's home is called through B, which goes on answering, also after A restarts. */
  @Test(timeout = 120000)
  public void eachNodeDeploysItsApplicationAndTheOthersHomeIsCalledThroughIt() throws Exception
  {
    // sess runs only on A and is reached here through B's port; factor 1 gives 3.
    assertEquals("3", add("ormi://localhost:23792/sess", 3, "3"));
    // bapp runs on B, so factor 2 gives 2 * 2 = 4.
    assertEquals("4", add("ormi://localhost:23792/bapp", 2, "4"));
    // A restarted binds its home while B knows it already
    a.close();
    start(true);
    assertEquals("6", add("ormi://localhost:23792/sess", 6, "6"));
  }

  /** A name that a node's own application binds stays its own: each node's twin runs its own bean, also while and after the other is down. */
  @Test(timeout = 180000)
  public void bothNodesDeployingAnApplicationEachAnswerWithTheirOwnHome() throws Exception
  {
    assertEquals("1", add("ormi://localhost:23791/twin", 1, "1"));
    // B's own twin multiplies by 2, so 1 gives 2.
    assertEquals("2", add("ormi://localhost:23792/twin", 1, "2"));
    // -2 makes the client send a Total, which the bean returns.
    assertEquals("Total", add("ormi://localhost:23792/twin", -2, "Total"));
    b.close();
    assertEquals("1", add("ormi://localhost:23791/twin", 1, "1"));
    start(false);
    assertEquals("1", add("ormi://localhost:23791/twin", 1, "1"));
    assertEquals("2", add("ormi://localhost:23792/twin", 1, "2"));
  }

  /**
   * A third node C deploys nothing and calls twin through the node whose entries it read last; when that one ends, C calls it through the other,
   * also after it is back, and so again once it has joined last; when the other ends too, C loads a class of twin that it had not loaded yet from the node left.
   */
  @Test(timeout = 360000)
  public void nodeWithoutTheApplicationCallsItThroughTheNodeLeftWhenTheOneItHeardEnds() throws Exception
  {
    try (RunningServer c = new RunningServer(node(3, ""), "-clusterID", "3"))
    {
      // The factor tells which node C heard: 1 means A, 2 means B.
      boolean heardA = add("ormi://localhost:23793/twin", 1, "[12]").equals("1");
      // the node heard ends and comes back, then joined last, it ends and comes back again; the first call after it is back answers
      for (int round = 0; round < 2; round++)
      {
        (heardA ? a : b).close();
        // With the heard node down, the other one answers: 2 from B, 1 from A.
        assertEquals(heardA ? "2" : "1", add("ormi://localhost:23793/twin", 1, heardA ? "2" : "1"));
        start(heardA);
        // Either node may answer once the heard one is back, so any output is accepted and checked
        // next.
        String back = add("ormi://localhost:23793/twin", 1, "(?s).*");
        assertTrue(back, back.matches("[12]"));
      }
      (heardA ? b : a).close();
      // -1 makes the bean create a Total, so C must load twin's Total from the remaining node.
      assertEquals("Total", add("ormi://localhost:23793/twin", -1, "Total"));
      assertEquals("Total", add("ormi://localhost:23793/twin", -2, "Total"));
      // The heard node is the only one left: A answers 1 and B answers 2.
      assertEquals(heardA ? "1" : "2", add("ormi://localhost:23793/twin", 1, heardA ? "1" : "2"));
      // Brings the closed node back for the other tests.
      start(!heardA);
    }
  }

  /** The session attribute set through A is read through B with A's session cookie. */
  @Test(timeout = 60000)
  public void sessionAttributeSetThroughOneNodeIsReadThroughTheOther() throws Exception
  {
    HttpURLConnection first = (HttpURLConnection) new URL("http://localhost:8888/test").openConnection();
    assertEquals("count=1", WebApplicationTest.body(first, 200));
    // Keeps only the cookie's name=value and drops its attributes.
    String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
    // Retries for up to 5 seconds while the session reaches B.
    for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(200))
    {
      HttpURLConnection second = (HttpURLConnection) new URL("http://localhost:8889/test").openConnection();
      second.setRequestProperty("Cookie", cookie);
      String body = WebApplicationTest.body(second, 200);
      // On timeout the last body is asserted, so the mismatch shows.
      if (body.equals("count=2") || System.currentTimeMillis() > end)
      {
        assertEquals("count=2", body);
        return;
      }
    }
  }
}
