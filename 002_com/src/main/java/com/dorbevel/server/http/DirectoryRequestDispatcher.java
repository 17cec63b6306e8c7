package com.dorbevel.server.http;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Lists a directory of a web-app as an HTML page of links; showParent adds a link one level up.
 */
public class DirectoryRequestDispatcher implements RequestDispatcher
{
  private final File directory;
  private final HttpApplication application;
  private final boolean showParent;
  private final String path;

  /**
   * path is the web-app relative path the directory was asked under.
   */
  public DirectoryRequestDispatcher(File directory, HttpApplication application, boolean showParent, String path)
  {
    this.directory = directory;
    this.application = application;
    this.showParent = showParent;
    this.path = path;
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    if (response.isCommitted())
      throw new IllegalStateException("Cannot forward, the response is already committed");
    // A committed response can no longer be reset, hence the check above; the reset drops anything
    // buffered so far so the listing is the whole body.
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
        // list() answers null when the directory cannot be read, so an empty listing is written
        // instead of failing.
        if (names == null)
          names = new String[0];
        // Sorting happens before "/" is appended, so entries are ordered by their plain names.
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++)
          if (new File(directory, names[i]).isDirectory())
            names[i] += "/";
        writeListing(application.getContextPath() + path, names, showParent, response);
        return null;
      }
    });
  }

  /**
   * Writes the listing page of uri, the decoded path of the directory from the site's root; names of directories end
   * with "/". Each link is that path plus the name, or its parent, encoded as a URL path.
   */
  static void writeListing(String uri, String[] names, boolean showParent, ServletResponse response) throws IOException
  {
    // The trailing slash lets names be appended as children and makes the parent search below skip
    // exactly one slash.
    if (!uri.endsWith("/"))
      uri += "/";
    response.setContentType("text/html; charset=UTF-8");
    PrintWriter out = response.getWriter();
    String title = "Index of " + DorbevelHttpServletResponse.markupEncode(uri);
    out.println("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY><H1>" + title + "</H1><UL>");
    if (showParent)
      out.println("<LI><A HREF=\"" + link(uri.substring(0, uri.lastIndexOf('/', uri.length() - 2) + 1)) + "\">Parent directory</A></LI>");
    for (int i = 0; i < names.length; i++)
    {
      out.println("<LI><A HREF=\"" + link(uri + names[i]) + "\">" + DorbevelHttpServletResponse.markupEncode(names[i]) + "</A></LI>");
    }
    out.println("</UL></BODY></HTML>");
  }

  private static String link(String path) throws IOException
  {
    // The path is URL-encoded first and markup-encoded second, because it ends up inside an HTML
    // attribute.
    return DorbevelHttpServletResponse.markupEncode(urlPath(path));
  }

  /**
   * The decoded path encoded as a URL path.
   */
  static String urlPath(String path) throws IOException
  {
    try
    {
      // This URI constructor quotes characters not allowed in a path, and toASCIIString
      // percent-encodes non-ASCII as UTF-8: "/a b/é" becomes "/a%20b/%C3%A9".
      return new URI(null, null, path, null).toASCIIString();
    }
    catch (URISyntaxException e)
    {
      throw new IOException(e.getMessage());
    }
  }
}
