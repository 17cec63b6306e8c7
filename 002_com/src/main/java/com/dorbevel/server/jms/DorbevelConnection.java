/*
 * Implements a JMS Connection that reaches a server through JMSCommands. It uses an in-VM
 * JMSServer found for the address and port, or a JMSRemoteServer over a TCP socket when no local
 * server turns up or the socket knob forces it. Most public methods are synchronized and wrap
 * their work in lock/unlock, and many refuse to run inside the container. Queue and topic lookups
 * use name maps that are refilled from the server on each lookup. An optional exception listener
 * runs on a daemon thread that calls back into doExceptionListener, which pings the server and
 * hands any failure to the listener.
 */
package com.dorbevel.server.jms;

import com.dorbevel.net.SocketNetworkConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public class DorbevelConnection
    extends JMSObject
    implements Connection, JMSDomain
{
    /**
     * Plain connection: no client ID, non-XA, domain 2.
     */
    DorbevelConnection(InetAddress addr, int port,
                       String user, String pass)
        throws JMSException
    {
        this(addr, port, user, pass, null, false, 2);
    }

    DorbevelConnection(InetAddress addr, int port,
                       String user, String pass, String clientID,
                       boolean isXA, int domain)
        throws JMSException
    {
        super("Connection", null);
        m_user = user;
        m_isXA = isXA;
        m_domain = domain;
	m_clientID = clientID;
	// A client ID given here is fixed, because m_preset makes setClientID refuse any later change.
	m_preset = ! JMSUtils.isNull(m_clientID);

        try {
            JMSUtils.gc();

            // do NOT even go look for an in-VM server
            // if we were commanded to use sockets
            if ( ! USE_SOCKETS ) {
                // Looks up an in-VM server by address, port and credentials; a null result leads
                // to the socket path below.
                m_svr = JMSServer.getJMSServer(addr, port, user, pass);
            }

            if ( m_svr == null ) {
                // only if there is no local server, make a socket connection
                m_svr =
                    new JMSRemoteServer(new SocketNetworkConnection(makeSocket(addr, port)),
                                        user, pass);
            } else {
                // local connection
                m_isLocal.set(true);
            }
        } catch ( Throwable ex ) {
            // Any failure while finding or connecting, including a refused socket, goes to
            // JMSUtils.toJMSException with message 1200 naming address, port and user.
            JMSUtils.toJMSException(ErrorCodes.getMessage(1200,
                    addr, new Integer(port), user), ex);
        }

	// A client ID supplied at construction triggers touch() at once, as setClientID does after
	// accepting an ID.
	if (m_preset) touch();
        state("user", JMSUtils.fold(m_user));
        state("domain", JMSUtils.pp(m_domain));
        state("isLocal", ("" + m_isLocal.test()));
        state("isXA", ("" + m_isXA));

        // address details are only recorded for remote connections
        if ( ! m_isLocal.test() ) {
            state("address", "" + addr);
            state("host", "" + JMSUtils.normalize(addr));
            state("port", port);
        }
    }


    public String toString()
    {
        return JMSUtils.pp(m_isXA, m_domain) + "Connection[" + getID() + "]";
    }


    public final synchronized ConnectionConsumer
	createConnectionConsumer(Destination dest, String selector,
				 ServerSessionPool pool, int maxMessages)
	throws JMSException
    {
        lock("createConnectionConsumer");
        try {
            JMSUtils.assertNotContainer(this, "createConnectionConsumer");
            // maxMessages is checked before anything is built, so 0 or a negative count never
            // reaches DorbevelConnectionConsumer.
            checkMaxMessages(maxMessages);
	    return new DorbevelConnectionConsumer(this,
						  dest, null,
						  selector, pool, maxMessages);
        } finally { unlock(); }
    }


    public final synchronized ConnectionConsumer
	createDurableConnectionConsumer(Topic t, 
                                        String name, String selector,
                                        ServerSessionPool pool, int maxMessages)
	throws JMSException
    {
        lock("createDurableConnectionConsumer");
        try {
            JMSUtils.assertNotContainer(this, "createDurableConnectionConsumer");
            checkMaxMessages(maxMessages);
            // A durable consumer requires the connection's domain to pass assertDomain against 1
            // and a non-null subscription name, which otherwise raises error 1201.
            JMSUtils.assertDomain(this, 1, m_domain);
            if ( JMSUtils.isNull(name) ) {
                JMSUtils.toJMSException(ErrorCodes.getMessage(1201,
                                                              this));
            }
            
            // Same constructor as the plain consumer, with the subscription name in place of null.
            return new DorbevelConnectionConsumer(this,
                                                  t, name, selector, pool, maxMessages);
        } finally { unlock(); }
     }


    public final synchronized Session
	createSession(boolean transacted, int ackMode)
	throws JMSException
    {
        lock("createSession");
        try {
            assertSession();
            // An XA connection always yields DorbevelXASession and ignores transacted and ackMode;
            // otherwise both go to DorbevelSession.
            return isXA()
                ? (Session)new DorbevelXASession(this, 2)
                : new DorbevelSession(this, transacted, ackMode, false, 2);
        } finally { unlock(); }
    }


    public final synchronized String getClientID ()
	throws JMSException
    {
        lock("getClientID");
        try {
	    return m_clientID;
        } finally { unlock(); }
    }


    public final synchronized ExceptionListener getExceptionListener ()
	throws JMSException
    {
        lock("getExceptionListener");
        try {
            JMSUtils.assertNotContainer(this, "getExceptionListener");
	    return m_exListener;
        } finally { unlock(); }
    }


    public final synchronized ConnectionMetaData getMetaData ()
	throws JMSException
    {
        lock("getMetaData");
        try {
            return new DorbevelConnectionMetaData();
        } finally { unlock(); }
    }


    public final synchronized void setClientID (String id)
	throws JMSException
    {
        lock("setClientID", false);
        try {
            JMSUtils.assertNotContainer(this, "setClientID");
            // Error 1203 when the ID was fixed at construction, error 1202 when isDirty reports
            // the connection already in use; otherwise the ID must be non-null before it is
            // stored.
            if ( m_preset ) {
                throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(1203,
								      this, id, m_clientID));
            } else if ( isDirty() ) {
                throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(1202,
								      this, id));
            } else {
                JMSUtils.checkNull("setClientID", "clientID", id);
                m_clientID = id;
		touch();
                state("clientID", JMSUtils.fold(m_clientID));
            }
        } finally { unlock(); }
    }


    public final synchronized void setExceptionListener (ExceptionListener exListener)
	throws JMSException
    {
        lock("setExceptionListener");
        try {
            JMSUtils.assertNotContainer(this, "setExceptionListener");
	    // Replaces any previous listener and starts a fresh listener thread only when exListener
	    // is non-null.
	    doListener(exListener);
            state("exceptionListener", "" + exListener);
        } finally { unlock(); }
    }

    public final synchronized void start ()
	throws JMSException
    {
        lock("start");
        try {
            startAll();
        } finally { unlock(); }
    }

    public final synchronized void stop ()
	throws JMSException
    {
        lock("stop");
	try {
            JMSUtils.assertNotContainer(this, "stop");
	    // A call from a daemon thread is reported as error 1204 ahead of stopWait.
	    if ( JMSUtils.isDaemon() ) {
                JMSUtils.toJMSException(ErrorCodes.getMessage(1204, this, "stop"));
	    }
	    stopWait();
	} finally { unlock(); }
    }    


    public final synchronized List getDefinedQueueNames ()
    {
	try {
	    // Refreshes the maps first. A refresh failure is only logged, and the names the map holds
	    // are returned as a new list; there may be none if the maps were cleared before the
	    // failure.
	    getDestinations(false);
	} catch ( Throwable ex ) {
	    JMSUtils.warn("getDefinedQueueNames", ex);
	}
	return new ArrayList(m_qs.keySet());
    }


    public final synchronized List getDefinedTopicNames ()
    {
	try {
	    getDestinations(false);
	} catch ( Throwable ex ) {
	    JMSUtils.warn("getDefinedTopicNames", ex);
	}
	return new ArrayList(m_ts.keySet());
    }


    public final synchronized String knobs()
        throws JMSException
    {
        lock("knobs");
        try {
            // knobs, stats, listDestinations and listDurables all forward to the server under the
            // lock, and getServer re-checks a local server first.
            return getServer().getKnobs();
        } finally { unlock(); }
    }


    public final synchronized String stats()
        throws JMSException
    {
        lock("stats");
        try {
            return getServer().getStats();
        } finally { unlock(); }
    }

    public final synchronized List listDestinations()
        throws JMSException
    {
        lock("listDestinations");
        try {
            return getServer().getDestinations(false);
        } finally { unlock(); }
    }


    public final synchronized List listDurables()
        throws JMSException
    {
        lock("listDurables");
        try {
            return getServer().getDurables();
        } finally { unlock(); }
    }


    public final boolean isXA()
    {
        return m_isXA;
    }


    public final int getDomain()
    {
        return m_domain;
    }



    ////
    ////
    ////


    protected void localClose()
	throws JMSException
    {
	// Detaches the listener, then removes temporary destinations recorded for this connection's
	// ID, then closes the server side if a server is present.
	doListener(null);
        clearTemporaries();
	if ( getServer() != null ) getServer().closeConnection();
    }


    protected final void dirtyFunc()
	throws JMSException
    {
        // Registration goes through registerConnection, which reports error 1206 when m_regDone
        // shows an earlier registration.
        registerConnection();
    }


    JMSCommands getServer()
	throws JMSException
    {
        // if we were able to connect locally, verify server
        // validity every time.
        if ( m_isLocal.test() ) {
            // Local connections update JMSUtils state for the client ID and connection ID and
            // re-check the server on every call; remote connections return m_svr with no check.
            JMSUtils.setState(m_clientID, getID(), true);
            JMSServer.verifyServer(m_svr);
        }

        return m_svr;
    }


    final String clientID()
    {
	return m_clientID;
    }


    final String getUser()
    {
	return m_user;
    }
    

    final synchronized Queue createQueue(String qName)
	throws JMSException
    {
	// Destinations are fetched from the server on every call, so an unknown name yields null from
	// the map.
	getDestinations(true);
	return (Queue)m_qs.get(qName);
    }


    synchronized Topic createTopic(String tName)
	throws JMSException
    {
	getDestinations(true);
	return (Topic)m_ts.get(tName);
    }

    protected final void assertSession()
        throws JMSException
    {
        // only applies to J2EE 1.4. 
        if ( ! JMSServer.J2EE14 ) return;

        // only applies if J2 container
        if ( ! JMSServer.inContainer() ) return;

        // only applies if session already
        // open.
        JMSObject c = anyChild();
        // With J2EE14 on and inside the container, any existing child counts as an open session,
        // and a second one is refused with error 1205.
        if ( c != null ) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(1205, this, c));
        }
    }

    
    ////
    //// private stuff
    ////

    private static Socket makeSocket(final InetAddress addr,
                                     final int port)
        throws IOException
    {
        Socket ret = null;

        try {
            // The socket is opened inside doPrivileged, and the wrapped exception is cast back to
            // IOException for the caller.
            ret =
                (Socket)AccessController.doPrivileged(new DorbevelConnectionClosure(addr, port));
        } catch ( PrivilegedActionException ex ) {
            throw (IOException)ex.getException();
        }

        // Disables Nagle's algorithm so small writes are sent at once.
        ret.setTcpNoDelay(true);
        return ret;
    }

    private void registerConnection()
	throws JMSException
    {
        // testAndSet(true) on m_regDone detects an earlier registration before the server is
        // called.
        if ( m_regDone.testAndSet(true) ) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(1206, this));
        }
	// get the server and register the client
	getServer().registerConnection(m_clientID, this.getID(), m_user); 
    }

    private void checkMaxMessages(int maxMessages)
        throws JMSException
    {
	// Example: maxMessages 0 or -5 gives error 1207; 1 or more passes.
	if ( maxMessages <= 0 ) {
            JMSUtils.toJMSException(ErrorCodes.getMessage(1207, this,
                    new Integer(maxMessages)));
	}
    }

    
    private JMSException getException()
    {
        JMSException ret = null;

        try {
            // ping's result is the exception to report, null meaning nothing to report; a ping
            // that throws is wrapped into a new JMSException so the listener still receives it.
            ret = getServer().ping();
        } catch (Throwable ex) {
            ret = JMSUtils.makeJMSException("ping", ex);
        }

        return ret;
    }


    private void doListener(ExceptionListener exListener)
	throws JMSException
    {
	m_exListener = exListener;
	// The old thread reference is dropped before any new thread starts; the old thread is not
	// stopped here.
	m_thr = null;
	if ( m_exListener != null ) {
	    startListener();
	}
    }


    private void startListener()
    {
	m_thr = new Thread(new DorbevelConnectionListenerClosure(this));
	// A daemon thread, so it does not keep the VM alive; it is named after the connection ID.
	m_thr.setDaemon(true);
        m_thr.setName("ExceptionListener[" + getID() + "]");
	m_thr.start();
    }


    private void doExceptionListener()
        throws JMSException
    {
	lock("onException");
	try {
	    JMSException ex = getException();
	    // Only a non-null result reaches the listener, and anything the listener throws is caught
	    // and logged rather than propagated.
	    if ( ex != null ) {
		try {
		    m_exListener.onException(ex);
		} catch ( Throwable lex ) {
		    JMSUtils.warn("onException", ex);
		}
	    }
	} finally { unlock(); }
    }


    private void getDestinations(boolean forAPI)
        throws JMSException
    {
	lock("getDestinations");
	try {
	    // Both maps are cleared and then rebuilt by name. Queues and topics go to their own map,
	    // other destination kinds are skipped, and a repeated name keeps the last one seen.
	    m_qs.clear();
	    m_ts.clear();
	    List dest = getServer().getDestinations(forAPI);
	    for ( Iterator iter = dest.iterator(); iter.hasNext(); ) {
		Destination d = (Destination)iter.next();
		if ( JMSUtils.isQ(d) ) {
		    m_qs.put(JMSUtils.getName(d), d);
                } else if ( JMSUtils.isT(d) ) {
                    m_ts.put(JMSUtils.getName(d), d);
		}
	    }
	} finally {
	    unlock();
	}
    }

    private void clearTemporaries()
    {
        // Temporary destinations are purged by connection ID.
        DorbevelTemporaryDestination.purgeConnection(getID());
    }

    // accessors used by the exception listener thread
    static long pollInterval()
    {
        return POLL_INTERVAL;
    }

    static ExceptionListener exceptionListenerOf(DorbevelConnection connection)
    {
        return connection.m_exListener;
    }

    static Thread listenerThreadOf(DorbevelConnection connection)
    {
        return connection.m_thr;
    }

    static void runExceptionListener(DorbevelConnection connection)
        throws JMSException
    {
        connection.doExceptionListener();
    }

    /**
     * Set on the first registration with the server.
     */
    private final Tset m_regDone = new Tset(false);
    private String m_clientID = null;
    private ExceptionListener m_exListener = null;
    private Thread m_thr = null;
    private final String m_user;
    private final boolean m_isXA;
    private final int m_domain;
    /**
     * True when a non-null client ID was given at construction.
     */
    private final boolean m_preset;
    /**
     * Queue and topic caches keyed by name, rebuilt in full by getDestinations.
     */
    private final Map m_qs = new HashMap();
    private final Map m_ts = new HashMap();
    /**
     * Either the in-VM server or a JMSRemoteServer; m_isLocal tells which.
     */
    private JMSCommands m_svr = null;
    private final Tset m_isLocal = new Tset(false);

    /**
     * Read once at class load; when true the in-VM server lookup is skipped.
     */
    private static final boolean USE_SOCKETS =
        ((Boolean)Knobs.getKnob("oc4j.jms.useSockets")).booleanValue();
    private static final long POLL_INTERVAL =
        ((Long)Knobs.getKnob("oc4j.jms.serverPoll")).longValue();
}
