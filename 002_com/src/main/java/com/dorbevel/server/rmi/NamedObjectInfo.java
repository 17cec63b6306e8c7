package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An exported object that was looked up by name; its proxy can look the name up again.
 */
public class NamedObjectInfo extends ObjectInfo {
    public String contextName;

    /**
     * Public no-argument constructor that Externalizable needs to create the object before
     * readExternal.
     */
    public NamedObjectInfo() {
    }

    public NamedObjectInfo(String contextName) {
        this.contextName = contextName;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The name follows the base fields, and readExternal must read it in the same order.
        out.writeUTF(contextName);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        contextName = in.readUTF();
    }

    static final long serialVersionUID = 1769346652374028103L;
}
