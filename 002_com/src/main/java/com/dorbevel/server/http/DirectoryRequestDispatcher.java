package com.dorbevel.server.http;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Lists a directory of a web-app as an HTML page of links; showParent adds a link one level up.
 */
public class DirectoryRequestDispatcher implements RequestDispatcher
{
  private final File directory;
  private final boolean showParent;

  public DirectoryRequestDispatcher(File directory, HttpApplication application, boolean showParent)
  {
    this.directory = directory;
    this.showParent = showParent;
  }

  public void forward(ServletRequest request, ServletResponse response) throws IOException
  {
    String[] names = directory.list();
    if (names == null)
      names = new String[0];
    Arrays.sort(names);
    for (int i = 0; i < names.length; i++)
      if (new File(directory, names[i]).isDirectory())
        names[i] += "/";
    writeListing(((HttpServletRequest) request).getRequestURI(), names, showParent, response);
  }

  public void include(ServletRequest request, ServletResponse response) throws IOException
  {
    forward(request, response);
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
