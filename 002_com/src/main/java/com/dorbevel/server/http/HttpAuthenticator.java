package com.dorbevel.server.http;

import com.dorbevel.security.User;

import java.io.IOException;
import java.net.PasswordAuthentication;

import javax.servlet.ServletException;

/**
 * How a web-app learns who sends a request (login-config auth-method) and how it asks a client
 * that may not enter a protected region to sign in.
 */
public abstract class HttpAuthenticator
{
  /**
   * Answers a request that lacks the rights for the region it asked for.
   */
  public abstract void reject(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
    throws IOException, ServletException;

  /** BASIC, FORM or CLIENT_CERT. */
  public abstract String getAuthType();

  /**
   * The user the request itself names and proves, or null.
   */
  public User getUser(DorbevelHttpServletRequest request)
  {
    // By default the request carries no credentials of its own.
    return null;
  }

  /**
   * The user named by a, if a's password is right.
   */
  static User authenticate(DorbevelHttpServletRequest request, PasswordAuthentication a)
  {
    // Null covers no credentials, an unknown user and a wrong password alike.
    if (a == null)
      return null;
    User user = request.application.getUserManager().getUser(a.getUserName());
    return user != null && user.authenticate(new String(a.getPassword())) ? user : null;
  }
}
