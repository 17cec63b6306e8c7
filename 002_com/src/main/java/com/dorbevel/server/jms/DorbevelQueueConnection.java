/*
 * Queue connection that passes 0 as its trailing kind argument to DorbevelConnection and hands out
 * queue sessions. It picks the XA session class whenever the connection was built with isXA set.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class DorbevelQueueConnection extends DorbevelConnection
	implements QueueConnection {

	/**
	 * Public form: no client ID and not XA.
	 */
	public DorbevelQueueConnection(InetAddress addr, int port,
		String user, String pass) throws JMSException {
		this(addr, port, user, pass, null, false);
	}

	DorbevelQueueConnection(InetAddress addr, int port,
		String user, String pass, String clientID, boolean isXA)
		throws JMSException {
		super(addr, port, user, pass, clientID, isXA, 0);
	}

	public final synchronized ConnectionConsumer
		createConnectionConsumer(Queue q, String selector,
			ServerSessionPool pool, int maxMessages)
		throws JMSException {
		return super.createConnectionConsumer(q, selector, pool, maxMessages);
	}

	public final synchronized QueueSession
		createQueueSession(boolean transacted, int ackMode)
		throws JMSException {
		// lock and unlock bracket the session creation, and unlock in finally runs even when
		// assertSession or a session constructor throws.
		lock("createQueueSession");
		try {
			assertSession();
			// In the XA branch the transacted and ackMode arguments are not used.
			return isXA() 
				? new DorbevelXAQueueSession(this)
				: new DorbevelQueueSession(this, transacted, ackMode);
		} finally {
			unlock();
		}
	}

}
