/*
 * Topic counterpart of the queue connection. It passes 1 as its trailing kind argument to
 * DorbevelConnection and creates topic sessions, using the XA topic session class when the
 * connection was built with isXA.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class DorbevelTopicConnection extends DorbevelConnection
	implements TopicConnection {

	public DorbevelTopicConnection(InetAddress addr, int port, 
		String user, String pass) throws JMSException {
		this(addr, port, user, pass, null, false);
	}

	DorbevelTopicConnection(InetAddress addr, int port,
		String user, String pass, String clientID, boolean isXA)
		throws JMSException {
		super(addr, port, user, pass, clientID, isXA, 1);
	}

	public synchronized ConnectionConsumer createConnectionConsumer(Topic t,
		String selector, ServerSessionPool pool, int maxMessages)
		throws JMSException {
		return super.createConnectionConsumer(t, selector, pool,
			maxMessages);
	}

	public synchronized TopicSession createTopicSession(boolean transacted,
		int ackMode) throws JMSException {
		// lock and unlock bracket the work, and unlock in finally runs even when assertSession or
		// a session constructor throws.
		lock("createTopicSession");
		try {
			assertSession();
			return isXA() 
				? new DorbevelXATopicSession(this)
				: (TopicSession)
					new DorbevelTopicSession(this, transacted, ackMode);
		} finally {
			unlock();
		}
	}

}
