package com.dorbevel.server.ejb;

import java.rmi.RemoteException;
import java.text.ParseException;
import javax.ejb.EJBObject;

/**
 * Remote view of TestBean; the declared ParseException reaches clients as an application
 * exception.
 */
public interface TestRemote extends EJBObject
{
  /** Adds n to the bean's total and returns it; n < 0 throws ParseException, n == 0 an IllegalStateException, n >= 1000 waits n milliseconds first. */
  int add(int n) throws ParseException, RemoteException;

  /** The value of an entity, read through the local view named by the bean's ejb-local-ref. */
  int valueOf(String id) throws Exception;
}
