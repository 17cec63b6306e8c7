/*
 * Stateless test session bean. add keeps a running total per instance and rejects negatives with a
 * checked exception and zero with a runtime exception. valueOf reads an entity through the
 * ejb/Local home.
 */
package com.dorbevel.server.ejb;

import java.text.ParseException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

public class TestBean implements SessionBean
{
  private int total;

  public int add(int n) throws ParseException
  {
    if (n < 0) throw new ParseException("negative", n);
    if (n == 0) throw new IllegalStateException("zero");
    // Values of 1000 or more sleep that many milliseconds first, so 1500 waits 1.5 seconds.
    if (n >= 1000) try { Thread.sleep(n); } catch (InterruptedException e) { }
    return total += n;
  }

  public int valueOf(String id) throws Exception
  {
    return ((TestEntityLocalHome) new InitialContext().lookup("java:comp/env/ejb/Local")).findByPrimaryKey(id).getValue();
  }

  public void ejbCreate() { }
  public void ejbActivate() { }
  public void ejbPassivate() { }
  public void ejbRemove() { }
  public void setSessionContext(SessionContext context) { }
}
