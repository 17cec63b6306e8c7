/*
 * Queue flavour of the connection-factory configuration; both constructors pass the DOM node or
 * map and the transactional flag straight to the superclass.
 */
package com.dorbevel.server.jms.deployment;

import java.util.Map;

import org.w3c.dom.Node;

public class QueueConnectionFactoryConfig extends ConnectionFactoryConfig {
    public QueueConnectionFactoryConfig(Node node, boolean transactional) throws InstantiationException {
        super(node, transactional);
    }

    public QueueConnectionFactoryConfig(Map info, boolean transactional) throws InstantiationException {
        super(info, transactional);
    }

    /**
     * Sole difference from the topic variant.
     */
    protected String getTag() {
        return "queue-connection-factory";
    }
}
