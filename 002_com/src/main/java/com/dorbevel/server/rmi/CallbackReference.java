package com.dorbevel.server.rmi;

import java.io.Serializable;

/**
 * Sent in place of a proxy whose object lives on the receiving side; the receiver maps the id back
 * to its own bound object.
 */
public class CallbackReference implements Serializable {
    public long id;

    public CallbackReference(long id) {
        this.id = id;
    }

    /**
     * Fixed so that peers with the same class keep deserializing references; changing it breaks
     * that.
     */
    static final long serialVersionUID = 4312905771934557211L;
}
