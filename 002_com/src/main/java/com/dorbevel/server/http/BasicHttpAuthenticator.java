/*
 * Reads a Basic Authorization header, base64-decodes it as ISO-8859-1 text and splits it into user
 * name and password. HttpApplication.getAuthentication and authenticate then turn these into a
 * user. reject sends the 401 challenge with the configured realm.
 */
package com.dorbevel.server.http;

import com.dorbevel.security.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP Basic authentication: the user and password come in the Authorization header; a rejected
 * client is asked for them with a 401 naming the realm.
 */
public class BasicHttpAuthenticator extends HttpAuthenticator
{
  private String realm = "Protected";

  public void setRealm(String realm)
  {
    // A null realm is ignored and Protected is kept.
    if (realm != null)
      this.realm = realm;
  }

  public String getAuthType()
  {
    return "BASIC";
  }

  public User getUser(DorbevelHttpServletRequest request)
  {
    String header = request.getHeader("authorization");
    // The scheme is matched without regard to case. Any other scheme, or a missing header, gives
    // no user.
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
      return null;
    String credentials;
    try
    {
      credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
    }
    catch (IllegalArgumentException e)
    {
      // Malformed base64 gives no user instead of an error.
      return null;
    }
    // Splits at the first colon only, so user:pa:ss yields user user and password pa:ss. Text
    // without a colon gives no user.
    int colon = credentials.indexOf(':');
    if (colon < 0)
      return null;
    return authenticate(request, HttpApplication.getAuthentication(credentials.substring(0, colon), credentials.substring(colon + 1), request));
  }

  public void reject(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response) throws IOException
  {
    response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
    response.sendError(401, "Authorization required");
  }
}
