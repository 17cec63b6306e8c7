package com.dorbevel.server.rmi;

/**
 * One pending request of an RMIConnection: the caller waits on it until the reader thread fills in
 * the response or exception and sets responded.
 */
public class RMICall {
    public int id;
    public boolean responded;
    public Object response;
    public Throwable exception;
    public RMIContext context;
    public Class type;
    /**
     * Boxed and preset to -1, so readers never find null here.
     */
    public Long objectId = new Long(-1);
    /** An RMIClientTransaction, or the "<no transaction>" marker once the server ended it. */
    public Object transaction;
}
