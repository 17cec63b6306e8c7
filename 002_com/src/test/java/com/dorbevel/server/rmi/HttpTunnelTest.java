/*
 * Starts one server for all the tests in the class, after editing its home: the admin principal
 * gets a password, and an application with one stateless session bean is added. The bean's classes
 * are compiled into the application, and all but the bean class into a client directory. Each test
 * then reaches the server's naming through an HTTP-tunnelled provider URL, either from this JVM
 * via connect or from a child JVM that runs main or the compiled client and whose printed output
 * is checked. The shortcut test flips a static flag of the context factory and restores it before
 * returning. The proxy test relays the child's traffic through a local socket relay so it can
 * inspect the request line.
 */
package com.dorbevel.server.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.RunningServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Remote naming over the HTTP tunnel: the client's RMI calls travel as HTTP requests to the web site's tunnel servlets. */
public class HttpTunnelTest
{
  /**
   * Shared by every test and closed once in stop; it stays null if start fails before the server
   * comes up, which stop allows for.
   */
  static RunningServer server;

  @BeforeClass
  public static void start() throws Exception
  {
    server = new RunningServer(home -> {
      Path principals = home.resolve("config/principals.xml");
      // Swaps each deactivated attribute in principals.xml for a password attribute, the password
      // that connect and the child JVMs send for admin.
      Files.write(principals, new String(Files.readAllBytes(principals), "UTF-8").replace("deactivated=\"true\"", "password=\"secret\"").getBytes("UTF-8"));
      // an application whose bean classes only it holds, and a client of it
      Path serverXml = home.resolve("config/server.xml"), app = home.resolve("apps/calc");
      // Registers calc in server.xml by inserting an application element before the closing tag;
      // the files written below fill the directory it names.
      Files.writeString(serverXml, Files.readString(serverXml).replace("</application-server>", "<application name=\"calc\" path=\"../apps/calc\" /></application-server>"));
      Files.createDirectories(app.resolve("META-INF"));
      Files.createDirectories(app.resolve("beans/META-INF"));
      Files.writeString(app.resolve("META-INF/application.xml"), "<application><display-name>calc</display-name><module><ejb>beans</ejb></module></application>");
      Files.writeString(app.resolve("beans/META-INF/ejb-jar.xml"), "<ejb-jar><enterprise-beans><session><ejb-name>Calc</ejb-name><home>calc.CalcHome</home><remote>calc.Calc</remote>"
        + "<ejb-class>calc.CalcBean</ejb-class><session-type>Stateless</session-type><transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>");
      // Pairs of class name and source: Calc and CalcHome are the remote and home interfaces named
      // in ejb-jar.xml, and CalcBean is the implementation whose add returns a + b.
      String[] beans = { "calc.Calc", "package calc; public interface Calc extends javax.ejb.EJBObject { int add(int a, int b) throws java.rmi.RemoteException; }",
        "calc.CalcHome", "package calc; public interface CalcHome extends javax.ejb.EJBHome { Calc create() throws java.rmi.RemoteException, javax.ejb.CreateException; }",
        "calc.CalcBean", "package calc; public class CalcBean implements javax.ejb.SessionBean { public void ejbCreate() { } public int add(int a, int b) { return a + b; }"
          + " public void setSessionContext(javax.ejb.SessionContext c) { } public void ejbRemove() { } public void ejbActivate() { } public void ejbPassivate() { } }" };
      RunningServer.compile(app.resolve("beans"), beans);
      // The client gets only the first four entries, the two interfaces, plus a main that looks up
      // Calc through a default InitialContext, narrows it to CalcHome, creates a bean and prints
      // add(2, 3).
      RunningServer.compile(home.resolve("client"), beans[0], beans[1], beans[2], beans[3], "calc.Client", "package calc; public class Client { public static void main(String[] args) throws Exception {"
        + " System.out.print(((CalcHome) javax.rmi.PortableRemoteObject.narrow(new javax.naming.InitialContext().lookup(\"Calc\"), CalcHome.class)).create().add(2, 3)); } }");
    });
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (server != null) server.close();
  }

  /**
   * Each call opens a new InitialContext with the factory under test for the given provider URL,
   * logged in as admin.
   */
  static Context connect(String url) throws Exception
  {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName());
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, "secret");
    env.put("dedicated.connection", "true");
    return new InitialContext(env);
  }

  /** A client JVM: looks up the queue at the provider URL args[0] (without one, as its system properties say) and prints its name. */
  public static void main(String[] args) throws Exception
  {
    // With an argument, the context comes from connect and so carries its admin login and extra
    // setting; without one, InitialContext reads the factory, URL and login from the -D properties
    // the parent passed.
    System.out.print(((Queue) (args.length > 0 ? connect(args[0]) : new InitialContext()).lookup("jms/demoQueue")).getQueueName());
  }

  /** By default each flush of the client's RMI stream is one POST to the rmip servlet. */
  @Test(timeout = 60000)
  public void looksUpThroughTheTunnel() throws Exception
  {
    // The http: prefix in front of the ormi URL routes this context's calls through the tunnel.
    Context context = connect("http:ormi://localhost:8888/");
    assertEquals("Demo Queue", ((Queue) context.lookup("jms/demoQueue")).getQueueName());
    // An unbound name must come back through the tunnel as NameNotFoundException; if lookup
    // returns, fail() ends the test.
    try { context.lookup("jms/none"); fail(); }
    catch (NameNotFoundException e) { }
  }

  /** Names are bound, listed and unbound over the default tunnel too. */
  @Test(timeout = 30000)
  public void bindsListsAndUnbindsThroughTheTunnel() throws Exception
  {
    Context context = connect("http:ormi://localhost:8888/");
    context.createSubcontext("listed");
    context.bind("listed/value", "bound through the tunnel");
    Map<String, String> names = new HashMap<>();
    for (NamingEnumeration<NameClassPair> e = context.list(""); e.hasMore();)
    {
      NameClassPair pair = e.next();
      names.put(pair.getName(), pair.getClassName());
    }
    // The subcontext appears in the root listing with Context's class name as its type; the map
    // may hold other root names too, so only this entry is checked.
    assertEquals(Context.class.getName(), names.get("listed"));
    // listed holds a single binding, so the first element of its listing is the value bound above.
    assertEquals("bound through the tunnel", context.listBindings("listed").next().getObject());
    context.unbind("listed/value");
    // After unbind, the same lookup must fail with NameNotFoundException.
    try { context.lookup("listed/value"); fail(); }
    catch (NameNotFoundException e) { }
  }

  /** A client JVM given its JNDI settings as system properties looks up through the tunnel as one given a table does. */
  @Test(timeout = 60000)
  public void takesTheSettingsFromSystemProperties() throws Exception
  {
    // Both the bare host URL and one naming the default application must resolve to the same
    // queue.
    for (String url : new String[] { "http:ormi://localhost:8888/", "http:ormi://localhost:8888/default" })
    {
      // Runs this class's main with no arguments, so the child takes the factory, URL and login
      // only from the -D properties; stderr is merged into stdout so any stack trace lands in the
      // assertion message.
      Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "--add-exports", "java.base/sun.security.action=ALL-UNNAMED",
        "-D" + Context.INITIAL_CONTEXT_FACTORY + "=" + RMIInitialContextFactory.class.getName(), "-D" + Context.PROVIDER_URL + "=" + url,
        "-D" + Context.SECURITY_PRINCIPAL + "=admin", "-D" + Context.SECURITY_CREDENTIALS + "=secret", "-cp", RunningServer.CLASS_PATH, HttpTunnelTest.class.getName())
        .redirectErrorStream(true).start();
      // Reading to the end waits until the child closes its output, normally by exiting; endsWith
      // lets any log lines printed before the queue name pass.
      String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
      assertTrue(url + ": " + out, out.endsWith("Demo Queue"));
    }
  }

  /** With tunneling.shortcut the whole RMI connection runs over one endless POST to the rmi servlet. */
  @Test(timeout = 60000)
  public void shortcutTunnelsOneConnectionOverOneRequest() throws Exception
  {
    // A static field, so it affects every context this JVM creates until the finally block clears
    // it, which keeps the other tests on one POST per flush.
    RMIInitialContextFactory.tunneling_shortcut = true;
    try
    {
      // No trailing slash here, unlike the URLs in the other tests.
      Context context = connect("http:ormi://localhost:8888");
      assertEquals("Demo Queue", ((Queue) context.lookup("jms/demoQueue")).getQueueName());
      context.bind("tunnel/value", "bound through the tunnel");
      assertEquals("bound through the tunnel", context.lookup("tunnel/value"));
    }
    finally
    {
      RMIInitialContextFactory.tunneling_shortcut = false;
    }
  }

  /** A client JVM calls a bean of an application through the tunnel, with each call a POST and over one long POST. */
  @Test(timeout = 60000)
  public void callsAnApplicationsBeanThroughTheTunnel() throws Exception
  {
    // false keeps one POST per call and true uses one long POST; the value reaches the child as
    // the tunneling.shortcut system property.
    for (String shortcut : new String[] { "false", "true" })
    {
      // The client directory comes first on the class path and holds Client and the two interfaces
      // but not CalcBean, so add can only run on the server; the URL names the calc application.
      Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "--add-exports", "java.base/sun.security.action=ALL-UNNAMED",
        "-D" + Context.INITIAL_CONTEXT_FACTORY + "=" + RMIInitialContextFactory.class.getName(), "-D" + Context.PROVIDER_URL + "=http:ormi://localhost:8888/calc",
        "-D" + Context.SECURITY_PRINCIPAL + "=admin", "-D" + Context.SECURITY_CREDENTIALS + "=secret", "-Dtunneling.shortcut=" + shortcut,
        "-cp", server.home.resolve("client") + java.io.File.pathSeparator + RunningServer.CLASS_PATH, "calc.Client")
        .redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
      // Client prints add(2, 3), so a working call leaves output ending in 5.
      assertTrue(shortcut + ": " + out, out.endsWith("5"));
    }
  }

  /** A client started with http.proxyHost posts its tunnel requests to that proxy. */
  @Test(timeout = 60000)
  public void tunnelsThroughAnHttpProxy() throws Exception
  {
    // A StringBuffer, because the pipe threads append to it while this thread reads it after the
    // child exits.
    StringBuffer seen = new StringBuffer();
    // Port 0 lets the system pick a free port, which is passed to the child as http.proxyPort;
    // closing the socket at the end of the block makes accept throw and ends the accepter loop.
    try (ServerSocket proxy = new ServerSocket(0))
    {
      Thread accepter = new Thread(() -> {
        try
        {
          for (;;)
          {
            // Each connection the child opens to the proxy gets its own connection to the web
            // site, copied in both directions by two pipe threads.
            Socket client = proxy.accept(), site = new Socket("localhost", 8888);
            // Only the bytes from child to site are recorded; the reply goes into a throwaway
            // buffer.
            pipe(client.getInputStream(), site.getOutputStream(), seen);
            pipe(site.getInputStream(), client.getOutputStream(), new StringBuffer());
          }
        }
        catch (IOException e) { }
      });
      // Daemon, so a thread still blocked in accept or read cannot keep the test JVM alive.
      accepter.setDaemon(true);
      accepter.start();
      // The URL is passed as an argument, so main uses connect with its admin login; only the
      // proxy comes from the -D properties.
      Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "--add-exports", "java.base/sun.security.action=ALL-UNNAMED",
        "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + proxy.getLocalPort(), "-cp", RunningServer.CLASS_PATH, HttpTunnelTest.class.getName(), "http:ormi://localhost:8888/")
        .redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
      assertTrue(out, out.endsWith("Demo Queue"));
      // A request sent through an HTTP proxy carries the absolute URL in its request line, so this
      // shows the child posted to the rmip tunnel servlet by way of the proxy.
      assertTrue(seen.toString(), seen.indexOf("POST http://localhost:8888/j2ee/invoke.tunnelrmip") >= 0);
    }
  }

  /**
   * Copies in to out on a daemon thread and returns at once, also appending each chunk to seen.
   */
  static void pipe(InputStream in, OutputStream out, StringBuffer seen)
  {
    Thread t = new Thread(() -> {
      byte[] b = new byte[4096];
      try
      {
        // Stops when read returns -1 at end of stream; an IOException, such as one from a closed
        // socket, also ends the copy silently.
        for (int n; (n = in.read(b)) > 0;)
        {
          // ISO-8859-1 maps each byte to exactly one char, so binary RMI data cannot break the
          // decoding and text within it stays searchable.
          seen.append(new String(b, 0, n, "ISO-8859-1"));
          out.write(b, 0, n);
        }
      }
      catch (IOException e) { }
    });
    t.setDaemon(true);
    t.start();
  }
}
