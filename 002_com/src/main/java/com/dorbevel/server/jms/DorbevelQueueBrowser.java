/*
 * A browser for queues only: it passes a null subscription name, so browsing uses just the queue
 * and selector.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

public class DorbevelQueueBrowser extends DorbevelMessageBrowser {
    DorbevelQueueBrowser(DorbevelSession session, Queue q, String selector) throws JMSException {
        super(session, q, null, selector);
    }
}
