package com.dorbevel.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells which Oracle errors mean that a connection is lost for good.
 */
public class DbUtil
{
  /**
   * Session killed (28), not logged on (1012), database shut down or starting (1033, 1034, 1089),
   * lost link (3113, 3114), and the driver's own I/O and closed-connection errors (17002, 17008,
   * 17410), with the codes data-sources.xml adds.
   */
  private static final Set fatalErrorCodes = new HashSet();

  static
  {
    int[] codes = { 28, 1012, 1033, 1034, 1089, 3113, 3114, 17002, 17008, 17410 };
    for (int i = 0; i < codes.length; i++)
      fatalErrorCodes.add(new Integer(codes[i]));
  }

  public static synchronized void addOracleFatalErrorCode(int code)
  {
    fatalErrorCodes.add(new Integer(code));
  }

  /**
   * True when the error, or any error chained to it, has a fatal code, or when the given
   * connection (if any) is found closed.
   */
  public static boolean oracleFatalError(SQLException e, Connection connection)
  {
    for (SQLException x = e; x != null; x = x.getNextException())
    {
      synchronized (DbUtil.class)
      {
        if (fatalErrorCodes.contains(new Integer(x.getErrorCode())))
          return true;
      }
    }
    try
    {
      return connection != null && connection.isClosed();
    }
    catch (SQLException f)
    {
      return true;
    }
  }
}
