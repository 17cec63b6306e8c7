package com.dorbevel.sql;

public abstract class DriverManagerXAConnection extends DriverManagerPooledConnection implements javax.sql.XAConnection {}
