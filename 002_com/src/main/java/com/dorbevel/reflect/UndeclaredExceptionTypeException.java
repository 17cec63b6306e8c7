package com.dorbevel.reflect;

/**
 * A checked throwable from an invocation handler that the proxied method does not declare.
 */
public class UndeclaredExceptionTypeException extends RuntimeException
{
  public UndeclaredExceptionTypeException(String type, Throwable cause)
  {
    // type is given by the caller; the cause's message is appended only when it has one.
    super("Undeclared exception type " + type + (cause.getMessage() == null ? "" : ": " + cause.getMessage()), cause);
  }
}
