/*
 * Parses one HTTP request per call to init from a connection's input stream into a request object
 * that is reused, and serves it through the servlet request API. init reads until the blank line
 * ending the header, parses the request line and path, rewrites the header lines in place into a
 * length-prefixed index, and picks the site from the Host header. Header getters scan that index,
 * while cookies, parameters and the user are computed on first use and cached in fields that reset
 * clears. The body is read by the inner ServletInput, first from bytes already buffered and then
 * from the stream, and getInputStream, getReader and form parameters share that one reader.
 * Sessions are found by a ;jsessionid= path parameter or a JSESSIONID cookie and then joined
 * through the web-app.
 */
package com.dorbevel.server.http;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * An HTTP/1.0 or 1.1 request read from a socket. The raw bytes stay in the input buffer: after
 * init the request line sits at 0, and from headerLineLength on each header line is stored as a
 * two-byte little-endian length (counting those two bytes) followed by "name:value" with the name
 * in lower case; a zero length ends the list. Body bytes already read lie between inputStartPos
 * and inputEndPos. Request objects are reused across the requests of a connection (see reset).
 */
public class DorbevelHttpServletRequest implements HttpServletRequest, AddressContainer
{
  /**
   * Read once from the system property http.sso.debug, false when unset.
   */
  public static final boolean DEBUG_EJB_SSO = SystemUtils.getSystemBoolean("http.sso.debug", false);

  public static final byte[] IF_MODIFIED_SINCE_HEADER = "if-modified-since:".getBytes();
  public static final byte[] IF_UNMODIFIED_SINCE_HEADER = "if-unmodified-since:".getBytes();
  public static final byte[] IF_MATCH_HEADER = "if-match:".getBytes();
  public static final byte[] IF_NONE_MATCH_HEADER = "if-none-match:".getBytes();
  public static final String RANGE_HEADER = "range";
  public static final String IF_RANGE_HEADER = "if-range";
  public static final String REFERER_HEADER = "referer";

  private static final ByteString SESSION_PATH_PARAMETER = new ByteString(";jsessionid=");
  /**
   * Limit on buffer growth while looking for the header end: 4096 doubles up to 65536, and a full
   * buffer of that size still without a blank line gives 413.
   */
  private static final int MAX_HEADER_SIZE = 64 * 1024;

  public HttpRequestHandler handler;
  public DorbevelHttpServletResponse response;
  public Socket socket;
  public HttpSite site;
  public HttpApplication application;
  public InputStream in;

  /**
   * May be replaced by a larger array in init, so callers of getInput must fetch it again after
   * each init.
   */
  byte[] input = new byte[4096];
  public int inputStartPos;
  public int inputEndPos;
  /**
   * Start of the header index, and -1 before init builds it, which findHeader and getHeaderNames
   * read as no headers.
   */
  public int headerLineLength;

  public String method;
  String protocol;
  /** The URI as sent, without query, still %-encoded. */
  String rawURI;
  /** The decoded path; relative to the web-app once the handler removed the context root. */
  public ByteString requestURI;
  public ByteString queryString;
  public ByteString servletPath;
  public ByteString includeServletPath;
  /** The query of the path a forward or include dispatches to, until its dispatcher takes it. */
  public ByteString includeQueryString;
  public ByteString pathInfo;
  /**
   * -1 when no Content-Length was sent or the body is chunked.
   */
  public int contentLength = -1;
  public String contentType;
  String characterEncoding;

  /** Query parameters (name to String[]); cachedParameters adds the form body to them. */
  public Map parameters;
  public Map cachedParameters;
  private Map attributes;
  private Cookie[] cookies;

  public DorbevelHttpSession session;
  private ByteString requestedSessionId;
  private boolean sessionIdFromURL;
  public User remoteUser;
  private boolean authenticated;

  public ServletInput servletIn;
  public BufferedReader servletInReader;
  /** 0 nothing handed out, 1 the input stream, 2 the reader. */
  public int inputFetchStatus;

  public boolean trackIO;
  public boolean AJPRequest;
  public boolean inApplicationContext;
  public boolean isContextRootRemovedInURI;
  public long startParseToken;
  public long stopParseToken;

  public void preset(Socket socket)
  {
    this.socket = socket;
  }

  /**
   * Reads and parses the next request of the connection; oldStartPos..oldEndPos are bytes of the
   * input buffer left over from the previous request. False when the client closed the
   * connection before sending anything.
   */
  public boolean init(InputStream in, OutputStream out, HttpSite[] sites, int oldStartPos, int oldEndPos, boolean ajp)
    throws IOException
  {
    this.in = in;
    // A request counts as AJP when the caller says so or when the socket comes from the AJP
    // listener.
    AJPRequest = ajp || socket instanceof AJPConnectionListener.AJPSocket;
    // until the request is read, error handling sees "/" and no headers
    requestURI = new ByteString("/");
    headerLineLength = -1;
    // Leftover bytes move to the front, so bytes 100..160 of the last read become 0..60.
    int end = oldEndPos - oldStartPos;
    System.arraycopy(input, oldStartPos, input, 0, end);
    int headerEnd;
    while (true)
    {
      // blank lines before a request (left after a body) are skipped
      int skip = 0;
      // CR and LF bytes left between requests would otherwise be read as an empty request line.
      while (skip < end && (input[skip] == '\r' || input[skip] == '\n'))
        skip++;
      System.arraycopy(input, skip, input, 0, end - skip);
      end -= skip;
      if ((headerEnd = findHeaderEnd(end)) >= 0)
        break;
      // The buffer is full and holds no blank line yet, so it doubles, unless it is already at the
      // header limit.
      if (end == input.length)
      {
        if (end >= MAX_HEADER_SIZE)
          throw new HttpException(413, "Request header too large");
        byte[] bigger = new byte[input.length * 2];
        System.arraycopy(input, 0, bigger, 0, end);
        input = bigger;
      }
      int n = in.read(input, end, input.length - end);
      // End of stream with nothing buffered is a normal close of a kept-alive connection; with
      // part of a header buffered it is a 400.
      if (n < 0)
      {
        if (end == 0)
          return false;
        throw new HttpException(400, "Incomplete request");
      }
      end += n;
    }
    int lineEnd = lineEnd(0);
    String line = new String(input, 0, lineEnd, StandardCharsets.ISO_8859_1);
    // The method is the text before the first space and the protocol the text after the last, so
    // "GET /a b HTTP/1.1" gives the URI "/a b".
    int sp1 = line.indexOf(' ');
    int sp2 = line.lastIndexOf(' ');
    if (sp1 <= 0 || sp2 <= sp1)
      throw new HttpException(400, "Malformed request line");
    // Interned, so getParameterMap can compare it with "POST" using ==.
    method = line.substring(0, sp1).intern();
    protocol = line.substring(sp2 + 1).trim().intern();
    if (!protocol.startsWith("HTTP/1."))
      throw new HttpException(505, "Unsupported protocol " + protocol);
    parseURI(line.substring(sp1 + 1, sp2).trim());

    // index the header lines: each becomes two length bytes and "name:value"; body bytes read
    // already move to follow the index
    int pos = lineEnd + (input[lineEnd] == '\r' ? 2 : 1);
    headerLineLength = pos;
    ByteArrayOutputStream index = new ByteArrayOutputStream();
    int e;
    while ((e = lineEnd(pos)) != pos)
    {
      // The length counts its own two bytes: "Host: x" (7 bytes) is stored as 9, 0 and then the 7
      // bytes.
      int len = e - pos + 2;
      index.write(len & 0xff);
      index.write(len >> 8);
      boolean name = true;
      for (int i = pos; i < e; i++)
      {
        // The flag turns false at the first colon and stays false, so only the name is lower-cased
        // and the value is copied as is.
        name &= input[i] != ':';
        index.write(name && input[i] >= 'A' && input[i] <= 'Z' ? input[i] + ('a' - 'A') : input[i]);
      }
      pos = e + (input[e] == '\r' ? 2 : 1);
    }
    index.write(0);
    index.write(0);
    // The index overwrites the header lines from headerLineLength on. With LF-only endings each
    // entry is one byte longer than its line, so the index can reach past headerEnd and the body
    // bytes must move, into a larger array when needed.
    int indexEnd = headerLineLength + index.size();
    if (indexEnd + end - headerEnd > input.length)
    {
      byte[] bigger = new byte[indexEnd + end - headerEnd + 4096];
      System.arraycopy(input, 0, bigger, 0, headerLineLength);
      // Only the request line is copied, since the index replaces the old header lines.
      System.arraycopy(input, headerEnd, bigger, indexEnd, end - headerEnd);
      input = bigger;
    }
    else
      System.arraycopy(input, headerEnd, input, indexEnd, end - headerEnd);
    // The index is written after the body bytes have moved, because it may cover where they used
    // to lie.
    System.arraycopy(index.toByteArray(), 0, input, headerLineLength, index.size());
    inputStartPos = indexEnd;
    inputEndPos = indexEnd + end - headerEnd;

    String length = getHeader("content-length");
    try
    {
      // Chunked transfer coding wins over any Content-Length; a length that isn't a number gives
      // 400.
      contentLength = length == null || "chunked".equalsIgnoreCase(getHeader("transfer-encoding")) ? -1 : Integer.parseInt(length.trim());
    }
    catch (NumberFormatException ex)
    {
      throw new HttpException(400, "Bad Content-Length");
    }
    contentType = getHeader("content-type");
    site = selectSite(sites);
    // The site's size limit applies to the whole header, and a value of 0 or less means no limit.
    if (site.requestMaxSize > 0 && headerEnd > site.requestMaxSize)
      throw new HttpException(413, "Request header too large");
    return true;
  }

  private int lineEnd(int pos)
  {
    // Expects a '\n' at or after pos, which init ensures because the header end was found before
    // any call. For CR LF it returns the position of the CR.
    while (input[pos] != '\n')
      pos++;
    return pos > 0 && input[pos - 1] == '\r' ? pos - 1 : pos;
  }

  /** Position after the blank line ending the header in input[0..end), or -1. */
  private int findHeaderEnd(int end)
  {
    for (int i = 0; i < end; i++)
      if (input[i] == '\n')
      {
        // A blank line is LF LF or LF CR LF, and the result is the position of the first body
        // byte.
        if (i + 1 < end && input[i + 1] == '\n')
          return i + 2;
        if (i + 2 < end && input[i + 1] == '\r' && input[i + 2] == '\n')
          return i + 3;
      }
    return -1;
  }

  private void parseURI(String uri) throws HttpException
  {
    if (uri.startsWith("http://") || uri.startsWith("https://"))
    {
      int slash = uri.indexOf('/', uri.indexOf("//") + 2);
      uri = slash < 0 ? "/" : uri.substring(slash);
    }
    int q = uri.indexOf('?');
    queryString = q < 0 ? null : new ByteString(uri.substring(q + 1));
    rawURI = q < 0 ? uri : uri.substring(0, q);
    String path = rawURI;
    int s = path.indexOf(";jsessionid=");
    if (s >= 0)
    {
      int e = path.indexOf(';', s + 1);
      requestedSessionId = new ByteString(path.substring(s + SESSION_PATH_PARAMETER.length, e < 0 ? path.length() : e));
      sessionIdFromURL = true;
      // The session parameter is cut out of the path: "/a;jsessionid=XY;v=1" gives the id "XY" and
      // the path "/a;v=1".
      path = path.substring(0, s) + (e < 0 ? "" : path.substring(e));
    }
    try
    {
      // each escape gives one byte, and the bytes must be UTF-8
      path = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(URLDecoder.decode(path.replace("+", "%2B"), "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1))).toString();
    }
    catch (IllegalArgumentException | IOException e)
    {
      throw new HttpException(400, "Malformed URI");
    }
    // Rejects a ".." segment, backslashes and NUL characters, so "/a/.." is refused but "/a/..b"
    // passes.
    if (!path.startsWith("/") || path.contains("/../") || path.endsWith("/..") || path.indexOf('\\') >= 0 || path.indexOf(0) >= 0)
      throw new HttpException(400, "Illegal path " + rawURI);
    requestURI = new ByteString(path);
  }

  private HttpSite selectSite(HttpSite[] sites)
  {
    String host = getHeader("host");
    // With a single site no name matching happens. Otherwise the Host name, without port and
    // lower-cased, is compared with each site's host and then its aliases, and the last site is
    // the fallback.
    if (host != null && sites.length > 1)
    {
      int colon = host.indexOf(':');
      ByteString name = new ByteString((colon < 0 ? host : host.substring(0, colon)).toLowerCase());
      for (int i = 0; i < sites.length; i++)
      {
        if (sites[i].host != null && name.equals(sites[i].host))
          return sites[i];
        for (int x = 0; sites[i].hostNameHeader != null && x < sites[i].hostNameHeader.length; x++)
          if (name.equals(sites[i].hostNameHeader[x]))
            return sites[i];
      }
    }
    return sites[sites.length - 1];
  }

  /**
   * Clears the state of the last request; the input buffer and its leftover bytes stay.
   */
  public void reset()
  {
    // Only per-request state is cleared; socket, site, stream, buffer and its positions remain for
    // the next init.
    application = null;
    method = null;
    protocol = null;
    rawURI = null;
    requestURI = null;
    queryString = null;
    servletPath = null;
    includeServletPath = null;
    includeQueryString = null;
    pathInfo = null;
    contentLength = -1;
    contentType = null;
    characterEncoding = null;
    parameters = null;
    cachedParameters = null;
    attributes = null;
    cookies = null;
    session = null;
    requestedSessionId = null;
    sessionIdFromURL = false;
    remoteUser = null;
    authenticated = false;
    servletIn = null;
    servletInReader = null;
    inputFetchStatus = 0;
    inApplicationContext = false;
    isContextRootRemovedInURI = false;
  }

  public byte[] getInput()
  {
    return input;
  }

  public HttpApplication getApplication()
  {
    return application;
  }

  // ---- headers

  /** Position of the value of header name (lower case) at or after index entry start, or -1. */
  private int findHeader(String name, int[] entry)
  {
    // entry[0] is the index position to scan from and advances past each visited entry, so
    // repeated calls walk through repeated headers; entry[1] receives the end of the matching
    // entry.
    if (entry[0] < 0)
      return -1;
    int n = name.length();
    int start = entry[0];
    int len;
    while ((len = (input[start] & 0xff) + ((input[start + 1] & 0xff) << 8)) != 0)
    {
      entry[0] = start + len;
      // An entry matches when the byte n places after its length is ':' and the bytes before it
      // equal the lower-cased name, so "host" doesn't match "hostx:".
      if (len - 2 > n && input[start + 2 + n] == ':')
      {
        int i = 0;
        while (i < n && input[start + 2 + i] == Character.toLowerCase(name.charAt(i)))
          i++;
        if (i == n)
        {
          entry[1] = start + len;
          // The value starts just after the colon (start + 2 + n + 1) and ends at the entry end.
          return start + 3 + n;
        }
      }
      start += len;
    }
    return -1;
  }

  private String value(int from, int to)
  {
    return new String(input, from, to - from, StandardCharsets.ISO_8859_1).trim();
  }

  public String getHeader(String name)
  {
    // Every lookup scans the index from its start, so the first header of that name is returned.
    int[] entry = {headerLineLength, 0};
    int pos = findHeader(name, entry);
    return pos < 0 ? null : value(pos, entry[1]);
  }

  public ByteString getByteHeader(String name)
  {
    String value = getHeader(name);
    return value == null ? null : new ByteString(value);
  }

  public Enumeration getHeaders(String name)
  {
    List values = new ArrayList();
    int[] entry = {headerLineLength, 0};
    int pos;
    while ((pos = findHeader(name, entry)) >= 0)
      values.add(value(pos, entry[1]));
    return Collections.enumeration(values);
  }

  public Enumeration getHeaderNames()
  {
    List names = new ArrayList();
    int start = headerLineLength;
    int len;
    // Names come back lower-cased, once each, in the order they were first seen.
    while (start >= 0 && (len = (input[start] & 0xff) + ((input[start + 1] & 0xff) << 8)) != 0)
    {
      int colon = start + 2;
      while (colon < start + len && input[colon] != ':')
        colon++;
      String name = value(start + 2, colon);
      if (!names.contains(name))
        names.add(name);
      start += len;
    }
    return Collections.enumeration(names);
  }

  public int getIntHeader(String name)
  {
    String value = getHeader(name);
    // A value that isn't a number throws NumberFormatException.
    return value == null ? -1 : Integer.parseInt(value);
  }

  public long getDateHeader(String name)
  {
    String value = getHeader(name);
    if (value == null)
      return -1;
    try
    {
      return HttpDateFormat.parse(value).getTime();
    }
    catch (ParseException e)
    {
      // An unparsable date becomes an IllegalArgumentException.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * The request line and headers as received, one per line, for log messages.
   */
  public String getHeadersFormatted()
  {
    StringBuffer b = new StringBuffer();
    // Rebuilt from the parsed parts, so header names are lower case and headers are grouped by
    // name instead of kept in their order as sent.
    b.append(method).append(' ').append(rawURI);
    if (queryString != null)
      b.append('?').append(queryString);
    b.append(' ').append(protocol).append("\r\n");
    for (Enumeration e = getHeaderNames(); e.hasMoreElements();)
    {
      String name = (String) e.nextElement();
      for (Enumeration v = getHeaders(name); v.hasMoreElements();)
        b.append(name).append(": ").append(v.nextElement()).append("\r\n");
    }
    return b.toString();
  }

  public Cookie[] getCookies()
  {
    if (cookies == null)
    {
      List list = new ArrayList();
      for (Enumeration e = getHeaders("cookie"); e.hasMoreElements();)
      {
        // Splits on both ';' and ','; names starting with "$" are skipped and surrounding quotes
        // are removed from values.
        String[] parts = ((String) e.nextElement()).split("[;,]");
        for (int i = 0; i < parts.length; i++)
        {
          int eq = parts[i].indexOf('=');
          String name = (eq < 0 ? parts[i] : parts[i].substring(0, eq)).trim();
          if (name.length() == 0 || name.startsWith("$"))
            continue;
          String value = eq < 0 ? "" : parts[i].substring(eq + 1).trim();
          if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
            value = value.substring(1, value.length() - 1);
          try
          {
            list.add(new Cookie(name, value));
          }
          catch (IllegalArgumentException ex)
          {
            // a name the servlet API rejects is skipped
          }
        }
      }
      cookies = (Cookie[]) list.toArray(new Cookie[list.size()]);
    }
    // The parsed array is cached even when empty, but then null is returned.
    return cookies.length == 0 ? null : cookies;
  }

  // ---- request line and addresses

  public String getMethod()
  {
    return method;
  }

  public String getProtocol()
  {
    return protocol;
  }

  public String getScheme()
  {
    return isSecure() ? "https" : "http";
  }

  public boolean isSecure()
  {
    return socket instanceof SSLSocket || (site != null && site.secure)
      || (socket instanceof AJPConnectionListener.AJPSocket && ((AJPConnectionListener.AJPSocket) socket).isSecure());
  }

  public String getRequestURI()
  {
    return rawURI;
  }

  public StringBuffer getRequestURL()
  {
    StringBuffer b = new StringBuffer(getScheme()).append("://").append(getServerName());
    int port = getServerPort();
    // The port is left out when it is the scheme's default.
    if (port != (isSecure() ? 443 : 80))
      b.append(':').append(port);
    return b.append(rawURI);
  }

  public String getQueryString()
  {
    return queryString == null ? null : queryString.toString();
  }

  public String getContextPath()
  {
    return application == null ? "" : application.getContextPath();
  }

  public String getServletPath()
  {
    return servletPath == null ? "" : servletPath.toString();
  }

  public String getPathInfo()
  {
    return pathInfo == null || pathInfo.length == 0 ? null : pathInfo.toString();
  }

  public String getPathTranslated()
  {
    return pathInfo == null || application == null ? null : application.getRealPath(pathInfo.toString());
  }

  public String getServerName()
  {
    String host = getHeader("host");
    if (host != null && host.length() > 0)
    {
      int colon = host.lastIndexOf(':');
      // The port is stripped only when the last colon follows any ']', so "[::1]" stays whole and
      // "[::1]:8080" gives "[::1]".
      return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
    }
    return site != null ? site.getHost() : socket.getLocalAddress().getHostName();
  }

  public int getServerPort()
  {
    String host = getHeader("host");
    int colon = host == null ? -1 : host.lastIndexOf(':');
    if (colon > 0 && host.indexOf(']') < colon)
    {
      try
      {
        return Integer.parseInt(host.substring(colon + 1));
      }
      catch (NumberFormatException e)
      {
      }
    }
    // Order: a port in Host; for a Host without a port, the scheme's default; with no Host, the
    // site's posingAsPort or the socket's local port. An unparsable port falls through to the
    // default.
    return host != null ? (isSecure() ? 443 : 80) : (site != null ? site.posingAsPort : socket.getLocalPort());
  }

  public String getRemoteAddr()
  {
    return socket.getInetAddress().getHostAddress();
  }

  public String getRemoteHost()
  {
    return socket.getInetAddress().getHostName();
  }

  public int getRemotePort()
  {
    return socket.getPort();
  }

  public String getLocalAddr()
  {
    return socket.getLocalAddress().getHostAddress();
  }

  public String getLocalName()
  {
    return socket.getLocalAddress().getHostName();
  }

  public int getLocalPort()
  {
    return socket.getLocalPort();
  }

  public Locale getLocale()
  {
    // Never empty, since getLocales adds the default locale when it finds none.
    return (Locale) getLocales().nextElement();
  }

  /** The locales of Accept-Language, best first; the server's default locale when none. */
  public Enumeration getLocales()
  {
    List locales = new ArrayList();
    List weights = new ArrayList();
    String header = getHeader("accept-language");
    if (header != null)
    {
      String[] parts = header.split(",");
      for (int i = 0; i < parts.length; i++)
      {
        String[] p = parts[i].trim().split(";");
        if (p[0].length() == 0 || p[0].equals("*"))
          continue;
        // Entries without a weight, or with one that can't be parsed, weigh 1.
        float q = 1;
        if (p.length > 1 && p[1].trim().startsWith("q="))
          try
          {
            q = Float.parseFloat(p[1].trim().substring(2));
          }
          catch (NumberFormatException e)
          {
          }
        int at = 0;
        // Each entry is inserted after all entries of equal or greater weight, so "fr;q=0.5, de,
        // en;q=0.5" gives de, fr, en.
        while (at < weights.size() && ((Float) weights.get(at)).floatValue() >= q)
          at++;
        String[] tag = p[0].split("-");
        // Only the first two subtags are used, as language and country.
        locales.add(at, tag.length > 1 ? new Locale(tag[0], tag[1]) : new Locale(tag[0]));
        weights.add(at, Float.valueOf(q));
      }
    }
    if (locales.isEmpty())
      locales.add(Locale.getDefault());
    return Collections.enumeration(locales);
  }

  /**
   * The variant of file for the client's locales ("a.html" becomes "a_fr_CA.html" or "a_fr.html"),
   * or null when no such file exists.
   */
  public File localize(File file, FileInformation info, boolean includeDefault)
  {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    String base = dot < 0 ? name : name.substring(0, dot);
    String ext = dot < 0 ? "" : name.substring(dot);
    for (Enumeration e = getLocales(); e.hasMoreElements();)
    {
      Locale l = (Locale) e.nextElement();
      if (!includeDefault && l.equals(Locale.getDefault()))
        continue;
      // For each locale, the country variant is tried before the language-only one, and the first
      // existing file wins.
      if (l.getCountry().length() > 0)
      {
        File f = new File(file.getParentFile(), base + "_" + l.getLanguage() + "_" + l.getCountry() + ext);
        if (f.isFile())
          return f;
      }
      File f = new File(file.getParentFile(), base + "_" + l.getLanguage() + ext);
      if (f.isFile())
        return f;
    }
    return null;
  }

  // ---- body and parameters

  public int getContentLength()
  {
    return contentLength;
  }

  public String getContentType()
  {
    return contentType;
  }

  public String getCharacterEncoding()
  {
    if (characterEncoding == null && contentType != null)
    {
      int i = contentType.toLowerCase().indexOf("charset=");
      if (i >= 0)
        characterEncoding = contentType.substring(i + 8).replace("\"", "").split(";")[0].trim();
    }
    return characterEncoding;
  }

  public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
  {
    try
    {
      // Unknown or illegal names throw subclasses of IllegalArgumentException, which are reported
      // as UnsupportedEncodingException.
      Charset.forName(encoding);
    }
    catch (IllegalArgumentException e)
    {
      throw new UnsupportedEncodingException(encoding);
    }
    characterEncoding = encoding;
  }

  private String parameterEncoding()
  {
    String encoding = getCharacterEncoding();
    if (encoding == null && application != null)
      encoding = application.defaultCharSet;
    // Order: request charset, then the web-app's default, then ISO-8859-1.
    return encoding == null ? "ISO-8859-1" : encoding;
  }

  public ServletInputStream getInputStream() throws IOException
  {
    // The stream and the reader exclude each other; repeated calls of the same kind return the
    // same object.
    if (inputFetchStatus == 2)
      throw new IllegalStateException("getReader() was called before");
    inputFetchStatus = 1;
    if (servletIn == null)
      servletIn = new ServletInput();
    return servletIn;
  }

  public BufferedReader getReader() throws IOException
  {
    if (inputFetchStatus == 1)
      throw new IllegalStateException("getInputStream() was called before");
    if (servletInReader == null)
    {
      if (servletIn == null)
        servletIn = new ServletInput();
      // The reader wraps the same ServletInput, and its encoding is fixed at the first call.
      servletInReader = new BufferedReader(new InputStreamReader(servletIn, parameterEncoding()));
    }
    inputFetchStatus = 2;
    return servletInReader;
  }

  /** All parameters: the query string's, then those of a url-encoded form body. */
  public Map getParameterMap()
  {
    if (cachedParameters == null)
    {
      Map all = new HashMap();
      try
      {
        // The query is parsed lazily, and only when a web-app is set, since the parser comes from
        // it.
        if (parameters == null && queryString != null && application != null)
          parameters = application.getQueryParser().parse(queryString.toString(), parameterEncoding());
        if (parameters != null)
          all.putAll(parameters);
        // The form body is read only for a POST when neither stream nor reader has been handed
        // out. Reading it through getInputStream sets inputFetchStatus to 1, so a later getReader
        // throws.
        if (method == "POST" && inputFetchStatus == 0 && contentType != null
            && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))
        {
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          ServletInputStream s = getInputStream();
          byte[] buffer = new byte[2048];
          int n;
          while ((n = s.read(buffer)) > 0)
            body.write(buffer, 0, n);
          // Decoding the bytes as ISO-8859-1 keeps one char per byte, so the parser can then
          // decode escapes with the request's encoding.
          HttpQueryParser.addQueryParameters(all, body.toString("ISO-8859-1"), parameterEncoding());
        }
      }
      catch (IOException e)
      {
        // a body that cannot be read adds no parameters
      }
      // Cached even after a read failure, so the body is never read twice.
      cachedParameters = all;
    }
    return cachedParameters;
  }

  public String getParameter(String name)
  {
    String[] values = (String[]) getParameterMap().get(name);
    return values == null || values.length == 0 ? null : values[0];
  }

  public String[] getParameterValues(String name)
  {
    return (String[]) getParameterMap().get(name);
  }

  public Enumeration getParameterNames()
  {
    return Collections.enumeration(getParameterMap().keySet());
  }

  // ---- attributes

  public Object getAttribute(String name)
  {
    return attributes == null ? null : attributes.get(name);
  }

  public Enumeration getAttributeNames()
  {
    return Collections.enumeration(attributes == null ? Collections.EMPTY_SET : attributes.keySet());
  }

  public void setAttribute(String name, Object value)
  {
    // A null value removes the attribute instead of storing null.
    if (value == null)
    {
      removeAttribute(name);
      return;
    }
    if (attributes == null)
      attributes = new HashMap();
    attributes.put(name, value);
  }

  public void removeAttribute(String name)
  {
    if (attributes != null)
      attributes.remove(name);
  }

  // ---- dispatching

  public RequestDispatcher getRequestDispatcher(String path)
  {
    if (path == null || application == null)
      return null;
    // A relative path resolves against the directory of servlet path plus path info: "/app/list"
    // with "edit.jsp" gives "/app/edit.jsp".
    if (!path.startsWith("/"))
    {
      String current = getServletPath() + (getPathInfo() == null ? "" : getPathInfo());
      path = current.substring(0, current.lastIndexOf('/') + 1) + path;
    }
    return application.getRequestDispatcher(path);
  }

  public String getRealPath(String path)
  {
    return application == null ? null : application.getRealPath(path);
  }

  // ---- sessions

  private ByteString getRequestedSessionIdBytes()
  {
    // The cookie is consulted only when the path gave no id; with several JSESSIONID cookies the
    // last one wins.
    if (requestedSessionId == null)
    {
      Cookie[] c = getCookies();
      for (int i = 0; c != null && i < c.length; i++)
        if (c[i].getName().equals("JSESSIONID"))
          requestedSessionId = new ByteString(c[i].getValue());
    }
    return requestedSessionId;
  }

  public String getRequestedSessionId()
  {
    ByteString id = getRequestedSessionIdBytes();
    return id == null ? null : id.toString();
  }

  public boolean isRequestedSessionIdValid()
  {
    ByteString id = getRequestedSessionIdBytes();
    if (id == null || application == null)
      return false;
    DorbevelHttpSession s = application.getExistingSession(id);
    return s != null && s.isValid();
  }

  public boolean isRequestedSessionIdFromCookie()
  {
    // True only when an id exists and it did not come from the URL.
    return getRequestedSessionIdBytes() != null && !sessionIdFromURL;
  }

  public boolean isRequestedSessionIdFromURL()
  {
    return sessionIdFromURL;
  }

  public boolean isRequestedSessionIdFromUrl()
  {
    return sessionIdFromURL;
  }

  /** The session already joined by this request, without looking one up. */
  public HttpSession getCurrentSession()
  {
    return session;
  }

  public HttpSession getSession()
  {
    return getSession(true);
  }

  public HttpSession getSession(boolean create)
  {
    // A session already joined is reused while it stays valid.
    if (session != null && session.isValid())
      return session;
    session = null;
    if (application == null)
      return null;
    ByteString id = getRequestedSessionIdBytes();
    if (id != null)
    {
      DorbevelHttpSession s = application.getExistingSession(id);
      // An existing session is joined only if valid, not timed out at the cached clock time and
      // from a matching client network; joining calls startRequest.
      if (s != null && s.isValid() && !s.isTimedOut(HttpDateFormat.currentTimeLong) && hostMatches(s))
      {
        session = s;
        s.startRequest();
        return s;
      }
    }
    if (!create)
      return null;
    // createSession gets this request and its response; the session is then read back from the
    // field, and startRequest runs only if one was set.
    application.createSession(this, response, id, false);
    if (session != null)
      session.startRequest();
    return session;
  }

  /** With a session host mask, a session only serves clients from the network it was made on. */
  private boolean hostMatches(DorbevelHttpSession s)
  {
    int mask = application.sessionHostmask;
    if (mask == 0)
      return true;
    byte[] ip = socket.getInetAddress().getAddress();
    int address = (ip[0] << 24) + (ip[1] << 16 & 0xFF0000) + (ip[2] << 8 & 0x00FF00) + (ip[3] & 0x0000FF);
    return (address & mask) == (s.ip & mask);
  }

  // ---- security

  public boolean isAuthenticated()
  {
    return authenticated;
  }

  public void setAuthenticated(boolean authenticated)
  {
    this.authenticated = authenticated;
  }

  /**
   * The user of this request: the session's user, else the one the web-app's authenticator finds
   * in the request, else the anonymous user.
   */
  public User getUserPrincipalInternal()
  {
    if (remoteUser != null)
      return remoteUser;
    // Order: the cached user, the session's user, then the authenticator's, which is also stored
    // in the session, and last the anonymous user.
    DorbevelHttpSession s = (DorbevelHttpSession) getSession(false);
    if (s != null && s.user != null)
      remoteUser = s.user;
    else if (application != null && application.authenticator != null)
    {
      remoteUser = application.authenticator.getUser(this);
      if (remoteUser != null && s != null)
        s.setUser(remoteUser);
    }
    if (remoteUser == null && site != null)
      remoteUser = site.getApplicationServer().getAnonymousUser();
    return remoteUser;
  }

  private boolean isAnonymous(User user)
  {
    // No user, no site, or the server's anonymous user all count as no principal.
    return user == null || site == null || user.equals(site.getApplicationServer().getAnonymousUser());
  }

  public Principal getUserPrincipal()
  {
    User user = getUserPrincipalInternal();
    return isAnonymous(user) ? null : user;
  }

  public String getRemoteUser()
  {
    Principal user = getUserPrincipal();
    return user == null ? null : user.getName();
  }

  public String getAuthType()
  {
    // Null when nobody is logged in or the web-app has no authenticator.
    return getUserPrincipal() == null || application == null || application.authenticator == null
      ? null : application.authenticator.getAuthType();
  }

  public boolean isUserInRole(String role)
  {
    return application != null && application.isUserInRole(getUserPrincipalInternal(), role, this);
  }

  public InetAddress getInetAddress()
  {
    return socket.getInetAddress();
  }

  /**
   * The request body: bytes already in the input buffer first, then the socket, limited to the
   * content length, or read chunk by chunk where HTTP/1.1's chunked transfer coding sends it.
   * Reading past the body returns -1.
   */
  public class ServletInput extends ServletInputStream
  {
    /**
     * Set when the stream is created, after init has read the headers: remaining is the body
     * length, or the current chunk's size in chunked mode.
     */
    private int remaining = Math.max(contentLength, 0);
    private boolean chunked = contentLength < 0 && "chunked".equalsIgnoreCase(getHeader("transfer-encoding"));
    private boolean firstChunk = true;

    public int read() throws IOException
    {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      // When the body or current chunk is used up, chunked mode moves to the next chunk and
      // returns -1 after the last one.
      if (remaining <= 0 && (!chunked || !nextChunk()))
        return -1;
      // Never reads past the body or chunk, so bytes of the next request stay unread, and buffered
      // bytes are used before the stream.
      len = Math.min(len, remaining);
      int n;
      if (inputStartPos < inputEndPos)
      {
        n = Math.min(len, inputEndPos - inputStartPos);
        System.arraycopy(input, inputStartPos, b, off, n);
        inputStartPos += n;
      }
      else
      {
        n = in.read(b, off, len);
        // End of stream ends the body at once, chunked or not.
        if (n < 0)
        {
          remaining = 0;
          chunked = false;
          return -1;
        }
      }
      remaining -= n;
      return n;
    }

    public int available() throws IOException
    {
      return Math.min(remaining, inputEndPos - inputStartPos + in.available());
    }

    /** Reads the next chunk's size line; at the last (empty) chunk reads the trailer and answers false. */
    private boolean nextChunk() throws IOException
    {
      // The CR LF after the previous chunk's data comes before the next size line. The size is hex
      // and any extension after ';' is ignored, so "1a;x=y" gives 26.
      if (!firstChunk)
        readLine();
      firstChunk = false;
      String size = readLine();
      try
      {
        remaining = Integer.parseInt(size.split(";")[0].trim(), 16);
      }
      catch (NumberFormatException e)
      {
        throw new IOException("Bad chunk size: " + size);
      }
      if (remaining > 0)
        return true;
      // After the empty last chunk, trailer lines are read and dropped up to the blank line.
      while (readLine().length() > 0)
        ;
      chunked = false;
      return false;
    }

    private String readLine() throws IOException
    {
      StringBuilder line = new StringBuilder();
      // Takes buffered bytes first and then the stream, drops CR, and stops at LF or end of
      // stream.
      for (int c; (c = inputStartPos < inputEndPos ? input[inputStartPos++] & 0xff : in.read()) >= 0 && c != '\n';)
        if (c != '\r')
          line.append((char) c);
      return line.toString();
    }

    /**
     * Reads and drops the unread rest of the body, so the connection can carry the next request.
     */
    public void empty() throws IOException
    {
      byte[] skip = new byte[2048];
      // Draining leaves inputStartPos at the first byte after the body, where the next request
      // begins.
      while (read(skip, 0, skip.length) > 0)
        ;
    }
  }
}
