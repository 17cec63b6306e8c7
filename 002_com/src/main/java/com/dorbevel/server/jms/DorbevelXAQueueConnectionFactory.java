/*
 * Queue connection factory built with isXA true that can open two kinds of XA connection:
 * DorbevelXAQueueConnection through createXAQueueConnection, and DorbevelXAConnection through
 * createXAConnection. The no-argument forms reuse the stored user and password. Each call opens a
 * new connection to the stored address and port with the stored client ID.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.QueueConnectionFactoryConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

public final class DorbevelXAQueueConnectionFactory
	extends DorbevelQueueConnectionFactory implements XAQueueConnectionFactory {

	static final long serialVersionUID = -6210377483139904575L;

	public DorbevelXAQueueConnectionFactory(QueueConnectionFactoryConfig config,
		JMSServer server) throws UnknownHostException,
		InstantiationException {
		super(config, server, true);
	}

	DorbevelXAQueueConnectionFactory(InetAddress addr, int port,
		String user, String pass, String clientID) {
		super(addr, port, user, pass, clientID, true);
	}

	public synchronized XAConnection createXAConnection()
		throws JMSException {
		return createXAConnection(getUser(), getPass());
	}

	public synchronized XAConnection createXAConnection(String user,
		String pass) throws JMSException {
		// Returns a generic XA connection, not a queue one. The 2 matches what createXASession
		// passes to DorbevelXASession.
		return new DorbevelXAConnection(getAddr(), getPort(),
			user, pass, getClientID(), 2);
	}

	public synchronized XAQueueConnection createXAQueueConnection()
		throws JMSException {
		return createXAQueueConnection(getUser(), getPass());
	}

	public synchronized XAQueueConnection createXAQueueConnection(String user,
		String pass) throws JMSException {
		// The XA queue connection's constructor fixes isXA true, so its sessions come out as
		// DorbevelXAQueueSession.
		return new DorbevelXAQueueConnection(getAddr(), getPort(),
			user, pass, getClientID());
	}

}
