package com.oracle.server.ejb.container;

public class DeploymentInfo
{
}
