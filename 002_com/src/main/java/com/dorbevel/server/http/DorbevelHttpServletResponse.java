/*
 * Buffers a servlet's response body and writes the HTTP status line and header before the first
 * body bytes reach the client's connection. Header setters store their values in fields and a
 * name/value list, and commit turns them into header lines. The inner Output class holds the body:
 * it commits on the first flush or buffer overflow, then sends bytes directly, framed as chunks
 * when commit chose chunked encoding. A chaining handler makes commit skip the header, and the
 * body then goes to an in-memory stream instead of the socket. The calls run in this order for
 * each request: preset once, resetState, the servlet writes, then close; sendRedirect, sendError
 * and handleException each reset the buffer, write a page or forward, and close.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.http.deployment.ErrorPage;
import com.dorbevel.util.MarkupUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response to a DorbevelHttpServletRequest. The body is buffered (out) until the buffer
 * fills or the response is closed; the header goes out first, built from the prepared header
 * lines (lastModifiedHeader, contentLengthHeader, ...) and the set headers. A body of unknown
 * length goes out chunked on an HTTP/1.1 keep-alive connection, otherwise the connection closes
 * after it. Response objects are reused across the requests of a connection (see resetState).
 */
public class DorbevelHttpServletResponse implements HttpServletResponse
{
  /**
   * Ends each header line and the header block, and frames chunk sizes and chunk data.
   */
  private static final byte[] CRLF = {'\r', '\n'};

  /**
   * Read by commit, setContentType and the error methods for the protocol, headers, site and
   * application, so it must be set before any of them run.
   */
  public DorbevelHttpServletRequest request;
  /**
   * One Output per response object, reused across requests; getOutputStream returns it and the
   * writer wraps it.
   */
  public Output out = new Output();
  public PrintWriter writer;
  /** 0 nothing handed out, 1 the output stream, 2 the writer. */
  public int outputFetchStatus;

  /** 0 until set; written as 200. */
  public int status;
  private String statusMessage;
  public String contentType;
  private String characterEncoding;
  private Locale locale;
  /** The body length when known, else -1. */
  public int contentLength = -1;
  /**
   * A complete prepared header line; when set, commit writes it instead of building one from
   * contentLength, and it also keeps the body from being chunked.
   */
  public byte[] contentLengthHeader;
  public byte[] lastModifiedHeader;
  public long lastModified = -1;
  public byte[] eTagHeader;
  public byte[] expiresHeader;
  /**
   * commit writes prefix, value, the application's cookie suffix and, on secure requests, the
   * secure attribute as one raw header line, but only when the value and the application are
   * non-null.
   */
  public byte[] sessionCookiePrefix;
  public byte[] sessionCookieValue;
  /**
   * A flat list that alternates names and values: a name at index i, its value at i+1. addHeader
   * allows duplicate names.
   */
  private final List headers = new ArrayList();

  /**
   * Set by commit; once true, header and status setters are ignored, and reset, resetBuffer and
   * sendRedirect throw.
   */
  public boolean committed;
  /**
   * Decided in commit from the site setting and the request's protocol and Connection header.
   */
  public boolean keepAlive;
  /**
   * Decided in commit; send adds chunk framing only while writing to the socket.
   */
  private boolean chunked;
  public boolean isLoginOrErrorPage;
  /** The servlet that gets this response's output as its input (servlet chaining). */
  public ServletInstanceInfo chainingHandler;

  /**
   * Must be called before the first commit, because flushBuffer falls back to socketOut when no
   * other target is set.
   */
  public void preset(OutputStream socketOut)
  {
    out.socketOut = socketOut;
  }

  /**
   * Clears the state of the last response for the next request of the connection.
   */
  public void resetState()
  {
    // Output.reset clears counters and the target but keeps the buffer and socketOut.
    out.reset(this);
    writer = null;
    outputFetchStatus = 0;
    status = 0;
    statusMessage = null;
    contentType = null;
    characterEncoding = null;
    locale = null;
    contentLength = -1;
    contentLengthHeader = null;
    lastModifiedHeader = null;
    lastModified = -1;
    eTagHeader = null;
    expiresHeader = null;
    sessionCookiePrefix = null;
    sessionCookieValue = null;
    headers.clear();
    committed = false;
    chunked = false;
    isLoginOrErrorPage = false;
    chainingHandler = null;
  }

  public void resetPrintWriter()
  {
    writer = null;
  }

  // ---- headers

  private int indexOfHeader(String name)
  {
    // Steps by two so only names are compared; the match ignores case and returns the first pair's
    // index.
    for (int i = 0; i < headers.size(); i += 2)
      if (((String) headers.get(i)).equalsIgnoreCase(name))
        return i;
    return -1;
  }

  public boolean containsHeader(String name)
  {
    return indexOfHeader(name) >= 0;
  }

  public void setHeader(String name, String value)
  {
    if (committed)
      return;
    // Content-Type and Content-Length go to their own fields so that commit writes each of them
    // once; they never enter the headers list.
    if (name.equalsIgnoreCase("Content-Type"))
    {
      setContentType(value);
      return;
    }
    if (name.equalsIgnoreCase("Content-Length"))
    {
      // A non-numeric value throws NumberFormatException.
      setContentLength(Integer.parseInt(value.trim()));
      return;
    }
    int i;
    // Removes every pair with this name; both removes use the same index because the list shifts
    // left after the name is removed, putting the value at i.
    while ((i = indexOfHeader(name)) >= 0)
    {
      headers.remove(i);
      headers.remove(i);
    }
    // A null value only deletes the existing pairs.
    if (value != null)
      addHeader(name, value);
  }

  public void addHeader(String name, String value)
  {
    if (committed)
      return;
    headers.add(name);
    headers.add(value);
  }

  public void setIntHeader(String name, int value)
  {
    setHeader(name, String.valueOf(value));
  }

  public void addIntHeader(String name, int value)
  {
    addHeader(name, String.valueOf(value));
  }

  public void setDateHeader(String name, long date)
  {
    setHeader(name, HttpDateFormat.format(date));
  }

  public void addDateHeader(String name, long date)
  {
    addHeader(name, HttpDateFormat.format(date));
  }

  public void addCookie(Cookie cookie)
  {
    // A null cookie value becomes empty; Version and Comment are written only for version 1 and
    // above.
    StringBuffer b = new StringBuffer(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
    if (cookie.getVersion() > 0)
      b.append("; Version=").append(cookie.getVersion());
    if (cookie.getComment() != null && cookie.getVersion() > 0)
      b.append("; Comment=\"").append(cookie.getComment()).append('"');
    if (cookie.getDomain() != null)
      b.append("; Domain=").append(cookie.getDomain());
    // A negative max age writes neither attribute, which makes a session cookie. Otherwise Expires
    // is always written, for example max age 3600 gives now plus 3,600,000 ms; the long multiply
    // keeps large ages from overflowing int.
    if (cookie.getMaxAge() >= 0)
    {
      if (cookie.getVersion() > 0)
        b.append("; Max-Age=").append(cookie.getMaxAge());
      b.append("; Expires=").append(HttpDateFormat.format3(System.currentTimeMillis() + cookie.getMaxAge() * 1000L));
    }
    if (cookie.getPath() != null)
      b.append("; Path=").append(cookie.getPath());
    if (cookie.getSecure())
      b.append("; Secure");
    addHeader("Set-Cookie", b.toString());
  }

  public void setStatus(int status)
  {
    if (!committed)
      this.status = status;
  }

  public void setStatus(int status, String message)
  {
    setStatus(status);
    statusMessage = message;
  }

  public void setContentLength(int length)
  {
    if (committed)
      return;
    // Clears any prepared header line so that commit builds one from this number.
    contentLength = length;
    contentLengthHeader = null;
  }

  /**
   * Also picks the servlet chained to this content type, if the web-app names one; its output
   * then goes to that servlet instead of the client.
   */
  public void setContentType(String type)
  {
    if (committed || type == null)
      return;
    // The charset search ignores case. Once the writer is taken, the parameter is stripped, for
    // example "text/html; charset=UTF-8" becomes "text/html". Otherwise the charset value is
    // taken, unquoted and cut at the next ';', so `text/html; charset="UTF-8"; x=y` gives UTF-8.
    int i = type.toLowerCase().indexOf("charset=");
    // once the writer is taken, it keeps its charset, and so does the header
    if (i >= 0 && outputFetchStatus == 2)
      type = type.substring(0, i).replaceFirst("[;\\s]+$", "");
    else if (i >= 0)
      characterEncoding = type.substring(i + 8).replace("\"", "").split(";")[0].trim();
    contentType = type;
    // The request must be non-null here.
    HttpApplication application = request.application;
    if (application != null && application.chainingHandlers != null)
    {
      // The lookup key is the media type without parameters, for example "text/html" for
      // "text/html; charset=UTF-8".
      Object name = application.chainingHandlers.get(type.split(";")[0].trim());
      if (name != null)
      {
        try
        {
          chainingHandler = application.findServlet((com.dorbevel.util.ByteString) name);
        }
        catch (ServletException e)
        {
          application.log("Error loading chained servlet " + name, e);
        }
        // Gives the body a buffer target, so flushBuffer does not fall back to the socket and the
        // output can go to the chained servlet.
        if (chainingHandler != null)
          out.out = new ByteArrayOutputStream();
      }
    }
  }

  public String getContentType()
  {
    return contentType;
  }

  public String getCharacterEncoding()
  {
    // Falls back first to the explicit encoding, then to the application's default, then to the
    // server-wide default.
    if (characterEncoding != null)
      return characterEncoding;
    HttpApplication application = request == null ? null : request.application;
    return application != null && application.defaultCharSet != null ? application.defaultCharSet : HttpApplication.DEFAULT_CHARSET_ENCODING;
  }

  public void setCharacterEncoding(String encoding)
  {
    // Ignored once the writer exists, because its encoder was already built with the old charset.
    if (!committed && outputFetchStatus != 2)
      characterEncoding = encoding;
  }

  public void setLocale(Locale locale)
  {
    this.locale = locale;
    // The locale is stored even after commit, but the header is set only before it. For example,
    // en_US becomes en-US.
    if (!committed)
      setHeader("Content-Language", locale.toString().replace('_', '-'));
  }

  public Locale getLocale()
  {
    return locale != null ? locale : Locale.getDefault();
  }

  // ---- body

  public ServletOutputStream getOutputStream()
  {
    // The stream and the writer exclude each other, but either may be fetched again.
    if (outputFetchStatus == 2)
      throw new IllegalStateException("getWriter() was called before");
    outputFetchStatus = 1;
    return out;
  }

  public PrintWriter getWriter() throws UnsupportedEncodingException
  {
    if (outputFetchStatus == 1)
      throw new IllegalStateException("getOutputStream() was called before");
    // The writer is built once per request, with the encoding fixed at creation. Autoflush is off,
    // so text reaches out only on a flush.
    if (writer == null)
    {
      String encoding = getCharacterEncoding();
      // Checked up front so an unknown charset surfaces as UnsupportedEncodingException.
      if (!Charset.isSupported(encoding))
        throw new UnsupportedEncodingException(encoding);
      writer = new PrintWriter(new OutputStreamWriter(out, encoding), false);
    }
    outputFetchStatus = 2;
    return writer;
  }

  public void setBufferSize(int size)
  {
    // Allowed only before anything has been buffered. The array is at least 256 bytes, so a size
    // of 100 gives a 256-byte buffer, and getBufferSize reports the array length.
    if (out.contentLength > 0 || committed)
      throw new IllegalStateException("Content was written already");
    out.buffer = new byte[Math.max(size, 256)];
    out.bufferLength = size;
  }

  public int getBufferSize()
  {
    return out.buffer.length;
  }

  public void flushBuffer() throws IOException
  {
    // The writer is flushed first so that its encoded characters are in out before out is flushed.
    if (writer != null)
      writer.flush();
    out.flush();
  }

  public void resetBuffer()
  {
    if (committed)
      throw new IllegalStateException("Response already committed");
    // Discards only the buffered bytes; headers and bytesWritten stay. Dropping the writer lets
    // the servlet choose the stream or the writer again.
    out.contentLength = 0;
    writer = null;
    outputFetchStatus = 0;
  }

  public void reset()
  {
    if (committed)
      throw new IllegalStateException("Response already committed");
    // Keeps connection-level state (socket, session cookie, chain) and clears the rest. The chain
    // needs a fresh buffer because out.reset set out.out to null.
    ServletInstanceInfo chain = chainingHandler;
    byte[] cookiePrefix = sessionCookiePrefix;
    byte[] cookieValue = sessionCookieValue;
    OutputStream socketOut = out.socketOut;
    resetState();
    out.socketOut = socketOut;
    sessionCookiePrefix = cookiePrefix;
    sessionCookieValue = cookieValue;
    chainingHandler = chain;
    if (chain != null)
      out.out = new ByteArrayOutputStream();
  }

  public boolean isCommitted()
  {
    return committed;
  }

  /**
   * Finishes the response: flushes the writer and sends what is left, so the connection can carry
   * the next request.
   */
  public void close() throws IOException
  {
    // the writer's flush must not commit a body of still unknown length
    out.finishing = true;
    if (writer != null)
      writer.flush();
    // closeFinally runs only once per request.
    if (!out.closed)
      out.closeFinally();
  }

  // ---- errors and redirects

  public void sendRedirect(String location) throws IOException
  {
    if (committed)
      throw new IllegalStateException("Response already committed");
    if (location.indexOf("://") < 0)
    {
      if (!location.startsWith("/"))
      {
        String uri = request.getRequestURI();
        location = uri.substring(0, uri.lastIndexOf('/') + 1) + location;
      }
      StringBuffer url = request.getRequestURL();
      location = url.substring(0, url.indexOf("/", url.indexOf("://") + 3)) + location;
    }
    resetBuffer();
    status = SC_FOUND;
    setHeader("Location", location);
    setContentType("text/html");
    // The location is escaped in the body. The length is known, so the body never goes out
    // chunked.
    byte[] body = ("<HTML><BODY>This document has moved <A HREF=\"" + escapeHTML(location) + "\">here</A></BODY></HTML>").getBytes("ISO-8859-1");
    setContentLength(body.length);
    out.write(body);
    // After close, further writes by the servlet are dropped.
    close();
  }

  public void sendError(int code) throws IOException
  {
    sendError(code, null);
  }

  /**
   * Sends the web-app's error page for code, or a short HTML page naming it, and ends the
   * response.
   */
  public void sendError(int code, String message) throws IOException
  {
    // Once committed, it does nothing: no error page and no exception.
    if (committed)
      return;
    resetBuffer();
    status = code;
    statusMessage = message;
    HttpApplication application = request.application;
    // errorPage is indexed by status code; codes past its end, and null entries, have no page.
    String location = application == null || application.errorPage == null || code >= application.errorPage.length
      ? null : application.errorPage[code];
    // isLoginOrErrorPage stops an error page from forwarding to an error page again. If no
    // dispatcher is found, the built-in page below is written.
    if (location != null && !isLoginOrErrorPage && forwardToErrorPage(location, code, message, null))
    {
      close();
      return;
    }
    // Clears the length and the prepared header lines so they do not describe the error page; the
    // headers list is kept.
    contentLength = -1;
    contentLengthHeader = null;
    lastModifiedHeader = null;
    eTagHeader = null;
    expiresHeader = null;
    setContentType("text/html");
    // For example, 404 gives "404 Not Found"; the message is escaped before it goes into the body.
    String title = code + " " + reason(code);
    byte[] body = ("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY><H1>" + title + "</H1>"
                   + (message == null ? "" : escapeHTML(message)) + "</BODY></HTML>").getBytes("ISO-8859-1");
    setContentLength(body.length);
    out.write(body);
    // the error ends the response
    close();
  }

  private boolean forwardToErrorPage(String location, int code, String message, Throwable t) throws IOException
  {
    // A null return tells the caller to write the built-in page.
    RequestDispatcher dispatcher = request.application.getRequestDispatcher(location);
    if (dispatcher == null)
      return false;
    // Sets the standard servlet error attributes for the error page before forwarding.
    request.setAttribute("javax.servlet.error.status_code", Integer.valueOf(code));
    request.setAttribute("javax.servlet.error.message", message);
    request.setAttribute("javax.servlet.error.request_uri", request.getRequestURI());
    if (t != null)
    {
      request.setAttribute("javax.servlet.error.exception", t);
      request.setAttribute("javax.servlet.error.exception_type", t.getClass());
    }
    // Marks the response so that a failure inside the error page produces the built-in page
    // instead.
    isLoginOrErrorPage = true;
    status = code;
    try
    {
      dispatcher.forward(request, this);
    }
    catch (ServletException e)
    {
      // A ServletException from the page is only logged, and the method still reports the request
      // as handled; an IOException propagates.
      request.application.log("Error in error page " + location, e);
    }
    return true;
  }

  public void handleException(ServletException e, DorbevelHttpServletRequest request) throws IOException
  {
    // Passes on the root cause when there is one, else the exception itself.
    handleException(e.getRootCause() != null ? e.getRootCause() : e);
  }

  /**
   * Answers a request whose servlet failed: a client that went away is left alone, otherwise the
   * web-app's error page for the exception type is sent, or a 500 page.
   */
  public void handleException(Throwable t) throws IOException
  {
    // Unwraps nested ServletExceptions, so
    // ServletException(ServletException(NullPointerException)) becomes the NullPointerException.
    while (t instanceof ServletException && ((ServletException) t).getRootCause() != null)
      t = ((ServletException) t).getRootCause();
    // HttpIOException wraps failures writing to the client connection; it is rethrown instead of
    // producing an error page.
    if (t instanceof HttpIOException)
      throw (HttpIOException) t;
    HttpApplication application = request.application;
    if (application != null)
      application.log("Error in servlet for " + request.getRequestURI(), t);
    // After commit, logging is all that can happen.
    if (committed)
      return;
    if (application != null && application.exceptionPages != null && !isLoginOrErrorPage)
    {
      // Walks from the exception's class up through its superclasses, matching by fully qualified
      // name, so the most specific class with an entry wins; for example, a FileNotFoundException
      // uses a java.io.IOException page if it has none of its own.
      for (Class c = t.getClass(); c != null; c = c.getSuperclass())
        for (int i = 0; i < application.exceptionPages.size(); i++)
        {
          ErrorPage page = (ErrorPage) application.exceptionPages.get(i);
          if (c.getName().equals(page.getExceptionType())
              && forwardToErrorPage(page.getLocation(), SC_INTERNAL_SERVER_ERROR, t.getMessage(), t))
            return;
        }
    }
    String detail = String.valueOf(t);
    // In development mode the full stack trace goes into the page; sendError escapes it.
    if (application != null && application.development)
    {
      StringWriter trace = new StringWriter();
      t.printStackTrace(new PrintWriter(trace));
      detail = trace.toString();
    }
    sendError(SC_INTERNAL_SERVER_ERROR, "Servlet error: " + detail);
  }

  public static String markupEncode(String text)
  {
    return text == null ? "" : MarkupUtils.encode(text);
  }

  public static String escapeHTML(String text)
  {
    return markupEncode(text);
  }

  public String encodeURL(String url)
  {
    DorbevelHttpSession session = request.session;
    HttpApplication application = request.application;
    // Leaves the URL unchanged when there is no valid session or application, when the id came
    // from a cookie, when auto-encoding is off, or for absolute URLs when absolute encoding is
    // off.
    if (session == null || !session.isValid() || application == null || request.isRequestedSessionIdFromCookie()
        || !application.config.getAutoEncodeSessionURLs()
        || (url.indexOf("://") >= 0 && !application.config.getAutoEncodeAbsoluteSessionURLs()))
      return url;
    // Inserts the id before the query, or else before the fragment, so "/a/b?x=1" becomes
    // "/a/b;jsessionid=ID?x=1".
    int q = url.indexOf('?');
    int h = url.indexOf('#');
    int at = q >= 0 ? q : (h >= 0 ? h : url.length());
    return url.substring(0, at) + ";jsessionid=" + session.getId() + url.substring(at);
  }

  public String encodeRedirectURL(String url)
  {
    return encodeURL(url);
  }

  public String encodeUrl(String url)
  {
    return encodeURL(url);
  }

  public String encodeRedirectUrl(String url)
  {
    return encodeURL(url);
  }

  /**
   * Unlisted codes get "OK" below 400 and "Error" otherwise, so 202 gives "OK" and 418 gives
   * "Error".
   */
  static String reason(int code)
  {
    switch (code)
    {
      case 200: return "OK";
      case 201: return "Created";
      case 204: return "No Content";
      case 206: return "Partial Content";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 304: return "Not Modified";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 412: return "Precondition Failed";
      case 413: return "Request Entity Too Large";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      case 503: return "Service Unavailable";
      case 505: return "HTTP Version Not Supported";
      default: return code < 400 ? "OK" : "Error";
    }
  }

  /**
   * Writes the status line and headers; decides between Content-Length, chunked and close.
   */
  void commit(boolean complete) throws IOException
  {
    // Set first so that flushBuffer never commits twice; a chained response writes no header
    // because its output goes to another servlet.
    committed = true;
    if (chainingHandler != null)
      return;
    int code = status == 0 ? 200 : status;
    String protocol = request.getProtocol();
    boolean http11 = "HTTP/1.1".equals(protocol);
    String connection = request.getHeader("connection");
    // HTTP/1.1 keeps the connection unless the client sends Connection: close, and HTTP/1.0 keeps
    // it only with an explicit keep-alive. Both need a site that allows it; a null site means
    // close.
    keepAlive = request.site != null && request.site.useKeepAlives
      && (http11 ? !"close".equalsIgnoreCase(connection) : "keep-alive".equalsIgnoreCase(connection));
    // 1xx, 204 and 304 carry no body, so they get no Content-Type or Content-Length.
    boolean noBody = code == 204 || code == 304 || code < 200;
    // When called from closeFinally, the whole remaining body is in the buffer and nothing has
    // been sent yet, so its byte count becomes the length.
    if (complete && contentLength < 0 && contentLengthHeader == null && !noBody)
      contentLength = out.contentLength;
    chunked = false;
    // With the length still unknown, the body is chunked on an HTTP/1.1 keep-alive non-AJP
    // connection. Otherwise closing the connection marks the end of the body.
    if (contentLength < 0 && contentLengthHeader == null && !noBody)
    {
      if (http11 && keepAlive && !request.AJPRequest)
        chunked = true;
      else
        keepAlive = false;
    }
    ByteArrayOutputStream h = new ByteArrayOutputStream(512);
    // A custom message is used only for codes below 400 and only without a newline; setStatus(404,
    // "gone") still gives "404 Not Found".
    line(h, (http11 ? "HTTP/1.1 " : "HTTP/1.0 ") + code + " " + (statusMessage != null && statusMessage.indexOf('\n') < 0 && code < 400 ? statusMessage : reason(code)));
    line(h, "Date: " + HttpDateFormat.format(System.currentTimeMillis()));
    if (contentType != null && !noBody)
    {
      String type = contentType;
      // For writer output of a text type with no charset, the getCharacterEncoding value is
      // appended so the client decodes the body as the writer encoded it.
      if (outputFetchStatus == 2 && type.startsWith("text/") && type.toLowerCase().indexOf("charset=") < 0)
        type += "; charset=" + getCharacterEncoding();
      line(h, "Content-Type: " + type);
    }
    if (contentLengthHeader != null)
      line(h, contentLengthHeader);
    else if (contentLength >= 0 && !noBody)
      line(h, "Content-Length: " + contentLength);
    if (chunked)
      line(h, "Transfer-Encoding: chunked");
    if (lastModifiedHeader != null)
      line(h, lastModifiedHeader);
    if (eTagHeader != null)
      line(h, eTagHeader);
    if (expiresHeader != null)
      line(h, expiresHeader);
    if (sessionCookieValue != null && request.application != null)
    {
      h.write(sessionCookiePrefix);
      h.write(sessionCookieValue);
      h.write(request.application.getSessionCookieSuffix());
      if (request.isSecure())
        h.write(HttpApplication.SECURE_COOKIE_ATTRIBUTE);
      h.write(CRLF);
    }
    for (int i = 0; i < headers.size(); i += 2)
      line(h, headers.get(i) + ": " + headers.get(i + 1));
    // HTTP/1.1 keep-alive needs no header, and line skips the empty string; HTTP/1.0 keep-alive
    // states it explicitly.
    line(h, keepAlive ? (http11 ? "" : "Connection: Keep-Alive") : "Connection: close");
    h.write(CRLF);
    // The header goes straight to the socket, bypassing the body buffer and chunk framing.
    out.write(h.toByteArray(), out.socketOut);
  }

  private static void line(ByteArrayOutputStream h, String s) throws IOException
  {
    if (s.length() > 0)
      line(h, s.getBytes("ISO-8859-1"));
  }

  private static void line(ByteArrayOutputStream h, byte[] b) throws IOException
  {
    h.write(b);
    h.write(CRLF);
  }

  /**
   * The body: bytesWritten counts what the servlet wrote, contentLength what is buffered, and out
   * is where the body goes once started (the client's connection, or a buffer when chained),
   * null before.
   */
  public class Output extends ServletOutputStream
  {
    /**
     * Set by preset and kept through reset.
     */
    OutputStream socketOut;
    public OutputStream out;
    /**
     * Capacity is buffer.length; setBufferSize replaces the array.
     */
    byte[] buffer = new byte[2048];
    public int bufferLength = 2048;
    public int contentLength;
    public int bytesWritten;
    public boolean closed;
    boolean finishing;

    public void reset(DorbevelHttpServletResponse response)
    {
      out = null;
      finishing = false;
      contentLength = 0;
      bytesWritten = 0;
      closed = false;
    }

    public void write(int b) throws IOException
    {
      write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
      // what is written after the response ended (after sendError, say) is dropped
      if (closed)
        return;
      bytesWritten += len;
      // For example, with a 2048-byte buffer holding 2000 bytes, writing 100 flushes the 2000
      // (committing first) and sends the 100 directly, and later small writes are buffered again.
      if (contentLength + len <= buffer.length)
      {
        System.arraycopy(b, off, buffer, contentLength, len);
        contentLength += len;
        return;
      }
      flushBuffer(false);
      send(b, off, len);
    }

    /**
     * Used for the header only; IOException is wrapped as HttpIOException, as it is for body
     * writes.
     */
    void write(byte[] b, OutputStream to) throws IOException
    {
      try
      {
        to.write(b);
      }
      catch (IOException e)
      {
        throw new HttpIOException(e);
      }
    }

    /**
     * The first flush commits. The target is the socket unless a chain buffer was set, and the
     * buffer is empty afterwards.
     */
    private void flushBuffer(boolean complete) throws IOException
    {
      if (!committed)
        commit(complete);
      if (out == null)
        out = socketOut;
      if (contentLength > 0)
        send(buffer, 0, contentLength);
      contentLength = 0;
    }

    private void send(byte[] b, int off, int len) throws IOException
    {
      // HEAD, 204 and 304 responses drop the body but still send the header. Skipping zero lengths
      // also keeps an empty "0" chunk from ending a chunked body early.
      if (len == 0 || request.method == "HEAD" || status == 304 || status == 204)
        return;
      try
      {
        // Only the socket gets chunk framing: 300 bytes become "12c\r\n", the bytes, then CRLF; a
        // chain buffer gets the raw bytes.
        if (chunked && out == socketOut)
        {
          out.write((Integer.toHexString(len) + "\r\n").getBytes("ISO-8859-1"));
          out.write(b, off, len);
          out.write(CRLF);
        }
        else
          out.write(b, off, len);
      }
      catch (IOException e)
      {
        throw new HttpIOException(e);
      }
    }

    public void flush() throws IOException
    {
      // finishing keeps the writer's flush in close from committing before closeFinally.
      if (closed || finishing)
        return;
      flushBuffer(false);
      try
      {
        out.flush();
      }
      catch (IOException e)
      {
        throw new HttpIOException(e);
      }
    }

    /** The servlet's close does not end the response; the server closes it after the servlet. */
    public void close() throws IOException
    {
      flush();
    }

    /**
     * Sends the rest of the body and ends it; with chunked encoding the last chunk goes out.
     */
    public void closeFinally() throws IOException
    {
      if (closed)
        return;
      // complete=true lets commit use the buffered length; closed is set afterwards, so later
      // writes are dropped.
      flushBuffer(true);
      closed = true;
      try
      {
        // The zero-length chunk and empty trailer end a chunked body.
        if (chunked && out == socketOut && request.method != "HEAD")
          out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
        out.flush();
      }
      catch (IOException e)
      {
        throw new HttpIOException(e);
      }
    }
  }
}
