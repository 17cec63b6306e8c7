package com.dorbevel.server.connector;

import java.io.IOException;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.UserTransaction;

/**
 * Test servlet: op=connector gets a connection of TestAdapter's factory at eis/Test in a UserTransaction,
 * commits, gets one again and prints both handles' info; op=mail prints the SMTP host and sender of
 * the mail session at mail/Session.
 */
public class ConnectorServlet extends HttpServlet
{
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try
    {
      Context context = new InitialContext();
      if ("mail".equals(request.getParameter("op")))
      {
        // The mail branch only reads the session's properties and ends before any transaction is
        // begun.
        Session session = (Session) context.lookup("mail/Session");
        response.getWriter().print(session.getProperty("mail.smtp.host") + " " + session.getProperty("mail.from"));
        return;
      }
      TestAdapter.Factory factory = (TestAdapter.Factory) context.lookup("eis/Test");
      UserTransaction ut = (UserTransaction) context.lookup("java:comp/UserTransaction");
      ut.begin();
      TestAdapter.Handle c = factory.getConnection();
      // Read before the commit, so it shows the state inside the transaction.
      String inside = c.info();
      // Closing the handle is what lets the connection manager take the managed connection back,
      // so the second getConnection can reuse it.
      c.close();
      ut.commit();
      c = factory.getConnection();
      response.getWriter().print(inside + ", " + c.info());
      c.close();
    }
    catch (Exception e)
    {
      // Any failure becomes a 500, whose body ConnectorTest puts in its assertion message.
      throw new ServletException(e);
    }
  }
}
