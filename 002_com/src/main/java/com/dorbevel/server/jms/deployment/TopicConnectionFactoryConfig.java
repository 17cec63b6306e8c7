/*
 * Topic flavour of the connection-factory configuration; both constructors pass the DOM node or
 * map and the transactional flag straight to the superclass.
 */
package com.dorbevel.server.jms.deployment;

import java.util.Map;

import org.w3c.dom.Node;

public class TopicConnectionFactoryConfig extends ConnectionFactoryConfig {
    public TopicConnectionFactoryConfig(Node node, boolean transactional) throws InstantiationException {
        super(node, transactional);
    }

    public TopicConnectionFactoryConfig(Map info, boolean transactional) throws InstantiationException {
        super(info, transactional);
    }

    /**
     * Sole difference from the queue variant.
     */
    protected String getTag() {
        return "topic-connection-factory";
    }
}
