package com.dorbevel.sql;

public abstract class DriverManagerConnectionPoolDataSource implements javax.sql.ConnectionPoolDataSource {}
