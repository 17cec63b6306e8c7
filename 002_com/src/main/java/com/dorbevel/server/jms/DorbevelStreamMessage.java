/*
 * Keeps a stream message body as a list of boxed values. Write methods append while the body is
 * writable, and read methods take values in order from the m_pos cursor once reset or setReadOnly
 * puts the body into read mode. Each typed read peeks at the current value, converts it, and
 * advances only after the conversion succeeds. Byte arrays can be read in chunks, tracked across
 * readBytes calls by m_bytesPos; while such a read is partly done, every other read fails.
 */
package com.dorbevel.server.jms;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.StreamMessage;

/**
 * A sequence of typed values, written while the message is new and read in order once it is reset
 * or received. A failed conversion leaves the read position where it was.
 */
public class DorbevelStreamMessage extends DorbevelMessage implements StreamMessage {
    private ArrayList m_values = new ArrayList();
    /**
     * Index of the next value to read.
     */
    private transient int m_pos;
    /**
     * Offset within the byte array being read in chunks, or -1 when no chunked read is in
     * progress.
     */
    private transient int m_bytesPos = -1;

    void setReadOnly(boolean readOnly) throws JMSException {
        super.setReadOnly(readOnly);
        // Switching mode in either direction rewinds the cursor and drops any partly read byte
        // array.
        m_pos = 0;
        m_bytesPos = -1;
    }

    public void reset() throws JMSException {
        setReadOnly(true);
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        m_values.clear();
        m_pos = 0;
        m_bytesPos = -1;
    }

    private Object peek() throws JMSException {
        if (!isReadOnly()) {
            throw new MessageNotReadableException(this + ": the body is write-only");
        }
        // A partly read byte array must be finished with readBytes before any other read can run.
        if (m_bytesPos >= 0) {
            throw new MessageFormatException(this + ": a byte array field is being read");
        }
        // Reading past the last value throws MessageEOFException without moving the cursor.
        if (m_pos >= m_values.size()) {
            throw new MessageEOFException(this + ": end of stream");
        }
        return m_values.get(m_pos);
    }

    private void next() {
        m_pos++;
    }

    public boolean readBoolean() throws JMSException {
        // The conversion runs before next(), so a failed conversion leaves the same value to be
        // read again as another type.
        boolean v = toBoolean(peek());
        next();
        return v;
    }

    public byte readByte() throws JMSException {
        byte v = toByte(peek());
        next();
        return v;
    }

    public short readShort() throws JMSException {
        short v = toShort(peek());
        next();
        return v;
    }

    public char readChar() throws JMSException {
        Object o = peek();
        // A null field has no char form, so it throws instead of converting.
        if (o == null) {
            throw new NullPointerException("readChar of a null field");
        }
        // Only a stored Character converts to char; for example, an Integer 65 throws rather than
        // giving 'A'.
        if (!(o instanceof Character)) {
            throw badType(o, "char");
        }
        next();
        return ((Character) o).charValue();
    }

    public int readInt() throws JMSException {
        int v = toInt(peek());
        next();
        return v;
    }

    public long readLong() throws JMSException {
        long v = toLong(peek());
        next();
        return v;
    }

    public float readFloat() throws JMSException {
        float v = toFloat(peek());
        next();
        return v;
    }

    public double readDouble() throws JMSException {
        double v = toDouble(peek());
        next();
        return v;
    }

    public String readString() throws JMSException {
        String v = toStr(peek());
        next();
        return v;
    }

    public int readBytes(byte[] value) throws JMSException {
        // On the first call for this field, the type is checked and the chunk offset starts at
        // zero.
        if (m_bytesPos < 0) {
            Object o = peek();
            if (o != null && !(o instanceof byte[])) {
                throw badType(o, "byte[]");
            }
            // A null field is consumed at once and reported as -1.
            if (o == null) {
                next();
                return -1;
            }
            m_bytesPos = 0;
        }
        byte[] data = (byte[]) m_values.get(m_pos);
        // Copies as much as fits; for a 10-byte field and a 4-byte buffer the calls return 4, 4
        // and then 2, and the 2 ends the field.
        int len = Math.min(value.length, data.length - m_bytesPos);
        System.arraycopy(data, m_bytesPos, value, 0, len);
        m_bytesPos += len;
        // A short copy ends the field. When the field length is an exact multiple of the buffer,
        // one extra call copies 0 bytes and ends it; for example, 8 bytes read with a 4-byte
        // buffer give 4, 4 and then -1.
        if (len < value.length) {
            m_bytesPos = -1;
            next();
        }
        // An empty array returns 0 on its single call, because -1 is reserved for a zero-byte copy
        // from a non-empty field.
        return len == 0 && data.length > 0 ? -1 : len;
    }

    public Object readObject() throws JMSException {
        Object o = peek();
        next();
        // Byte arrays are passed through JMSUtils.clone before being returned; all other values
        // are returned as stored.
        return o instanceof byte[] ? JMSUtils.clone((byte[]) o) : o;
    }

    private void add(Object v) throws JMSException {
        // If checkWrite throws, the list is left unchanged.
        checkWrite();
        m_values.add(v);
    }

    public void writeBoolean(boolean v) throws JMSException {
        add(Boolean.valueOf(v));
    }

    public void writeByte(byte v) throws JMSException {
        add(new Byte(v));
    }

    public void writeShort(short v) throws JMSException {
        add(new Short(v));
    }

    public void writeChar(char v) throws JMSException {
        add(new Character(v));
    }

    public void writeInt(int v) throws JMSException {
        add(new Integer(v));
    }

    public void writeLong(long v) throws JMSException {
        add(new Long(v));
    }

    public void writeFloat(float v) throws JMSException {
        add(new Float(v));
    }

    public void writeDouble(double v) throws JMSException {
        add(new Double(v));
    }

    public void writeString(String v) throws JMSException {
        add(v);
    }

    public void writeBytes(byte[] v) throws JMSException {
        add(JMSUtils.clone(v));
    }

    public void writeBytes(byte[] v, int off, int len) throws JMSException {
        add(JMSUtils.clone(v, off, len));
    }

    public void writeObject(Object v) throws JMSException {
        // A byte array goes through writeBytes; null, the eight boxed primitive types and String
        // are stored as given; any other type goes to JMSUtils.badFormat.
        if (v instanceof byte[]) {
            writeBytes((byte[]) v);
        } else if (v == null || v instanceof Boolean || v instanceof Byte || v instanceof Short || v instanceof Character
                || v instanceof Integer || v instanceof Long || v instanceof Float || v instanceof Double || v instanceof String) {
            add(v);
        } else {
            JMSUtils.badFormat("writeObject", v);
        }
    }

    String bodyString() {
        // ArrayList.toString prints byte arrays by their array identity, not their contents.
        return m_values.toString();
    }

    static final long serialVersionUID = -3734221437580203372L;
}
