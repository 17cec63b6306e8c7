/*
 * Holds a message body that is a single string, which may be null. setText runs the inherited
 * checkWrite before it stores the text, while the String constructor stores it directly. clearBody
 * also resets the text to null.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class DorbevelTextMessage extends DorbevelMessage implements TextMessage {
    private String m_text;

    public DorbevelTextMessage() {
    }

    public DorbevelTextMessage(String text) {
        m_text = text;
    }

    public void setText(String text) throws JMSException {
        checkWrite();
        m_text = text;
    }

    public String getText() throws JMSException {
        return m_text;
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        m_text = null;
    }

    String bodyString() {
        return m_text;
    }

    static final long serialVersionUID = -1452840112874312905L;
}
