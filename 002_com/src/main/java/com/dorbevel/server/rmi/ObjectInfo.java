package com.dorbevel.server.rmi;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Written in place of an exported object: its id, checksum and remote interfaces. The receiver
 * builds a proxy for it; type is the receiver's type index, -1 until resolved.
 */
public class ObjectInfo implements Externalizable {
    /**
     * Transient, so it is never written; readExternal resets it to -1, so a received instance is
     * always resolved again.
     */
    public transient int type = -1;
    public long id;
    public long checksum;
    public String[] interfaceNames;

    public ObjectInfo() {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(id);
        out.writeLong(checksum);
        // The count goes out as a short and is read back signed, so at most 32767 names survive
        // the round trip.
        out.writeShort(interfaceNames.length);
        for (int i = 0; i < interfaceNames.length; i++) {
            out.writeUTF(interfaceNames[i]);
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        type = -1;
        id = in.readLong();
        checksum = in.readLong();
        interfaceNames = new String[in.readShort()];
        for (int i = 0; i < interfaceNames.length; i++) {
            interfaceNames[i] = in.readUTF();
        }
    }

    static final long serialVersionUID = -5384092185012235372L;
}
