/*
 * Implements a JMS map message whose body is an insertion-ordered map from names to boxed
 * primitives, strings or byte arrays. Setters box the value and go through put, which requires a
 * writable body and a usable name. Getters read the stored object and convert it with the JMS 1.1
 * conversions shared with DorbevelMessage, so a missing name is treated as a null value.
 */
package com.dorbevel.server.jms;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public class DorbevelMapMessage extends DorbevelMessage implements MapMessage {
    /**
     * LinkedHashMap keeps names in the order they were first set, for getMapNames and bodyString;
     * setting an existing name again replaces its value without moving it.
     */
    private LinkedHashMap m_map = new LinkedHashMap();

    public boolean getBoolean(String name) throws JMSException {
        return toBoolean(m_map.get(name));
    }

    public byte getByte(String name) throws JMSException {
        return toByte(m_map.get(name));
    }

    public short getShort(String name) throws JMSException {
        return toShort(m_map.get(name));
    }

    public char getChar(String name) throws JMSException {
        Object v = m_map.get(name);
        // A char has no conversion from other types or from null, so both cases fail here instead
        // of going through the shared helpers.
        if (v == null) {
            throw new NullPointerException(name);
        }
        if (!(v instanceof Character)) {
            throw badType(v, "char");
        }
        return ((Character) v).charValue();
    }

    public int getInt(String name) throws JMSException {
        return toInt(m_map.get(name));
    }

    public long getLong(String name) throws JMSException {
        return toLong(m_map.get(name));
    }

    public float getFloat(String name) throws JMSException {
        return toFloat(m_map.get(name));
    }

    public double getDouble(String name) throws JMSException {
        return toDouble(m_map.get(name));
    }

    public String getString(String name) throws JMSException {
        return toStr(m_map.get(name));
    }

    public byte[] getBytes(String name) throws JMSException {
        Object v = m_map.get(name);
        // A missing name gives null; any stored value that is not a byte array is refused.
        if (v != null && !(v instanceof byte[])) {
            throw badType(v, "byte[]");
        }
        return (byte[]) v;
    }

    public Object getObject(String name) throws JMSException {
        return m_map.get(name);
    }

    public Enumeration getMapNames() throws JMSException {
        // The names are copied first, so later puts do not disturb an enumeration that is in
        // progress.
        return Collections.enumeration(new java.util.ArrayList(m_map.keySet()));
    }

    public boolean itemExists(String name) throws JMSException {
        return m_map.containsKey(name);
    }

    public void setBoolean(String name, boolean v) throws JMSException {
        put(name, Boolean.valueOf(v));
    }

    public void setByte(String name, byte v) throws JMSException {
        put(name, new Byte(v));
    }

    public void setShort(String name, short v) throws JMSException {
        put(name, new Short(v));
    }

    public void setChar(String name, char v) throws JMSException {
        put(name, new Character(v));
    }

    public void setInt(String name, int v) throws JMSException {
        put(name, new Integer(v));
    }

    public void setLong(String name, long v) throws JMSException {
        put(name, new Long(v));
    }

    public void setFloat(String name, float v) throws JMSException {
        put(name, new Float(v));
    }

    public void setDouble(String name, double v) throws JMSException {
        put(name, new Double(v));
    }

    public void setString(String name, String v) throws JMSException {
        put(name, v);
    }

    public void setBytes(String name, byte[] v) throws JMSException {
        put(name, JMSUtils.clone(v));
    }

    public void setBytes(String name, byte[] v, int off, int len) throws JMSException {
        put(name, JMSUtils.clone(v, off, len));
    }

    public void setObject(String name, Object v) throws JMSException {
        // A byte[] is stored through JMSUtils.clone, null is stored as it is, and any type outside
        // the nine listed goes to badFormat.
        if (v instanceof byte[]) {
            v = JMSUtils.clone((byte[]) v);
        } else if (v != null && !(v instanceof Boolean || v instanceof Byte || v instanceof Short || v instanceof Character
                || v instanceof Integer || v instanceof Long || v instanceof Float || v instanceof Double || v instanceof String)) {
            JMSUtils.badFormat("setObject(" + name + ")", v);
        }
        put(name, v);
    }

    private void put(String name, Object v) throws JMSException {
        // The writable check comes first, so a read-only message reports
        // MessageNotWriteableException even when the name is also bad.
        checkWrite();
        if (JMSUtils.isNull(name)) {
            throw new IllegalArgumentException("map names may not be null or empty");
        }
        m_map.put(name, v);
    }

    public void clearBody() throws JMSException {
        // super.clearBody makes the body writable again before the entries are removed.
        super.clearBody();
        m_map.clear();
    }

    String bodyString() {
        // The map's own toString lists the entries in insertion order.
        return m_map.toString();
    }

    static final long serialVersionUID = -1969131342981063401L;
}
