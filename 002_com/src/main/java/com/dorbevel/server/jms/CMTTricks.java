package com.dorbevel.server.jms;

import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * Extra session calls used with container managed transactions and by the admin tools.
 */
interface CMTTricks {
    void delistCurrent() throws JMSException;

    /**
     * Used by the admin tools to look at the messages of d matching selector.
     */
    DorbevelMessageBrowser makeBrowser(Destination d, String name, String selector) throws JMSException;
}
