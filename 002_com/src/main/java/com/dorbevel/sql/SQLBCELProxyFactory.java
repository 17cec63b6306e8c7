package com.dorbevel.sql;

public class SQLBCELProxyFactory {}
