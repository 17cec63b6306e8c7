/*
 * Remote home for Holder entities, created from a String id and an int, and found by that id.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface HolderHome extends EJBHome
{
  Holder create(String id, int value) throws CreateException, RemoteException;

  Holder findByPrimaryKey(String id) throws FinderException, RemoteException;
}
