// Stands in for the password credential of the J2EE reference implementation's login layer (com.sun.enterprise.security.auth.login.PasswordCredential).
package com.sun.enterprise.security.auth.login;

/**
 * Private credential of a caller: user name, password and realm.
 */
public class PasswordCredential
{
  private final String user;
  private final String password;
  private final String realm;

  public PasswordCredential(String user, String password, String realm)
  {
    this.user = user;
    this.password = password;
    this.realm = realm;
  }

  public boolean equals(Object o)
  {
    return o instanceof PasswordCredential && ((PasswordCredential)o).user.equals(user)
      && ((PasswordCredential)o).password.equals(password) && ((PasswordCredential)o).realm.equals(realm);
  }

  public int hashCode()
  {
    return user.hashCode() ^ realm.hashCode();
  }
}
