package com.oracle.server.ejb.container.codegen;

public class EntityPrintlnCodeGenerator
{
}
