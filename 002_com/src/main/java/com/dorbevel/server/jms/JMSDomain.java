package com.dorbevel.server.jms;

/**
 * Objects bound to a messaging domain: 0 queue, 1 topic, 2 unified.
 */
interface JMSDomain {
    /**
     * True for objects that take part in global (XA) transactions.
     */
    boolean isXA();

    /**
     * One of 0 (queue), 1 (topic) or 2 (unified).
     */
    int getDomain();
}
