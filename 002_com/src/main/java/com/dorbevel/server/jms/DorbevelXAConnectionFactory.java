/*
 * A factory for XA connections in domain 2: both constructors pass true and 2 to
 * DorbevelConnectionFactory, one from deployment settings and a server, the other from an explicit
 * address. Each createXAConnection call opens a new DorbevelXAConnection at the factory's address,
 * port and client ID. The no-argument form uses the factory's stored user and password.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

public class DorbevelXAConnectionFactory extends DorbevelConnectionFactory implements XAConnectionFactory {
    public DorbevelXAConnectionFactory(ConnectionFactoryConfig config, JMSServer svr) throws UnknownHostException, InstantiationException {
        super(config, svr, true, 2);
    }

    DorbevelXAConnectionFactory(InetAddress addr, int port, String user, String pass, String clientID) {
        super(addr, port, user, pass, clientID, true, 2);
    }

    public synchronized XAConnection createXAConnection() throws JMSException {
        return createXAConnection(getUser(), getPass());
    }

    public synchronized XAConnection createXAConnection(String user, String pass) throws JMSException {
        return new DorbevelXAConnection(getAddr(), getPort(), user, pass, getClientID(), 2);
    }

    static final long serialVersionUID = -4511640270359651712L;
}
