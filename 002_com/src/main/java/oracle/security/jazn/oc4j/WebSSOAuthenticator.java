// Stand-in for the outside single sign-on authenticator (oracle.security.jazn.oc4j.WebSSOAuthenticator).
// It lives with the server's sources because it is one of the server's HttpAuthenticators. No
// sign-on service is at hand: no request is signed on, and a request for a protected region is
// refused.
package oracle.security.jazn.oc4j;

import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.server.http.HttpAuthenticator;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class WebSSOAuthenticator extends HttpAuthenticator
{
  public String getAuthType()
  {
    return "SSO";
  }

  /**
   * Every rejected request gets 403 instead of a login challenge, because no sign-on service could
   * answer one.
   */
  public void reject(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response) throws IOException
  {
    response.sendError(HttpServletResponse.SC_FORBIDDEN, "No single sign-on service is available");
  }
}
