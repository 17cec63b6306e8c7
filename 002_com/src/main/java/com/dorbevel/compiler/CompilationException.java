package com.dorbevel.compiler;

/**
 * Generating or compiling code failed; the message holds the compiler's report.
 */
public class CompilationException extends Exception
{
  /**
   * The message may span several lines, e.g. a header followed by compiler output.
   */
  public CompilationException(String message)
  {
    super(message);
  }
}
