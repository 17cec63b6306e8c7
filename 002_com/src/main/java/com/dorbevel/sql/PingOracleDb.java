package com.dorbevel.sql;

public class PingOracleDb {}
