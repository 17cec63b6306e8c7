package com.oracle.server.ejb.container.codegen;

import com.dorbevel.compiler.Compilable;

/**
 * Generates one class of an entity kept by a pluggable persistence manager: its home or its EJB
 * object, each knowing the other.
 */
public interface CodeGenerator extends Compilable
{
  void setHome(boolean home);

  void setBeanGenerator(CodeGenerator generator);

  void setHomeGenerator(CodeGenerator generator);

  void generateCode();
}
