package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.HashMap;

import javax.servlet.ServletException;

/**
 * Form login: a rejected request is kept in the session and the login page shown; its form posts
 * j_username and j_password to j_security_check, after which the request handler replays the kept
 * request. A failed attempt shows the error page.
 */
public class FormHttpAuthenticator extends HttpAuthenticator
{
  public ByteString loginPage;
  public ByteString errorPage;

  public FormHttpAuthenticator(String loginPage, String errorPage)
  {
    // Without a configured login page, /login.html is used. The error page defaults to the login
    // page.
    this.loginPage = new ByteString(loginPage == null ? "/login.html" : loginPage);
    this.errorPage = new ByteString(errorPage == null ? this.loginPage.toString() : errorPage);
  }

  public String getAuthType()
  {
    return "FORM";
  }

  /**
   * The credentials of a login form post.
   */
  public static PasswordAuthentication getDefaultAuthentication(DorbevelHttpServletRequest request)
  {
    return HttpApplication.getAuthentication(request.getParameter("j_username"), request.getParameter("j_password"), request);
  }

  public void reject(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
    throws IOException, ServletException
  {
    DorbevelHttpSession session = (DorbevelHttpSession) request.getSession(true);
    ByteString page = loginPage;
    // Bit 2 of status is cleared here, so only this one rejection shows the error page.
    if ((session.status & 2) != 0)
    {
      // a login was tried and failed
      session.status &= ~2;
      page = errorPage;
    }
    else
    {
      // Only a first rejection records the request to replay. After a failed attempt, the request
      // saved earlier stays.
      session.loginPath = (ByteString) request.requestURI.clone();
      session.loginParameters = new HashMap(request.getParameterMap());
      session.loginMethod = request.method;
    }
    // Bit 1 marks the session as waiting for a login.
    session.status |= 1;
    response.isLoginOrErrorPage = true;
    request.getApplication().getRequestDispatcher(page.toString()).forward(request, response);
  }
}
