package com.dorbevel.sql;

public abstract class FilterStatement implements java.sql.Statement {}
