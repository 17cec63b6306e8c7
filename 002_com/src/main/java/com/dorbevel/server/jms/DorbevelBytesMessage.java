/*
 * Implements a JMS bytes message whose body lives in a byte array and is reached through one of
 * two stream modes. While the body is writable, the write methods append to a DataOutputStream
 * over a ByteArrayOutputStream seeded with the current body. setReadOnly(true), reached through
 * reset, copies those bytes into m_body and opens a DataInputStream at their start for the read
 * methods. The stream fields are transient, so serialization flushes the body first and readObject
 * rebuilds whichever stream matches the read-only flag. Every IOException becomes a JMSException
 * that names the failing method.
 */
package com.dorbevel.server.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageNotReadableException;

/**
 * A body of bytes, written while the message is new and read once it is reset or received.
 */
public class DorbevelBytesMessage extends DorbevelMessage implements BytesMessage {
    /**
     * Holds the body only as of the last flush; while the message is writable, the newest bytes
     * sit in m_bout until flushBody copies them here.
     */
    private byte[] m_body = new byte[0];
    private transient ByteArrayOutputStream m_bout;
    private transient DataOutputStream m_out;
    private transient DataInputStream m_in;

    public DorbevelBytesMessage() {
        startWrite();
    }

    private void startWrite() {
        m_bout = new ByteArrayOutputStream();
        // Seeding the new stream with the existing body makes writing resume after it; for
        // example, making a 4-byte body writable again and calling writeInt gives 8 bytes.
        m_bout.write(m_body, 0, m_body.length);
        m_out = new DataOutputStream(m_bout);
        m_in = null;
    }

    private void flushBody() {
        if (m_bout != null) {
            m_body = m_bout.toByteArray();
        }
    }

    void setReadOnly(boolean readOnly) throws JMSException {
        super.setReadOnly(readOnly);
        if (readOnly) {
            // The flush must run before m_bout is dropped, or bytes written since the last flush
            // would be lost; when the message is already read-only, m_bout is null and the flush
            // does nothing, so a second reset just rewinds reading to byte 0.
            flushBody();
            m_bout = null;
            m_out = null;
            m_in = new DataInputStream(new ByteArrayInputStream(m_body));
        } else if (m_bout == null) {
            startWrite();
        }
    }

    public void reset() throws JMSException {
        setReadOnly(true);
    }

    public void clearBody() throws JMSException {
        // super.clearBody clears the read-only flag; the body is then emptied and a fresh writer
        // replaces any reader.
        super.clearBody();
        m_body = new byte[0];
        startWrite();
    }

    public long getBodyLength() throws JMSException {
        // Called only to refuse write-only mode; the length returned is that of the body flushed
        // by the last reset.
        in();
        return m_body.length;
    }

    private DataInputStream in() throws JMSException {
        if (m_in == null) {
            throw new MessageNotReadableException(this + ": the body is write-only");
        }
        return m_in;
    }

    private DataOutputStream out() throws JMSException {
        // checkWrite throws MessageNotWriteableException in read-only mode, before the null m_out
        // of that mode could be used.
        checkWrite();
        return m_out;
    }

    private JMSException fail(String func, IOException ex) {
        return JMSUtils.makeJMSException(this + ": " + func, ex);
    }

    public boolean readBoolean() throws JMSException {
        try {
            // At the end of the body DataInputStream throws EOFException, which fail wraps like
            // any other IOException.
            return in().readBoolean();
        } catch (IOException ex) {
            throw fail("readBoolean", ex);
        }
    }

    public byte readByte() throws JMSException {
        try {
            return in().readByte();
        } catch (IOException ex) {
            throw fail("readByte", ex);
        }
    }

    public int readUnsignedByte() throws JMSException {
        try {
            return in().readUnsignedByte();
        } catch (IOException ex) {
            throw fail("readUnsignedByte", ex);
        }
    }

    public short readShort() throws JMSException {
        try {
            return in().readShort();
        } catch (IOException ex) {
            throw fail("readShort", ex);
        }
    }

    public int readUnsignedShort() throws JMSException {
        try {
            return in().readUnsignedShort();
        } catch (IOException ex) {
            throw fail("readUnsignedShort", ex);
        }
    }

    public char readChar() throws JMSException {
        try {
            return in().readChar();
        } catch (IOException ex) {
            throw fail("readChar", ex);
        }
    }

    public int readInt() throws JMSException {
        try {
            return in().readInt();
        } catch (IOException ex) {
            throw fail("readInt", ex);
        }
    }

    public long readLong() throws JMSException {
        try {
            return in().readLong();
        } catch (IOException ex) {
            throw fail("readLong", ex);
        }
    }

    public float readFloat() throws JMSException {
        try {
            return in().readFloat();
        } catch (IOException ex) {
            throw fail("readFloat", ex);
        }
    }

    public double readDouble() throws JMSException {
        try {
            return in().readDouble();
        } catch (IOException ex) {
            throw fail("readDouble", ex);
        }
    }

    public String readUTF() throws JMSException {
        try {
            return in().readUTF();
        } catch (IOException ex) {
            throw fail("readUTF", ex);
        }
    }

    public int readBytes(byte[] value) throws JMSException {
        return readBytes(value, value.length);
    }

    public int readBytes(byte[] value, int length) throws JMSException {
        // length must lie between 0 and value.length inclusive, because the bytes always go to the
        // start of value.
        if (length < 0 || length > value.length) {
            throw new IndexOutOfBoundsException("length " + length);
        }
        try {
            // A zero length returns 0 without touching the stream, so it succeeds even in
            // write-only mode; otherwise read may return fewer bytes than asked for, and returns
            // -1 once the body is used up.
            return length == 0 ? 0 : in().read(value, 0, length);
        } catch (IOException ex) {
            throw fail("readBytes", ex);
        }
    }

    public void writeBoolean(boolean v) throws JMSException {
        try {
            out().writeBoolean(v);
        } catch (IOException ex) {
            throw fail("writeBoolean", ex);
        }
    }

    public void writeByte(byte v) throws JMSException {
        try {
            out().writeByte(v);
        } catch (IOException ex) {
            throw fail("writeByte", ex);
        }
    }

    public void writeShort(short v) throws JMSException {
        try {
            out().writeShort(v);
        } catch (IOException ex) {
            throw fail("writeShort", ex);
        }
    }

    public void writeChar(char v) throws JMSException {
        try {
            out().writeChar(v);
        } catch (IOException ex) {
            throw fail("writeChar", ex);
        }
    }

    public void writeInt(int v) throws JMSException {
        try {
            out().writeInt(v);
        } catch (IOException ex) {
            throw fail("writeInt", ex);
        }
    }

    public void writeLong(long v) throws JMSException {
        try {
            out().writeLong(v);
        } catch (IOException ex) {
            throw fail("writeLong", ex);
        }
    }

    public void writeFloat(float v) throws JMSException {
        try {
            out().writeFloat(v);
        } catch (IOException ex) {
            throw fail("writeFloat", ex);
        }
    }

    public void writeDouble(double v) throws JMSException {
        try {
            out().writeDouble(v);
        } catch (IOException ex) {
            throw fail("writeDouble", ex);
        }
    }

    public void writeUTF(String v) throws JMSException {
        try {
            out().writeUTF(v);
        } catch (IOException ex) {
            throw fail("writeUTF", ex);
        }
    }

    public void writeBytes(byte[] v) throws JMSException {
        writeBytes(v, 0, v.length);
    }

    public void writeBytes(byte[] v, int off, int len) throws JMSException {
        try {
            out().write(v, off, len);
        } catch (IOException ex) {
            throw fail("writeBytes", ex);
        }
    }

    public void writeObject(Object v) throws JMSException {
        // The boxed types are checked in the order shown and each is written with its typed
        // writer; a byte[] goes in raw through writeBytes, with no length written before it.
        if (v instanceof Boolean) {
            writeBoolean(((Boolean) v).booleanValue());
        } else if (v instanceof Byte) {
            writeByte(((Byte) v).byteValue());
        } else if (v instanceof Short) {
            writeShort(((Short) v).shortValue());
        } else if (v instanceof Character) {
            writeChar(((Character) v).charValue());
        } else if (v instanceof Integer) {
            writeInt(((Integer) v).intValue());
        } else if (v instanceof Long) {
            writeLong(((Long) v).longValue());
        } else if (v instanceof Float) {
            writeFloat(((Float) v).floatValue());
        } else if (v instanceof Double) {
            writeDouble(((Double) v).doubleValue());
        } else if (v instanceof String) {
            writeUTF((String) v);
        } else if (v instanceof byte[]) {
            writeBytes((byte[]) v);
        } else if (v == null) {
            throw new NullPointerException("writeObject(null)");
        } else {
            JMSUtils.badFormat("writeObject", v);
        }
    }

    String bodyString() {
        // Flushing first makes the count include bytes written so far; after writeInt and
        // writeLong it reads "12 bytes".
        flushBody();
        return m_body.length + " bytes";
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // The streams are transient, so the written bytes must be in m_body before the default
        // fields are written.
        flushBody();
        s.defaultWriteObject();
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // The read-only flag is a serialized field of DorbevelMessage, so the matching stream is
        // rebuilt here; a rebuilt reader starts again at byte 0.
        if (isReadOnly()) {
            m_in = new DataInputStream(new ByteArrayInputStream(m_body));
        } else {
            startWrite();
        }
    }

    static final long serialVersionUID = 3390612378423574226L;
}
