/*
 * A remote interface, also marked ClusterOnly, that hands out entity bean objects by primary key,
 * either lazily or within a given transaction.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.rmi.ClusterOnly;

import java.rmi.Remote;
import java.rmi.RemoteException;

public abstract interface EntityContainer extends Remote, ClusterOnly {
  public AbstractEJBObject getLazyInstance(Object remotePrimaryKey) throws RemoteException;
  public AbstractEJBObject getWrapperByPK(ApplicationServerTransaction transaction, Object remotePrimaryKey) throws RemoteException;
}
