package com.dorbevel.sql;

public abstract class DriverManagerXADataSource implements javax.sql.XADataSource {}
