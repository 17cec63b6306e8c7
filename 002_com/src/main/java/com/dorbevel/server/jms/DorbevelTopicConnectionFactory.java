/*
 * Factory for topic connections that keeps its address, port, credentials and client ID in
 * DorbevelConnectionFactory. It is built either from a TopicConnectionFactoryConfig with a
 * JMSServer or from raw values, always with trailing kind 1. Each createTopicConnection call opens
 * a new DorbevelTopicConnection.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.TopicConnectionFactoryConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public class DorbevelTopicConnectionFactory
	extends DorbevelConnectionFactory implements TopicConnectionFactory {

	static final long serialVersionUID = 5004126822176888298L;

	public DorbevelTopicConnectionFactory(TopicConnectionFactoryConfig config,
		JMSServer server) throws UnknownHostException,
		InstantiationException {
		this(config, server, false);
	}

	DorbevelTopicConnectionFactory(TopicConnectionFactoryConfig config,
		JMSServer server, boolean isXA) throws UnknownHostException,
		InstantiationException {
		super(config, server, isXA, 1);
	}

	DorbevelTopicConnectionFactory(InetAddress addr, int port, 
		String user, String pass, String clientID, boolean isXA) {
		super(addr, port, user, pass, clientID, isXA, 1);
	}

	public final synchronized TopicConnection
		createTopicConnection() throws JMSException {
		// Uses the stored user and password; the two-argument form does the work.
		return createTopicConnection(getUser(), getPass());
	}

	public final synchronized TopicConnection
		createTopicConnection(String user, String pass) throws JMSException {
		// Passes isXA false, so the connection's createTopicSession builds DorbevelTopicSession
		// objects.
		return new DorbevelTopicConnection(getAddr(), getPort(),
			user, pass, getClientID(), false);
	}

}
