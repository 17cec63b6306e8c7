/*
 * Reads the env entries greeting and count from the component's own naming context and prints each
 * with its class. It then creates a Calc session bean, prints add of the first argument, and shows
 * that an undeclared name fails.
 */
package com.dorbevel.server.ejb;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

/** Main class of the test application's client module: prints what its java:comp/env gives. */
public class TestClient
{
  public static void main(String[] args) throws Exception
  {
    Context context = new InitialContext();
    for (String name : new String[] { "greeting", "count" })
    {
      Object value = context.lookup("java:comp/env/" + name);
      System.out.println(name + "=" + value.getClass().getName() + ":" + value);
    }
    // args[0] must be present and an integer; otherwise main throws here, before the undeclared
    // lookup runs.
    System.out.println("add=" + ((TestHome) context.lookup("java:comp/env/ejb/Calc")).create().add(Integer.parseInt(args[0])));
    try
    {
      context.lookup("java:comp/env/undeclared");
    }
    catch (NameNotFoundException e)
    {
      System.out.println("undeclared not found");
    }
  }
}
