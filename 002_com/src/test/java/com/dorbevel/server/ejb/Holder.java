/*
 * Holder entity's remote view, adding item list calls to TestEntity.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

public interface Holder extends TestEntity
{
  void add(String item) throws RemoteException;

  String[] items() throws RemoteException;

  void clear() throws RemoteException;
}
