package com.dorbevel.server.rmi;

import java.io.Serializable;

/**
 * Stands in a stream for a container-wide object, resolved by name on the reading side.
 */
public class SingletonHolder implements Serializable {
    private String name;

    public SingletonHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    static final long serialVersionUID = -2087442103513393418L;
}
