package com.dorbevel.sql;

import javax.sql.XAConnection;
import javax.transaction.xa.Xid;

/**
 * A physical XA connection of an OracleXAPoolDataSource and the transaction branch it serves,
 * if any. Infos with branches are equal when the pool finds their Xids equal.
 */
public class OracleXAPoolInfo
{
  final OracleXAPoolDataSource pool;
  final Xid xid;
  public XAConnection xac;
  /**
   * How many OracleXAPoolConnections hold the branch's connection as their own.
   */
  int users = 1;

  OracleXAPoolInfo(OracleXAPoolDataSource pool, Xid xid, XAConnection xac)
  {
    this.pool = pool;
    this.xid = xid;
    this.xac = xac;
  }

  public boolean equals(Object o)
  {
    return o instanceof OracleXAPoolInfo && pool.equals(xid, ((OracleXAPoolInfo) o).xid);
  }

  public int hashCode()
  {
    return pool.hashCode(xid);
  }
}
