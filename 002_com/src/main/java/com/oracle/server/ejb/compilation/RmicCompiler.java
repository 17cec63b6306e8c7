package com.oracle.server.ejb.compilation;

public class RmicCompiler
{
}
