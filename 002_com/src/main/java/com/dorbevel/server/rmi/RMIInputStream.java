/*
 * Reads values sent over an RMI connection, resolving classes through the connection's class
 * loaders and turning received remote-object descriptions and callback references back into local
 * objects. readType decodes one value by its declared type, with compact encodings for strings and
 * ints. resolveObject, switched on in the constructor, replaces each deserialized ObjectInfo or
 * CallbackReference. resolveClass falls back to the connection's RMIClassLoader when the normal
 * loader fails.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ejb.EJBInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.rmi.RemoteException;
import java.util.Arrays;

public class RMIInputStream
        extends EJBInputStream {
    public RMIInputStream(InputStream in, RMIConnection connection)
            throws IOException {
        super(in, (ClassLoader) null);
        this.connection = connection;
        // Without this, the stream would not call resolveObject for each object it reads.
        enableResolveObject(true);
    }

    /**
     * An overriding loader on the connection wins; otherwise the loader of the connection's
     * current remote domain is used, so the answer can change between reads.
     */
    public ClassLoader getClassLoader() {
        if (connection.overridingLoader != null) {
            return connection.overridingLoader;
        }

        return connection.currentRemoteDomain.getClassLoader();
    }

    public Object readType(Class type)
            throws IOException, ClassNotFoundException {
        if (type == Void.TYPE) {
            return null;
        }

        // Strings carry a presence boolean first, and false means null; the String class is looked
        // up once and kept in a static.
        if (type == (stringClass != null ? stringClass :
                     (stringClass = lookupClass("java.lang.String")))) {
            return readBoolean() ? IOUtils.readLongUTF(this) : (Object) null;
        }

        if (type == Integer.TYPE) {
            // ints use the compressed form from IOUtils rather than four fixed bytes.
            return new Integer(IOUtils.readCompressedInt(this));
        }

        if (type == Float.TYPE) {
            return new Float(readFloat());
        }

        if (type == Long.TYPE) {
            return new Long(readLong());
        }

        if (type == Double.TYPE) {
            return new Double(readDouble());
        }

        if (type == Byte.TYPE) {
            return new Byte(readByte());
        }

        if (type == Character.TYPE) {
            return new Character(readChar());
        }

        if (type == Short.TYPE) {
            return new Short(readShort());
        }

        if (type == Boolean.TYPE) {
            return readBoolean() ? Boolean.TRUE : Boolean.FALSE;
        }

        // With alternate conversion on, an Object arrives as an int length followed by that many
        // bytes, which ObjectEncoder decodes.
        if (connection.useAltConvert && type == (objectClass != null ? objectClass :
                                                 (objectClass = lookupClass("java.lang.Object")))) {
            int len = readInt();
            if (len < 0) {
                throw new IOException("Invalid serialized object length " + len);
            }
            // The buffer starts at no more than 8192 bytes and doubles, capped at len, as data
            // arrives; e.g. len 20000 grows 8192, 16384, 20000.
            byte[] ba = new byte[Math.min(len, 8192)];
            int total = 0;
            int numRead = 0;

            while (total < len) {
                if (total == ba.length) {
                    ba = Arrays.copyOf(ba, (int) Math.min((long) len, 2L * ba.length));
                }
                // A short read just loops; only end of stream before len bytes is an error.
                numRead = read(ba, total, ba.length - total);
                if (numRead < 0) {
                    throw new EOFException("EOF detected after reading " + total + " of " + len + " bytes of serialized object");
                } else {
                    total += numRead;
                }

            }


            return ObjectEncoder.bytesToObject(ba, this);
        } else {
            return readObject();
        }
    }

    public Object resolveObject(Object object)
            throws IOException {
        if (object instanceof ObjectInfo) {
            ObjectInfo objInfo = (ObjectInfo) object;

            try {
                // Registers the received interface names first when the info has no type id yet.
                setType(objInfo);

                Object response;

                // Incremented for each ObjectInfo resolved, before its handler's object is
                // returned.
                connection.lockedRemoteObjects++;
                response = connection.getRemoteInvocationHandler(objInfo).object;
                return response;
            } catch (ClassNotFoundException e) {
                throw new IOException("Class Not Found: " + e.getMessage());
            }
        } else {
            if (object instanceof CallbackReference) {
                // Callbacks map back by id to the locally bound object, and an unknown id becomes
                // null.
                synchronized (connection.usedObjects) {
                    BoundObject bound = (BoundObject) connection.usedObjects.
                                      get(((CallbackReference) object).id);

                    if (bound != null) {
                        return bound.object;
                    } else {
                        return null;
                    }
                }
            } else {
                // Other objects go through the superclass only on cluster connections and are
                // returned unchanged otherwise.
                if (connection.clusterConnection) {
                    return super.resolveObject(object);
                } else {
                    return object;
                }
            }
        }
    }

    public Class resolveClass(ObjectStreamClass type)
            throws IOException, ClassNotFoundException {
        try {
            return Class.forName(type.getName(), true, getClassLoader());
        } catch (ClassNotFoundException e) {
            // Retries once through an RMIClassLoader built from the current loader; if the current
            // loader already is one, the failure is rethrown.
            if (!(getClassLoader() instanceof RMIClassLoader)) {
                RMIClassLoader loader = connection.getRMIClassLoader(getClassLoader());
                return Class.forName(type.getName(), true, loader);
            } else {
                throw e;
            }
        }
    }

    protected void setType(ObjectInfo objectInfo)
            throws ClassNotFoundException, RemoteException {
        // A negative type means the interfaces have not been registered with the connection yet.
        if (objectInfo.type < 0) {
            objectInfo.type =
                    connection.addReceivedType(objectInfo.interfaceNames, objectInfo);
        }
    }

    /**
     * A missing core class becomes a NoClassDefFoundError.
     */
    static Class lookupClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected RMIConnection connection;
    static Class stringClass;
    static Class objectClass;
}
