package com.dorbevel.server.rmi;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.server.cluster.ClusteredService;
import com.dorbevel.server.cluster.ClusteredServiceContext;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Shares the RMI naming contexts of the nodes of one cluster. A peer announces itself with a
 * message carrying "host" and "port" properties ("joining" when it has just started); a node answers
 * a joining peer, or one new to it, with a bytes message that also holds its context entries in the
 * RMIServer.writeEntries format, so a node that joins later gets the names bound before it came.
 * Bindings of the default context made here are sent to every known peer over cluster connections, those of
 * an application with the entries, on a thread of their own; a peer that refuses one does not keep it from
 * being bound here.
 */
public class ClusteredRMIService implements ClusteredService {
    /** Start of a binding value holding a compressed serialized object. */
    public static final byte[] CONTEXTVALUE_HEADER = {(byte) 0xC0, (byte) 0x7E, 'O', 'V'};
    /** Start of a binding value naming the server (4 address bytes and port) that holds a remote object. */
    public static final byte[] REMOTE_CONTEXTVALUE_HEADER = {(byte) 0xC0, (byte) 0x7E, 'R', 'V'};

    private RMIServer server;
    private long clusterID;
    private ClusteredServiceContext context;
    private List peers = new ArrayList();
    private Session session;
    private MessageProducer producer;
    /**
     * Sends bindings to the peers, and looks up the peers' remote entries, in the order they came, apart from the
     * binding and receiving threads: one may hold the application server's lock (deploying), which a cluster
     * connection needs to read a peer's answers.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ClusteredRMIService sender");
            // Daemon, so pending sends never keep the VM alive. The single thread keeps tasks in
            // submission order.
            t.setDaemon(true);
            return t;
        }
    });

    public ClusteredRMIService(RMIServer server, long clusterID) {
        this.server = server;
        this.clusterID = clusterID;
    }

    public String getName() {
        return "RMI";
    }

    public void setContext(ClusteredServiceContext context) {
        this.context = context;
    }

    /** Called by the cluster listener once this service is added: the first announcement goes out. */
    public void setMessaging(Session session, MessageProducer producer) {
        // The announcement is sent outside this lock; announce takes it again itself.
        synchronized (this) {
            this.session = session;
            this.producer = producer;
        }
        announce(true, false);
    }

    /**
     * Tells the peers where this node's RMI server is (joining: it has just started); with entries
     * also the names bound here.
     */
    public void announce(boolean joining, boolean entries) {
        // Nothing is announced until the RMI server has a listening socket.
        if (server.getSocket() == null) {
            return;
        }
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Entries are written before this object's lock is taken, so that lock is never held
            // while waiting for the server's lock.
            if (entries) {
                // a deployment adds contexts under the server's lock
                synchronized (server) {
                    server.writeEntries(new DataOutputStream(data));
                }
            }
            Message message;
            synchronized (this) {
                // Before setMessaging there is no session or producer, and the call does nothing.
                if (producer == null) {
                    return;
                }
                if (entries) {
                    BytesMessage bytes = session.createBytesMessage();
                    bytes.writeBytes(data.toByteArray());
                    message = bytes;
                } else {
                    message = session.createMessage();
                }
                message.setStringProperty("host", InetAddress.getLocalHost().getHostAddress());
                message.setIntProperty("port", server.getSocket().getLocalPort());
                message.setBooleanProperty("joining", joining);
                producer.send(message);
            }
        } catch (Exception e) {
            // Announcement failures are only logged, never passed to the caller.
            server.getApplicationServer().log("Error announcing this node to the cluster", e);
        }
    }

    /**
     * A cluster connection has gone down, and with it the entries naming the objects of the peer it led to: the peers
     * are asked for their entries again, as by a joining node, since another may hold the same names.
     */
    public void connectionClosed() {
        // Runs on the sender thread, not on the thread closing the connection.
        sender.execute(new Runnable() {
            public void run() {
                announce(true, false);
            }
        });
    }

    public void receive(Message message) throws JMSException {
        String host = message.getStringProperty("host");
        // Messages without a host property are ignored.
        if (host == null) {
            return;
        }
        boolean added = addPeer(new ServerIdentification(host, message.getIntProperty("port"), clusterID));
        // Only plain announcements are answered. A bytes message is itself an answer, so answering
        // it would have two nodes reply to each other without end.
        if (!(message instanceof BytesMessage) && (added || message.getBooleanProperty("joining"))) {
            announce(false, true);
        }
        if (message instanceof BytesMessage) {
            BytesMessage bytes = (BytesMessage) message;
            bytes.reset();
            // After reset the whole body is read from the start.
            byte[] data = new byte[(int) bytes.getBodyLength()];
            bytes.readBytes(data);
            try {
                readEntries(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (IOException e) {
                JMSException je = new JMSException("Error reading cluster context entries: " + e.getMessage());
                je.setLinkedException(e);
                throw je;
            }
        }
    }

    private void readEntries(DataInputStream in) throws IOException {
        while (in.readBoolean()) {
            String domain = in.readUTF();
            // An empty domain name stands for the default context.
            final RMIContext ctx = server.getContext(domain.length() == 0 ? null : domain, null, null, true, false);
            final Map waiting = new HashMap();
            // a client's look-up of a peer's entry naming a remote object would ask its peer holding the server's lock, which
            // the answer needs: in an application's context each such entry waits, unbound or behind the binding it replaces,
            // until the sender has looked it up; it gives way to what this node's own application bound, to the object already
            // looked up on the peer it names, and to the binding it had here where it names this node's own object (a peer's copy)
            synchronized (ctx.bindings) {
                // Snapshot taken before reading, to tell what this node held apart from what the
                // peer sent.
                Map own = new HashMap(ctx.bindings);
                ctx.readEntries(in);
                if (domain.length() == 0) {
                    // Default-context entries stay bound as read, and no look-up is queued for
                    // them.
                    continue;
                }
                for (Iterator i = new ArrayList(ctx.bindings.keySet()).iterator(); i.hasNext();) {
                    Object name = i.next();
                    RMIBinding entry = (RMIBinding) ctx.bindings.get(name);
                    InetSocketAddress holder = holderOf(entry);
                    // Only peer entries still in the cluster byte form and naming a holder are
                    // held back; objects already looked up stay bound.
                    if (holder == null || !entry.isByteArray()) {
                        continue;
                    }
                    Object kept = own.get(name);
                    InetSocketAddress had = holderOf(kept);
                    // The entry waits if the name is new here, or if it replaced an entry naming
                    // another holder that has a cluster connection. An entry naming the same
                    // holder, or replacing one bound here, gives way to the existing binding.
                    if (kept == null || had != null && !had.equals(holder)
                            && server.getClusterConnection(holder.getAddress(), holder.getPort()) != null) {
                        waiting.put(name, entry);
                    }
                    // The name is unbound if it is new, or else its previous binding is put back;
                    // the sender's look-up binds it later.
                    if (kept == null) {
                        ctx.bindings.remove(name);
                    } else {
                        ctx.bindings.put(name, kept);
                    }
                }
            }
            sender.execute(new Runnable() {
                public void run() {
                    resolveRemoteEntries(ctx, waiting);
                }
            });
        }
    }

    /**
     * Binds the names of the peer's entries waiting in an application's context (waiting maps them to
     * the entries), each naming a peer's remote object (such as a home of an application deployed there),
     * to the object looked up on that peer. Left to
     * RMIContext.lookupLocalObject, the look-up would ask the peer while holding the server's lock,
     * which the connection needs to read the answer naming that application's context. The classes
     * of an application that only the peers hold are loaded from the first peer, or, once it has ended, from the
     * next one whose entries are looked up.
     */
    private void resolveRemoteEntries(RMIContext ctx, Map waiting) {
        Map entries;
        synchronized (ctx.bindings) {
            entries = new HashMap(ctx.bindings);
        }
        // Waiting entries override current bindings of the same name.
        entries.putAll(waiting);
        for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            InetSocketAddress holder = holderOf(entry.getValue());
            if (holder == null) {
                continue;
            }
            RMIConnection connection = null;
            try {
                connection = server.getClusterConnection(holder.getAddress(), holder.getPort());
                if (connection == null) {
                    continue;
                }
                // A non-application context gets a class loader that fetches over this connection,
                // or its existing one follows the connection. This happens before the byte-array
                // check, so entries already looked up move it too.
                if (ctx.getApplicationContext() == null && !(ctx.getClassLoader() instanceof RMIClassLoader)) {
                    ctx.setClassLoader(RMIClassLoader.getInstance(ctx.getClassLoader(), connection, ctx.domain, null));
                } else if (ctx.getApplicationContext() == null) {
                    ((RMIClassLoader) ctx.getClassLoader()).follow(connection);
                }
                if (!((RMIBinding) entry.getValue()).isByteArray()) {
                    continue;
                }
                Object object = connection.lookup(ctx, name);
                synchronized (ctx.bindings) {
                    // unless this node's own application has bound the name meanwhile
                    Object current = ctx.bindings.get(name);
                    // A binding made meanwhile by this node's own application names no holder and
                    // is not replaced.
                    if (current == null || holderOf(current) != null) {
                        ctx.putBinding(name, object, 3);
                    }
                }
            } catch (Exception e) {
                // a connection whose peer went down as it connected is left without its reader: closed, the next look-up connects again
                if (connection != null && !connection.isAlive()) {
                    connection.disconnect(String.valueOf(e.getMessage()), true);
                }
                server.getApplicationServer().log("Error looking up " + name + " in " + ctx + " on the cluster node holding it", e);
            }
        }
    }

    /** The node holding the remote object that binding (an RMIBinding) names in the cluster format or looked up there, or null. */
    private static InetSocketAddress holderOf(Object binding) {
        Object value = binding == null ? null : ((RMIBinding) binding).value;
        if (value instanceof DorbevelRemote) {
            RemoteInvocationHandler handler = ((DorbevelRemote) value).getInvocationHandler();
            return new InetSocketAddress(handler.address, handler.port);
        }
        // The cluster form is the header, 4 address bytes, then a 4-byte big-endian port. With the
        // 4-byte header that is at least 12 bytes: address at offsets 4 to 7, port at 8 to 11.
        if (!(value instanceof byte[]) || ((byte[]) value).length < REMOTE_CONTEXTVALUE_HEADER.length + 8
                || !ArrayUtils.compare((byte[]) value, 0, REMOTE_CONTEXTVALUE_HEADER.length, REMOTE_CONTEXTVALUE_HEADER, 0, REMOTE_CONTEXTVALUE_HEADER.length)) {
            return null;
        }
        ByteBuffer data = ByteBuffer.wrap((byte[]) value, REMOTE_CONTEXTVALUE_HEADER.length, 8);
        byte[] address = new byte[4];
        data.get(address);
        try {
            return new InetSocketAddress(InetAddress.getByAddress(address), data.getInt());
        } catch (java.net.UnknownHostException e) {
            // Treated as naming no holder.
            return null;
        }
    }

    /** Adds peer unless known; true if it was new. */
    public synchronized boolean addPeer(ServerIdentification peer) {
        for (Iterator i = peers.iterator(); i.hasNext();) {
            ServerIdentification known = (ServerIdentification) i.next();
            // Peers are told apart by address string and port only; the cluster ID is not
            // compared.
            if (known.getAddress().equals(peer.getAddress()) && known.getPort() == peer.getPort()) {
                return false;
            }
        }
        peers.add(peer);
        return true;
    }

    public synchronized ServerIdentification[] getKnownPeers() {
        // A copy, so callers can iterate without holding this lock.
        return (ServerIdentification[]) peers.toArray(new ServerIdentification[peers.size()]);
    }

    public void sendContextValueUpdate(final RMIContext domain, final String name, Object value, int mode) throws IOException {
        if (domain != server.defaultContext) {
            // the entries sent hold the binding, which RMIContext.rebind puts only after this returns
            domain.putBinding(name, value, mode);
        }
        if (value instanceof DelayedBinding) {
            try {
                // A DelayedBinding is resolved on the caller's thread. If that fails nothing is
                // sent, although a non-default binding was already put.
                value = ((DelayedBinding) value).getInstance();
            } catch (Exception e) {
                throw new IOException("Error resolving " + name + ": " + e.getMessage());
            }
        }
        // Only the resolved value is handed to the sender.
        final Object update = value;
        sender.execute(new Runnable() {
            public void run() {
                sendToPeers(domain, name, update);
            }
        });
    }

    /**
     * Binds name to value in domain on each known peer. An application's names go out with this node's entries
     * instead, which a peer without that application takes too (it would refuse the binding).
     */
    private void sendToPeers(RMIContext domain, String name, Object value) {
        if (domain != server.defaultContext) {
            // An application's names go out with all of this node's entries rather than as a
            // single binding.
            announce(false, true);
            return;
        }
        ServerIdentification[] known = getKnownPeers();
        for (int i = 0; i < known.length; i++) {
            try {
                RMIConnection connection = server.getClusterConnection(InetAddress.getByName(known[i].getAddress()), known[i].getPort());
                // Peers without a cluster connection are skipped, and one peer's failure does not
                // stop the others.
                if (connection == null) {
                    continue;
                }
                connection.bind(domain, name, value);
            } catch (Exception e) {
                server.getApplicationServer().log("Error binding " + name + " in " + domain + " on " + known[i], e);
            }
        }
    }

    public static byte[] compressObject(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The header is written uncompressed, ahead of the deflate stream.
        bytes.write(CONTEXTVALUE_HEADER);
        DeflaterOutputStream deflater = new DeflaterOutputStream(bytes);
        ObjectOutputStream out = new ObjectOutputStream(deflater);
        out.writeObject(value);
        // Closing finishes the deflate stream; reading the bytes before it would lose the last
        // compressed block.
        out.close();
        return bytes.toByteArray();
    }

    public static Object decompressObject(byte[] data, final ClassLoader loader) throws IOException, ClassNotFoundException {
        // The header bytes are skipped without being checked, so callers must have recognized the
        // header first.
        InputStream in = new InflaterInputStream(new ByteArrayInputStream(data, CONTEXTVALUE_HEADER.length, data.length - CONTEXTVALUE_HEADER.length));
        ObjectInputStream objects = new ObjectInputStream(in) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    // Classes come from the given loader first, without running static
                    // initializers, then from default resolution.
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        };
        try {
            return objects.readObject();
        } finally {
            objects.close();
        }
    }
}
