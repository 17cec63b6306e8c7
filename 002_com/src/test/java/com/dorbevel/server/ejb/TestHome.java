package com.dorbevel.server.ejb;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Home of the test session beans (stateless and stateful, one bean class). */
public interface TestHome extends EJBHome
{
  /**
   * The deployment descriptor decides whether a bean is stateless or stateful.
   */
  TestRemote create() throws CreateException, RemoteException;
}
