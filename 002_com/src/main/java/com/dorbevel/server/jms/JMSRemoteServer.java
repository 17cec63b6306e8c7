/*
 * The client side of the JMS command protocol. Each JMSCommands method becomes one request on a
 * single socket: an int command code followed by its arguments as serialized objects, answered by
 * an int status and one object. The constructor logs in before any other call can be made and
 * throws the server's exception if the login is refused. All traffic goes through call, which is
 * synchronized so that the requests and replies of different threads never interleave on the
 * shared streams. Each method casts the reply object to the type it returns.
 */
package com.dorbevel.server.jms;

import com.dorbevel.net.NetworkConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import javax.jms.JMSException;

/**
 * The JMS commands of a server reached over a socket: each call is written as its command code and
 * arguments, and answered with JMS_OK and the result or JMS_EXCEPTION and the exception.
 */
final class JMSRemoteServer implements JMSCommands {
    /**
     * Kept for closing the socket and for naming it in error messages.
     */
    private final NetworkConnection m_conn;
    private final ObjectOutputStream m_out;
    private final ObjectInputStream m_in;

    JMSRemoteServer(NetworkConnection conn, String user, String pass) throws IOException, JMSException {
        m_conn = conn;
        // The output stream is created and its header flushed before the ObjectInputStream is
        // built, because that constructor blocks until it reads the peer's stream header; building
        // the input first could leave both sides waiting.
        m_out = new ObjectOutputStream(new BufferedOutputStream(conn.getOutputStream()));
        // The protocol value, the login command, the user and the password all go out in one
        // flush.
        m_out.writeInt(JMS_PROTOCOL);
        m_out.writeInt(JMS_LOGIN);
        m_out.writeObject(user);
        m_out.writeObject(pass);
        m_out.flush();
        m_in = new ObjectInputStream(new BufferedInputStream(conn.getInputStream()));
        // Reads the login answer; a refusal arrives as JMS_EXCEPTION and is thrown out of the
        // constructor.
        reply();
    }

    /**
     * Every reply is an int status followed by one object. Any status other than JMS_EXCEPTION
     * counts as success, and the object is returned.
     */
    private Object reply() throws IOException, JMSException {
        int status = m_in.readInt();
        Object ret;
        try {
            ret = m_in.readObject();
        } catch (ClassNotFoundException ex) {
            // A reply whose class is not available on this side is reported as a JMSException.
            throw JMSUtils.makeJMSException("reply", ex);
        }
        if (status == JMS_EXCEPTION) {
            // A JMSException sent by the server is rethrown as it came; any other Throwable is
            // wrapped.
            throw ret instanceof JMSException ? (JMSException) ret : JMSUtils.makeJMSException("JMS server", (Throwable) ret);
        }
        return ret;
    }

    /**
     * Synchronized, so one request and its reply complete before another thread may write.
     */
    private synchronized Object call(int cmd, Object[] args) throws JMSException {
        try {
            m_out.writeInt(cmd);
            for (int i = 0; i < args.length; i++) {
                m_out.writeObject(args[i]);
            }
            m_out.flush();
            // reset clears the stream's table of objects already written, so an object sent again,
            // such as a message changed since, is serialized in full instead of as a back
            // reference to its first state, and the table does not keep growing.
            m_out.reset();
            return reply();
        } catch (IOException ex) {
            // Socket failures become JMSExceptions that name the connection.
            throw JMSUtils.makeJMSException("JMS server connection " + m_conn, ex);
        }
    }

    /**
     * Packs varargs into the argument array; a() with no arguments sends only the command code.
     */
    private static Object[] a(Object... args) {
        return args;
    }

    public void registerConnection(String clientID, String connID, String user) throws JMSException {
        call(JMS_REGISTERCONN, a(clientID, connID, user));
    }

    /**
     * Reports instead of throwing: null means the server answered with success, otherwise the
     * failure is returned.
     */
    public JMSException ping() {
        try {
            call(JMS_PING, a());
            return null;
        } catch (JMSException ex) {
            return ex;
        }
    }

    /**
     * Best effort: a failed close command is only logged, and the socket is closed regardless,
     * with errors from that close ignored.
     */
    public void closeConnection() {
        try {
            call(JMS_CLOSECONN, a());
        } catch (JMSException ex) {
            JMSUtils.warn("closeConnection", ex);
        }
        try {
            m_conn.close();
        } catch (IOException ex) {
            JMSUtils.reallyDoNothing(ex);
        }
    }

    public String getKnobs() throws JMSException {
        return (String) call(JMS_GETKNOBS, a());
    }

    public String getStats() throws JMSException {
        return (String) call(JMS_GETSTATS, a());
    }

    public List getDestinations(boolean includeTemporary) throws JMSException {
        return (List) call(JMS_GETDEST, a(Boolean.valueOf(includeTemporary)));
    }

    public List getDurables() throws JMSException {
        return (List) call(JMS_GETDUR, a());
    }

    public void createTemporary(String name, boolean isQueue, int domain) throws JMSException {
        // Primitives are boxed because arguments travel as objects; the server has to read them in
        // this order.
        call(JMS_CREATETEMP, a(name, Boolean.valueOf(isQueue), new Integer(domain)));
    }

    public void deleteTemporary(String name) throws JMSException {
        call(JMS_DELETETEMP, a(name));
    }

    public void commit(String txID) throws JMSException {
        call(JMS_COMMIT, a(txID));
    }

    public void rollback(String txID) throws JMSException {
        call(JMS_ROLLBACK, a(txID));
    }

    public int createConsumer(String destination, String selector, String subscriptionName, boolean noLocal) throws JMSException {
        // The server's reply carries the new consumer's numeric ID, the value closeConsumer and
        // deqMessage take later.
        return ((Integer) call(JMS_CREATECONS, a(destination, selector, subscriptionName, Boolean.valueOf(noLocal)))).intValue();
    }

    public void closeConsumer(int consumerID) throws JMSException {
        call(JMS_CLOSECONS, a(new Integer(consumerID)));
    }

    public void unsubscribe(String durableName) throws JMSException {
        call(JMS_UNSUBSCRIBE, a(durableName));
    }

    public List listMessages(String destination, String selector, String txID, String subscriptionName) throws JMSException {
        return (List) call(JMS_LISTMSGS, a(destination, selector, txID, subscriptionName));
    }

    public DorbevelMessage peekMessage(String destination, String selector, String txID) throws JMSException {
        return (DorbevelMessage) call(JMS_PEEKMSG, a(destination, selector, txID));
    }

    public void enqMessage(String destination, String sessionID, boolean keepState, DorbevelMessage msg, boolean inXA) throws JMSException {
        call(JMS_ENQMSG, a(destination, sessionID, Boolean.valueOf(keepState), msg, Boolean.valueOf(inXA)));
    }

    public DorbevelMessage deqMessage(int consumerID, String sessionID, String txID, boolean keepState, boolean inXA) throws JMSException {
        return (DorbevelMessage) call(JMS_DEQMSG, a(new Integer(consumerID), sessionID, txID, Boolean.valueOf(keepState), Boolean.valueOf(inXA)));
    }
}
