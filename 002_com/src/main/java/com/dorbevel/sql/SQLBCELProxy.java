package com.dorbevel.sql;

import java.sql.SQLException;

/**
 * A SQLBCELProxy is the basic class of every BCEL generated SQL proxy.
 */
public class SQLBCELProxy implements Cloneable {
  /**
   * The target object for the proxy
   */
  protected Object           m_target;

  /**
   * The parent proxy
   */
  protected SQLBCELProxy     m_parent;

  protected SQLBCELProxyFactory m_factory;

  /**
   * Creates a new SQLProxy
   * @param target The target object
   * @param parent The parent object
   */
  protected SQLBCELProxy (Object target, SQLBCELProxy parent) {
    this.m_target = target;
    this.m_parent = parent;
  }

  public boolean equals (Object obj) {
    if (obj == null)
      return  false;

    if (this == obj)
      return  true;

    if (! (obj instanceof SQLBCELProxy))
      return  false;

    // Equality is decided by the targets, so two proxies over equal targets are equal even with
    // different parents; m_target must not be null here.
    return m_target.equals (((SQLBCELProxy) obj).m_target);
  }

  /**
   * Determines the object a forwarded method is invoked on.
   *
   * @return Object The object to be used.
   * @exception SQLException
   */
  protected Object getInvocationTargetObject ()
    throws java.sql.SQLException {
    return this.m_target;
  }

  /**
   * Called on every object reference received from the target;
   * returns the proxy for the object obj, or null if obj is null.
   * @param obj The object to be proxied
   * @return The proxy object.
   * @exception java.sql.SQLException
   */
  protected SQLBCELProxy getProxyForReturnedObject (Object obj )
    throws java.sql.SQLException
  {
    if ( obj == null )
      return null;

    // The new builder gets this proxy as parent, so SQLExceptions from the returned object's
    // methods reach this proxy's handleSQLException.
    SQLBCELProxyBuilder b = new SQLBCELProxyBuilder (obj, this);

    Class type = obj.getClass ();

    // Uses this proxy's m_factory, so it must be set before any generated method returns an object
    // to be proxied.
    return getSQLBCELProxy(type, b, m_factory);
  }


  /**
   * Forwards the exception to the parent proxy, then rethrows it.
   * @param ex The SQLException to be forwarded
   * @exception SQLException
   */
  protected void handleSQLException ( SQLException ex )
    throws java.sql.SQLException
  {
    // The exception climbs the whole parent chain before being thrown here, so every ancestor sees
    // it once, nearest first.
    if ( m_parent != null )
      m_parent.handleSQLException ( ex );

    throw ex;
  }

  /**
   * Returns a clone of this object.
   * @param newTarget The new target
   * @param newParent The new parent
   * @return The cloned object
   */
  public Object clone(Object newTarget, SQLBCELProxy newParent)
  {
    SQLBCELProxy ret = null;
    try {
      // The shallow copy keeps m_factory; only target and parent are replaced.
      ret = (SQLBCELProxy) super.clone();
      ret.m_parent = newParent;
      ret.m_target = newTarget;
    } catch ( CloneNotSupportedException notSupported ) {
    }
    // Returns null if cloning is refused, so callers must check for null.
    return ret;
  }

  /**
   * Creates a SQLBCELProxy for a specific class and a builder
   * @param c The class of the object to be proxied
   * @param builder The builder for the class
   * @exception java.sql.SQLException
   * @return The SQLBCELProxy object
   */
  protected static SQLBCELProxy getSQLBCELProxy(Class c, SQLBCELProxyBuilder builder,
    SQLBCELProxyFactory factory)
    throws java.sql.SQLException
  {
    try {
      SQLBCELProxy proxy = factory.createSQLBCELProxy(c, builder);
      return proxy;
    } catch ( InstantiationException e ) {
      // Only the exception text is kept; the cause is not chained.
      throw new java.sql.SQLException( e.toString() );
    }
  }

  public void setFactory(SQLBCELProxyFactory factory) {
    m_factory = factory;
  }
}
