package com.dorbevel.server.jms;

import java.io.IOException;

/**
 *******************************************************************************
 *  A transaction lookup interface.
 *******************************************************************************
 */
public interface TxMap
{
  /**
   *****************************************************************************
   * Fetches the transaction for the operation `op'.
   *****************************************************************************
   */
  int getTx(String op)
         throws IOException;

  /**
   ***************************************************************************** 
   * Checks to see if transaction `tx' has been committed as of now.
   *****************************************************************************
   */
  boolean isCommitted(int tx);
}
