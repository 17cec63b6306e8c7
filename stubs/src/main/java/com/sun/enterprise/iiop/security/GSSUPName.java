// Stands in for the GSSUP user name credential of the J2EE reference implementation's CSIv2 layer (com.sun.enterprise.iiop.security.GSSUPName).
package com.sun.enterprise.iiop.security;

/**
 * Public credential naming a caller: user name and realm.
 */
public class GSSUPName
{
  private final String user;
  private final String realm;

  public GSSUPName(String user, String realm)
  {
    this.user = user;
    this.realm = realm;
  }

  public boolean equals(Object o)
  {
    return o instanceof GSSUPName && ((GSSUPName)o).user.equals(user) && ((GSSUPName)o).realm.equals(realm);
  }

  public int hashCode()
  {
    return user.hashCode() ^ realm.hashCode();
  }
}
