/*
 * Immutable hash key naming a bean by application, ejb-jar and bean name. Two ids are equal when
 * all three names are equal, and a null name equals only null.
 */
package com.dorbevel.server.ejb;

/**
 * Key of a bean within the server: application, ejb-jar and bean name.
 */
public class EjbHomeID
{
  private final String appName;
  private final String ejbJarName;
  private final String ejbName;

  public EjbHomeID(String appName, String ejbJarName, String ejbName)
  {
    this.appName = appName;
    this.ejbJarName = ejbJarName;
    this.ejbName = ejbName;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof EjbHomeID))
      return false;
    EjbHomeID other = (EjbHomeID)o;
    return eq(appName, other.appName) && eq(ejbJarName, other.ejbJarName) && eq(ejbName, other.ejbName);
  }

  private static boolean eq(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }

  public int hashCode()
  {
    // The multipliers 31 and 961 (31 squared) keep ids whose names are merely swapped between
    // fields from always colliding; a null name counts as 0.
    return (appName == null ? 0 : appName.hashCode()) ^ (ejbJarName == null ? 0 : ejbJarName.hashCode() * 31)
      ^ (ejbName == null ? 0 : ejbName.hashCode() * 961);
  }

  public String toString()
  {
    // Null parts print as "null", for example app/null/Bean.
    return appName + "/" + ejbJarName + "/" + ejbName;
  }
}
