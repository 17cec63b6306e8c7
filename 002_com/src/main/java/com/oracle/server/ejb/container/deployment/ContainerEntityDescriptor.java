package com.oracle.server.ejb.container.deployment;

public interface ContainerEntityDescriptor
{
}
