package com.dorbevel.server.jms;

import java.io.IOException;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * The body is kept serialized, so later changes to the object do not change the message and the
 * object is only deserialized, with the reader's class loader, when asked for.
 */
public class DorbevelObjectMessage extends DorbevelMessage implements ObjectMessage {
    private byte[] m_body;

    public DorbevelObjectMessage() {
    }

    public DorbevelObjectMessage(Serializable body) throws JMSException {
        setBody(body);
    }

    public void setObject(Serializable body) throws JMSException {
        checkWrite();
        setBody(body);
    }

    /**
     * A null body stays null and is never serialized.
     */
    private void setBody(Serializable body) throws JMSException {
        try {
            m_body = body == null ? null : JMSUtils.toBytes(body);
        } catch (IOException ex) {
            JMSUtils.toJMSException("setObject(" + body + ")", ex);
        }
    }

    public Serializable getObject() throws JMSException {
        try {
            // Each call deserializes the stored bytes, so every caller gets its own copy, and
            // changing it does not change the message.
            return m_body == null ? null : JMSUtils.toSerializable(m_body);
        } catch (IOException ex) {
            throw JMSUtils.makeJMSException("getObject()", ex);
        }
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        m_body = null;
    }

    String bodyString() throws JMSException {
        // This deserializes the body, so building the string can fail with the same error as
        // getObject.
        return m_body == null ? null : String.valueOf(getObject());
    }

    static final long serialVersionUID = 5047391871349014338L;
}
