/*
 * Tests ApplicationServer end to end. serverMain runs its main method in a separate JVM for
 * -version and -help. The other tests start a full server through RunningServer, whose Setup
 * lambda edits the copied home before launch, and probe it over HTTP on localhost:8888 with get.
 * Each server is opened in try-with-resources, so close stops it before the next test starts
 * another one on the same port.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.naming.Context;

import org.junit.Test;

public class ServerTest
{
  /**
   * Asserts the status code before reading the body. Codes below 400 are read from the input
   * stream and others from the error stream, since HttpURLConnection throws on getInputStream for
   * error codes. A null error stream gives an empty string.
   */
  static String get(String url, int status) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    assertEquals(url, status, c.getResponseCode());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
    {
      if (in != null) in.transferTo(out);
    }
    return out.toString("UTF-8");
  }

  /** Output of ApplicationServer main run with args in its own JVM, which must exit with 0. */
  static String serverMain(String... args) throws Exception
  {
    Process p = RunningServer.java(new java.io.File("."), "com.dorbevel.server.ApplicationServer", args);
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  @Test
  public void answersVersionAndHelp() throws Exception
  {
    assertTrue(serverMain("-version").startsWith(ApplicationServer.INFO));
    String help = serverMain("-help");
    assertTrue(help, help.startsWith("Usage: ") && help.contains("-config - specifies a location to server.xml"));
  }

  @Test
  public void startsServesTheStaticPageAndStops() throws Exception
  {
    try (RunningServer server = new RunningServer())
    {
      assertTrue(get("http://localhost:8888/", 200).contains("The server is running."));
      get("http://localhost:8888/no-such-page.html", 404);
    }
  }

  /** A session cookie the server doesn't know (as after a restart) on a site with only its default web-app. */
  @Test
  public void staleSessionCookieGetsANewSession() throws Exception
  {
    // The Setup writes a JSP into the copied web app that prints whether its session was just
    // created.
    try (RunningServer server = new RunningServer(home -> java.nio.file.Files.writeString(home.resolve("default-web-app/s.jsp"), "<%= session.isNew() %>")))
    {
      HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8888/s.jsp").openConnection();
      // Sends a session id the fresh server never issued. The test expects a new session (true)
      // and a Set-Cookie that does not carry the stale id.
      c.setRequestProperty("Cookie", "JSESSIONID=stale");
      assertEquals(200, c.getResponseCode());
      assertEquals("true", new String(c.getInputStream().readAllBytes(), "UTF-8").trim());
      assertTrue(c.getHeaderField("Set-Cookie"), !c.getHeaderField("Set-Cookie").contains("stale"));
    }
  }

  /** A startup class of server.xml, here on a server with no RMI configured: it must run before and after the applications start. */
  @Test
  public void runsAStartupClassWithoutRmi() throws Exception
  {
    try (RunningServer server = new RunningServer(home -> {
      Path xml = home.resolve("config/server.xml");
      // Swaps the rmi-config element of the copied server.xml for a startup-class entry, so the
      // server runs with Startup and without RMI. If that text is absent, the file stays unchanged
      // and the output assertions fail.
      Files.writeString(xml, Files.readString(xml).replace("<rmi-config path=\"./rmi.xml\" />",
        "<startup-classes><startup-class classname=\"" + Startup.class.getName() + "\" failure-is-fatal=\"true\"/></startup-classes>"));
    }))
    {
      assertTrue(get("http://localhost:8888/", 200).contains("The server is running."));
      assertTrue(server.output(), server.output().contains(Startup.class.getName() + ": preDeploy"));
      assertTrue(server.output(), server.output().contains(Startup.class.getName() + ": postDeploy"));
    }
  }

  /**
   * The tests expect each method's return value to appear in the server output after the class
   * name.
   */
  public static class Startup
  {
    public String preDeploy(Hashtable parameters, Context context)
    {
      return "preDeploy";
    }

    public String postDeploy(Hashtable parameters, Context context)
    {
      return "postDeploy";
    }
  }
}
