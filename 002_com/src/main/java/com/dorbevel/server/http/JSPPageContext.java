/*
 * Runs a compiled JSP page against one request: attributes in the page, request, session and
 * application scopes, the page's out, the tag bodies its tags push, and reflective bean property
 * access. Page scope lives in this object's own map, while the other three scopes go to the
 * request, the session and the servlet context. initialize must be called before any other
 * instance method, and release clears the per-request state so the object can be initialized
 * again. out starts as a Body that writes straight to the response writer; pushBody and popBody
 * stack buffered Bodies on top of it, each linked to the writer it encloses. The static bean
 * methods need no context and work through Introspector property descriptors.
 */
package com.dorbevel.server.http;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The page context of a JSP page compiled by JSPPage: the page's attributes in the four scopes,
 * its out (written straight to the response) and the bodies its tags push; bean properties are
 * set and read here for jsp:setProperty, jsp:getProperty and tag attributes.
 */
public class JSPPageContext extends PageContext
{
  /**
   * Names in the order of the scope constants 1 to 4, so a name's index plus one is its constant.
   */
  private static final String[] SCOPES = {"page", "request", "session", "application"};

  private Servlet servlet;
  private ServletRequest request;
  private ServletResponse response;
  private HttpSession session;
  private String errorPageURL;
  private JspWriter out;
  /**
   * Holds only page-scope attributes.
   */
  private final Map attributes = new HashMap();

  public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
                         boolean needsSession, int bufferSize, boolean autoFlush) throws IOException
  {
    this.servlet = servlet;
    this.request = request;
    this.response = response;
    this.errorPageURL = errorPageURL;
    // A session is created only when the page needs one; with none, session-scope calls throw and
    // the scope searches skip that scope.
    this.session = needsSession ? ((HttpServletRequest) request).getSession(true) : null;
    // The root out has no enclosing writer, and its target is the response writer, so page output
    // is unbuffered.
    this.out = new Body(null, response.getWriter());
  }

  public void release()
  {
    servlet = null;
    request = null;
    response = null;
    session = null;
    out = null;
    // errorPageURL is left as it is, and the next initialize overwrites it.
    attributes.clear();
  }

  /** The scope constant of a jsp:useBean scope name (page when none). */
  public static int scope(String name)
  {
    // For example, "session" is at index 2 and gives 3, SESSION_SCOPE; a name not in SCOPES gives
    // -1 + 1 = 0.
    return name == null ? PAGE_SCOPE : java.util.Arrays.asList(SCOPES).indexOf(name) + 1;
  }

  public void setAttribute(String name, Object value)
  {
    setAttribute(name, value, PAGE_SCOPE);
  }

  public void setAttribute(String name, Object value, int scope)
  {
    // A null value removes the attribute instead of storing null.
    if (value == null)
      removeAttribute(name, scope);
    else if (scope == PAGE_SCOPE)
      attributes.put(name, value);
    else if (scope == REQUEST_SCOPE)
      request.setAttribute(name, value);
    else if (scope == SESSION_SCOPE)
      getSessionForScope().setAttribute(name, value);
    else
      getServletContext().setAttribute(name, value);
  }

  public Object getAttribute(String name)
  {
    return attributes.get(name);
  }

  public Object getAttribute(String name, int scope)
  {
    if (scope == PAGE_SCOPE)
      return attributes.get(name);
    if (scope == REQUEST_SCOPE)
      return request.getAttribute(name);
    if (scope == SESSION_SCOPE)
      return getSessionForScope().getAttribute(name);
    return getServletContext().getAttribute(name);
  }

  public Object findAttribute(String name)
  {
    // A result of 0 from getAttributesScope means the name is in no scope.
    int scope = getAttributesScope(name);
    return scope == 0 ? null : getAttribute(name, scope);
  }

  public void removeAttribute(String name)
  {
    // Session scope is skipped without a session, because getSessionForScope would throw there.
    for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++)
      if (scope != SESSION_SCOPE || session != null)
        removeAttribute(name, scope);
  }

  public void removeAttribute(String name, int scope)
  {
    if (scope == PAGE_SCOPE)
      attributes.remove(name);
    else if (scope == REQUEST_SCOPE)
      request.removeAttribute(name);
    else if (scope == SESSION_SCOPE)
      getSessionForScope().removeAttribute(name);
    else
      getServletContext().removeAttribute(name);
  }

  public int getAttributesScope(String name)
  {
    // Searches from the narrowest scope outward: a name set in both request and application gives
    // 2, REQUEST_SCOPE.
    for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++)
      if ((scope != SESSION_SCOPE || session != null) && getAttribute(name, scope) != null)
        return scope;
    return 0;
  }

  public Enumeration getAttributeNamesInScope(int scope)
  {
    if (scope == PAGE_SCOPE)
      return Collections.enumeration(attributes.keySet());
    if (scope == REQUEST_SCOPE)
      return request.getAttributeNames();
    if (scope == SESSION_SCOPE)
      return getSessionForScope().getAttributeNames();
    return getServletContext().getAttributeNames();
  }

  private HttpSession getSessionForScope()
  {
    if (session == null)
      throw new IllegalStateException("The page has no session");
    return session;
  }

  public JspWriter getOut()
  {
    return out;
  }

  /** Makes a new body the page's out until popBody. */
  public BodyContent pushBody()
  {
    // The new body encloses the current out and has no target, so it buffers everything written to
    // it.
    Body body = new Body(out, null);
    out = body;
    return body;
  }

  public JspWriter popBody()
  {
    // Must pair with an earlier pushBody. The cast fails for any out that is not a Body, and
    // popping the root out leaves out null.
    out = ((Body) out).getEnclosingWriter();
    return out;
  }

  public ExpressionEvaluator getExpressionEvaluator()
  {
    throw new UnsupportedOperationException("JSP pages have no expression language");
  }

  public VariableResolver getVariableResolver()
  {
    throw new UnsupportedOperationException("JSP pages have no expression language");
  }

  public HttpSession getSession()
  {
    return session;
  }

  public Object getPage()
  {
    return servlet;
  }

  public ServletRequest getRequest()
  {
    return request;
  }

  public ServletResponse getResponse()
  {
    return response;
  }

  public Exception getException()
  {
    // handlePageException stores the exception under this attribute before it forwards to the
    // error page.
    Object e = request.getAttribute("javax.servlet.error.exception");
    return e instanceof Exception ? (Exception) e : null;
  }

  public ServletConfig getServletConfig()
  {
    return servlet.getServletConfig();
  }

  public ServletContext getServletContext()
  {
    return servlet.getServletConfig().getServletContext();
  }

  public void forward(String path) throws ServletException, IOException
  {
    request.getRequestDispatcher(path).forward(request, response);
  }

  public void include(String path) throws ServletException, IOException
  {
    include(path, true);
  }

  /** Includes path into out: a tag's body (which cannot be flushed) takes the included output. */
  public void include(String path, boolean flush) throws ServletException, IOException
  {
    ServletResponse into = response;
    // When out is a tag body (no target), the included resource's writer is redirected into that
    // body so its output stays inside the tag. The page's out is unbuffered, so flushing it before
    // including straight into the response only flushes the response writer.
    if (((Body) out).target == null)
      into = new HttpServletResponseWrapper((HttpServletResponse) response)
      {
        public PrintWriter getWriter()
        {
          return new PrintWriter(out);
        }
      };
    else if (flush)
      out.flush();
    request.getRequestDispatcher(path).include(request, into);
  }

  public void handlePageException(Exception e) throws ServletException, IOException
  {
    handlePageException((Throwable) e);
  }

  /** Forwards to the page's error page, or throws e on (as a ServletException where the page may not throw it). */
  public void handlePageException(Throwable e) throws ServletException, IOException
  {
    // Without an error page, IOException and unchecked throwables are rethrown as they are;
    // anything else is wrapped in a ServletException unless it already is one.
    if (errorPageURL == null)
    {
      if (e instanceof IOException)
        throw (IOException) e;
      if (e instanceof RuntimeException)
        throw (RuntimeException) e;
      if (e instanceof Error)
        throw (Error) e;
      throw e instanceof ServletException ? (ServletException) e : new ServletException(e.getMessage(), e);
    }
    // The forwarded page reads the exception back through getException.
    request.setAttribute("javax.servlet.error.exception", e);
    forward(errorPageURL);
  }

  /** Sets the property of bean to value, a string converted to the property's type; a null value sets nothing. */
  public static void setProperty(Object bean, String property, Object value) throws JspException
  {
    // A null value leaves the property untouched, so absent values keep the bean's default.
    if (value == null)
      return;
    try
    {
      PropertyDescriptor d = descriptor(bean, property);
      // A primitive property type is replaced by its wrapper: int becomes Integer, and the string
      // "42" goes through Integer.valueOf to 42, which invoke unboxes. A char takes the first
      // character of the string, so an empty string fails and is reported as a JspException.
      Class type = d.getPropertyType().isPrimitive() ? MethodType.methodType(d.getPropertyType()).wrap().returnType() : d.getPropertyType();
      if (value instanceof String && !type.isInstance(value))
        value = type == Character.class ? Character.valueOf(((String) value).charAt(0)) : type.getMethod("valueOf", String.class).invoke(null, value);
      d.getWriteMethod().invoke(bean, value);
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      // Covers a type without valueOf(String), a bad number, and a read-only property, whose null
      // write method fails here.
      throw new JspException("Cannot set property " + property + " of " + bean.getClass().getName() + ": " + e, e);
    }
  }

  /**
   * Sets property of bean to the request parameter param when that is not empty; property "*" sets each property
   * of bean from the parameter of its name.
   */
  public static void setProperties(Object bean, ServletRequest request, String property, String param) throws JspException
  {
    try
    {
      PropertyDescriptor[] d = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
      for (int i = 0; i < d.length; i++)
      {
        // With "*" each property reads the parameter of its own name; otherwise every property
        // reads param.
        String value = request.getParameter(property.equals("*") ? d[i].getName() : param);
        // Only writable properties are set, and only the one named unless "*" is given. Missing or
        // empty parameters are skipped.
        if (d[i].getWriteMethod() != null && (property.equals("*") || property.equals(d[i].getName())) && value != null && value.length() > 0)
          setProperty(bean, d[i].getName(), value);
      }
    }
    catch (java.beans.IntrospectionException e)
    {
      throw new JspException(e.getMessage(), e);
    }
  }

  public static Object getProperty(Object bean, String property) throws JspException
  {
    try
    {
      // A write-only property has no read method, and the resulting failure is reported as a
      // JspException.
      return descriptor(bean, property).getReadMethod().invoke(bean);
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      throw new JspException("Cannot get property " + property + " of " + bean + ": " + e, e);
    }
  }

  private static PropertyDescriptor descriptor(Object bean, String property) throws JspException
  {
    try
    {
      // Finds the descriptor by a linear search of the bean class's properties on each call.
      PropertyDescriptor[] d = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
      for (int i = 0; i < d.length; i++)
        if (d[i].getName().equals(property))
          return d[i];
    }
    catch (java.beans.IntrospectionException e)
    {
      throw new JspException(e.getMessage(), e);
    }
    // Reached when no descriptor has the name.
    throw new JspException("No property " + property + " in " + bean.getClass().getName());
  }

  /**
   * The page's out (with a writer: unbuffered, to it) or a tag's body (buffered until written out).
   */
  static class Body extends BodyContent
  {
    /**
     * Null for a tag body; for the page's out, the response writer.
     */
    private final Writer target;
    /**
     * Used only when target is null.
     */
    private final StringBuilder buffer = new StringBuilder();

    Body(JspWriter enclosing, Writer target)
    {
      super(enclosing);
      this.target = target;
      // Tells callers of getBufferSize that the page's out does not buffer.
      if (target != null)
        bufferSize = NO_BUFFER;
    }

    /**
     * Every print, println and newLine ends here through Writer's write(String), so the target
     * choice is made in this one place.
     */
    public void write(char[] b, int off, int len) throws IOException
    {
      if (target != null)
        target.write(b, off, len);
      else
        buffer.append(b, off, len);
    }

    public void newLine() throws IOException
    {
      // Uses the platform line separator, not a fixed "\n".
      write(System.lineSeparator());
    }

    public void print(boolean b) throws IOException
    {
      write(String.valueOf(b));
    }

    public void print(char c) throws IOException
    {
      write(String.valueOf(c));
    }

    public void print(int i) throws IOException
    {
      write(String.valueOf(i));
    }

    public void print(long l) throws IOException
    {
      write(String.valueOf(l));
    }

    public void print(float f) throws IOException
    {
      write(String.valueOf(f));
    }

    public void print(double d) throws IOException
    {
      write(String.valueOf(d));
    }

    public void print(char[] s) throws IOException
    {
      write(s);
    }

    public void print(String s) throws IOException
    {
      // A null string prints as "null".
      write(String.valueOf(s));
    }

    public void print(Object o) throws IOException
    {
      write(String.valueOf(o));
    }

    public void println() throws IOException
    {
      newLine();
    }

    public void println(boolean b) throws IOException
    {
      print(b);
      newLine();
    }

    public void println(char c) throws IOException
    {
      print(c);
      newLine();
    }

    public void println(int i) throws IOException
    {
      print(i);
      newLine();
    }

    public void println(long l) throws IOException
    {
      print(l);
      newLine();
    }

    public void println(float f) throws IOException
    {
      print(f);
      newLine();
    }

    public void println(double d) throws IOException
    {
      print(d);
      newLine();
    }

    public void println(char[] s) throws IOException
    {
      print(s);
      newLine();
    }

    public void println(String s) throws IOException
    {
      print(s);
      newLine();
    }

    public void println(Object o) throws IOException
    {
      print(o);
      newLine();
    }

    public void clear() throws IOException
    {
      // The direct out has already sent its text, so there is nothing to discard. clearBuffer, by
      // contrast, silently empties the unused buffer.
      if (target != null)
        throw new IOException("The page's out is not buffered");
      buffer.setLength(0);
    }

    public void clearBuffer()
    {
      buffer.setLength(0);
    }

    public void flush() throws IOException
    {
      // On a tag body, BodyContent's flush throws an IOException, so target is flushed only for
      // the page's out.
      if (target == null)
        super.flush();
      target.flush();
    }

    public void close() throws IOException
    {
      if (target != null)
        target.close();
    }

    public int getRemaining()
    {
      // Zero for the unbuffered out; a tag body grows without bound.
      return target != null ? 0 : Integer.MAX_VALUE;
    }

    public Reader getReader()
    {
      return new StringReader(buffer.toString());
    }

    public String getString()
    {
      return buffer.toString();
    }

    public void writeOut(Writer writer) throws IOException
    {
      // Copies the body text to writer and keeps the buffer, so the same body can be written out
      // again.
      writer.write(buffer.toString());
    }
  }
}
