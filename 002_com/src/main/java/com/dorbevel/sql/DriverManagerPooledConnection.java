package com.dorbevel.sql;

public abstract class DriverManagerPooledConnection implements javax.sql.PooledConnection {}
