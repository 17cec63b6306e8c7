/*
 * Presents a deployment security role as a User, so role checks can handle it like any principal.
 * The name, description and group membership come from the SecurityRole. It can also carry a
 * wrapped user and an opaque context object, both given at construction. Setters do nothing, and
 * authentication, permission and certificate queries return false or null.
 */
package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.server.deployment.SecurityRole;

import java.math.BigInteger;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RoleUser implements User
{
  private SecurityRole role;
  private User shieldedUser;
  private Object wrapContext;
  
  /**
   * This constructor leaves the wrapped user and the context object null.
   */
  public RoleUser(SecurityRole role)
  {
    this.role=role;
  }
  
  public RoleUser(SecurityRole role,User shieldedUser, Object wrapContext)
  {
    this.role=role;
    this.shieldedUser=shieldedUser;
    this.wrapContext=wrapContext;
  }
  
  public String getName()
  {
    return role.getName();
  }
  public String getDescription()
  {
    return role.getDescription();
  }
  
  public void setDescription(String desc)
  {
  }
  
  public void addToGroup(Group group)
  {
  }
  
  public boolean authenticate(String password)
  {
    return false;
  }
  
  public String getCertificateIssuerDN()
  {
    return null;
  }
  
  public BigInteger getCertificateSerial()
  {
    return null;
  }
  
  public void setCertificate(String subject, BigInteger serial)
  {
  }
  
  public void setCertificate(X509Certificate certificate)
  {
  }
  
  public Locale getLocale()
  {
    return null;
  }
  
  public void setLocale(Locale locale)
  {
  }
  
  public String getPassword()
  {
    return "";
  }
  
  public void setPassword(String password)
  {
  }
  
  /**
   * Membership compares the group's name against the role's group names, so two Group objects with
   * the same name count as the same group.
   */
  public boolean isMemberOf(Group group)
  {
    return role.getGroups().contains(group.getName());
  }
  
  public void removeFromGroup(Group group)
  {
  }
  
  public boolean hasPermission(Permission perm)
  {
    return false;
  }
  
  public SecurityRole getRole()
  {
    return role;
  }
    
  public String toString()
  {
    return "[role principal "+role.getName()+"]";
  }

  /**
   * Each call returns a new empty set, which is separate from the role's group names that
   * isMemberOf consults.
   */
  public Set getGroups()
  {
    return new HashSet();
  }

  public User getShieldedUser()
  {
    return shieldedUser;
  }

  public Object getWrapContext()
  {
    return wrapContext;
  }
}
