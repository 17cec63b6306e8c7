package com.dorbevel.sql;

public class OPDSConnection {}
