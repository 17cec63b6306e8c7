package com.dorbevel.sql;

public abstract class OracleXAPoolConnection implements javax.sql.XAConnection, javax.transaction.xa.XAResource {}
