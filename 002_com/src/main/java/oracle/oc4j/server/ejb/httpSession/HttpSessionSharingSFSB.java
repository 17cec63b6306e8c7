package oracle.oc4j.server.ejb.httpSession;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote view of the stateful bean that web-apps of one application share for single sign-on:
 * named string values, such as the signed-on "username".
 */
public interface HttpSessionSharingSFSB extends EJBObject
{
  /**
   * Names and values are plain strings; each call is remote and may throw RemoteException.
   */
  String get(String name) throws RemoteException;

  void put(String name, String value) throws RemoteException;
}
