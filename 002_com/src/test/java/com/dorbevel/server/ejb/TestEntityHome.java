/*
 * Remote home of the entity keyed by a String id: create sets an initial value, and the finders
 * select by id or by value.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/** Home of the test CMP entity bean. */
public interface TestEntityHome extends EJBHome
{
  TestEntity create(String id, int value) throws CreateException, RemoteException;

  TestEntity findByPrimaryKey(String id) throws FinderException, RemoteException;

  java.util.Collection findByValue(int value) throws FinderException, RemoteException;
}
