package com.dorbevel.server.ejb.database;

public class Table
{
}
