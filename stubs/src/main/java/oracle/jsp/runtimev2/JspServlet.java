// Stand-in for JspServlet of the outside JSP engine: the servlet for *.jsp. It hands each page to
// the JSP support of the web application it runs in, found by reflection as the public method
// serviceJSP(ServletRequest, ServletResponse) of the ServletContext.
package oracle.jsp.runtimev2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class JspServlet extends HttpServlet
{
  public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    try
    {
      getServletContext().getClass().getMethod("serviceJSP", new Class[] {ServletRequest.class, ServletResponse.class})
        .invoke(getServletContext(), new Object[] {request, response});
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getTargetException();
      if (t instanceof IOException)
        throw (IOException) t;
      if (t instanceof ServletException)
        throw (ServletException) t;
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      throw new ServletException(t);
    }
    catch (ReflectiveOperationException e)
    {
      throw new ServletException("The web application has no JSP support: " + e);
    }
  }

  /** True when the web application holds a file for the page path. */
  public boolean isJspPageExists(String path)
  {
    String real = getServletContext().getRealPath(path);
    return real != null && new File(real).isFile();
  }
}
