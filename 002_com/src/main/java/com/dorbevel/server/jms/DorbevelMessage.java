/*
 * Implements the JMS header, property and acknowledgement behaviour shared by all message kinds,
 * and is the class that the body-carrying messages extend. Headers are plain fields. Properties
 * sit in an insertion-ordered map written through setProperty, which enforces the property
 * read-only flag and the name rules, while package methods set the ID, the read-only flags, the
 * sending connection and the session. Copies come from a serialization round trip, which also
 * builds the wrapped copies for the exception queue, and toXML renders headers, properties and the
 * subclass's bodyString. The static to* methods form the conversion table used by the property
 * getters here and by DorbevelMapMessage.
 */
package com.dorbevel.server.jms;

import com.dorbevel.xml.XMLUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/**
 * A message without body; base of the other message kinds. Received messages are read-only, body
 * (readOnly) and properties (hdrReadOnly) alike.
 */
public class DorbevelMessage implements Message, Serializable {
    private String m_id;
    private long m_timestamp;
    /**
     * Stored as bytes; the String accessors encode and decode it as UTF-8, so "ab" is kept as two
     * bytes and "é" also as two.
     */
    private byte[] m_correlationID;
    private Destination m_replyTo;
    private Destination m_dest;
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private boolean m_redelivered;
    private String m_type;
    private long m_expiration;
    private int m_priority = Message.DEFAULT_PRIORITY;
    private LinkedHashMap m_props = new LinkedHashMap();
    /**
     * Connection ID recorded by setConnectionID; ConsumerInfo.matches compares it to enforce
     * noLocal.
     */
    private String m_connID;
    /**
     * Both read-only flags are serialized fields, so they survive cloneMessage and other
     * serialized copies; the session, the XA flag and the size are transient and come back as
     * defaults.
     */
    private boolean m_readOnly;
    private boolean m_hdrReadOnly;
    private transient DorbevelSession m_session;
    private transient boolean m_inXA;
    private transient int m_size;

    public DorbevelMessage() {
    }

    // === Message headers

    public String getJMSMessageID() throws JMSException {
        return m_id;
    }

    public void setJMSMessageID(String id) throws JMSException {
        m_id = id;
    }

    public long getJMSTimestamp() throws JMSException {
        return m_timestamp;
    }

    public void setJMSTimestamp(long timestamp) throws JMSException {
        m_timestamp = timestamp;
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        return JMSUtils.clone(m_correlationID);
    }

    public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException {
        m_correlationID = JMSUtils.clone(id);
    }

    public void setJMSCorrelationID(String id) throws JMSException {
        m_correlationID = id == null ? null : id.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public String getJMSCorrelationID() throws JMSException {
        // Bytes set through setJMSCorrelationIDAsBytes that are not valid UTF-8 come back with
        // replacement characters.
        return m_correlationID == null ? null : new String(m_correlationID, java.nio.charset.StandardCharsets.UTF_8);
    }

    public Destination getJMSReplyTo() throws JMSException {
        return m_replyTo;
    }

    public void setJMSReplyTo(Destination replyTo) throws JMSException {
        DorbevelDestination.checkDestination(replyTo);
        m_replyTo = replyTo;
    }

    public Destination getJMSDestination() throws JMSException {
        return m_dest;
    }

    public void setJMSDestination(Destination dest) throws JMSException {
        DorbevelDestination.checkDestination(dest);
        m_dest = dest;
    }

    public int getJMSDeliveryMode() throws JMSException {
        return m_deliveryMode;
    }

    public void setJMSDeliveryMode(int mode) throws JMSException {
        m_deliveryMode = mode;
    }

    public boolean getJMSRedelivered() throws JMSException {
        return m_redelivered;
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException {
        m_redelivered = redelivered;
    }

    public String getJMSType() throws JMSException {
        return m_type;
    }

    public void setJMSType(String type) throws JMSException {
        m_type = type;
    }

    public long getJMSExpiration() throws JMSException {
        return m_expiration;
    }

    public void setJMSExpiration(long expiration) throws JMSException {
        m_expiration = expiration;
    }

    public int getJMSPriority() throws JMSException {
        return m_priority;
    }

    public void setJMSPriority(int priority) throws JMSException {
        m_priority = priority;
    }

    // === properties

    public void clearProperties() throws JMSException {
        m_props.clear();
        // Clearing the properties also makes them writable again.
        m_hdrReadOnly = false;
    }

    public boolean propertyExists(String name) throws JMSException {
        return m_props.containsKey(name);
    }

    public boolean getBooleanProperty(String name) throws JMSException {
        // A missing name reads as null: toBoolean gives false, the numeric conversions throw
        // NumberFormatException, and toStr returns null.
        return toBoolean(m_props.get(name));
    }

    public byte getByteProperty(String name) throws JMSException {
        return toByte(m_props.get(name));
    }

    public short getShortProperty(String name) throws JMSException {
        return toShort(m_props.get(name));
    }

    public int getIntProperty(String name) throws JMSException {
        return toInt(m_props.get(name));
    }

    public long getLongProperty(String name) throws JMSException {
        return toLong(m_props.get(name));
    }

    public float getFloatProperty(String name) throws JMSException {
        return toFloat(m_props.get(name));
    }

    public double getDoubleProperty(String name) throws JMSException {
        return toDouble(m_props.get(name));
    }

    public String getStringProperty(String name) throws JMSException {
        return toStr(m_props.get(name));
    }

    public Object getObjectProperty(String name) throws JMSException {
        return m_props.get(name);
    }

    public Enumeration getPropertyNames() throws JMSException {
        return Collections.enumeration(new java.util.ArrayList(m_props.keySet()));
    }

    public void setBooleanProperty(String name, boolean v) throws JMSException {
        setProperty(name, Boolean.valueOf(v));
    }

    public void setByteProperty(String name, byte v) throws JMSException {
        setProperty(name, new Byte(v));
    }

    public void setShortProperty(String name, short v) throws JMSException {
        setProperty(name, new Short(v));
    }

    public void setIntProperty(String name, int v) throws JMSException {
        setProperty(name, new Integer(v));
    }

    public void setLongProperty(String name, long v) throws JMSException {
        setProperty(name, new Long(v));
    }

    public void setFloatProperty(String name, float v) throws JMSException {
        setProperty(name, new Float(v));
    }

    public void setDoubleProperty(String name, double v) throws JMSException {
        setProperty(name, new Double(v));
    }

    public void setStringProperty(String name, String v) throws JMSException {
        setProperty(name, v);
    }

    public void setObjectProperty(String name, Object v) throws JMSException {
        // The first check refuses anything other than Boolean, Number or String, which includes
        // Character; the second refuses Number types other than the six boxed ones, such as
        // BigDecimal. null passes both checks.
        if (v != null && !(v instanceof Boolean || v instanceof Number || v instanceof String)) {
            JMSUtils.badFormat("setObjectProperty(" + name + ")", v);
        }
        if (v instanceof Number && !(v instanceof Byte || v instanceof Short || v instanceof Integer
                || v instanceof Long || v instanceof Float || v instanceof Double)) {
            JMSUtils.badFormat("setObjectProperty(" + name + ")", v);
        }
        setProperty(name, v);
    }

    private void setProperty(String name, Object v) throws JMSException {
        // The read-only check runs before the name check, so on a read-only message every name
        // fails with MessageNotWriteableException.
        if (m_hdrReadOnly) {
            throw new MessageNotWriteableException(this + ": properties are read-only");
        }
        // A name must not be rejected by JMSUtils.isNull, must be a selector identifier, and must
        // not be reserved by isJMSHeader; for example "color" is accepted, while "JMSType" and
        // "JMS_x" are refused.
        if (JMSUtils.isNull(name) || !MessageSelector.isIdentifier(name) || isJMSHeader(name)) {
            throw new IllegalArgumentException("invalid property name \"" + name + "\"");
        }
        m_props.put(name, v);
    }

    /** Sets a property even on a read-only message and with a reserved (JMSX) name. */
    void forceObjectProperty(String name, Object v) {
        // No read-only or name check is made, so JMSX values such as JMSXUserID can be set on a
        // message that setProperty would refuse.
        m_props.put(name, v);
    }

    /** Names that belong to the provider: JMS headers and JMS_ properties, but not JMSX ones. */
    static boolean isJMSHeader(String name) {
        // "JMSType" and "JMS_DorbevelExpired" count as reserved but "JMSXGroupID" does not; the
        // test is case-sensitive, so "jmsType" is allowed.
        return name.startsWith("JMS") && !name.startsWith("JMSX");
    }

    // === body and acknowledgement

    public void clearBody() throws JMSException {
        // Only the body flag is reset; properties keep their values and their read-only flag.
        // Subclasses call this before emptying their own bodies.
        m_readOnly = false;
    }

    public void acknowledge() throws JMSException {
        // Does nothing when the message has no session or has been flagged through setInXA.
        if (m_session != null && !m_inXA) {
            m_session.acknowledge();
        }
    }

    // === internal

    void setID(String id, boolean noMsgID) {
        // With noMsgID set, the ID becomes null instead of the given one.
        m_id = noMsgID ? null : id;
    }

    void setTimestamp(long millis, boolean noTimestamp) {
        m_timestamp = noTimestamp ? 0L : millis;
    }

    void setReadOnly(boolean readOnly) throws JMSException {
        m_readOnly = readOnly;
    }

    final boolean isReadOnly() {
        return m_readOnly;
    }

    final void checkWrite() throws JMSException {
        if (m_readOnly) {
            throw new MessageNotWriteableException(this + ": the body is read-only");
        }
    }

    void setHdrReadOnly(boolean readOnly) {
        m_hdrReadOnly = readOnly;
    }

    void setSession(DorbevelSession session) {
        m_session = session;
    }

    void setInXA(boolean inXA) {
        m_inXA = inXA;
    }

    void setSize(int size) {
        m_size = size;
    }

    void setConnectionID(String connID) {
        m_connID = connID;
    }

    String getConnectionID() {
        return m_connID;
    }

    boolean isExpired(long now) {
        // An expiration of zero or less means the message never expires; otherwise the boundary
        // itself counts as expired, e.g. expiration 1000 is expired at now 1000 but not at 999.
        return m_expiration > 0 && m_expiration <= now;
    }

    DorbevelMessage cloneMessage() throws JMSException {
        try {
            // The message is rebuilt from its serialized form through JMSUtils.toBytes and
            // toSerializable; the transient session and XA flag are copied back by hand, while
            // m_size stays 0 in the copy.
            DorbevelMessage ret = (DorbevelMessage) JMSUtils.toSerializable(JMSUtils.toBytes(this));
            ret.m_session = m_session;
            ret.m_inXA = m_inXA;
            return ret;
        } catch (java.io.IOException ex) {
            throw JMSUtils.makeJMSException("cloneMessage(" + this + ")", ex);
        }
    }

    /** A copy for the exception queue, telling which consumer failed and why. */
    DorbevelMessage wrapUndeliverable(String clientID, DorbevelMessageConsumer cons, List exList) throws JMSException {
        DorbevelMessage ret = cloneMessage();
        // The copy is made writable, and the JMS_Dorbevel properties go straight into m_props,
        // because setProperty would refuse both the read-only state and these reserved names.
        ret.m_readOnly = false;
        ret.m_hdrReadOnly = false;
        ret.m_props.put("JMS_DorbevelUndeliverable", Boolean.TRUE);
        ret.m_props.put("JMS_DorbevelClientID", JMSUtils.fold(clientID));
        ret.m_props.put("JMS_DorbevelConsumer", String.valueOf(cons));
        StringBuffer sb = new StringBuffer();
        // Each failure in exList is appended in order; an empty list leaves the property as an
        // empty string.
        for (Iterator i = exList.iterator(); i.hasNext();) {
            sb.append(JMSUtils.pp((Throwable) i.next(), false, false));
        }
        ret.m_props.put("JMS_DorbevelExceptions", sb.toString());
        return ret;
    }

    /** A copy for the exception queue of a message that expired before it was consumed. */
    DorbevelMessage wrapExpired(ConsumerInfo cons) throws JMSException {
        DorbevelMessage ret = cloneMessage();
        ret.m_props.put("JMS_DorbevelExpired", Boolean.TRUE);
        ret.m_props.put("JMS_DorbevelConsumer", String.valueOf(cons));
        // A zero expiration keeps isExpired false for the copy, so the copy is not treated as
        // expired again.
        ret.m_expiration = 0;
        return ret;
    }

    public String toString() {
        // The result is the simple class name and the ID, e.g. DorbevelBytesMessage[null] before
        // an ID is set.
        return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + "[" + m_id + "]";
    }

    String toXML() throws JMSException {
        StringBuffer sb = new StringBuffer();
        // Skipping the dot and the eight letters of the Dorbevel prefix leaves the message kind;
        // e.g. com.dorbevel.server.jms.DorbevelMapMessage gives MapMessage, and this class gives
        // Message.
        sb.append("<message type=\"").append(getClass().getName().substring(getClass().getName().lastIndexOf('.') + 9)).append("\">\n");
        tag(sb, "JMSMessageID", m_id);
        // tag skips null values, so unset object headers are left out, while the boxed numeric and
        // boolean headers always appear.
        tag(sb, "JMSDestination", m_dest);
        tag(sb, "JMSDeliveryMode", JMSUtils.ppDelMode(m_deliveryMode));
        tag(sb, "JMSTimestamp", new Long(m_timestamp));
        tag(sb, "JMSExpiration", new Long(m_expiration));
        tag(sb, "JMSPriority", new Integer(m_priority));
        tag(sb, "JMSRedelivered", Boolean.valueOf(m_redelivered));
        tag(sb, "JMSCorrelationID", getJMSCorrelationID());
        tag(sb, "JMSReplyTo", m_replyTo);
        tag(sb, "JMSType", m_type);
        for (Iterator i = m_props.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Every property is written; a null value appears as the text null through
            // String.valueOf.
            sb.append("    <property name=\"").append(XMLUtils.encode((String) e.getKey())).append("\" value=\"")
              .append(XMLUtils.encode(String.valueOf(e.getValue()))).append("\" />\n");
        }
        String body = bodyString();
        if (body != null) {
            sb.append("    <body>").append(XMLUtils.encode(body)).append("</body>\n");
        }
        return sb.append("</message>").toString();
    }

    private static void tag(StringBuffer sb, String name, Object v) {
        if (v != null) {
            sb.append("    <").append(name).append(">").append(XMLUtils.encode(v.toString())).append("</").append(name).append(">\n");
        }
    }

    /** The body as text for toXML, null when there is none. */
    String bodyString() throws JMSException {
        // Body-carrying kinds override this; this base kind returns null, so its XML has no body
        // element.
        return null;
    }

    // === JMS 1.1 value conversions, shared with map and stream messages

    static boolean toBoolean(Object v) throws JMSException {
        // null and String go through the wrapper's valueOf parsing, so "true" in any letter case
        // gives true, and null gives false.
        if (v == null || v instanceof String) {
            return Boolean.valueOf((String) v).booleanValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        throw badType(v, "boolean");
    }

    static byte toByte(Object v) throws JMSException {
        if (v == null || v instanceof String) {
            return Byte.valueOf((String) v).byteValue();
        }
        if (v instanceof Byte) {
            return ((Byte) v).byteValue();
        }
        throw badType(v, "byte");
    }

    static short toShort(Object v) throws JMSException {
        if (v == null || v instanceof String) {
            return Short.valueOf((String) v).shortValue();
        }
        // Only widening conversions are allowed: a Byte or Short is accepted, so a stored Integer
        // 7 read as short throws MessageFormatException, while read as long it gives 7.
        if (v instanceof Byte || v instanceof Short) {
            return ((Number) v).shortValue();
        }
        throw badType(v, "short");
    }

    static int toInt(Object v) throws JMSException {
        if (v == null || v instanceof String) {
            // A String such as "12" parses to 12; unparsable text or null throws
            // NumberFormatException from Integer.valueOf.
            return Integer.valueOf((String) v).intValue();
        }
        if (v instanceof Byte || v instanceof Short || v instanceof Integer) {
            return ((Number) v).intValue();
        }
        throw badType(v, "int");
    }

    static long toLong(Object v) throws JMSException {
        if (v == null || v instanceof String) {
            return Long.valueOf((String) v).longValue();
        }
        if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        throw badType(v, "long");
    }

    static float toFloat(Object v) throws JMSException {
        if (v == null || v instanceof String) {
            return Float.valueOf((String) v).floatValue();
        }
        // Only Float converts to float; a Double is refused even when its value would fit.
        if (v instanceof Float) {
            return ((Float) v).floatValue();
        }
        throw badType(v, "float");
    }

    static double toDouble(Object v) throws JMSException {
        if (v == null || v instanceof String) {
            return Double.valueOf((String) v).doubleValue();
        }
        if (v instanceof Float || v instanceof Double) {
            return ((Number) v).doubleValue();
        }
        throw badType(v, "double");
    }

    static String toStr(Object v) throws JMSException {
        // Every value except byte[] converts to String through toString; null stays null.
        if (v instanceof byte[]) {
            throw badType(v, "String");
        }
        return v == null ? null : v.toString();
    }

    static MessageFormatException badType(Object v, String type) {
        // The exception is returned, not thrown, so callers write throw badType(...).
        return new MessageFormatException("cannot convert " + v + " of type " + JMSUtils.getType(v) + " to " + type);
    }

    static final long serialVersionUID = 8212380928452092101L;
}
