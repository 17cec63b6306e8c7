package com.dorbevel.sql;

public abstract class FilterPreparedStatement extends FilterStatement implements java.sql.PreparedStatement {}
