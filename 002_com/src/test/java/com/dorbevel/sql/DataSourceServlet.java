/*
 * Answers each GET by looking up the data source and, for any op other than pool, creating table T
 * if needed before running inserts and counts inside a UserTransaction from java:comp. Connections
 * are opened and closed before the transaction ends, and the counts printed afterwards go through
 * fresh connections. Any failure, including a missing op, is rethrown as a ServletException.
 */
package com.dorbevel.sql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

/**
 * Test servlet: works on table T of the data source at jdbc/DerbyDS (ejb-location) the way an
 * application does. op=commit|rollback inserts name in a UserTransaction through one connection,
 * counts it through a second one and prints "inside=N after=M"; op=pool prints whether a closed
 * connection comes back from the pool; op=commit2|rollback2 inserts name through jdbc/DerbyDS and
 * jdbc/OtherDS in one UserTransaction and prints "after=N,M".
 */
public class DataSourceServlet extends HttpServlet
{
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    String op = request.getParameter("op"), name = request.getParameter("name");
    PrintWriter out = response.getWriter();
    try
    {
      Context context = new InitialContext();
      DataSource ds = (DataSource) context.lookup("jdbc/DerbyDS");
      // The temporary table exists only in the session that declared it, so the second connection
      // can query it only if the pool hands back the same physical connection; otherwise the query
      // throws and the request fails.
      if ("pool".equals(op))
      {
        try (Connection c = ds.getConnection())
        {
          c.createStatement().execute("DECLARE GLOBAL TEMPORARY TABLE SESSION.P (X INT) NOT LOGGED");
        }
        try (Connection c = ds.getConnection())
        {
          c.createStatement().executeQuery("SELECT X FROM SESSION.P").close();
          out.print("reused");
        }
        return;
      }
      create(ds);
      UserTransaction ut = (UserTransaction) context.lookup("java:comp/UserTransaction");
      // commit2 and rollback2 are the two-source ops; a null op throws here after T has been
      // created.
      if (op.endsWith("2"))
      {
        DataSource other = (DataSource) context.lookup("jdbc/OtherDS");
        create(other);
        ut.begin();
        try (Connection a = ds.getConnection(); Connection b = other.getConnection())
        {
          insert(a, name);
          insert(b, name);
        }
        if ("commit2".equals(op)) ut.commit();
        else ut.rollback();
        try (Connection a = ds.getConnection(); Connection b = other.getConnection())
        {
          out.print("after=" + count(a, name) + "," + count(b, name));
        }
        return;
      }
      ut.begin();
      int inside;
      // b counts a row that a inserted but has not committed, so inside is 1 only when both
      // connections share the transaction's work.
      try (Connection a = ds.getConnection(); Connection b = ds.getConnection())
      {
        insert(a, name);
        inside = count(b, name);
      }
      // Any op other than commit, rollback included, rolls back.
      if ("commit".equals(op)) ut.commit();
      else ut.rollback();
      try (Connection c = ds.getConnection())
      {
        out.print("inside=" + inside + " after=" + count(c, name));
      }
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }

  private static void create(DataSource ds) throws SQLException
  {
    try (Connection c = ds.getConnection())
    {
      c.createStatement().execute("CREATE TABLE T (NAME VARCHAR(40))");
    }
    catch (SQLException e)
    {
      if (!"X0Y32".equals(e.getSQLState())) throw e; // exists
    }
  }

  private static void insert(Connection c, String name) throws SQLException
  {
    PreparedStatement s = c.prepareStatement("INSERT INTO T VALUES (?)");
    s.setString(1, name);
    s.executeUpdate();
  }

  private static int count(Connection c, String name) throws SQLException
  {
    PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM T WHERE NAME = ?");
    s.setString(1, name);
    ResultSet rs = s.executeQuery();
    // COUNT(*) always yields exactly one row, so the result of next is not checked.
    rs.next();
    return rs.getInt(1);
  }
}
