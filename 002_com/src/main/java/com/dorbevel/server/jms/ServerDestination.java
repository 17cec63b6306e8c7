/*
 * Holds the pending messages of one queue or topic on the server and hands them to consumers.
 * Senders call enq, which inserts by priority into the queue's single list or into every matching
 * subscription's list; consumers call deq, and a transaction later settles what it took through
 * finishDeq. Every public entry point synchronizes on the destination, so the lists and the lock
 * marks on entries are only changed under that monitor. Whenever a persistent entry is added or
 * removed, the whole persistent state is rewritten to the destination's file, and load reads it
 * back at creation.
 */
package com.dorbevel.server.jms;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

/**
 * The server side of a queue or topic. A queue holds one list of messages; a topic holds one per
 * subscription. Messages taken inside a transaction stay locked by it until it commits (they are
 * removed) or rolls back (they are redelivered). Persistent messages of a destination with a
 * persistence file are written to it whenever they change.
 */
final class ServerDestination {
    private final JMSServer m_server;
    private final DorbevelDestination m_dest;
    private final String m_name;
    private final boolean m_isQ;
    private final String m_file;
    private final String m_owner;
    private final int m_domain;
    /**
     * Queue messages in delivery order; unused for topics, whose lists live in m_subs.
     */
    private final List m_msgs = new ArrayList();
    /**
     * Maps each ConsumerInfo to its own list of entries; lookups depend on ConsumerInfo equality,
     * and insertion order is the order subscriptions are visited and saved.
     */
    private final Map m_subs = new LinkedHashMap();

    /** One message waiting for one consumer (queue) or subscription (topic). */
    static final class Entry {
        final DorbevelMessage msg;
        /**
         * Id of the transaction that took this entry, or null while it is free to deliver; deq,
         * browse and expire all skip locked entries.
         */
        String lockTx;
        boolean redelivered;

        Entry(DorbevelMessage msg, boolean redelivered) {
            this.msg = msg;
            this.redelivered = redelivered;
        }

        /**
         * If the delivery mode cannot be read, the entry counts as persistent, so it is kept in
         * the file rather than lost.
         */
        boolean isPersistent() {
            try {
                return msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT;
            } catch (JMSException ex) {
                return true;
            }
        }
    }

    private ServerDestination(JMSServer server, DorbevelDestination dest, String name, boolean isQ, String file, String owner, int domain) {
        m_server = server;
        m_dest = dest;
        m_name = name;
        m_isQ = isQ;
        m_file = file;
        m_owner = owner;
        m_domain = domain;
    }

    /**
     * The lock file is created before load, so two servers cannot load the same persistence file;
     * createNewFile returning false means the lock already exists and creation fails with an
     * IOException.
     */
    static ServerDestination createDestination(JMSServer server, DorbevelDestination d) throws IOException {
        String file = JMSServer.USE_PERSISTENCE ? d.getPersistenceFile() : null;
        ServerDestination sd = new ServerDestination(server, d, d.getName(), JMSUtils.isQ(d), JMSUtils.isNull(file) ? null : file, null, 2);
        if (sd.m_file != null && JMSUtils.useLockFiles() && !sd.lockFile().createNewFile()) {
            throw new IOException(sd.lockFile() + " exists: another server uses " + file + ", or an earlier one ended abnormally and the lock file must be removed");
        }
        sd.load();
        return sd;
    }

    /** A temporary destination owned by the connection connID. */
    static ServerDestination createTemporary(JMSServer server, String name, boolean isQ, String connID, int domain) {
        // No DorbevelDestination and no file: temporary destinations are never saved, and
        // isTemporary is true for them.
        return new ServerDestination(server, null, name, isQ, null, connID, domain);
    }

    boolean isQueue() {
        return m_isQ;
    }

    boolean isTemporary() {
        return m_dest == null;
    }

    String getOwner() {
        return m_owner;
    }

    javax.jms.Destination getDestination() {
        if (m_dest != null) {
            return m_dest;
        }
        // Temporary destinations have no stored destination object, so a new temporary queue or
        // topic is built on each call from name, owner and domain.
        return m_isQ ? (javax.jms.Destination) new DorbevelTemporaryQueue(m_name, m_owner, m_domain)
            : new DorbevelTemporaryTopic(m_name, m_owner, m_domain);
    }

    public String toString() {
        return "ServerDestination[" + m_name + "]";
    }

    // === subscriptions (topics)

    synchronized void addSubscription(ConsumerInfo cons) {
        // Adding an already known subscription keeps its list, so pending messages survive
        // re-subscribing.
        if (!m_subs.containsKey(cons)) {
            m_subs.put(cons, new ArrayList());
        }
    }

    synchronized void removeSubscription(ConsumerInfo cons) throws IOException {
        List l = (List) m_subs.remove(cons);
        // Only durable subscriptions are in the file, so dropping a non-durable one needs no save.
        if (l != null && cons.isDurable()) {
            save();
        }
    }

    synchronized List listDurableConsumers() {
        List ret = new ArrayList();
        for (Iterator i = m_subs.keySet().iterator(); i.hasNext();) {
            ConsumerInfo c = (ConsumerInfo) i.next();
            if (c.isDurable()) {
                ret.add(c);
            }
        }
        return ret;
    }

    // === messages

    /** Enqueues the message at once, or, with keepState, when the transaction txID commits. */
    synchronized void enq(String txID, String connID, boolean keepState, DorbevelMessage msg) throws JMSException {
        if (connID != null) {
            msg.setConnectionID(connID);
        }
        if (keepState) {
            // Records [this, msg] on the provider's transaction and returns without inserting;
            // nothing is visible to consumers until that transaction applies it.
            m_server.getProvider().tx(txID, connID).enqs.add(new Object[] {this, msg});
            return;
        }
        boolean persistent = false;
        if (m_isQ) {
            persistent = insert(m_msgs, new Entry(msg, false));
        } else {
            for (Iterator i = m_subs.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                ConsumerInfo c = (ConsumerInfo) e.getKey();
                if (c.matches(msg)) {
                    // Each matching subscription gets its own Entry so locks and redelivery flags
                    // stay separate; a file write is needed only if a durable subscription
                    // received a persistent message, since only those are saved.
                    persistent |= insert((List) e.getValue(), new Entry(msg, false)) && c.isDurable();
                }
            }
        }
        if (persistent) {
            saveJMS();
        }
    }

    /** Inserts by priority, first in first out within one priority; returns whether it is persistent. */
    private static boolean insert(List l, Entry e) {
        try {
            int prio = e.msg.getJMSPriority();
            int i = l.size();
            // Walks back from the end past lower priorities only; e.g. priorities [7,5,5,3] and a
            // new 5: i goes 4 to 3, stops at the 5, giving [7,5,5,5new,3], so equal priorities
            // keep arrival order.
            while (i > 0 && ((Entry) l.get(i - 1)).msg.getJMSPriority() < prio) {
                i--;
            }
            l.add(i, e);
        } catch (JMSException ex) {
            // If the priority cannot be read the entry is simply appended.
            l.add(e);
        }
        return e.isPersistent();
    }

    private List entries(ConsumerInfo cons) {
        // For a topic this is null when the consumer has no subscription; callers treat null as
        // empty.
        return m_isQ ? m_msgs : (List) m_subs.get(cons);
    }

    /** Takes the next message for the consumer; with a transaction it stays locked by it. */
    synchronized DorbevelMessage deq(ConsumerInfo cons, JMSProvider.Tx tx) throws JMSException {
        List l = entries(cons);
        if (l == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        boolean changed = false;
        DorbevelMessage ret = null;
        for (Iterator i = l.iterator(); i.hasNext();) {
            Entry e = (Entry) i.next();
            if (e.lockTx != null) {
                continue;
            }
            // Expired entries met on the way are dropped here rather than waiting for expire.
            if (e.msg.isExpired(now)) {
                i.remove();
                changed |= e.isPersistent();
                expired(e, cons);
                continue;
            }
            // Only queues filter here; a topic subscription's list already holds just the messages
            // that matched at enq.
            if (m_isQ && !cons.matches(e.msg)) {
                continue;
            }
            if (tx != null) {
                // With a transaction the entry stays in the list but is locked; the transaction
                // keeps [this, entry, list] so finishDeq can find it later.
                e.lockTx = tx.id;
                tx.deqs.add(new Object[] {this, e, l});
            } else {
                i.remove();
                changed |= e.isPersistent();
            }
            // The returned message comes from cloneMessage and carries the entry's redelivered
            // flag.
            ret = e.msg.cloneMessage();
            ret.setJMSRedelivered(e.redelivered);
            break;
        }
        if (changed) {
            saveJMS();
        }
        return ret;
    }

    /** Commits (removes) or rolls back (unlocks for redelivery) a message taken by a transaction. */
    synchronized void finishDeq(Entry e, List l, boolean commit) throws JMSException {
        if (commit) {
            // Removal is by the entry object, so it works even if other entries were added or
            // removed in the meantime.
            l.remove(e);
            if (e.isPersistent()) {
                saveJMS();
            }
        } else {
            // Rollback makes the entry deliverable again with the redelivered flag set; the file
            // is not rewritten here.
            e.lockTx = null;
            e.redelivered = true;
        }
    }

    /** Unlocked, unexpired messages selected by the selector, for a queue or one durable subscription. */
    synchronized List browse(ConsumerInfo sub, MessageSelector sel) throws JMSException {
        List ret = new ArrayList();
        List l = entries(sub);
        if (l == null) {
            return ret;
        }
        long now = System.currentTimeMillis();
        for (Iterator i = l.iterator(); i.hasNext();) {
            Entry e = (Entry) i.next();
            // Nothing is removed or locked; expired entries are only filtered out, unlike in deq.
            if (e.lockTx == null && !e.msg.isExpired(now) && sel.matches(e.msg)) {
                DorbevelMessage m = e.msg.cloneMessage();
                m.setJMSRedelivered(e.redelivered);
                ret.add(m);
            }
        }
        return ret;
    }

    /** Drops the expired messages that are not locked by a transaction. */
    synchronized void expire(long now) throws JMSException {
        boolean changed = false;
        if (m_isQ) {
            // Queues pass a null consumer to the expiry handler.
            changed = expire(m_msgs, null, now);
        } else {
            for (Iterator i = m_subs.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                changed |= expire((List) e.getValue(), (ConsumerInfo) e.getKey(), now);
            }
        }
        if (changed) {
            saveJMS();
        }
    }

    private boolean expire(List l, ConsumerInfo cons, long now) {
        boolean changed = false;
        for (Iterator i = l.iterator(); i.hasNext();) {
            Entry e = (Entry) i.next();
            if (e.lockTx == null && e.msg.isExpired(now)) {
                i.remove();
                changed |= e.isPersistent();
                expired(e, cons);
            }
        }
        return changed;
    }

    private void expired(Entry e, ConsumerInfo cons) {
        // Expired messages are passed to JMSServer.saveExpired only when the knob is set or the
        // destination has a file, and never for the exception queue itself.
        if ((SAVE_ALL_EXPIRED || m_file != null) && !m_name.equals(JMSServer.EXCEPTION_QUEUE)) {
            JMSServer.saveExpired(e.msg, cons);
        }
    }

    // === persistence

    private void saveJMS() throws JMSException {
        try {
            save();
        } catch (IOException ex) {
            // An IOException from save is handed to JMSUtils.toJMSException.
            JMSUtils.toJMSException("save(" + m_file + ")", ex);
        }
    }

    /**
     * Writes the persistent messages: for a queue a list of [redelivered, message] pairs, for a
     * topic a list of [subscription, pairs] for each durable subscription.
     */
    private synchronized void save() throws IOException {
        // Temporary destinations and destinations without a file store nothing.
        if (m_file == null) {
            return;
        }
        ArrayList data = new ArrayList();
        if (m_isQ) {
            // A queue's data is a one-element list, matching load, which reads only element 0.
            data.add(pairs(m_msgs));
        } else {
            for (Iterator i = m_subs.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                ConsumerInfo c = (ConsumerInfo) e.getKey();
                if (c.isDurable()) {
                    data.add(new Object[] {c, pairs((List) e.getValue())});
                }
            }
        }
        byte[] bytes = JMSUtils.toBytes(data);
        File f = new File(m_file);
        File tmp = new File(m_file + ".tmp");
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        RandomAccessFile out = new RandomAccessFile(tmp, "rw");
        try {
            // Truncating first keeps no trailing bytes from a longer earlier tmp file.
            out.setLength(0);
            out.write(bytes);
            // The data is forced to disk before the rename, so the real file is replaced only by a
            // complete copy.
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            // If renaming over the existing file fails, the old file is deleted and the rename
            // tried once more; failure again is an IOException.
            f.delete();
            if (!tmp.renameTo(f)) {
                throw new IOException("cannot replace " + f);
            }
        }
    }

    private static ArrayList pairs(List l) {
        ArrayList ret = new ArrayList();
        for (Iterator i = l.iterator(); i.hasNext();) {
            Entry e = (Entry) i.next();
            if (e.isPersistent()) {
                // A locked entry is saved as redelivered, so after a restart a message that was
                // handed to a transaction comes back marked redelivered.
                ret.add(new Object[] {Boolean.valueOf(e.redelivered || e.lockTx != null), e.msg});
            }
        }
        return ret;
    }

    private void load() throws IOException {
        // A missing or empty file means no stored state, and the destination starts empty.
        if (m_file == null || !new File(m_file).exists() || new File(m_file).length() == 0) {
            return;
        }
        RandomAccessFile in = new RandomAccessFile(m_file, "r");
        byte[] bytes;
        try {
            bytes = new byte[(int) in.length()];
            in.readFully(bytes);
        } finally {
            in.close();
        }
        List data = (List) JMSUtils.toSerializable(bytes);
        if (m_isQ) {
            unpairs((List) data.get(0), m_msgs);
        } else {
            for (Iterator i = data.iterator(); i.hasNext();) {
                Object[] sub = (Object[]) i.next();
                List l = new ArrayList();
                unpairs((List) sub[1], l);
                // Durable subscriptions are restored under the ConsumerInfo objects read from the
                // file, before any consumer subscribes.
                m_subs.put(sub[0], l);
            }
        }
    }

    private static void unpairs(List pairs, List l) {
        for (Iterator i = pairs.iterator(); i.hasNext();) {
            Object[] p = (Object[]) i.next();
            l.add(new Entry((DorbevelMessage) p[1], ((Boolean) p[0]).booleanValue()));
        }
    }

    private File lockFile() {
        return new File(m_file + ".lock");
    }

    /** Writes the destination's state; it is loaded again when the destination is next created. */
    synchronized void close() throws IOException {
        // Saves first; if save throws, the lock file is left in place.
        save();
        if (m_file != null && JMSUtils.useLockFiles()) {
            lockFile().delete();
        }
    }

    private static final boolean SAVE_ALL_EXPIRED = ((Boolean) Knobs.getKnob("oc4j.jms.saveAllExpired")).booleanValue();
}
