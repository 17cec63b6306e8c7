/*
 * Slot backed by one row of a DbSlotManager table, holding its id and properties. It either
 * carries data handed in at construction or reads it from the manager on every loadObject call.
 * Storing always writes through the manager and drops any carried value.
 */
package com.ixnovia.xedutil.slot;

import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

public class DbMementoSlot implements MementoSlot {
    private final DbSlotManager man;
    private String id;
    private final Properties props;
    private boolean loaded;
    private Serializable data;

    public DbMementoSlot(DbSlotManager man, String id, Properties props, Serializable preloaded) {
        this.man = man;
        this.id = id;
        this.props = props;
        this.data = preloaded;
        this.loaded = true;
    }
    
    /**
     * Marks the slot unloaded, so loadObject goes to the database instead of the null carried
     * value.
     */
    public DbMementoSlot(DbSlotManager man, String id, Properties props) {
        this(man, id, props, null);
        loaded = false;
    }
    
    public String getId() {
        return id;
    }

    public Properties getProperties() {
        return props;
    }

    /**
     * A loaded slot returns its carried value, even null. Otherwise each call queries the manager
     * again, with nothing cached.
     */
    public Serializable loadObject() throws IOException {
        if (loaded)
            return data;
        else
            try {
                return man.loadObject(id);
            } catch (DbSlotManager.CannotFetchSlotException e) {
                final IOException ex = new IOException();
                ex.initCause(e);
                throw ex;
            }
    }

    /**
     * A failed write throws before the state changes, so the slot keeps what it had.
     */
    public void storeObject(Serializable object) throws IOException {
        try {
            man.storeObject(id, object);
            // Dropping the carried value after a successful write makes later loads read the new
            // row contents.
            loaded = false;
            data = null;
        } catch (DbSlotManager.CannotFetchSlotException e) {
            final IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }
    
    /**
     * DbSlotManager.addSlot calls this with the id produced by inserting the row.
     */
    public void setId(String id) {
        this.id = id;
    }
}
