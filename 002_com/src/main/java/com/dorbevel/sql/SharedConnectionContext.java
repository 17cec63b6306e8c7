package com.dorbevel.sql;

public class SharedConnectionContext {}
