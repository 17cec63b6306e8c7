package com.dorbevel.server.rmi;

/**
 * A local object exported to the peer of a connection under an id; calls must carry the checksum.
 */
public class BoundObject {
    public Object object;
    public long id;
    public long checksum;

    /**
     * Stores the values as given; id and checksum are not checked here.
     */
    public BoundObject(Object object, long id, long checksum) {
        this.object = object;
        this.id = id;
        this.checksum = checksum;
    }
}
