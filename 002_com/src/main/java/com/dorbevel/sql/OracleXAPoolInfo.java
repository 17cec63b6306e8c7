package com.dorbevel.sql;

public class OracleXAPoolInfo {}
