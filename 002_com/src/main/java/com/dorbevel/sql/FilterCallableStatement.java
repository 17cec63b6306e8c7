package com.dorbevel.sql;

public abstract class FilterCallableStatement extends FilterPreparedStatement implements java.sql.CallableStatement {}
