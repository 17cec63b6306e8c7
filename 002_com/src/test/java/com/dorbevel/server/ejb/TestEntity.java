package com.dorbevel.server.ejb;

import java.rmi.RemoteException;
import javax.ejb.EJBObject;

/**
 * Remote view of TestEntityBean; id is its String primary key.
 */
public interface TestEntity extends EJBObject
{
  int getValue() throws RemoteException;

  void setValue(int value) throws RemoteException;

  /** Sets the value, then throws IllegalArgumentException if it is negative. */
  void update(int value) throws RemoteException;
}
