package com.dorbevel.sql;

public class BCELProxyClassLoader extends ClassLoader {}
