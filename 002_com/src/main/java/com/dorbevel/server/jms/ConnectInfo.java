/*
 * Holds the address, port, user, stored password and client ID that a connection factory needs to
 * reach a JMS server, and can be serialized so it can be passed to a client. The config-based
 * constructor takes each value from a ConnectionFactoryConfig. For address and port it falls back
 * to the given JMSServer and then to the local machine. Subclasses read the values through the
 * final getters. getPass resolves the stored password lazily and keeps the result in a transient
 * field that serialization skips.
 */
package com.dorbevel.server.jms;

import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * support class for DorbevelConnectionFactory. This is by
 * necessity Serializable.
 */
public class ConnectInfo implements Serializable
{
    protected ConnectInfo(ConnectionFactoryConfig config,
                          JMSServer svr)
        throws UnknownHostException, InstantiationException
    {
        // Address and port are resolved with fallbacks before delegating; user, password and
        // client ID are taken from the config unchanged.
        this(getAddress(config, svr),
             getPort(config, svr),
             config.getUsername(),
             getPassword(config),
             config.getClientID());
    }

    protected ConnectInfo(InetAddress addr,
                          int port,
                          String user,
                          String pass,
                          String clientID)
    {
        m_addr = addr;
        m_port = port;
        m_user = user;
        m_pass = pass;
        m_clientID = clientID;
    }

    protected final InetAddress getAddr()
    {
        return m_addr;
    }

    protected final int getPort()
    {
        return m_port;
    }

    protected final String getUser()
    {
        return m_user;
    }


    /**
     * inside the container the stored password is decoded through
     * SecuritySensitive; outside it is used as is. the object should be
     * transferrable to a client, so we do not want to serialize the
     * decoded password.
     */
    protected final String getPass()
    {
        String pass = m_clear_pass;
        // Inside the container the decode runs only while nothing is cached, so later calls return
        // the cached clear text. Outside it a non-null stored value is copied in on each call, and
        // a null one leaves the cache as it was.
        if ( m_clear_pass == null && JMSServer.inContainer() ) {
            m_clear_pass =
                SecuritySensitive.global().decode(m_pass, null);
        } else if ( m_pass != null && ! JMSServer.inContainer() ) {
            m_clear_pass = m_pass;
        }
        return m_clear_pass;
    }

    protected final String getClientID()
    {
        return m_clientID;
    }


    ////
    //// private raw data
    ////

    private final InetAddress m_addr;
    private final int m_port;
    private final String m_user;
    private final String m_pass;
    private final String m_clientID;

    /**
     * Transient, so a deserialized copy starts with no clear text and resolves it again on its
     * first getPass call.
     */
    private transient String m_clear_pass;

    private static InetAddress getAddress(ConnectionFactoryConfig config,
                                          JMSServer svr)
        throws UnknownHostException, InstantiationException
    {
        // A non-null configured host wins; next comes the server's address, and with no server the
        // local host, which can throw UnknownHostException.
        if ( ! JMSUtils.isNull(config.getHost()) ) {
            return JMSUtils.toAddress(config.getHost());
        } else if ( svr != null ) {
            return svr.getAddress();
        } else {
            return InetAddress.getLocalHost();
        }
    }

    private static int getPort(ConnectionFactoryConfig config,
                               JMSServer svr)
        throws InstantiationException
    {
        // Only a positive configured port is used; for example port 0 with a null server falls
        // through to the fixed default 9127.
        if ( config.getPort() > 0 ) {
            return config.getPort();
        } else if ( svr != null ) {
            return svr.getPort();
        } else {
            return 9127;
        }
    }

    private static String getPassword(ConnectionFactoryConfig config)
    {
        return config.getPassword();
    }


    static final long serialVersionUID = -7663314644520435217L;
}
