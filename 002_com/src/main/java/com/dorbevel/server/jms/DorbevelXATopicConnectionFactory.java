/*
 * Topic connection factory built with isXA true that opens XA topic connections through
 * createXATopicConnection and generic XA connections through createXAConnection. The no-argument
 * forms reuse the stored user and password. Each call makes a new connection to the stored address
 * and port with the stored client ID.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.TopicConnectionFactoryConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

public final class DorbevelXATopicConnectionFactory
	extends DorbevelTopicConnectionFactory
	implements XATopicConnectionFactory {

	static final long serialVersionUID = -9111518262707259277L;

	public DorbevelXATopicConnectionFactory
		(TopicConnectionFactoryConfig config, JMSServer server)
		throws UnknownHostException, InstantiationException {
		super(config, server, true);
	}

	DorbevelXATopicConnectionFactory(InetAddress addr, int port,
		String user, String pass, String clientID) {
		super(addr, port, user, pass, clientID, true);
	}

	public synchronized XAConnection createXAConnection() throws JMSException {
		return createXAConnection(getUser(), getPass());
	}

	public synchronized XAConnection createXAConnection(String user,
		String pass) throws JMSException {
		// Uses the same value 2 as DorbevelXAQueueConnectionFactory, so both XA factories return
		// the same generic connection class.
		return new DorbevelXAConnection(getAddr(), getPort(), user, pass,
			getClientID(), 2);
	}

	public synchronized XATopicConnection createXATopicConnection()
		throws JMSException {
		return createXATopicConnection(getUser(), getPass());
	}

	public synchronized XATopicConnection createXATopicConnection(
		String user, String pass) throws JMSException {
		// Only the address, port, client ID and given credentials are passed; the connection class
		// sets its own remaining arguments.
		return new DorbevelXATopicConnection(getAddr(), getPort(),
			user, pass, getClientID());
	}

}
