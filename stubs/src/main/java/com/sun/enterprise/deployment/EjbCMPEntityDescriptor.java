package com.sun.enterprise.deployment;

public class EjbCMPEntityDescriptor
{
}
