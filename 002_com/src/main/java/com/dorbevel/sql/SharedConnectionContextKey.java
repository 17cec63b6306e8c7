package com.dorbevel.sql;

public class SharedConnectionContextKey {}
