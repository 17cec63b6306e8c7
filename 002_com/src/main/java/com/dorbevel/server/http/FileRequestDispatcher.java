/*
 * Dispatches to one static file of a web-app. forwardInternal runs the web-app's filters, whose
 * chain ends by calling forward on this same dispatcher. forward clears the buffer and sets the
 * content type before serving; include serves without doing either. Serving runs as a privileged
 * action and hands the file, its path and its optional cache entry to the web-app. It uses include
 * for the server's own request and response types and includeGeneric for any other types.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Serves a static file of a web-app; fileInformation is its cache entry when it has one.
 */
public class FileRequestDispatcher implements RequestDispatcher
{
  private final HttpApplication application;
  private final File file;
  private final ByteString path;
  private final String contentType;
  public FileInformation fileInformation;

  public FileRequestDispatcher(HttpApplication application, File file, ByteString path, ByteString contentTypeName,
                               String contentTypeNameString, FileInformation fileInformation)
  {
    this.application = application;
    this.file = file;
    this.path = path;
    // The content type comes from the String name, then the ByteString name, then the web-app
    // default. With both names null the file gets application.defaultContentType; if that is also
    // null, forward sets no type.
    this.contentType = contentTypeNameString != null ? contentTypeNameString
      : (contentTypeName != null ? contentTypeName.toString() : application.defaultContentType);
    this.fileInformation = fileInformation;
  }

  public void forwardInternal(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
    throws ServletException, IOException
  {
    // No servlet info is passed, so only the security filter and path-pattern mappings apply. The
    // chain ends with forward on this object.
    GenericFilterRequestDispatcher.filter(application, path, null, request, response, this);
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    // A committed response can no longer be reset, so forward refuses instead of mixing its output
    // with what was already sent.
    if (response.isCommitted())
      throw new IllegalStateException("Cannot forward, the response is already committed");
    // Drops buffered body output so that only the file's content is sent.
    response.resetBuffer();
    if (contentType != null)
      response.setContentType(contentType);
    serve(request, response, false);
  }

  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    serve(request, response, true);
  }

  private void serve(ServletRequest request, ServletResponse response, boolean include) throws ServletException, IOException
  {
    ServletRequestDispatcher.privileged(new PrivilegedExceptionAction()
    {
      public Object run() throws ServletException, IOException
      {
        // The include flag is passed on so the web-app knows whether this is a forward or an
        // include.
        if (request instanceof DorbevelHttpServletRequest && response instanceof DorbevelHttpServletResponse)
          application.include(request, response, file, path, include, fileInformation);
        else
          application.includeGeneric(request, response, file, path, include, fileInformation);
        return null;
      }
    });
  }
}
