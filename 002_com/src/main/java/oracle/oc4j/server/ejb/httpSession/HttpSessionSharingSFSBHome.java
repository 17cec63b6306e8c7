package oracle.oc4j.server.ejb.httpSession;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the single sign-on bean shared by web-apps (see HttpSessionSharingSFSB).
 */
public interface HttpSessionSharingSFSBHome extends EJBHome
{
  /**
   * Under EJB rules each create makes a new stateful instance with its own state.
   */
  HttpSessionSharingSFSB create() throws CreateException, RemoteException;
}
