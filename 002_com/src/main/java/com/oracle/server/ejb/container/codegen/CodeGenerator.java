package com.oracle.server.ejb.container.codegen;

public interface CodeGenerator
{
}
