package com.dorbevel.compiler;

/**
 * Called back once the classes are compiled, to generate further classes from them.
 */
public interface SpecialCompilation
{
  /**
   * Runs after the classes compile; generation errors surface as CompilationException.
   */
  boolean generateAnySpecialClasses() throws CompilationException;
}
