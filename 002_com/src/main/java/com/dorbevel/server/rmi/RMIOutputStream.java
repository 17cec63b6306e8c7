/*
 * Writes call arguments, results and exceptions to the peer of an RMIConnection, turning remote
 * objects into descriptions the peer can call back on. writeType picks a compact encoding from the
 * declared parameter or return type and falls back to writeObject, whose replaceObject hook
 * decides how each object is sent. A proxy that came from this same connection goes back as a
 * CallbackReference carrying its id. Any other Remote object is exported: it is bound in the
 * connection's usedObjects under a fresh id and random checksum, and an ObjectInfo listing its
 * interface names is sent in its place.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ejb.EJBOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.Remote;
import java.security.SecureRandom;
import java.util.Random;

/**
 * The writing side of an RMIConnection. Remote objects are exported to the peer and written as
 * ObjectInfo; proxies of objects that live on the peer are written as CallbackReference.
 */
public class RMIOutputStream extends EJBOutputStream {
    /**
     * One generator shared by all streams, so that every exported binding gets an unpredictable
     * checksum.
     */
    private static final Random CHECKSUMS = new SecureRandom();

    protected RMIConnection connection;
    /**
     * Name for the next object passed to replaceObject; it is cleared there, so only the top-level
     * object of writeMainObject can be exported under a name.
     */
    private String mainName;

    public RMIOutputStream(OutputStream out, RMIConnection connection) throws IOException {
        super(out);
        this.connection = connection;
    }

    /**
     * The finally clears the name even when writeObject fails or never reaches replaceObject, so a
     * stale name cannot attach to a later object.
     */
    public void writeMainObject(Object object, String name) throws IOException {
        mainName = name;
        try {
            writeObject(object);
        } finally {
            mainName = null;
        }
    }

    public void writeException(Throwable t) throws IOException {
        writeObject(t);
    }

    /**
     * Each primitive branch casts value to its wrapper, so value must be a non-null instance of
     * that wrapper; void writes nothing at all.
     */
    public void writeType(Class type, Object value) throws IOException {
        if (type == Void.TYPE) {
            return;
        }
        if (type == String.class) {
            // Strings are written as a presence flag and then, only when non-null, the long UTF
            // text, so null and "" stay distinct.
            writeBoolean(value != null);
            if (value != null) {
                IOUtils.writeLongUTF(this, (String) value);
            }
        } else if (type == Integer.TYPE) {
            IOUtils.writeCompressedInt(this, ((Integer) value).intValue());
        } else if (type == Float.TYPE) {
            writeFloat(((Float) value).floatValue());
        } else if (type == Long.TYPE) {
            writeLong(((Long) value).longValue());
        } else if (type == Double.TYPE) {
            writeDouble(((Double) value).doubleValue());
        } else if (type == Byte.TYPE) {
            writeByte(((Byte) value).byteValue());
        } else if (type == Character.TYPE) {
            writeChar(((Character) value).charValue());
        } else if (type == Short.TYPE) {
            writeShort(((Short) value).shortValue());
        } else if (type == Boolean.TYPE) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (connection.useAltConvert && type == Object.class) {
            // With useAltConvert set, an Object-typed value is sent as a length-prefixed byte
            // block from ObjectEncoder instead of through the object stream.
            byte[] data = ObjectEncoder.objectToBytes(value);
            writeInt(data.length);
            write(data);
        } else {
            writeObject(value);
        }
    }

    protected Object replaceObject(Object object) throws IOException {
        // The name is taken and cleared before any checks, so it applies only to the first object
        // this hook sees.
        String name = mainName;
        mainName = null;
        if (object instanceof DorbevelRemote) {
            RemoteInvocationHandler handler = ((DorbevelRemote) object).getInvocationHandler();
            // A proxy from another connection does not take this branch; being Remote, it is
            // exported again on this connection further down.
            if (handler.connection == connection) {
                return new CallbackReference(handler.id);
            }
        }
        // An ObjectInfo that is Remote is left as is, so an existing description is never wrapped
        // in a second one.
        if (object instanceof Remote && !(object instanceof ObjectInfo)) {
            return export(object, name);
        }
        return connection.clusterConnection ? super.replaceObject(object) : object;
    }

    /**
     * Binds the object on this connection under a new id and returns its description.
     */
    protected ObjectInfo export(Object object, String name) {
        Class objectType = object.getClass();
        RMIInterfaceType type;
        // The lookup and the registration of the type share one lock, so two writers cannot both
        // add the same class.
        synchronized (this) {
            int typeID = connection.getSentTypeID(objectType);
            if (typeID >= 0) {
                type = connection.sentTypes[typeID];
            } else {
                type = connection.addSentType(objectType);
                type.initInterfaceTypes(connection.clusterConnection);
            }
        }
        ObjectInfo info = type.factory == null ? new ObjectInfo() : type.factory.getObjectInfo(object, type);
        // The name is applied only to a plain ObjectInfo; a subclass built by a factory keeps its
        // own kind and drops the name.
        if (name != null && info.getClass() == ObjectInfo.class) {
            info = new NamedObjectInfo(name);
        }
        info.id = connection.getServer().getNextID();
        info.checksum = CHECKSUMS.nextLong();
        info.interfaceNames = new String[type.interfaces.length];
        for (int i = 0; i < type.interfaces.length; i++) {
            info.interfaceNames[i] = type.interfaces[i].getName();
        }
        // The binding must be in usedObjects before the description reaches the peer, because the
        // peer may call on it at once.
        synchronized (connection.usedObjects) {
            connection.usedObjects.put(info.id, new BoundObject(object, info.id, info.checksum));
        }
        return info;
    }
}
