package com.dorbevel.server.jms;

import com.dorbevel.server.ServerConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Settings of the JMS server (jms.xml), with the calls that change them at run time.
 */
public interface JMSServerConfig extends ServerConfig {
    void validate() throws InstantiationException;

    long getTaskManagerInterval();

    /** ConnectionFactoryConfigs of the unified domain. */
    List getConnectionFactories();

    /**
     * Factories of the queue domain.
     */
    List getQueueConnectionFactories();

    /**
     * Factories of the topic domain.
     */
    List getTopicConnectionFactories();

    /** Queue name to DorbevelQueue. */
    Map getQueueMappings();

    /** Topic name to DorbevelTopic. */
    Map getTopicMappings();

    /** Whether the settings were changed since they were read or written. */
    boolean isDirty();

    /** Writes the settings back to jms.xml. */
    void sync() throws IOException;

    /** The settings as jms.xml text. */
    String list() throws IOException;

    void server(String host, String port) throws InstantiationException;

    /** Adds a factory of the domain (0 queue, 1 topic, 2 unified); info holds its attributes and "xa". */
    void addFactory(int domain, Map info) throws InstantiationException;

    void removeFactory(String location) throws InstantiationException;

    /** Adds a queue or topic from its name, location, persistence-file and description. */
    void addDestination(boolean isQ, Map info) throws InstantiationException;

    /**
     * Removes the queue or topic of that name.
     */
    void removeDestination(String name) throws InstantiationException;
}
