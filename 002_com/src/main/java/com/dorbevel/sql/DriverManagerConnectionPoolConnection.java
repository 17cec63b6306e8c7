package com.dorbevel.sql;

public abstract class DriverManagerConnectionPoolConnection extends FilterConnection {}
