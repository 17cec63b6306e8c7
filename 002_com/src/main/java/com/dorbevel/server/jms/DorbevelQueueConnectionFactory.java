/*
 * Factory for queue connections that keeps its address, port, credentials and client ID in
 * DorbevelConnectionFactory. It is built either from a QueueConnectionFactoryConfig with a
 * JMSServer or from raw values, always with trailing kind 0. Each createQueueConnection call opens
 * a new DorbevelQueueConnection to the stored address and port.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.QueueConnectionFactoryConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

public class DorbevelQueueConnectionFactory
	extends DorbevelConnectionFactory implements QueueConnectionFactory {

	static final long serialVersionUID = 5261527459160219858L;

	public DorbevelQueueConnectionFactory(QueueConnectionFactoryConfig config,
		JMSServer server) throws UnknownHostException,
		InstantiationException {
		this(config, server, false);
	}

	DorbevelQueueConnectionFactory(QueueConnectionFactoryConfig config,
		JMSServer server, boolean isXA) throws UnknownHostException,
		InstantiationException {
		super(config, server, isXA, 0);
	}

	DorbevelQueueConnectionFactory(InetAddress addr, int port,
		String user, String pass, String clientID, boolean isXA) {
		super(addr, port, user, pass, clientID, isXA, 0);
	}

	public final synchronized QueueConnection createQueueConnection()
		throws JMSException {
		// Reuses the factory's stored user and password; the two-argument form does the work.
		return createQueueConnection(getUser(), getPass());
	}

	public final synchronized QueueConnection
		createQueueConnection(String user, String pass) throws JMSException {
		// Passes isXA false, so the connection's createQueueSession builds DorbevelQueueSession
		// objects.
		return new DorbevelQueueConnection(getAddr(), getPort(),
			user, pass, getClientID(), false);
	}

}
