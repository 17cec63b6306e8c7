/*
 * Finds the user for a request from the client certificate on its SSL connection. The common name
 * in the first certificate's subject is the name looked up in the application's user manager.
 * Requests on plain sockets, or without a certificate, get no user, and reject answers with 403.
 */
package com.dorbevel.server.http;

import com.dorbevel.security.User;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * SSL client certificate authentication: the user is the one named by the common name (CN) of
 * the client certificate's subject.
 */
public class CertificateHttpAuthenticator extends HttpAuthenticator
{
  public String getAuthType()
  {
    return "CLIENT_CERT";
  }

  public User getUser(DorbevelHttpServletRequest request)
  {
    if (!(request.socket instanceof SSLSocket))
      return null;
    try
    {
      // The first certificate in the peer chain is the client's own. A peer that is not verified,
      // such as one that sent no certificate, throws SSLPeerUnverifiedException and gets null.
      Certificate[] chain = ((SSLSocket) request.socket).getSession().getPeerCertificates();
      String subject = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
      // LdapName lists RDNs starting from the rightmost one, so when the subject has several CNs,
      // the rightmost is used.
      for (Rdn rdn : new LdapName(subject).getRdns())
        if (rdn.getType().equalsIgnoreCase("CN"))
          return request.application.getUserManager().getUser(rdn.getValue().toString());
    }
    catch (SSLPeerUnverifiedException | InvalidNameException e)
    {
      // no usable client certificate
    }
    return null;
  }

  public void reject(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response) throws IOException
  {
    // No WWW-Authenticate challenge is sent, since the client cannot answer this one with
    // credentials.
    response.sendError(403, "A valid client certificate is required");
  }
}
