/*
 * Runs one remote client's session on its own thread. It checks the protocol header and login,
 * then reads numbered commands with their arguments from an object stream. Each command is run on
 * the provider as the connection the client registered, and the result or error is written back.
 * When the loop ends for any reason, the finally block closes that connection on the provider,
 * drops the handler from the server and closes the socket.
 */
package com.dorbevel.server.jms;

import com.dorbevel.net.NetworkConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;

/**
 * Serves one remote JMS connection: logs it in, then runs each command it sends on the provider
 * as that connection.
 */
final class JMSRequestHandler implements Runnable {
    private final JMSServer m_server;
    private final NetworkConnection m_conn;
    private String m_clientID;
    private String m_connID;

    JMSRequestHandler(JMSServer server, NetworkConnection conn) {
        m_server = server;
        m_conn = conn;
    }

    public String toString() {
        return "JMSRequestHandler[" + m_conn + "," + m_connID + "]";
    }

    public void run() {
        // Paired with removeClient in the finally block, which runs on every exit path, including
        // a failed login.
        m_server.addClient(this);
        JMSCommands svr = null;
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(m_conn.getOutputStream()));
            // Sends the stream header now. The client's ObjectInputStream blocks in its
            // constructor until it reads this header, and this side blocks the same way just
            // below.
            out.flush();
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(m_conn.getInputStream()));
            // commands carry only the server's own classes and java.lang and java.util values
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;com.dorbevel.**;!*"));
            // The first two ints must be the protocol number and the login command. Anything else
            // ends the session.
            if (in.readInt() != JMSCommands.JMS_PROTOCOL || in.readInt() != JMSCommands.JMS_LOGIN) {
                throw new IOException("not a JMS client");
            }
            String user = (String) in.readObject();
            String pass = (String) in.readObject();
            try {
                svr = JMSServer.getJMSServer(user, pass);
                answer(out, JMSCommands.JMS_OK, null);
            } catch (JMSException ex) {
                // The refusal is sent back to the client, then the method returns. svr is still
                // null, so finally closes no provider connection.
                answer(out, JMSCommands.JMS_EXCEPTION, JMSUtils.makeRemoteException(ex));
                return;
            }
            while (m_server.isAlive()) {
                int cmd = in.readInt();
                // Maps a command to its ARGS slot, five slots per thousand. For example, 2003
                // gives 3 + (2 - 1) * 5 = 8, and ARGS[8] is 1.
                int idx = cmd % 1000 + (cmd / 1000 - 1) * 5;
                // Rejects numbers below 1000, remainders of 5 or more, and thousands past the
                // table. For example, 7000 gives idx 30, which is outside the 30 slots.
                if (cmd < 1000 || cmd % 1000 >= 5 || idx >= ARGS.length) {
                    throw new IOException("unknown JMS command " + cmd);
                }
                Object[] args = new Object[ARGS[idx]];
                for (int i = 0; i < args.length; i++) {
                    args[i] = in.readObject();
                }
                Object ret;
                try {
                    ret = dispatch(svr, cmd, args);
                } catch (Exception ex) {
                    answer(out, JMSCommands.JMS_EXCEPTION, JMSUtils.makeRemoteException(ex));
                    // A failed command is answered with the error, and the session keeps reading
                    // commands.
                    continue;
                }
                answer(out, JMSCommands.JMS_OK, ret);
                // JMS_CLOSECONN is answered first, then the loop ends.
                if (cmd == JMSCommands.JMS_CLOSECONN) {
                    break;
                }
            }
        } catch (Throwable ex) {
            // EOF is the usual way a client hangs up. Once the server is down, errors are expected
            // and are not logged either.
            if (m_server.isAlive() && !(ex instanceof java.io.EOFException)) {
                JMSUtils.warn(toString(), ex);
            }
        } finally {
            if (svr != null && m_connID != null) {
                // closeConnection reads the connection id from the thread state, so the state is
                // set again before calling it. After JMS_CLOSECONN, m_connID is null and this step
                // is skipped.
                JMSUtils.setState(m_clientID, m_connID, false);
                svr.closeConnection();
            }
            m_server.removeClient(this);
            die();
        }
    }

    private static void answer(ObjectOutputStream out, int status, Object ret) throws IOException {
        out.writeInt(status);
        out.writeObject(ret);
        out.flush();
        // Clears the stream's table of objects already written. Without it, a later reply holding
        // a changed object would be sent as a reference to the earlier copy, and the table would
        // keep growing.
        out.reset();
    }

    private static boolean bool(Object o) {
        return ((Boolean) o).booleanValue();
    }

    private Serializable dispatch(JMSCommands svr, int cmd, Object[] a) throws Exception {
        // Every command runs with this connection's identity in the thread state. Before
        // JMS_REGISTERCONN, both ids are still null.
        JMSUtils.setState(m_clientID, m_connID, false);
        switch (cmd) {
            case JMSCommands.JMS_REGISTERCONN:
                m_clientID = (String) a[0];
                m_connID = (String) a[1];
                JMSUtils.setState(m_clientID, m_connID, false);
                svr.registerConnection(m_clientID, m_connID, (String) a[2]);
                return null;
            case JMSCommands.JMS_PING:
                JMSException ex = svr.ping();
                if (ex != null) {
                    throw ex;
                }
                return null;
            case JMSCommands.JMS_CLOSECONN:
                svr.closeConnection();
                // Prevents the finally block in run from closing the same connection a second
                // time.
                m_connID = null;
                return null;
            case JMSCommands.JMS_GETKNOBS:
                return svr.getKnobs();
            case JMSCommands.JMS_GETSTATS:
                return svr.getStats();
            case JMSCommands.JMS_GETDEST:
                // Provider lists are copied into ArrayList so the reply is a Serializable value
                // separate from the provider's own list.
                return new java.util.ArrayList(svr.getDestinations(bool(a[0])));
            case JMSCommands.JMS_GETDUR:
                return new java.util.ArrayList(svr.getDurables());
            case JMSCommands.JMS_CREATETEMP:
                svr.createTemporary((String) a[0], bool(a[1]), ((Integer) a[2]).intValue());
                return null;
            case JMSCommands.JMS_DELETETEMP:
                svr.deleteTemporary((String) a[0]);
                return null;
            case JMSCommands.JMS_COMMIT:
                svr.commit((String) a[0]);
                return null;
            case JMSCommands.JMS_ROLLBACK:
                svr.rollback((String) a[0]);
                return null;
            case JMSCommands.JMS_CREATECONS:
                return new Integer(svr.createConsumer((String) a[0], (String) a[1], (String) a[2], bool(a[3])));
            case JMSCommands.JMS_CLOSECONS:
                svr.closeConsumer(((Integer) a[0]).intValue());
                return null;
            case JMSCommands.JMS_UNSUBSCRIBE:
                svr.unsubscribe((String) a[0]);
                return null;
            case JMSCommands.JMS_LISTMSGS:
                return new java.util.ArrayList(svr.listMessages((String) a[0], (String) a[1], (String) a[2], (String) a[3]));
            case JMSCommands.JMS_PEEKMSG:
                return svr.peekMessage((String) a[0], (String) a[1], (String) a[2]);
            case JMSCommands.JMS_ENQMSG:
                svr.enqMessage((String) a[0], (String) a[1], bool(a[2]), (DorbevelMessage) a[3], bool(a[4]));
                return null;
            case JMSCommands.JMS_DEQMSG:
                return svr.deqMessage(((Integer) a[0]).intValue(), (String) a[1], (String) a[2], bool(a[3]), bool(a[4]));
            default:
                throw new JMSException("unknown JMS command " + cmd);
        }
    }

    /** Argument counts by command, five slots per thousand: 1000.. 2000.. 3000.. 4000.. 5000.. 6000.. */
    private static final int[] ARGS = {
        3, 0, 0, 0, 0,
        1, 0, 3, 1, 0,
        1, 1, 0, 0, 0,
        4, 1, 1, 0, 0,
        4, 3, 0, 0, 0,
        5, 5, 0, 0, 0,
    };

    void die() {
        // Errors while closing the socket are ignored.
        try {
            m_conn.close();
        } catch (IOException ex) {
            JMSUtils.reallyDoNothing(ex);
        }
    }
}
