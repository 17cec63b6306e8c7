package com.dorbevel.server.rmi;

import javax.naming.NamingException;

/**
 * A value bound in an RMIContext with its distribution mode (bit 1 cluster, bit 2 servers, bit 4
 * keep a deserialized value).
 */
public class RMIBinding {
    Object value;
    private int distributionMode;

    /**
     * The mode is a bit set, so 3 means cluster and servers, and 5 means cluster with a kept
     * deserialized value.
     */
    public RMIBinding(Object value, int distributionMode) {
        this.value = value;
        this.distributionMode = distributionMode;
    }

    public Object getValue() throws NamingException {
        return value;
    }

    public int getDistributionMode() {
        return distributionMode;
    }

    public boolean isByteArray() {
        return value instanceof byte[];
    }
}
