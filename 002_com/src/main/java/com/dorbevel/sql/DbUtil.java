package com.dorbevel.sql;

public class DbUtil {}
