package com.dorbevel.server.http;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Lists a directory of a web-app as an HTML page of links; showParent adds a link one level up.
 */
public class DirectoryRequestDispatcher implements RequestDispatcher
{
  private final File directory;
  private final HttpApplication application;
  private final boolean showParent;

  public DirectoryRequestDispatcher(File directory, HttpApplication application, boolean showParent)
  {
    this.directory = directory;
    this.application = application;
    this.showParent = showParent;
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    if (response.isCommitted())
      throw new IllegalStateException("Cannot forward, the response is already committed");
    response.resetBuffer();
    include(request, response);
  }

  /**
   * Lists the directory with the server's own permissions, as a static file is served.
   */
  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    ServletRequestDispatcher.privileged(new PrivilegedExceptionAction()
    {
      public Object run() throws IOException
      {
        String[] names = directory.list();
        if (names == null)
          names = new String[0];
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++)
          if (new File(directory, names[i]).isDirectory())
            names[i] += "/";
        writeListing(uri((HttpServletRequest) request), names, showParent, response);
        return null;
      }
    });
  }

  /**
   * The URI of the directory: its path below a virtual directory or the document root, else the request's own.
   */
  private String uri(HttpServletRequest request) throws IOException
  {
    String path = null;
    for (int i = 0; path == null && application.realDirectory != null && i < application.realDirectory.length; i++)
    {
      path = below(application.realDirectory[i]);
      if (path != null)
        path = application.virtualDirectory[i] + path;
    }
    if (path == null)
      path = below(application.getRealPath("/"));
    return path == null ? request.getRequestURI() : application.getContextPath() + path;
  }

  /**
   * The path of the directory below root, "/"-separated and starting with "/", or null when it is not below it.
   */
  private String below(String root) throws IOException
  {
    if (root == null)
      return null;
    String dir = directory.getCanonicalPath();
    root = new File(root).getCanonicalPath();
    if (dir.equals(root))
      return "/";
    return dir.startsWith(root + File.separator) ? dir.substring(root.length()).replace(File.separatorChar, '/') : null;
  }

  /**
   * Writes the listing page of uri; names of directories end with "/".
   */
  static void writeListing(String uri, String[] names, boolean showParent, ServletResponse response) throws IOException
  {
    if (!uri.endsWith("/"))
      uri += "/";
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    String title = "Index of " + DorbevelHttpServletResponse.markupEncode(uri);
    out.println("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY><H1>" + title + "</H1><UL>");
    if (showParent)
      out.println("<LI><A HREF=\"../\">Parent directory</A></LI>");
    for (int i = 0; i < names.length; i++)
    {
      String name = DorbevelHttpServletResponse.markupEncode(names[i]);
      out.println("<LI><A HREF=\"" + name + "\">" + name + "</A></LI>");
    }
    out.println("</UL></BODY></HTML>");
  }
}
