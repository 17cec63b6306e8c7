package com.dorbevel.sql;

public interface BCELProxyBuilder {}
