/*
 * Builds an HTML directory listing for a web-app whose files live in a JNDI naming context rather
 * than on disk. include turns the request path into a relative context name, lists that context
 * and looks each entry up so subcontexts get a trailing "/". It then sorts the names and hands
 * them to DirectoryRequestDispatcher.writeListing. forward drops any uncommitted buffered output
 * first and then does the same as include.
 */
package com.dorbevel.server.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists a directory of a web-app served from a naming context (an archive) as an HTML page.
 */
public class ContextListRequestDispatcher implements RequestDispatcher
{
  private final HttpApplication application;
  private final String path;

  public ContextListRequestDispatcher(HttpApplication application, String path)
  {
    this.application = application;
    this.path = path;
  }

  public void forward(ServletRequest request, ServletResponse response) throws IOException
  {
    // Nothing can be forwarded once bytes have reached the client; resetBuffer then drops buffered
    // output so the listing becomes the whole body.
    if (response.isCommitted())
      throw new IllegalStateException("Cannot forward, the response is already committed");
    response.resetBuffer();
    include(request, response);
  }

  public void include(ServletRequest request, ServletResponse response) throws IOException
  {
    List names = new ArrayList();
    try
    {
      Context context = application.config.getContext();
      // Context names are relative, so "/docs" becomes "docs", and "/" becomes "", which lists the
      // root context.
      String name = path.startsWith("/") ? path.substring(1) : path;
      NamingEnumeration e = name.length() == 0 ? context.list("") : context.list(name);
      while (e.hasMore())
      {
        NameClassPair pair = (NameClassPair) e.next();
        // The lookup only tells whether the entry is itself a Context; for "docs" and entry "img"
        // it looks up "docs/img", and a Context gets "/" appended so writeListing links it as a
        // directory.
        Object value = context.lookup(name.length() == 0 ? pair.getName() : name + "/" + pair.getName());
        names.add(pair.getName() + (value instanceof Context ? "/" : ""));
      }
    }
    catch (NamingException e)
    {
      ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND, path);
      return;
    }
    Collections.sort(names);
    // The site-root URI is the context path plus the request path; the parent link appears only
    // when the path is longer than one character, so never for "" or "/".
    DirectoryRequestDispatcher.writeListing(application.getContextPath() + path,
                                            (String[]) names.toArray(new String[names.size()]), path.length() > 1, response);
  }
}
