package com.dorbevel.compiler;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Compiles generated sources (Compilable) to classes (CompiledObject). The properties are
 * "classpath" (String), "classLoader" (the loader the classes are for), "debugInfo" (Boolean),
 * "wrapperPath" (directory for sources and classes) and "deploy.batch" ("generate" only writes
 * the sources and returns their files).
 */
public interface LinkedCompiler
{
  Collection compile(List compilables, Map properties) throws CompilationException;

  /**
   * In FileLinkedCompilation the callback runs after every compile, even one with no sources.
   */
  void setCallback(SpecialCompilation callback);

  void reset();

  /**
   * False for both file-based compilers; see FileLinkedCompilation.
   */
  boolean needsSecurityManager();

  /**
   * Fails when the compiler cannot be run here.
   */
  void checkIfValid() throws InstantiationException;
}
