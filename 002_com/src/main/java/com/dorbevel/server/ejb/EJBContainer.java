package com.dorbevel.server.ejb;

public class EJBContainer
{
}
