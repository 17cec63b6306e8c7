/*
 * Runs a server once for the whole class and checks its web container through real requests: JSP
 * pages, custom tags, beans, request dispatching, sessions, BASIC login, directory listings,
 * virtual hosts, conditional GET, TRACE, HEAD and AJP. The lambda given to RunningServer writes
 * every page, tag library, descriptor and config edit the tests rely on into the home path it
 * receives. The static server is shared across all tests and closed after the last one. Most tests
 * go through open and body, which use HttpURLConnection on port 8888. The rest write raw HTTP or
 * AJP bytes to a socket so they control exact headers and connection reuse.
 */
package com.dorbevel.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.server.RunningServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web-application job through the running server, as a browser sends it. */
public class WebApplicationTest
{
  /**
   * Counts GETs in the session, echoes POSTed parameters, forwards or includes ?forward= / ?include= (by name with
   * ?named=), a forward after writing (and flushing with ?flush=); a dispatched request gets its URI, servlet path, include attributes and forwarded query.
   */
  public static class TestServlet extends HttpServlet
  {
    /**
     * The order of the branches matters. A dispatch re-enters this same servlet with the same
     * request, and the attribute set below sends that second entry to the report branch instead of
     * dispatching again. Example: ?named=test includes this servlet, which then prints its paths.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
      if (req.getParameter("pathInfo") != null)
      {
        res.setContentType("text/plain; charset=UTF-8");
        // For /show/%E6%97%A5 the decoded path info is "/日", which the UTF-8 test expects.
        res.getWriter().print(req.getPathInfo());
        return;
      }
      if (req.getAttribute("dispatched") != null)
      {
        // Five values separated by spaces. On a forward to /show/p1?x=1 this prints "/show/p1
        // /show null null forward=/show/p1%3Fx%3D1". On an include it keeps "/test /test" and the
        // include attributes carry "/show/p1 x=1".
        res.getWriter().print(req.getRequestURI() + " " + req.getServletPath() + " " + req.getAttribute("javax.servlet.include.request_uri") + " "
          + req.getAttribute("javax.servlet.include.query_string") + " " + req.getAttribute("javax.servlet.forward.query_string"));
        return;
      }
      // Marks the request before dispatching, so the re-entered call takes the report branch.
      req.setAttribute("dispatched", "");
      String named = req.getParameter("named");
      if (req.getParameter("forward") != null)
      {
        // Buffered output that the forward is expected to drop. When ?flush= commits it first, the
        // reply is just "discarded", as dispatcherForwardsAndIncludes expects.
        res.getWriter().print("discarded");
        if (req.getParameter("flush") != null)
          res.flushBuffer();
        (named != null ? getServletContext().getNamedDispatcher(named) : req.getRequestDispatcher(req.getParameter("forward"))).forward(req, res);
        return;
      }
      // A name without forward means an include.
      if (req.getParameter("include") != null || named != null)
      {
        // Brackets frame whatever the target writes. An include of /plain.txt gives "[plain]".
        res.getWriter().print("[");
        (named != null ? getServletContext().getNamedDispatcher(named) : req.getRequestDispatcher(req.getParameter("include"))).include(req, res);
        res.getWriter().print("]");
        return;
      }
      // A session is created on demand, so the count is per session and starts at 1. A request
      // sent without the session cookie starts again at 1.
      HttpSession session = req.getSession(true);
      Integer count = (Integer) session.getAttribute("count");
      count = count == null ? 1 : count + 1;
      session.setAttribute("count", count);
      res.getWriter().print("count=" + count);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
      // For the form "name=J+Z%21&tag=a&tag=b" this prints "POST J Z!/2". The plus and %21 decode
      // to a space and "!", and the two tag values count as 2.
      res.getWriter().print(req.getMethod() + " " + req.getParameter("name") + "/" + req.getParameterValues("tag").length);
    }
  }

  /** A bean for jsp:useBean. */
  public static class Counter
  {
    /**
     * Filled by jsp:setProperty in bean.jsp. Because the bean has session scope, the values
     * survive between requests that share the session cookie.
     */
    private int count;
    private String name;

    public int getCount()
    {
      return count;
    }

    public void setCount(int count)
    {
      this.count = count;
    }

    public String getName()
    {
      return name;
    }

    public void setName(String name)
    {
      this.name = name;
    }
  }

  /** Evaluates its body times times. */
  public static class RepeatTag extends TagSupport
  {
    /**
     * Set from the times attribute. index is 1-based and IndexTag reads it from the nearest
     * enclosing repeat.
     */
    int times;
    int index;

    public void setTimes(int times)
    {
      this.times = times;
    }

    public int doStartTag()
    {
      index = 1;
      // The body is written straight to the page. A times of zero or less skips it entirely.
      return times > 0 ? EVAL_BODY_INCLUDE : SKIP_BODY;
    }

    public int doAfterBody()
    {
      // Trace for times=3: the start sets index 1 and the body runs. The index then rises to 2 and
      // 3, each with the body again, and at 4 the body is skipped. That makes three passes,
      // "[1][2][3]".
      return ++index <= times ? EVAL_BODY_AGAIN : SKIP_BODY;
    }
  }

  /** Writes the index of the repeat tag around it. */
  public static class IndexTag extends TagSupport
  {
    public int doEndTag() throws JspException
    {
      try
      {
        // Prints the pass number of the enclosing repeat at the point this tag ends.
        pageContext.getOut().print(((RepeatTag) findAncestorWithClass(this, RepeatTag.class)).index);
      }
      catch (IOException e)
      {
        throw new JspException(e);
      }
      return EVAL_PAGE;
    }
  }

  /** Writes its body in upper case. */
  public static class UpperTag extends BodyTagSupport
  {
    public int doEndTag() throws JspException
    {
      try
      {
        // BodyTagSupport buffers the body, including nested tags and included pages, in the body
        // content. The whole buffer is upper-cased into the enclosing writer. In tags.jsp, "x",
        // "yy" and "Hello z, 42" become "XYYHELLO Z, 42".
        getPreviousOut().print(getBodyContent().getString().toUpperCase());
      }
      catch (IOException e)
      {
        throw new JspException(e);
      }
      return EVAL_PAGE;
    }
  }

  /**
   * One descriptor serves two ways. As WEB-INF/bt.tld it is reached through the web.xml taglib URI
   * /bt-tags, and inside WEB-INF/lib/bt.jar it is reached through its own uri. tags.jsp uses both,
   * with prefixes bt and j.
   */
  static final String TLD = "<taglib><tlib-version>1.0</tlib-version><jsp-version>1.2</jsp-version><short-name>bt</short-name><uri>http://bt.example/jar</uri>"
    + tag("repeat", RepeatTag.class) + tag("index", IndexTag.class) + tag("upper", UpperTag.class) + "</taglib>";

  static String tag(String name, Class type)
  {
    // Only repeat declares an attribute, times. rtexprvalue true lets its value be a <%= %>
    // expression.
    return "<tag><name>" + name + "</name><tag-class>" + type.getName() + "</tag-class>"
      + (type == RepeatTag.class ? "<attribute><name>times</name><rtexprvalue>true</rtexprvalue></attribute>" : "") + "</tag>";
  }

  /**
   * Shared by all tests: set in start, closed in stop.
   */
  static RunningServer server;

  @BeforeClass
  public static void start() throws Exception
  {
    // http.send.etag enables the ETag used in conditionalGetAndTraceOfAFile. http.file.allowAlias
    // lets the symbolic link alias.txt be served.
    server = new RunningServer(new String[] { "-Dhttp.send.etag=true", "-Dhttp.file.allowAlias=true" }, home -> {
      Path app = home.resolve("default-web-app");
      // Prints the name parameter and 6 * 7, so ?name=World gives "Hello World, 42".
      Files.writeString(app.resolve("hello.jsp"), "<% String name = request.getParameter(\"name\"); %>Hello <%= name %>, <%= 6 * 7 %>");
      // Refers to an undeclared name, so the page cannot compile and the request expects 500.
      Files.writeString(app.resolve("broken.jsp"), "<%= nosuchvariable %>");
      // The if (true) wrapper keeps Java from treating code that follows the throw as unreachable.
      // The exception goes to error.jsp, which prints its message, "Error: boom".
      Files.writeString(app.resolve("erring.jsp"), "<%@ page errorPage=\"error.jsp\" %><% if (true) throw new IllegalStateException(\"boom\"); %>");
      Files.writeString(app.resolve("error.jsp"), "<%@ page isErrorPage=\"true\" %>Error: <%= exception.getMessage() %>");
      // Three includes of hello.jsp. The first passes a literal value holding an escaped quote and
      // &amp;, which come out as 5" and &amp;. The second shows jsp:param overriding name=old in
      // the page query, giving "Hello R". The third has '>' inside runtime expressions for both
      // the page and the value, giving "<b>R</b>".
      Files.writeString(app.resolve("param.jsp"), "<jsp:include page=\"hello.jsp\"><jsp:param name=\"name\" value=\"5\\\" &amp; Q\"/></jsp:include>|"
        + "<jsp:include page=\"hello.jsp?name=old\"><jsp:param name=\"name\" value=\"<%= request.getParameter(\"p\") %>\"/></jsp:include>|"
        + "<jsp:include page=\"<%= \"hello.jsp?x=>\" %>\"><jsp:param name=\"name\" value=\"<%= \"<b>\" + request.getParameter(\"p\") + \"</b>\" %>\"/></jsp:include>");
      Files.writeString(app.resolve("plain.txt"), "plain");
      // A link to plain.txt, served only because aliases are allowed.
      Files.createSymbolicLink(app.resolve("alias.txt"), app.resolve("plain.txt"));
      Files.createDirectories(app.resolve("list"));
      // A space, a '#', é, CJK characters and a '?' in file names exercise percent-encoding in
      // listings and URLs.
      Files.writeString(app.resolve("list/a b#1\u00e9.txt"), "listed");
      Files.createDirectories(app.resolve("list/d \u00e9"));
      Files.writeString(app.resolve("list/\u65e5\u672c.txt"), "nihon");
      Files.writeString(app.resolve("list/?.txt"), "question");
      // The page declares UTF-8, and Files.writeString writes the file as UTF-8, so ü and 日 must
      // come back unchanged.
      Files.writeString(app.resolve("utf8.jsp"), "<%@ page contentType=\"text/plain; charset=UTF-8\" %>JSP \u00fc \u65e5");
      // The useBean body runs only when the bean is first created in the session, setting name
      // "first". property="*" then copies matching request parameters on every request. The first
      // request (?count=5) gives "first/5". The second, with the cookie and ?name=again, skips the
      // body and gives "again/5".
      Files.writeString(app.resolve("bean.jsp"), "<jsp:useBean id=\"c\" class=\"" + Counter.class.getName() + "\" scope=\"session\">"
        + "<jsp:setProperty name=\"c\" property=\"name\" value=\"first\"/></jsp:useBean><jsp:setProperty name=\"c\" property=\"*\"/>"
        + "<jsp:getProperty name=\"c\" property=\"name\"/>/<jsp:getProperty name=\"c\" property=\"count\"/>");
      // The first repeat has times "a>c".length(), which is 3, with '>' inside the expression. It
      // wraps an index tag from the jar library. The second, inside upper, uses escaped quotes for
      // "a>".length(), which is 2, so "y" is written twice.
      Files.writeString(app.resolve("tags.jsp"), "<%@ taglib uri=\"/bt-tags\" prefix=\"bt\" %><%@ taglib uri=\"http://bt.example/jar\" prefix=\"j\" %>"
        + "<bt:repeat times=\"<%= \"a>c\".length() %>\">[<j:index/>]</bt:repeat> <bt:upper>x<bt:repeat times=\"<%= \\\"a>\\\".length() %>\">y</bt:repeat><jsp:include page=\"hello.jsp?name=z\"/></bt:upper>");
      Files.writeString(app.resolve("WEB-INF/bt.tld"), TLD);
      Files.createDirectories(app.resolve("WEB-INF/lib"));
      // Packs the same TLD as META-INF/bt.tld in a jar under WEB-INF/lib.
      try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(app.resolve("WEB-INF/lib/bt.jar"))))
      {
        jar.putNextEntry(new ZipEntry("META-INF/bt.tld"));
        jar.write(TLD.getBytes(StandardCharsets.UTF_8));
      }
      Files.createDirectories(app.resolve("secure"));
      Files.writeString(app.resolve("secure/page.html"), "secret");
      Path web = app.resolve("WEB-INF/web.xml");
      Files.writeString(web, Files.readString(web).replace("</web-app>",
        "<servlet><servlet-name>test</servlet-name><servlet-class>" + TestServlet.class.getName() + "</servlet-class></servlet>"
        + "<servlet-mapping><servlet-name>test</servlet-name><url-pattern>/test</url-pattern></servlet-mapping>"
        + "<servlet-mapping><servlet-name>test</servlet-name><url-pattern>/show/*</url-pattern></servlet-mapping>"
        + "<taglib><taglib-uri>/bt-tags</taglib-uri><taglib-location>/WEB-INF/bt.tld</taglib-location></taglib>"
        + "<security-constraint><web-resource-collection><web-resource-name>secure</web-resource-name><url-pattern>/secure/*</url-pattern>"
        + "</web-resource-collection><auth-constraint><role-name>users</role-name></auth-constraint></security-constraint>"
        + "<login-config><auth-method>BASIC</auth-method><realm-name>test</realm-name></login-config>"
        + "<security-role><role-name>users</role-name></security-role></web-app>"));
      // Turns on directory browsing for the /list/ tests and maps role users to the principals
      // group users.
      Files.writeString(app.resolve("WEB-INF/orion-web.xml"),
        "<orion-web-app directory-browsing=\"allow\"><security-role-mapping name=\"users\"><group name=\"users\"/></security-role-mapping></orion-web-app>");
      // A second site on port 8009 speaking AJP 1.3 and serving the same default web app.
      Files.writeString(home.resolve("config/ajp-web-site.xml"),
        "<web-site port=\"8009\" protocol=\"ajp13\"><default-web-app application=\"default\" name=\"defaultWebApp\"/></web-site>");
      Files.writeString(home.resolve("config/vhost-web-site.xml"), // listed after the default site on its port
        "<web-site port=\"8888\" virtual-hosts=\"vhost.example\"><default-web-app application=\"default\" name=\"vhostApp\"/></web-site>");
      // A separate app with its own plain.txt holding "vhost", so replies show which site
      // answered.
      Files.createDirectories(home.resolve("vhost-web-app/WEB-INF"));
      Files.writeString(home.resolve("vhost-web-app/WEB-INF/web.xml"), "<web-app/>");
      Files.writeString(home.resolve("vhost-web-app/plain.txt"), "vhost");
      // Registers the vhost app's module under the name that vhost-web-site.xml refers to.
      Path application = home.resolve("config/application.xml");
      Files.writeString(application, Files.readString(application).replace("</orion-application>",
        "<web-module id=\"vhostApp\" path=\"../vhost-web-app\"/></orion-application>"));
      // Points server.xml at both new site files, in this order.
      Path server = home.resolve("config/server.xml");
      Files.writeString(server, Files.readString(server).replace("</application-server>",
        "<web-site path=\"./ajp-web-site.xml\"/><web-site path=\"./vhost-web-site.xml\"/></application-server>"));
      Path principals = home.resolve("config/principals.xml");
      // Adds group users. alice (secret) belongs to it and bob (pw) does not, so only alice passes
      // the role check.
      Files.writeString(principals, Files.readString(principals)
        .replace("</groups>", "<group name=\"users\"/></groups>")
        .replace("</users>", "<user username=\"alice\" password=\"secret\"><group-membership group=\"users\"/></user>"
          + "<user username=\"bob\" password=\"pw\"/></users>"));
    });
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.close();
  }

  static HttpURLConnection open(String path, String... headers) throws IOException
  {
    // All requests through this helper go to port 8888. The headers come as alternating name and
    // value.
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8888" + path).openConnection();
    for (int i = 0; i < headers.length; i += 2)
      c.setRequestProperty(headers[i], headers[i + 1]);
    return c;
  }

  static String body(HttpURLConnection c, int status) throws IOException
  {
    // The URL is the assertion message. Reading the code also sends the request.
    assertEquals(c.getURL().toString(), status, c.getResponseCode());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Replies of 400 and above have their body on the error stream, which can be null when there
    // is none, hence the check below.
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
    {
      if (in != null) in.transferTo(out);
    }
    // Always decoded as UTF-8, whatever charset the reply declares.
    return out.toString("UTF-8");
  }

  @Test
  public void compilesAndServesAJspPage() throws Exception
  {
    assertEquals("Hello World, 42", body(open("/hello.jsp?name=World"), 200).trim());
    body(open("/broken.jsp"), 500);
  }

  @Test
  public void namesOutsideLatin1AndAJspPageWrittenInUtf8() throws Exception
  {
    String listing = body(open("/list/"), 200);
    // The href carries the UTF-8 bytes of 日本 percent-encoded, while the link text shows the
    // characters.
    assertTrue(listing, listing.contains("<A HREF=\"/list/%E6%97%A5%E6%9C%AC.txt\">\u65e5\u672c.txt</A>"));
    assertEquals("nihon", body(open("/list/%E6%97%A5%E6%9C%AC.txt"), 200));
    // %E9 alone is not a valid UTF-8 sequence, so the path cannot be decoded and the request
    // expects 400.
    body(open("/list/%E9.txt"), 400); // not UTF-8
    assertEquals("/\u65e5", body(open("/show/%E6%97%A5?pathInfo="), 200));
    assertEquals("JSP \u00fc \u65e5", body(open("/utf8.jsp"), 200));
    // included, the listing writes through the including servlet's writer, whose charset the header keeps
    HttpURLConnection included = open("/test?include=/list/");
    // 日本 cannot be written in ISO-8859-1, so each character becomes '?'.
    assertTrue(body(included, 200).contains(">??.txt</A>"));
    assertEquals("text/html; charset=ISO-8859-1", included.getContentType());
  }

  @Test
  public void jspErrorPageAndParam() throws Exception
  {
    assertEquals("Error: boom", body(open("/erring.jsp"), 200).trim());
    assertEquals("Hello 5\" &amp; Q, 42|Hello R, 42|Hello <b>R</b>, 42", body(open("/param.jsp?p=R"), 200).trim());
  }

  @Test
  public void jspBeanKeepsItsScopeAndTakesRequestParameters() throws Exception
  {
    HttpURLConnection first = open("/bean.jsp?count=5");
    assertEquals("first/5", body(first, 200));
    // The first Set-Cookie segment is the name=value pair to send back.
    assertEquals("again/5", body(open("/bean.jsp?name=again", "Cookie", first.getHeaderField("Set-Cookie").split(";")[0]), 200));
  }

  @Test
  public void jspCustomTagsOfADescriptorAndAJar() throws Exception
  {
    assertEquals("[1][2][3] XYYHELLO Z, 42", body(open("/tags.jsp"), 200));
  }

  @Test
  public void servletKeepsASessionAndReadsAPostedForm() throws Exception
  {
    HttpURLConnection first = open("/test");
    assertEquals("count=1", body(first, 200));
    String cookie = first.getHeaderField("Set-Cookie");
    assertTrue(cookie, cookie != null && cookie.startsWith("JSESSIONID="));
    cookie = cookie.split(";")[0];
    assertEquals("count=2", body(open("/test", "Cookie", cookie), 200));
    // Without the cookie a new session starts, so the count is 1 again.
    assertEquals("count=1", body(open("/test"), 200));

    HttpURLConnection post = open("/test", "Content-Type", "application/x-www-form-urlencoded");
    post.setDoOutput(true);
    post.getOutputStream().write("name=J+Z%21&tag=a&tag=b".getBytes(StandardCharsets.US_ASCII));
    assertEquals("POST J Z!/2", body(post, 200));

    HttpURLConnection chunked = open("/test", "Content-Type", "application/x-www-form-urlencoded");
    chunked.setDoOutput(true);
    // A chunk size of 4 sends the same form as a chunked body. The parameters must parse the same
    // way as in the plain POST.
    chunked.setChunkedStreamingMode(4);
    chunked.getOutputStream().write("name=J+Z%21&tag=a&tag=b".getBytes(StandardCharsets.US_ASCII));
    assertEquals("POST J Z!/2", body(chunked, 200));
    assertEquals("count=1", body(open("/test"), 200));
  }

  @Test
  public void protectedRegionAsksForBasicCredentials() throws Exception
  {
    HttpURLConnection anonymous = open("/secure/page.html");
    body(anonymous, 401);
    // The challenge names the realm from login-config exactly.
    assertEquals("Basic realm=\"test\"", anonymous.getHeaderField("WWW-Authenticate"));
    body(open("/secure/page.html", "Authorization", basic("alice:wrong")), 401);
    body(open("/secure/page.html", "Authorization", basic("bob:pw")), 401); // not in the role
    assertEquals("secret", body(open("/secure/page.html", "Authorization", basic("alice:secret")), 200));
  }

  static String basic(String credentials)
  {
    // BASIC credentials are user:password, encoded as ISO-8859-1 bytes and then Base64.
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1));
  }

  @Test
  public void dispatcherForwardsAndIncludes() throws Exception
  {
    assertEquals("Hello Fwd, 42", body(open("/test?forward=/hello.jsp&name=Fwd"), 200).trim());
    assertEquals("[plain]", body(open("/test?include=/plain.txt"), 200));
    assertEquals("plain", body(open("/test?forward=/plain.txt"), 200));
    String listing = body(open("/test?forward=/list/"), 200);
    assertTrue(listing, listing.startsWith("<HTML><HEAD><TITLE>Index of /list/</TITLE>"));
    // a link of the listing leads to its file, whose name is not ASCII, from the directory's own path
    Matcher link = Pattern.compile("HREF=\"([^\"]*)\">a b#1").matcher(listing);
    assertTrue(listing, link.find());
    // The space, '#' and é are percent-encoded, é as its UTF-8 bytes %C3%A9.
    assertEquals("/list/a%20b%231%C3%A9.txt", link.group(1));
    // a directory asked for without its trailing slash is redirected to its path encoded
    assertTrue(body(open("/list/d%20%C3%A9"), 200).startsWith("<HTML><HEAD><TITLE>Index of /list/d "));
    assertEquals("listed", body(open(link.group(1)), 200));
    // The flush commits "discarded" before the forward, so the listing does not replace it.
    assertEquals("discarded", body(open("/test?forward=/list/&flush="), 200));
    body(open("/test?include=/secure/page.html"), 401); // authenticate-on-dispatch is on by default
    assertEquals("[secret]", body(open("/test?include=/secure/page.html", "Authorization", basic("alice:secret")), 200));
  }

  @Test
  public void dispatcherSetsPathsOfItsTarget() throws Exception
  {
    // The parameter decodes to "/show/p1?x=1". A forward takes the target's URI and servlet path,
    // and the forward query attribute keeps the original query.
    assertEquals("/show/p1 /show null null forward=/show/p1%3Fx%3D1", body(open("/test?forward=/show/p1%3Fx%3D1"), 200));
    // An include keeps the caller's URI and servlet path and reports the target's in the include
    // attributes.
    assertEquals("[/test /test /show/p1 x=1 null]", body(open("/test?include=/show/p1%3Fx%3D1"), 200));
    // A named dispatch sets none of the path attributes, so all three are null.
    assertEquals("[/test /test null null null]", body(open("/test?named=test"), 200));
    assertEquals("/test /test null null null", body(open("/test?named=test&forward="), 200));
  }

  @Test
  public void virtualHostListedAfterTheDefaultSiteServesOnlyItsHost() throws Exception
  {
    assertEquals("vhost", get("vhost.example", "/plain.txt"));
    assertEquals("plain", get("localhost", "/plain.txt"));
  }

  static String get(String host, String path) throws IOException
  {
    // A raw socket lets the test choose the Host header. HTTP/1.0 makes the server close after one
    // reply, so readAllBytes ends.
    try (Socket socket = new Socket("localhost", 8888))
    {
      socket.setSoTimeout(10000);
      socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
      // Splits at the first blank line to drop the headers, accepting CRLF or bare LF.
      return reply.split("\r?\n\r?\n", 2)[1];
    }
  }

  /** A GET naming the file's current ETag gets 304; a TRACE echoes the request but not its credentials. */
  @Test
  public void conditionalGetAndTraceOfAFile() throws Exception
  {
    HttpURLConnection first = open("/plain.txt");
    assertEquals("plain", body(first, 200));
    assertTrue(first.getHeaderField("ETag") != null);
    body(open("/plain.txt", "If-None-Match", first.getHeaderField("ETag")), 304);
    HttpURLConnection trace = open("/plain.txt", "Authorization", basic("alice:secret"), "X-Mark", "kept");
    trace.setRequestMethod("TRACE");
    String echo = body(trace, 200).toLowerCase();
    assertTrue(echo, echo.contains("x-mark: kept") && !echo.contains("authorization"));
  }

  /** With http.file.allowAlias=true, a file reached through a link is served. */
  @Test
  public void anAliasedFileIsServedWhenAliasesAreAllowed() throws Exception
  {
    assertEquals("plain", body(open("/alias.txt"), 200));
  }

  /** A HEAD whose reply is chunked (its servlet flushes) gets no body, so the next request on the connection gets its own reply. */
  @Test
  public void headOfAChunkedReplyKeepsTheConnectionInStep() throws Exception
  {
    try (Socket socket = new Socket("localhost", 8888))
    {
      socket.setSoTimeout(10000);
      // Two pipelined requests on one connection. The HEAD goes to a forward after a flush, whose
      // reply is chunked. Connection: close on the GET lets readAllBytes end.
      socket.getOutputStream().write(("HEAD /test?forward=/plain.txt&flush= HTTP/1.1\r\nHost: localhost\r\n\r\n"
        + "GET /plain.txt HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      String[] replies = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).split("\r\n\r\n", 2);
      assertTrue(replies[0], replies[0].contains("chunked"));
      // The text after the HEAD's header block must start with the GET's status line, which shows
      // the HEAD reply carried no chunk bytes.
      assertTrue(replies[1], replies[1].startsWith("HTTP/1.1 200") && replies[1].endsWith("plain"));
    }
  }

  /** A front server forwards GET /hello.jsp?name=AJP over AJP 1.3 (the site with protocol="ajp13"), twice on one connection. */
  @Test
  public void ajpListenerAnswersAForwardedRequest() throws Exception
  {
    try (Socket socket = new Socket("localhost", 8009))
    {
      socket.setSoTimeout(10000);
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      DataInputStream in = new DataInputStream(socket.getInputStream());
      // Two rounds on one socket check that the connection stays usable after a complete reply.
      for (int i = 0; i < 2; i++)
      {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(p);
        d.write(new byte[] {2, 2}); // forward request, GET
        // The AJP forward strings in order: protocol, request URI, remote address, remote host and
        // server name. The server port follows.
        for (String s : new String[] {"HTTP/1.1", "/hello.jsp", "127.0.0.1", "localhost", "localhost"})
          ajpString(d, s);
        d.writeShort(80);
        d.write(new byte[] {0, 0, 0, 5}); // not SSL, no headers, attribute query string
        ajpString(d, "name=AJP");
        // 0xFF ends the attribute list.
        d.write(0xFF);
        // Packets sent to the container start with 0x1234 and the payload length.
        out.writeShort(0x1234);
        out.writeShort(p.size());
        p.writeTo(out);
        out.flush();
        int status = 0;
        StringBuilder body = new StringBuilder();
        // Replies start with "AB" and a length. Type 4 carries headers with the status in bytes
        // 1–2. Type 3 carries a body chunk whose length is in bytes 1–2 and whose data starts at
        // byte 3. Type 5 ends the response.
        for (int type = 0; type != 5;)
        {
          assertEquals('A' << 8 | 'B', in.readUnsignedShort());
          byte[] packet = new byte[in.readUnsignedShort()];
          in.readFully(packet);
          type = packet[0];
          if (type == 4)
            status = (packet[1] & 0xff) << 8 | packet[2] & 0xff;
          else if (type == 3)
            body.append(new String(packet, 3, (packet[1] & 0xff) << 8 | packet[2] & 0xff, StandardCharsets.ISO_8859_1));
        }
        assertEquals(200, status);
        assertEquals("Hello AJP, 42", body.toString().trim());
      }
    }
  }

  static void ajpString(DataOutputStream d, String s) throws IOException
  {
    // An AJP string is a length, then the bytes, then a 0 terminator not counted in the length.
    // writeBytes keeps only each char's low byte, so the strings here are ASCII.
    d.writeShort(s.length());
    d.writeBytes(s);
    d.write(0);
  }
}
