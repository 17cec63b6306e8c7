/*
 * Queue connection fixed to XA mode: its constructor passes isXA true, so the inherited
 * createQueueSession also yields XA queue sessions. It adds two XA session factories, each guarded
 * by the same lock, assertSession and unlock-in-finally pattern.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

public final class DorbevelXAQueueConnection extends DorbevelQueueConnection
	implements XAQueueConnection {

	DorbevelXAQueueConnection(InetAddress addr, int port,
		String user, String pass, String clientID) throws JMSException {
		super(addr, port, user, pass, clientID, true);
	}

	public final synchronized XASession createXASession()
		throws JMSException {
		lock("createXASession");
		try {
			assertSession();
			return new DorbevelXASession(this, 2);
		} finally {
			unlock();
		}
	}

	public synchronized XAQueueSession createXAQueueSession()
		throws JMSException {
		lock("createXAQueueSession");
		try {
			assertSession();
			return new DorbevelXAQueueSession(this);
		} finally {
			unlock();
		}
	}
}
