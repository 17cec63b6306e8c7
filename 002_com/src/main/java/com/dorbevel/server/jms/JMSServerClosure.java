package com.dorbevel.server.jms;

/**
 * Periodic task of the JMS server: expires messages.
 */
final class JMSServerClosure implements Runnable {
    private final JMSServer m_server;

    JMSServerClosure(JMSServer outer, JMSServer server) {
        m_server = server;
    }

    public void run() {
        // Each tick expires messages only while the server is alive; otherwise the tick does
        // nothing.
        if (m_server.isAlive()) {
            m_server.expireMessages();
        }
    }
}
