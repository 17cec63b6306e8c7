// Stands in for the anonymous IIOP credential of the J2EE reference implementation's CSIv2 layer (com.sun.enterprise.iiop.security.AnonCredential).
package com.sun.enterprise.iiop.security;

/**
 * Public credential of a caller that asserts no identity.
 */
public class AnonCredential
{
  public boolean equals(Object o)
  {
    return o instanceof AnonCredential;
  }

  public int hashCode()
  {
    return AnonCredential.class.hashCode();
  }
}
