/*
 * A serializable JMS ConnectionFactory built on ConnectInfo. Each createConnection call opens a
 * new DorbevelConnection from the inherited address, port and client ID. The class adds its own XA
 * flag and domain number, which isXA, getDomain and toString report. The public constructor fixes
 * XA to false and the domain to 2.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

public class DorbevelConnectionFactory
    extends ConnectInfo
    implements Serializable, ConnectionFactory, JMSDomain
{
    public DorbevelConnectionFactory(ConnectionFactoryConfig config, JMSServer svr)
        throws UnknownHostException, InstantiationException
    {
        this(config, svr, false, 2);
    }

    DorbevelConnectionFactory(ConnectionFactoryConfig config, JMSServer svr,
                              boolean isXA, int domain)
        throws UnknownHostException, InstantiationException
    {
        super(config, svr);
        m_isXA        = isXA;
        m_domain      = domain;
    }

    DorbevelConnectionFactory(InetAddress addr, int port,
                              String user, String pass, String clientID,
                              boolean isXA, int domain)
    {
        super(addr, port, user, pass, clientID);
        m_isXA        = isXA;
        m_domain      = domain;
    }


    public String toString()
    {
        return JMSUtils.pp(m_isXA, m_domain)
            + "ConnectionFactory"
            + "["
            + getAddr()
            + ","
            + getPort()
            + ","
            + getUser()
            + ","
            + getClientID()
            + "]";
    }

    public final synchronized Connection createConnection()
        throws JMSException
    {
        // Uses the stored user and the password as resolved by getPass, so inside the container
        // the decoded password is passed on.
        return createConnection(getUser(), getPass());
    }

    public final synchronized Connection createConnection(String user, String pass)
        throws JMSException
    {
        // Address, port and client ID always come from this factory, and the connection is built
        // with isXA false and domain 2 as fixed arguments.
        return new DorbevelConnection(getAddr(), getPort(), user, pass, getClientID(),
                                      false, 2);
    }


    public final synchronized boolean isXA()
    {
        return m_isXA;
    }


    public final synchronized int getDomain()
    {
        return m_domain;
    }


    private final boolean m_isXA;
    private final int m_domain;

    static final long serialVersionUID = 2549357885827492329L;
}
