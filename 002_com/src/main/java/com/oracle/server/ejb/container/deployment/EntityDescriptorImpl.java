package com.oracle.server.ejb.container.deployment;

public class EntityDescriptorImpl
{
}
