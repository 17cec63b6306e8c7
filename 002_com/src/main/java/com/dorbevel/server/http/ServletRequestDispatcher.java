/*
 * Dispatches a request to one servlet of a web-app as the first dispatch of a client request
 * (forwardInternal), as a forward or as an include. Forward and forwardInternal go through
 * GenericFilterRequestDispatcher.filter with this dispatcher, while include and a named forward of
 * a foreign request call service directly. Forward rewrites the request's path fields and web-app
 * for the call and restores them afterwards. Include leaves those fields alone and sets the
 * javax.servlet.include attributes instead, putting their earlier values back. service runs the
 * servlet in a privileged block, with the thread's context container, servlet info and class
 * loader switched to the target web-app.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Dispatches to a servlet of a web-app (info), through the filters mapped to it. servletPath and
 * pathInfo are what the servlet sees; requestURI is the web-app relative path matched.
 */
public class ServletRequestDispatcher implements RequestDispatcher
{
  HttpApplication application;
  public ByteString requestURI;
  public ByteString servletPath;
  public ByteString pathInfo;
  public ServletInstanceInfo info;
  public FileInformation fileInformation;
  public File requestedFile;
  /** Made by name: a forward keeps the request's paths, and neither it nor an include sets the javax.servlet.forward / include attributes. */
  public boolean named;

  public ServletRequestDispatcher(HttpApplication application)
  {
    this.application = application;
  }

  /**
   * Retargets this dispatcher to another web-app; every other field keeps its value.
   */
  public void setApplication(HttpApplication application)
  {
    this.application = application;
  }

  /**
   * Serves a request as it came from the client.
   */
  public void forwardInternal(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
    throws ServletException, IOException
  {
    // The trailing slash of the mapping prefix is trimmed, so "/x/" becomes "/x". Nothing is saved
    // for restoring, since a fresh client request has no earlier values.
    request.servletPath = servletPath(servletPath);
    request.pathInfo = pathInfo;
    GenericFilterRequestDispatcher.filter(application, requestURI, info, request, response, this);
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    if (response.isCommitted())
      throw new IllegalStateException("Cannot forward, the response is already committed");
    // Clears any buffered output so the target starts with an empty body. The committed check must
    // come first, because resetBuffer cannot work on a committed response.
    response.resetBuffer();
    DorbevelHttpServletRequest r = request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : null;
    // A request of another class cannot have its path fields rewritten, so the servlet runs
    // directly, without filters or forward attributes.
    if (r == null)
    {
      service(request, response);
      return;
    }
    ByteString oldServletPath = r.servletPath;
    ByteString oldPathInfo = r.pathInfo;
    String oldURI = r.rawURI;
    HttpApplication oldApplication = r.application;
    // Takes the pending query string and clears it, so a later dispatch on the same request does
    // not reuse it.
    ByteString query = r.includeQueryString;
    r.includeQueryString = null;
    // Only the first forward records the original values. In a chain A to B to C the attributes
    // keep A's URI, because the later forwards find the attribute already set.
    if (!named && r.getAttribute("javax.servlet.forward.request_uri") == null)
    {
      r.setAttribute("javax.servlet.forward.request_uri", r.getRequestURI());
      r.setAttribute("javax.servlet.forward.context_path", r.getContextPath());
      r.setAttribute("javax.servlet.forward.servlet_path", r.getServletPath());
      r.setAttribute("javax.servlet.forward.path_info", r.getPathInfo());
      r.setAttribute("javax.servlet.forward.query_string", r.getQueryString());
    }
    // The query string replaced here is not among the fields saved and restored in the finally
    // block below.
    if (query != null)
      r.queryString = query;
    if (!named)
    {
      r.servletPath = servletPath(servletPath);
      r.pathInfo = pathInfo;
      // The context path is joined to the web-app relative path; for example, "/shop" +
      // "/cart/view.jsp" gives "/shop/cart/view.jsp".
      r.rawURI = application.getContextPath() + requestURI;
    }
    // The target web-app is set even for named dispatches, so a forward across web-apps runs in
    // the target's context.
    r.application = application;
    try
    {
      GenericFilterRequestDispatcher.filter(application, requestURI, info, request, response, this);
    }
    finally
    {
      // Puts back the caller's servlet path, path info, URI and web-app even when the target
      // throws, so code after the forward call sees its own values.
      r.servletPath = oldServletPath;
      r.pathInfo = oldPathInfo;
      r.rawURI = oldURI;
      r.application = oldApplication;
    }
  }

  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    DorbevelHttpServletRequest r = request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : null;
    // As in forward, the pending query string is taken and cleared first, for named includes too.
    ByteString query = r == null ? null : r.includeQueryString;
    if (r != null)
      r.includeQueryString = null;
    if (named)
    {
      service(request, response);
      return;
    }
    String[] names = {"request_uri", "context_path", "servlet_path", "path_info", "query_string"};
    // Saves the prior include attributes so a nested include restores the outer include's values.
    // An absent attribute is saved as null and set back as null, which the servlet API treats as
    // removal.
    Object[] old = new Object[names.length];
    for (int i = 0; i < names.length; i++)
      old[i] = request.getAttribute("javax.servlet.include." + names[i]);
    request.setAttribute("javax.servlet.include.request_uri", application.getContextPath() + requestURI);
    request.setAttribute("javax.servlet.include.context_path", application.getContextPath());
    // A null servlet path is exposed as the empty string, while null path info and a null query
    // string stay null.
    request.setAttribute("javax.servlet.include.servlet_path", servletPath == null ? "" : servletPath(servletPath).toString());
    request.setAttribute("javax.servlet.include.path_info", pathInfo == null ? null : pathInfo.toString());
    request.setAttribute("javax.servlet.include.query_string", query == null ? null : query.toString());
    ByteString oldInclude = r == null ? null : r.includeServletPath;
    // The request's own servletPath is left untouched; the target's path goes into
    // includeServletPath, and the old value is put back afterwards.
    if (r != null)
      r.includeServletPath = servletPath(servletPath);
    try
    {
      service(request, response);
    }
    finally
    {
      if (r != null)
        r.includeServletPath = oldInclude;
      for (int i = 0; i < names.length; i++)
        request.setAttribute("javax.servlet.include." + names[i], old[i]);
    }
  }

  /**
   * The servlet path as the servlet API gives it: a path mapping's prefix "/x/" is "/x", and the
   * "/*" mapping's is empty.
   */
  private static ByteString servletPath(ByteString path)
  {
    // Example: "/app/" of length 5, whose last byte data[offset + 4] is '/', yields "/app", and
    // "/" yields an empty string. Null or empty input is returned as it is.
    return path != null && path.length > 0 && path.data[path.offset + path.length - 1] == '/' ? path.substring(0, path.length - 1) : path;
  }

  /**
   * Runs the servlet with this web-app as the thread's context; a SingleThreadModel servlet
   * serves one request at a time.
   */
  void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    // The anonymous action captures request and response, so reassigning either parameter in this
    // method would stop it from compiling.
    privileged(new PrivilegedExceptionAction()
    {
      public Object run() throws ServletException, IOException
      {
        serviceAsServer(request, response);
        return null;
      }
    });
  }

  /**
   * Runs a dispatch with the server's own permissions, not those of the application code that asked for it:
   * the target's own code still holds only its own.
   */
  static void privileged(PrivilegedExceptionAction action) throws ServletException, IOException
  {
    try
    {
      AccessController.doPrivileged(action);
    }
    catch (PrivilegedActionException e)
    {
      // doPrivileged lets unchecked exceptions through as they are and wraps checked ones. A
      // wrapped exception is unwrapped here, on the premise that it is a ServletException or an
      // IOException.
      if (e.getException() instanceof ServletException)
        throw (ServletException) e.getException();
      throw (IOException) e.getException();
    }
  }

  private void serviceAsServer(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    Thread thread = Thread.currentThread();
    ThreadState state = ThreadState.getCurrentState();
    // Each piece of thread state is saved before it is changed, so the finally block can return a
    // nested or cross-web-app dispatch to the caller's context.
    ContextContainer oldContainer = state.contextContainer;
    ApplicationServerThread ast = thread instanceof ApplicationServerThread ? (ApplicationServerThread) thread : null;
    ServletInstanceInfo oldInfo = ast == null ? null : ast.servletInfo;
    ClassLoader oldLoader = thread.getContextClassLoader();
    try
    {
      state.contextContainer = application;
      if (ast != null)
        ast.servletInfo = info;
      // Class lookups made through the thread's context loader during the call resolve against the
      // target web-app.
      thread.setContextClassLoader(application.getClassLoader());
      if (info.singleThreaded)
      {
        // Locking on the servlet object makes concurrent requests to a single-threaded servlet
        // wait their turn. Other servlets are called without a lock.
        synchronized (info.servlet)
        {
          info.servlet.service(request, response);
        }
      }
      else
        info.servlet.service(request, response);
    }
    finally
    {
      // State is restored in reverse order of setting, even when the servlet throws.
      thread.setContextClassLoader(oldLoader);
      if (ast != null)
        ast.servletInfo = oldInfo;
      state.contextContainer = oldContainer;
    }
  }
}
