package com.dorbevel.sql;

public abstract class FilterResultSet implements java.sql.ResultSet {}
