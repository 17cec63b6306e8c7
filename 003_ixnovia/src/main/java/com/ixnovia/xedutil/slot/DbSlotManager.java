/*
 * Keeps memento slots as rows of one table with id, meta and data columns, where meta holds the
 * slot's Properties and data its payload, both as Java-serialized bytes. Public operations hold a
 * lock shared by all instances, build SQL over the configured table name and close their statement
 * before returning. The exception is non-empty listings: these pass a live ResultSet to Iter,
 * which closes the statement once the last row is read. Row insertion goes to a SlotCreator, and
 * DbMementoSlot calls back into storeObject and loadObject for the payload.
 */
package com.ixnovia.xedutil.slot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

public class DbSlotManager implements MementoSlotManager {
    /**
     * Static, so every instance of this class serializes its public calls against all others, not
     * only calls on the same connection.
     */
    private static Object mutex = new Object();

    private final String slotsTable;

    private final Connection conn;

    /**
     * Passed unchanged to the SlotCreator on insert; the manager itself never reads it.
     */
    private final List<String> indexedProps;

    /**
     * Shared by getSlot and exists. It reads only id and meta, leaving the payload column alone.
     */
    private final String findSlotQuery;

    private final SlotCreator creator;

    public DbSlotManager(Connection conn, String slotsTable, List<String> idxProps, SlotCreator creator) throws SQLException {
        this.slotsTable = slotsTable;
        this.conn = conn;
        indexedProps = idxProps;
        this.creator = creator;
        findSlotQuery = "SELECT id, meta FROM " + slotsTable + " WHERE id=?";
        // Switches the caller's connection to auto-commit, so each statement issued here commits
        // on its own.
        conn.setAutoCommit(true);
    }

    /**
     * Serializes obj in memory and reports its byte count through the first element of length,
     * which acts as a second return value. Example: an object that serializes to 120 bytes sets
     * length[0] to 120 and returns a stream whose available() is 120. The array needs at least one
     * element.
     */
    public static ByteArrayInputStream makeByteStreamFromObject(Object obj, int[] length) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(obj);
        oos.close();
        final byte[] bytes = os.toByteArray();
        length[0] = bytes.length;
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Reads one serialized object and closes the stream. A class that cannot be found at read time
     * becomes an unchecked IllegalStateException, not an IOException.
     */
    public static Object makeObjectFromByteStream(InputStream stream) throws IOException {
        final ObjectInputStream oos = new ObjectInputStream(stream);
        try {
            final Object obj = oos.readObject();
            oos.close();
            return obj;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Connection getConnection() {
        return conn;
    }

    public MementoSlot createSlot(String id, Properties properties) {
        return new DbMementoSlot(this, id, properties);
    }

    /**
     * The id stays null until addSlot inserts the row.
     */
    public MementoSlot createSlot(Properties properties) {
        return new DbMementoSlot(this, null, properties);
    }

    private String insertSlotRow(Properties properties) throws SQLException, IOException {
        return creator.insertSlotRow(conn, slotsTable, indexedProps, properties);
    }

    /**
     * The slot must be a DbMementoSlot with a null id, such as one from createSlot(Properties).
     * The id returned by the SlotCreator is then written back into it.
     */
    public void addSlot(MementoSlot slot) throws CannotAccessSlotException {
        synchronized (mutex) {
            try {
                // Ids come only from the insert, so a preset id is rejected before the database is
                // touched. The exception is not one of the caught types and reaches the caller as
                // is.
                if (slot.getId() != null)
                    throw new UnsupportedOperationException("Slot ID cannot be specified explicitly.");
                final String id = insertSlotRow(slot.getProperties());
                ((DbMementoSlot) slot).setId(id);
            } catch (SQLException e) {
                // The id passed here is still null, since the insert itself failed.
                throw new CannotAddSlotException(slot.getId(), e);
            } catch (IOException e) {
                throw new CannotAddSlotException(slot.getId(), e);
            }
        }
    }

    public void removeSlot(String slotId) throws CannotRemoveSlotException {
        synchronized (mutex) {
            try {
                // Deleting an id that has no row is not an error; the statement simply affects
                // nothing.
                final PreparedStatement deleteSlotStm = conn.prepareStatement("DELETE FROM " + slotsTable + " WHERE id=?");
                try {
                    deleteSlotStm.setString(1, slotId);
                    deleteSlotStm.execute();
                } finally {
                    deleteSlotStm.close();
                }
            } catch (SQLException e) {
                throw new CannotRemoveSlotException(slotId, e);
            }
        }
    }

    /**
     * whereCondition goes after WHERE exactly as given, and orderBy, when non-null, after ORDER
     * BY, so both must be valid SQL fragments. Example: "meta IS NOT NULL" and "id" give SELECT
     * id, meta, data FROM t WHERE meta IS NOT NULL ORDER BY id.
     */
    public SlotIterator getSlots(String whereCondition, String orderBy, boolean preload) throws CannotAccessSlotException {
        synchronized (mutex) {
            try {
                final StringBuffer queryBuf = new StringBuffer();
                queryBuf.append("SELECT id, meta, data FROM ").append(slotsTable).append(" WHERE ").append(whereCondition);
                if (orderBy != null)
                    queryBuf.append(" ORDER BY ").append(orderBy);
                final Statement selectSlotsStm = conn.createStatement();
                ResultSet rs;
                boolean hasNext;
                try {
                    rs = selectSlotsStm.executeQuery(queryBuf.toString());
                    // Reading the first row now decides between an empty iterator and Iter. Iter's
                    // hasNext starts true and assumes a current row already exists.
                    hasNext = rs.next();
                } catch (Throwable t) {
                    // Any failure, unchecked ones included, closes the statement before surfacing
                    // as a listing failure.
                    selectSlotsStm.close();
                    throw new CannotListSlotsException(t);
                }
                // With no rows the statement is closed here and a plain empty iterator is
                // returned, so nothing stays open for the caller.
                if (!hasNext) {
                    selectSlotsStm.close();
                    final List<MementoSlot> empty = Collections.emptyList();
                    return new DelegatingSlotIterator(empty.iterator());
                } else
                    return new Iter(rs, selectSlotsStm, preload);
            } catch (SQLException e) {
                throw new CannotListSlotsException(e);
            }
        }
    }

    /**
     * Builds an equality filter from every property key joined with AND, ordered by id. Example:
     * {owner=a, kind=b} gives WHERE owner=? AND kind=? ORDER BY id, with a and b bound in that key
     * order. Empty properties give SELECT id, meta, data FROM t ORDER BY id. Keys become column
     * names in the SQL.
     */
    public SlotIterator getSlots(Properties properties, boolean preload) throws CannotAccessSlotException {
        synchronized (mutex) {
            try {
                final StringBuffer queryBuf = new StringBuffer();
                queryBuf.append("SELECT id, meta, data FROM ").append(slotsTable).append(properties.isEmpty() ? " " : " WHERE ");
                int i = 0;
                // One snapshot of the keys drives both the placeholders and the bindings, so their
                // positions always match.
                final List propNames = new ArrayList(properties.keySet());
                for (Object o : propNames) {
                    final String idxProp = (String) o;
                    // Only the last key gets no trailing AND; its trailing space separates it from
                    // ORDER BY.
                    if (i < properties.size() - 1)
                        queryBuf.append(idxProp).append("=? AND ");
                    else
                        queryBuf.append(idxProp).append("=? ");
                    i++;
                }
                queryBuf.append("ORDER BY id");

                final PreparedStatement selectSlotsStm = conn.prepareStatement(queryBuf.toString());
                ResultSet rs;
                boolean hasNext;
                try {
                    i = 0;
                    for (Object o : propNames) {
                        final String idxProp = (String) o;
                        // Properties.getProperty returns null for a value that is not a String, so
                        // such a key binds null.
                        selectSlotsStm.setString(i + 1, properties.getProperty(idxProp));
                        i++;
                    }
                    rs = selectSlotsStm.executeQuery();
                    hasNext = rs.next();
                } catch (Throwable t) {
                    selectSlotsStm.close();
                    throw new CannotListSlotsException(t);
                }
                if (!hasNext) {
                    selectSlotsStm.close();
                    final List<MementoSlot> empty = Collections.emptyList();
                    return new DelegatingSlotIterator(empty.iterator());
                } else
                    return new Iter(rs, selectSlotsStm, preload);
            } catch (SQLException e) {
                throw new CannotListSlotsException(e);
            }
        }
    }

    /**
     * Lists every row by ascending id. Empty and non-empty results are handled as in the other
     * listings.
     */
    public SlotIterator getAllSlots(boolean preload) throws CannotAccessSlotException {
        synchronized (mutex) {
            try {
                final PreparedStatement listAllSlotsStm = conn.prepareStatement("SELECT id, meta, data FROM " + slotsTable + " ORDER BY id");
                final ResultSet rs = listAllSlotsStm.executeQuery();
                boolean hasNext;
                try {
                    hasNext = rs.next();
                } catch (Throwable t) {
                    listAllSlotsStm.close();
                    throw new CannotListSlotsException(t);
                }
                if (!hasNext) {
                    listAllSlotsStm.close();
                    final List<MementoSlot> empty = Collections.emptyList();
                    return new DelegatingSlotIterator(empty.iterator());
                } else
                    return new Iter(rs, listAllSlotsStm, preload);
            } catch (SQLException e) {
                throw new CannotListSlotsException(e);
            }
        }
    }

    /**
     * Returns null when no row has the id. The slot gets only its properties, and its payload is
     * fetched later through loadObject.
     */
    public MementoSlot getSlot(String slotId) throws CannotAccessSlotException {
        synchronized (mutex) {
            try {
                final PreparedStatement findSlotStm = conn.prepareStatement(findSlotQuery);
    
                try {
                    findSlotStm.setString(1, slotId);
                    final ResultSet rs = findSlotStm.executeQuery();
                    if (!rs.next())
                        return null;
                    // meta must deserialize to Properties, or the cast throws ClassCastException.
                    final DbMementoSlot slot = new DbMementoSlot(this, rs.getString(1), (Properties) makeObjectFromByteStream(rs.getBinaryStream(2)));
                    return slot;
                } finally {
                    findSlotStm.close();
                }
            } catch (SQLException e) {
                throw new CannotListSlotsException(e);
            } catch (IOException e) {
                throw new CannotListSlotsException(e);
            }
        }
    }

    /**
     * Runs the same id query as getSlot but only checks for a first row, without deserializing
     * meta.
     */
    public boolean exists(String slotId) throws CannotAccessSlotException {
        synchronized (mutex) {
            try {
                final PreparedStatement findSlotStm = conn.prepareStatement(findSlotQuery);
    
                try {
                    findSlotStm.setString(1, slotId);
                    final ResultSet rs = findSlotStm.executeQuery();
                    return rs.next();
                } finally {
                    findSlotStm.close();
                }
            } catch (SQLException e) {
                throw new CannotListSlotsException(e);
            }
        }
    }

    /**
     * Deletes every row in the table, taking effect at once under auto-commit. A failure reports a
     * null slot id.
     */
    public void clear() throws CannotAccessSlotException {
        synchronized (mutex) {
            try {
                final PreparedStatement clearSlotStm = conn.prepareStatement("DELETE FROM " + slotsTable);
    
                try {
                    clearSlotStm.execute();
                } finally {
                    clearSlotStm.close();
                }
            } catch (SQLException e) {
                throw new CannotRemoveSlotException(null, e);
            }
        }
    }

    /**
     * count(id) returns exactly one row, so a single next call positions on it. An empty table
     * yields 0.
     */
    public long getSlotsCount() throws CannotAccessSlotException {
        synchronized (mutex) {
            try {
                final PreparedStatement countSlotsStm = conn.prepareStatement("SELECT count(id) FROM " + slotsTable);
                try {
                    ResultSet rs = countSlotsStm.executeQuery();
                    rs.next();
                    return rs.getLong(1);
                } finally {
                    countSlotsStm.close();
                }
            } catch (SQLException e) {
                throw new CannotListSlotsException(e);
            }
        }
    }

    /**
     * Walks a ResultSet that is already on its first row. next builds a slot from the current row
     * and then advances, so hasNext is known without a database call. Closing the statement once
     * the last row is consumed also closes its result set.
     */
    private class Iter implements SlotIterator {
        private final ResultSet rs;
        private final Statement stm;
        /**
         * Starts true because Iter is only constructed after rs.next() has returned true.
         */
        private boolean hasNext = true;
        private boolean closed;
        private final boolean preload;

        public Iter(ResultSet rs, Statement stm, boolean preload) {
            this.rs = rs;
            this.stm = stm;
            this.preload = preload;
        }

        public void close() {
            if (closed)
                return;
            try {
                stm.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        public boolean hasNext() {
            return hasNext;
        }

        public MementoSlot next() {
            if (!hasNext)
                throw new NoSuchElementException();
            try {
                DbMementoSlot slot;
                // The id column is read as an int and turned into text, for example 42 becomes
                // "42". With preload the data column is deserialized as well and the slot carries
                // it; otherwise loadObject fetches it later.
                if (preload)
                    slot = new DbMementoSlot(DbSlotManager.this, "" + rs.getInt(1), 
                        (Properties) makeObjectFromByteStream(rs.getBinaryStream(2)), 
                        (Serializable) makeObjectFromByteStream(rs.getBinaryStream(3)));
                else
                    slot = new DbMementoSlot(DbSlotManager.this, "" + rs.getInt(1), 
                        (Properties) makeObjectFromByteStream(rs.getBinaryStream(2)));
                // Advancing only after the slot is built leaves rs on the next unread row, the
                // state hasNext reports.
                hasNext = rs.next();
                if (!hasNext) {
                    stm.close();
                    closed = true;
                }
                return slot;
            } catch (SQLException e) {
                // SQL and deserialization errors surface unchecked because Iterator.next declares
                // no checked exceptions.
                throw new IllegalStateException(e);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Raised for failed queries, listings, lookups and counts; the cause may be any Throwable.
     */
    public static class CannotListSlotsException extends CannotAccessSlotException {
        private static final long serialVersionUID = -2576467690283584441l;

        public CannotListSlotsException(Throwable cause) {
            super(cause);
        }
    }

    public static class CannotRemoveSlotException extends CannotAccessSlotException {
        private static final long serialVersionUID = 296545799432638947l;

        public CannotRemoveSlotException(String slotId, Exception cause) {
            super(slotId, cause);
        }
    }

    /**
     * Thrown by storeObject and loadObject. A null cause means the row, or its data, was missing.
     */
    public static class CannotFetchSlotException extends CannotAccessSlotException {
        private static final long serialVersionUID = 296545799432638947l;

        public CannotFetchSlotException(String slotId, Exception cause) {
            super(slotId, cause);
        }
    }

    public static class CannotAddSlotException extends CannotAccessSlotException {
        private static final long serialVersionUID = 2090292561658881099l;

        public CannotAddSlotException(String slotId, Exception cause) {
            super(slotId, cause);
        }
    }

    /**
     * Called by DbMementoSlot without taking the shared lock. It selects the row's data column
     * through an updatable, forward-only result set and overwrites it with the serialized object.
     * A missing row throws with a null cause.
     */
    void storeObject(String id, Serializable object) throws CannotFetchSlotException {
        try {
            final PreparedStatement storeDataSlotStm = conn.prepareStatement("SELECT data FROM " + slotsTable + " WHERE id=? FOR UPDATE", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            try {
                storeDataSlotStm.setString(1, id);
                final ResultSet rs = storeDataSlotStm.executeQuery();
                if (!rs.next())
                    throw new CannotFetchSlotException(id, null);
                // length is filled, but stream.available() is what gets passed on. For a fresh
                // ByteArrayInputStream both equal the serialized byte count.
                int[] length = new int[1];
                ByteArrayInputStream stream = makeByteStreamFromObject(object, length);
                rs.updateBinaryStream(1, stream, stream.available());
                // updateRow writes the changed column back to the table; without it the new value
                // would stay only in the result set.
                rs.updateRow();
            } finally {
                storeDataSlotStm.close();
            }
        } catch (IOException e) {
            throw new CannotFetchSlotException(id, e);
        } catch (SQLException e) {
            throw new CannotFetchSlotException(id, e);
        }
    }

    /**
     * Reads and deserializes one row's data column. A missing row and a SQL NULL in data both end
     * in CannotFetchSlotException with a null cause.
     */
    Serializable loadObject(String id) throws CannotFetchSlotException {
        try {
            final PreparedStatement loadDataSlotStm = conn.prepareStatement("SELECT data FROM " + slotsTable + " WHERE id=? FOR UPDATE");
            try {
                loadDataSlotStm.setString(1, id);
                final ResultSet rs = loadDataSlotStm.executeQuery();
                if (!rs.next())
                    throw new CannotFetchSlotException(id, null);
                final InputStream data = rs.getBinaryStream(1);
                if (data == null)
                    throw new CannotFetchSlotException(id, null);
                // The payload must deserialize to a Serializable, or the cast throws
                // ClassCastException.
                return (Serializable) makeObjectFromByteStream(data);
            } finally {
                loadDataSlotStm.close();
            }
        } catch (IOException e) {
            throw new CannotFetchSlotException(id, e);
        } catch (SQLException e) {
            throw new CannotFetchSlotException(id, e);
        }
    }
}
