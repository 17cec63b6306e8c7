/*
 * A RemoteException carrying an integer stage, set at construction and read with getStage;
 * STAGE_INITIAL defines the value 1.
 */
package com.dorbevel.server.rmi;

import java.rmi.RemoteException;

public class RMIConnectionException extends RemoteException {

   public static final int STAGE_INITIAL = 1;

   private int stage;

   public RMIConnectionException(String message, int stage) {
      super(message);
      this.stage = stage;
   }

   public int getStage() {
      return stage;
   }

}
