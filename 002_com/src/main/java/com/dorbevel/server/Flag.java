package com.dorbevel.server;

/**
 * A mutable boolean, handed by the generated CMP code to DataSourceConnection.getCustomStatement.
 */
public class Flag
{
  /**
   * Public and mutable so a callee can pass a result back through it.
   */
  public boolean value;

  public Flag(boolean value)
  {
    this.value = value;
  }
}
