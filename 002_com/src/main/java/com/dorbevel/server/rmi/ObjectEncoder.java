/*
 * objectToBytes and bytesToObject form a matched pair. Each opens its own object stream over an
 * in-memory buffer, so every value carries its own stream header and class descriptors, separate
 * from the connection's stream.
 */
package com.dorbevel.server.rmi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Encodes Object-typed call values as self-contained serialized byte arrays.
 */
public class ObjectEncoder {
    public static byte[] objectToBytes(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the object stream's buffered data into bytes before the array is taken.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Reads a value written by objectToBytes, resolving its classes as the call's stream does.
     */
    public static Object bytesToObject(byte[] data, final RMIInputStream stream) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return stream.resolveClass(desc);
            }
        };
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // A missing class becomes an InvalidClassException, which is an IOException, matching
            // the throws clause.
            throw new InvalidClassException(e.getMessage());
        } finally {
            in.close();
        }
    }
}
