/*
 * A Queue type over DorbevelDestination. Each constructor forwards to the matching base
 * constructor; the single-argument Node constructor passes a null URL to the base. getQueueName
 * returns the destination name.
 */
package com.dorbevel.server.jms;

import java.net.URL;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Queue;

import org.w3c.dom.Node;

/**
 * A named queue; all state and XML handling come from DorbevelDestination.
 */
public final class DorbevelQueue
    extends DorbevelDestination
    implements Queue
{
    public DorbevelQueue(String name)
    {
        super(name);
    }


    DorbevelQueue(String name, String loc, String file)
    {
        super(name, loc, file);
    }

    public DorbevelQueue(Node parent)
        throws InstantiationException
    {
        this(parent, null);
    }

    public DorbevelQueue(Node parent, URL url)
        throws InstantiationException
    {
        super(parent, url);
    }

    DorbevelQueue(Map info, URL url)
        throws InstantiationException
    {
        super(info, url);
    }


    public synchronized String getQueueName()
        throws JMSException
    {
        // Synchronized on the queue, unlike the package-level getName it calls.
        return getName();
    }
    

    // for serialization
    static final long serialVersionUID = -7307248771084021620L;
}
