package com.dorbevel.sql;

public abstract class UnshareableConnectionsDataSource implements javax.sql.DataSource {}
