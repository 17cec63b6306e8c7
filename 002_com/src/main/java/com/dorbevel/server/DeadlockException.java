/*
 * A RemoteException subtype that signals a deadlock, with an optional detail message.
 */
package com.dorbevel.server;

import java.rmi.RemoteException;

public class DeadlockException extends RemoteException 
{
    public DeadlockException() {
      super();
    }
    public DeadlockException(String str) {
      super(str);
    }
}
