/*
 * Integration tests that run the server or its helper mains as separate JVM processes, then check
 * exit status, console output, written files and network behavior. run and read are shared
 * helpers, and login proves credentials through an authenticated JNDI lookup. Most tests use
 * RunningServer, whose setup callback edits the home that the started server then uses. The
 * assertions run while the server is up, and close stops it.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** The server's command-line jobs besides the plain start: -install, the licence check, -bench, XMLServerConfig, -secure, -validateXML, -DOPMN=true. */
public class CommandLineTest
{
  /** Runs a main with the given standard input; returns its exit status and output. */
  static String run(File dir, String input, String mainClass, String... args) throws Exception
  {
    Process p = RunningServer.java(dir, mainClass, args);
    // Closing standard input after writing lets a main that reads prompts see end of input instead
    // of waiting for more.
    try (OutputStream in = p.getOutputStream())
    {
      in.write(input.getBytes("UTF-8"));
    }
    // A process that exits within 60 s has its whole output read. For a hung one only the bytes
    // already buffered are read, so the read cannot block; the process is then killed, and the
    // assert fails with that output.
    boolean ended = p.waitFor(60, TimeUnit.SECONDS);
    String out = new String(p.getInputStream().readNBytes(ended ? Integer.MAX_VALUE : p.getInputStream().available()), "UTF-8");
    if (!ended) p.destroyForcibly().waitFor();
    assertTrue(out, ended);
    // The result is "status:output", e.g. "1:" followed by the output for a refused start, which
    // the tests match with startsWith.
    return p.exitValue() + ":" + out;
  }

  static String read(Path file) throws Exception
  {
    return new String(Files.readAllBytes(file), "UTF-8");
  }

  /**
   * Returns normally only if the admin is let in; a rejection, e.g. a wrong password, comes out of
   * the lookup as a NamingException.
   */
  static void login(String url, String password) throws NamingException
  {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, password);
    env.put("dedicated.connection", "true");
    // The lookup makes the context contact the server, which is where the credentials get checked.
    new InitialContext(env).lookup("jms/demoQueue");
  }

  @Test
  public void installActivatesAdminWhomTheStartedServerThenLetsIn() throws Exception
  {
    String[] out = new String[2];
    try (RunningServer server = new RunningServer(home -> {
      // The file is written with CRLF endings; the later assertion requires platform line
      // separators, so the install runs must rewrite it.
      Files.write(home.resolve("config/notes.txt"), "a\r\nb\r\n".getBytes("UTF-8"));
      String[] install = { "-config", "config/server.xml", "-install" };
      // In the first run the two entered passwords differ, so install reports a mismatch, and
      // principals.xml, captured next, still has the admin deactivated.
      out[0] = run(home.toFile(), "secret\nother\n", ApplicationServer.class.getName(), install);
      out[1] = read(home.resolve("config/principals.xml"));
      // The second run enters the same password twice and completes the install, activating admin
      // with password secret.
      out[0] += run(home.toFile(), "secret\nsecret\n", ApplicationServer.class.getName(), install);
    }))
    {
      assertTrue(out[0], out[0].contains("Password mismatch") && out[1].contains("deactivated=\"true\""));
      assertTrue(out[0], out[0].contains("Installation done"));
      String principals = read(server.home.resolve("config/principals.xml"));
      assertTrue(principals, principals.contains("<user username=\"admin\" password=\"secret\">") && !principals.contains("deactivated"));
      assertEquals("a" + System.lineSeparator() + "b" + System.lineSeparator(), read(server.home.resolve("config/notes.txt")));
      // The started server accepts the installed password over ORMI and refuses any other with an
      // invalid username/password error.
      login("ormi://localhost:23791/", "secret");
      try
      {
        login("ormi://localhost:23791/", "wrong");
        fail("wrong password accepted");
      }
      catch (NamingException e)
      {
        assertTrue(e.toString(), e.toString().contains("Invalid username/password"));
      }
    }
  }

  @Test
  public void aLicenseFileThatDoesNotVerifyStopsTheStart() throws Exception
  {
    Path dir = Files.createTempDirectory("licensed");
    // The license names a licensee but nothing that verifies it. Started with no arguments in that
    // directory, the server must exit with status 1 and print the invalid-license message.
    Files.write(dir.resolve("license.xml"), "<?xml version=\"1.0\"?>\n<license licensee=\"Someone\" />".getBytes("UTF-8"));
    String out = run(dir.toFile(), "", ApplicationServer.class.getName());
    assertTrue(out, out.startsWith("1:") && out.contains("INVALID LICENSE DETECTED"));
  }

  @Test
  public void xmlServerConfigDumpsUserManagersAndWellFormedElements() throws Exception
  {
    Path dir = Files.createTempDirectory("config");
    // principals.xml is copied from the config directory under the test's working directory;
    // rmi.xml refers to it and to a log file.
    Files.copy(Paths.get("config/principals.xml"), dir.resolve("principals.xml"));
    Files.write(dir.resolve("rmi.xml"), ("<?xml version=\"1.0\"?>\n<rmi-server port=\"23791\">\n<principals path=\"principals.xml\" />\n"
      + "<log><file path=\"rmi.log\" /></log>\n</rmi-server>").getBytes("UTF-8"));
    String out = run(dir.toFile(), "", XMLServerConfig.class.getName(), "ignored", "rmi.xml");
    // The user manager line lists the admin user found in that principals file.
    assertTrue(out, out.startsWith("0:") && out.contains("principals.xml: [admin]"));
    // Everything after the 8-character "Elements" header is wrapped in one root element. The parse
    // only succeeds if the dump is well-formed XML, and each element must keep its path attribute.
    Document elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new InputSource(new StringReader("<elements>" + out.substring(out.indexOf("Elements") + 8) + "</elements>")));
    assertEquals("principals.xml", elements.getElementsByTagName("principals").item(0).getAttributes().getNamedItem("path").getNodeValue());
    assertEquals("rmi.log", elements.getElementsByTagName("file").item(0).getAttributes().getNamedItem("path").getNodeValue());
  }

  @Test
  public void benchRequestsAPageOfTheServerOverInMemorySockets() throws Exception
  {
    try (RunningServer server = new RunningServer(home -> {
      Path site = home.resolve("config/default-web-site.xml");
      // The default site's port is switched from 8888 to 80 before the bench run requests
      // /index.html.
      Files.write(site, read(site).replace("port=\"8888\"", "port=\"80\"").getBytes("UTF-8"));
    }, "-bench", "/index.html"))
    {
      // Polls up to 120 times at 500 ms, about 60 s, for the report of 5000 requests.
      for (int i = 0; i < 120 && !server.output().contains("Benchmark /index.html: 5000 requests"); i++)
        Thread.sleep(500);
      assertTrue(server.output(), server.output().contains("Benchmark /index.html: 5000 requests"));
      assertFalse(server.output(), server.output().contains("request failed"));
      // The access log must show the requests as HTTP/1.0 GETs answered with status 200.
      assertTrue(read(server.home.resolve("log/default-web-access.log")).contains("\"GET /index.html HTTP/1.0\" 200"));
      // Timing close checks that the benchmarked server still stops within 15 s.
      long start = System.currentTimeMillis();
      server.close();
      assertTrue("the server ends on its stop signal", System.currentTimeMillis() - start < 15000);
    }
  }

  @Test
  public void benchReportsTheRequestsThatFail() throws Exception
  {
    try (RunningServer server = new RunningServer(home -> {
      Path site = home.resolve("config/default-web-site.xml");
      Files.write(site, read(site).replace("port=\"8888\"", "port=\"80\"").getBytes("UTF-8"));
    }, "-bench", "/missing.html"))
    {
      for (int i = 0; i < 120 && !server.output().contains("Benchmark /missing.html:"); i++)
        Thread.sleep(500);
      // Every one of the 5000 requests for a missing page fails, and the report names the last
      // status, 404.
      assertTrue(server.output(), server.output().contains("5000 failed (last status 404)"));
    }
  }

  @Test
  public void underTheProcessManagerHttpRmiAndJmsComeUp() throws Exception
  {
    // The first array holds system properties for the server JVM: process-manager mode and a JMS
    // port of 9127.
    try (RunningServer server = new RunningServer(new String[] { "-DOPMN=true", "-Dport.jms=9127" }, null))
    {
      // A Socket constructor throws when nothing listens, so each of the HTTP, RMI and JMS ports
      // must accept a connection.
      for (int port : new int[] { 8888, 23791, 9127 })
        new java.net.Socket("localhost", port).close();
      // Any bind failure or exception text in the console output fails the test.
      assertFalse(server.output(), server.output().contains("Unable to bind socket") || server.output().contains("Exception"));
    }
  }

  /** A JSP page's generated source is written and compiled as UTF-8, whatever the platform's charset. */
  @Test
  public void aJspPageCompilesUnderAnotherDefaultCharset() throws Exception
  {
    // The server JVM runs with US-ASCII as its default charset, which cannot encode é or ä; the
    // page holds both as a literal in its source.
    try (RunningServer server = new RunningServer(new String[] { "-Dfile.encoding=US-ASCII" }, home -> Files.write(home.resolve("default-web-app/literal.jsp"),
      "<%@ page contentType=\"text/plain; charset=UTF-8\" %><%= \"\u00e9\u00e4\" %>".getBytes("UTF-8"))))
    {
      // The response must carry both characters intact in UTF-8, so neither writing nor compiling
      // the generated source may have used the default charset.
      assertEquals("\u00e9\u00e4", new String(new java.net.URL("http://localhost:8888/literal.jsp").openStream().readAllBytes(), "UTF-8"));
    }
  }

  /** Application code gets what it is granted; a web application with classes of its own still runs the server's JSP and tunnel servlets. */
  @Test
  public void secureRunsTheServerAndHoldsApplicationCodeToThePolicy() throws Exception
  {
    try (RunningServer server = new RunningServer(home -> {
      // secure.jsp prints "true" when java.version is readable, and "denied" when reading
      // user.home throws SecurityException.
      Files.write(home.resolve("default-web-app/secure.jsp"), ("<%= System.getProperty(\"java.version\") != null %> <% try { System.getProperty(\"user.home\");"
        + " out.print(\"read\"); } catch (SecurityException e) { out.print(\"denied\"); } %>").getBytes("UTF-8"));
      // server work for application code (a dispatch, loading a tag class of WEB-INF/classes) runs with the server's permissions
      Files.write(home.resolve("default-web-app/dispatch.jsp"), "<%@ taglib uri=\"/WEB-INF/t.tld\" prefix=\"t\" %><t:hello/> <jsp:include page=\"/secure.jsp\"/><jsp:include page=\"/index.html\"/>".getBytes("UTF-8"));
      // The tag library maps t:hello to t.Hello, which is compiled below into WEB-INF/classes.
      Files.write(home.resolve("default-web-app/WEB-INF/t.tld"), ("<taglib><tlibversion>1.0</tlibversion><jspversion>1.1</jspversion><shortname>t</shortname>"
        + "<tag><name>hello</name><tagclass>t.Hello</tagclass><bodycontent>empty</bodycontent></tag></taglib>").getBytes("UTF-8"));
      // Compiles two classes into WEB-INF/classes. Probe forwards to its "to" parameter, or
      // otherwise reports whether it may read java.version. The tag t.Hello prints "hello".
      RunningServer.compile(home.resolve("default-web-app/WEB-INF/classes"), "Probe", "public class Probe extends javax.servlet.http.HttpServlet {"
        + " protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws javax.servlet.ServletException, java.io.IOException {"
        + " if (q.getParameter(\"to\") != null) { q.getRequestDispatcher(q.getParameter(\"to\")).forward(q, r); return; }"
        + " try { System.getProperty(\"java.version\"); r.getWriter().print(\"read\"); } catch (SecurityException e) { r.getWriter().print(\"denied\"); } } }",
        "t.Hello", "package t; public class Hello extends javax.servlet.jsp.tagext.TagSupport { public int doStartTag() throws javax.servlet.jsp.JspException {"
        + " try { pageContext.getOut().print(\"hello\"); } catch (java.io.IOException e) { throw new javax.servlet.jsp.JspException(e.toString()); } return SKIP_BODY; } }");
      Files.createDirectories(home.resolve("default-web-app/list"));
      // Directory browsing lets a forward to the empty list directory produce an index page.
      Files.write(home.resolve("default-web-app/WEB-INF/orion-web.xml"), "<orion-web-app directory-browsing=\"allow\"/>".getBytes("UTF-8"));
      Path principals = home.resolve("config/principals.xml");
      // Activates the admin user with password secret for the tunnelled login at the end.
      Files.write(principals, read(principals).replace("deactivated=\"true\"", "password=\"secret\"").getBytes("UTF-8"));
    }, "-secure"))
    {
      String page = new String(new java.net.URL("http://localhost:8888/secure.jsp").openStream().readAllBytes(), "UTF-8");
      // The JSP may read java.version but not user.home.
      assertEquals("true denied", page.trim());
      // Probe is application code from WEB-INF/classes, and it is refused even java.version.
      assertEquals("denied", new String(new java.net.URL("http://localhost:8888/servlet/Probe").openStream().readAllBytes(), "UTF-8"));
      // %3F keeps "?x=1" inside the to parameter. The forwarded dispatch.jsp must still load the
      // tag class and include both pages, giving "hello true denied" followed by index.html's
      // text.
      page = new String(new java.net.URL("http://localhost:8888/servlet/Probe?to=/dispatch.jsp%3Fx=1").openStream().readAllBytes(), "UTF-8");
      assertTrue(page, page.startsWith("hello true denied") && page.contains("The server is running."));
      page = new String(new java.net.URL("http://localhost:8888/servlet/Probe?to=/list/").openStream().readAllBytes(), "UTF-8");
      assertTrue(page, page.startsWith("<HTML><HEAD><TITLE>Index of /list/</TITLE>"));
      // Logs in through the HTTP tunnel on the web port, which must work under -secure.
      login("http:ormi://localhost:8888/", "secret");
    }
  }

  @Test
  public void validateXMLStartsTheShippedConfigAndRefusesAnUndeclaredElement() throws Exception
  {
    Path home;
    // A first start with -validateXML must succeed on the shipped configuration; its home is kept
    // after close for the runs below.
    try (RunningServer server = new RunningServer("-validateXML"))
    {
      home = server.home;
    }
    // Each pair holds a config file and its closing root tag, before which an undeclared element
    // is inserted.
    for (String[] file : new String[][] { { "server.xml", "</application-server>" }, { "rmi.xml", "</rmi-server>" } })
    {
      Path config = home.resolve("config/" + file[0]);
      String shipped = read(config);
      Files.write(config, shipped.replace(file[1], "<bogus />" + file[1]).getBytes("UTF-8"));
      String out = run(home.toFile(), "", ApplicationServer.class.getName(), "-config", "config/server.xml", "-validateXML");
      // Validation must stop the start with status 1, naming the broken file and giving the
      // parser's undeclared-element message.
      assertTrue(out, out.startsWith("1:") && out.contains(file[0]) && out.contains("Element type \"bogus\" must be declared"));
      // Restoring the shipped text means each iteration runs with only one broken file.
      Files.write(config, shipped.getBytes("UTF-8"));
    }
  }
}
