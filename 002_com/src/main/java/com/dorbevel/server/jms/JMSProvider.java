/*
 * Holds the server's live JMS state in four maps: destinations by name, active consumers by id,
 * open transactions by id and registered connections with their client IDs. The commands that
 * touch these maps are synchronized on this object. Each command takes the caller's identity from
 * the thread state read through JMSUtils, so whoever calls must set that state first. Dequeues
 * made under a session are recorded in a Tx and settled by finish on commit, on rollback, or when
 * the owning connection closes. Closing a connection drops its consumers, rolls back its
 * transactions and removes the destinations it owns.
 */
package com.dorbevel.server.jms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * The server's implementation of the JMS commands, used directly by in-VM connections and through
 * a JMSRequestHandler by remote ones. The calling connection is identified by the client and
 * connection IDs of the thread state.
 */
final class JMSProvider implements JMSCommands {
    private final JMSServer m_server;
    /** Destination name to ServerDestination. */
    private final Map m_dests = new HashMap();
    /** Active consumer id to ConsumerInfo. */
    private final Map m_cons = new HashMap();
    /** Transaction id to Tx. */
    private final Map m_txs = new HashMap();
    /** Registered connection id to client ID. */
    private final Map m_conns = new HashMap();
    /**
     * Consumer ids are pre-incremented, so the first is 1. clearState does not reset this counter,
     * so an id is not handed out twice by this provider.
     */
    private int m_nextID = 0;

    /** The pending work of one transaction. */
    static final class Tx {
        final String id;
        final String connID;
        /** [ServerDestination, DorbevelMessage] to enqueue on commit. */
        final List enqs = new ArrayList();
        /** [ServerDestination, Entry, list] taken and locked. */
        final List deqs = new ArrayList();

        Tx(String id, String connID) {
            this.id = id;
            this.connID = connID;
        }
    }

    JMSProvider(JMSServer server) {
        m_server = server;
    }

    public String toString() {
        return "JMSProvider[" + m_server + "]";
    }

    Map getDestinationMap() {
        return m_dests;
    }

    /**
     * Returns the Tx for txID, creating it on first use. Before creating it, the server is asked
     * for the transaction. The connID of the first caller becomes the owner, and closeConnection
     * rolls the Tx back when that connection closes.
     */
    synchronized Tx tx(String txID, String connID) throws JMSException {
        Tx tx = (Tx) m_txs.get(txID);
        if (tx == null) {
            try {
                m_server.getTx(txID);
            } catch (IOException ex) {
                JMSUtils.toJMSException("getTx(" + txID + ")", ex);
            }
            tx = new Tx(txID, connID);
            m_txs.put(txID, tx);
        }
        return tx;
    }

    /**
     * Unknown names raise InvalidDestinationException, so the public commands use this lookup both
     * to fetch and to validate a destination.
     */
    private ServerDestination dest(String name) throws JMSException {
        ServerDestination d = (ServerDestination) m_dests.get(name);
        if (d == null) {
            throw new InvalidDestinationException(ErrorCodes.getMessage(2400, name));
        }
        return d;
    }

    // === connections

    public synchronized void registerConnection(String clientID, String connID, String user) throws JMSException {
        // A client ID may be held by only one registered connection. Null or empty IDs, as judged
        // by isNull, skip this check, so many connections can register without one. Registering
        // the same connID again replaces its entry.
        if (!JMSUtils.isNull(clientID) && m_conns.containsValue(clientID)) {
            throw new InvalidClientIDException(ErrorCodes.getMessage(2404, clientID));
        }
        m_conns.put(connID, JMSUtils.fold(clientID));
    }

    public JMSException ping() {
        return m_server.isAlive() ? null : new JMSException(m_server + " is down");
    }

    public synchronized void closeConnection() {
        closeConnection(JMSUtils.getConnectionID());
    }

    private void closeConnection(String connID) {
        // The key set is copied because closeConsumer removes entries from m_cons while this loop
        // runs. finish does the same to m_txs in the next loop.
        for (Iterator i = new ArrayList(m_cons.keySet()).iterator(); i.hasNext();) {
            Integer id = (Integer) i.next();
            ConsumerInfo c = (ConsumerInfo) m_cons.get(id);
            if (connID.equals(c.getConnectionID())) {
                closeConsumer(id.intValue(), c);
            }
        }
        // Rolling back this connection's transactions releases the messages its sessions had taken
        // and locked, through finishDeq with commit set to false.
        for (Iterator i = new ArrayList(m_txs.values()).iterator(); i.hasNext();) {
            Tx tx = (Tx) i.next();
            if (connID.equals(tx.connID)) {
                finish(tx.id, false);
            }
        }
        // Destinations whose owner is this connection, such as its temporaries, are dropped
        // through the iterator. The consumers that could still point at them were closed above.
        for (Iterator i = m_dests.values().iterator(); i.hasNext();) {
            ServerDestination d = (ServerDestination) i.next();
            if (connID.equals(d.getOwner())) {
                i.remove();
            }
        }
        m_conns.remove(connID);
    }

    synchronized void closeAllConnections() {
        for (Iterator i = new ArrayList(m_conns.keySet()).iterator(); i.hasNext();) {
            closeConnection((String) i.next());
        }
        // Transactions whose connection was never registered are not reached by the first loop.
        // This second loop rolls them back too.
        for (Iterator i = new ArrayList(m_txs.keySet()).iterator(); i.hasNext();) {
            finish((String) i.next(), false);
        }
    }

    synchronized void clearState() {
        m_dests.clear();
        m_cons.clear();
        m_txs.clear();
        m_conns.clear();
        // Durable subscriptions are held by ConsumerInfo rather than in these maps, so they are
        // cleared separately.
        ConsumerInfo.clearDurables();
    }

    public String getKnobs() throws JMSException {
        return Knobs.makeString();
    }

    public String getStats() throws JMSException {
        return JMSStats.dump();
    }

    // === destinations

    public synchronized List getDestinations(boolean includeTemporary) throws JMSException {
        List ret = new ArrayList();
        for (Iterator i = m_dests.values().iterator(); i.hasNext();) {
            ServerDestination d = (ServerDestination) i.next();
            if (includeTemporary || !d.isTemporary()) {
                ret.add(d.getDestination());
            }
        }
        return ret;
    }

    public synchronized List getDurables() throws JMSException {
        return ConsumerInfo.listDurables();
    }

    public synchronized void createTemporary(String name, boolean isQueue, int domain) throws JMSException {
        m_dests.put(name, ServerDestination.createTemporary(m_server, name, isQueue, JMSUtils.getConnectionID(), domain));
    }

    public synchronized void deleteTemporary(String name) throws JMSException {
        ServerDestination d = dest(name);
        boolean used = false;
        // m_cons holds only active consumers, so a temporary destination with no open consumer
        // counts as unused.
        for (Iterator i = m_cons.values().iterator(); i.hasNext();) {
            used |= ((ConsumerInfo) i.next()).getDestination().equals(name);
        }
        // Deletion is refused unless the destination is temporary, has no active consumer, and
        // belongs to the calling connection.
        if (!d.isTemporary() || used || !JMSUtils.getConnectionID().equals(d.getOwner())) {
            throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(2405, name, d));
        }
        m_dests.remove(name);
    }

    // === transactions

    public synchronized void commit(String txID) throws JMSException {
        JMSException err = finish(txID, true);
        if (err != null) {
            throw err;
        }
    }

    public synchronized void rollback(String txID) throws JMSException {
        // A rollback error is only logged, inside finish. A commit error is also thrown to the
        // caller.
        finish(txID, false);
    }

    /**
     * Returns the error that stopped a step of the transaction, after logging it, or null.
     */
    private JMSException finish(String txID, boolean commit) {
        // The Tx is removed before any work is done, so a second finish for the same id returns
        // null at once.
        Tx tx = (Tx) m_txs.remove(txID);
        if (tx == null) {
            return null;
        }
        JMSException err = null;
        int slot = -1;
        try {
            if (commit) {
                // The slot from preCommitTx is handed back to postCommitTx below. A rollback keeps
                // slot at -1 and calls clearTx instead.
                slot = m_server.preCommitTx(txID);
            }
            // Dequeues are settled before the enqueues are delivered. The first JMSException stops
            // the remaining steps, but the server's post-commit or clear step still runs
            // afterwards.
            for (Iterator i = tx.deqs.iterator(); i.hasNext();) {
                Object[] d = (Object[]) i.next();
                ((ServerDestination) d[0]).finishDeq((ServerDestination.Entry) d[1], (List) d[2], commit);
            }
            // Recorded enqueues are delivered only on commit. On rollback they are dropped with
            // the Tx.
            if (commit) {
                for (Iterator i = tx.enqs.iterator(); i.hasNext();) {
                    Object[] e = (Object[]) i.next();
                    ((ServerDestination) e[0]).enq(txID, null, false, (DorbevelMessage) e[1]);
                }
            }
        } catch (JMSException ex) {
            err = ex;
        }
        if (commit) {
            m_server.postCommitTx(txID, slot);
        } else {
            m_server.clearTx(txID);
        }
        if (err != null) {
            JMSUtils.error((commit ? "commit(" : "rollback(") + txID + ")", err);
        }
        return err;
    }

    // === consumers

    public synchronized int createConsumer(String destination, String selector, String subscriptionName, boolean noLocal)
            throws JMSException {
        ServerDestination d = dest(destination);
        String clientID = JMSUtils.getClientID();
        String connID = JMSUtils.getConnectionID();
        ConsumerInfo c;
        if (subscriptionName != null) {
            // Trace of the durable cases. An active subscription of the same name is refused. An
            // inactive one whose destination, selector or noLocal differ is unsubscribed and
            // rebuilt. An unchanged one is reused with the messages it kept.
            c = ConsumerInfo.findDurable(clientID, subscriptionName);
            if (c != null && c.isActive()) {
                throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(2402, clientID, subscriptionName));
            }
            if (c != null && !c.sameAs(destination, selector, noLocal)) {
                unsubscribe(c);
                c = null;
            }
            if (c == null) {
                c = new ConsumerInfo(destination, selector, clientID, subscriptionName, noLocal);
                ConsumerInfo.addDurable(c);
                d.addSubscription(c);
            }
        } else {
            c = new ConsumerInfo(destination, selector, clientID, null, noLocal);
            // Queue consumers need no subscription. Every topic consumer gets one, so it receives
            // messages from now on.
            if (!d.isQueue()) {
                d.addSubscription(c);
            }
        }
        // The consumer is activated and stored under its new id. deqMessage and closeConsumer look
        // it up by that id.
        int id = ++m_nextID;
        c.activate(id, connID);
        m_cons.put(new Integer(id), c);
        return id;
    }

    public synchronized void closeConsumer(int consumerID) throws JMSException {
        ConsumerInfo c = (ConsumerInfo) m_cons.get(new Integer(consumerID));
        if (c != null) {
            closeConsumer(consumerID, c);
        }
    }

    private void closeConsumer(int id, ConsumerInfo c) {
        m_cons.remove(new Integer(id));
        c.deactivate();
        ServerDestination d = (ServerDestination) m_dests.get(c.getDestination());
        // Durable subscriptions stay on the topic after close, so messages keep collecting for
        // them. Queue consumers never added a subscription.
        if (d != null && !c.isDurable() && !d.isQueue()) {
            try {
                d.removeSubscription(c);
            } catch (IOException ex) {
                JMSUtils.warn("closeConsumer(" + id + ")", ex);
            }
        }
    }

    public synchronized void unsubscribe(String durableName) throws JMSException {
        String clientID = JMSUtils.getClientID();
        ConsumerInfo c = ConsumerInfo.findDurable(clientID, durableName);
        if (c == null) {
            throw new InvalidDestinationException(ErrorCodes.getMessage(2403, clientID, durableName));
        }
        // An inactive durable can be removed. An active one must be closed by its consumer first.
        if (c.isActive()) {
            throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(2402, clientID, durableName));
        }
        unsubscribe(c);
    }

    private void unsubscribe(ConsumerInfo c) throws JMSException {
        // The durable is taken out of the registry before its topic subscription is removed.
        ConsumerInfo.removeDurable(c);
        ServerDestination d = (ServerDestination) m_dests.get(c.getDestination());
        if (d != null) {
            try {
                d.removeSubscription(c);
            } catch (IOException ex) {
                JMSUtils.toJMSException("unsubscribe(" + c + ")", ex);
            }
        }
    }

    // === messages

    public synchronized List listMessages(String destination, String selector, String txID, String subscriptionName)
            throws JMSException {
        ServerDestination d = dest(destination);
        ConsumerInfo sub = null;
        // Browsing a topic reads the caller's named durable subscription. Queues are browsed with
        // sub left as null.
        if (!d.isQueue()) {
            sub = ConsumerInfo.findDurable(JMSUtils.getClientID(), subscriptionName);
            if (sub == null) {
                throw new InvalidDestinationException(ErrorCodes.getMessage(2403, JMSUtils.getClientID(), subscriptionName));
            }
        }
        return d.browse(sub, MessageSelector.getSelector(selector));
    }

    public synchronized DorbevelMessage peekMessage(String destination, String selector, String txID) throws JMSException {
        List l = listMessages(destination, selector, txID, null);
        // The first message of the browse list, or null when the list is empty.
        return l.isEmpty() ? null : (DorbevelMessage) l.get(0);
    }

    public synchronized void enqMessage(String destination, String sessionID, boolean keepState, DorbevelMessage msg, boolean inXA)
            throws JMSException {
        // The message goes through JMSUtils.checkClone before being enqueued with the session id
        // and the caller's connection id.
        dest(destination).enq(sessionID, JMSUtils.getConnectionID(), keepState, JMSUtils.checkClone(msg));
    }

    public synchronized DorbevelMessage deqMessage(int consumerID, String sessionID, String txID, boolean keepState, boolean inXA)
            throws JMSException {
        ConsumerInfo c = (ConsumerInfo) m_cons.get(new Integer(consumerID));
        if (c == null) {
            throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(2401, new Integer(consumerID)));
        }
        // With keepState, the message is taken under the Tx keyed by sessionID, created on demand.
        // finishDeq then settles it on commit or rollback. Without keepState, no Tx is passed.
        return dest(c.getDestination()).deq(c, keepState ? tx(sessionID, JMSUtils.getConnectionID()) : null);
    }

    synchronized void expireMessages() {
        // One time stamp is used for every destination. A failure in one destination is logged,
        // and the rest are still expired.
        long now = System.currentTimeMillis();
        for (Iterator i = m_dests.values().iterator(); i.hasNext();) {
            ServerDestination d = (ServerDestination) i.next();
            try {
                d.expire(now);
            } catch (JMSException ex) {
                JMSUtils.warn("expire(" + d + ")", ex);
            }
        }
    }
}
