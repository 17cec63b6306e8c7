package com.dorbevel.server.ejb;

public class EJBPackageDeployment
{
}
