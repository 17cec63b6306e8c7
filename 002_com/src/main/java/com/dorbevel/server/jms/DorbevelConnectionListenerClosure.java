package com.dorbevel.server.jms;

/**
 * Exception listener thread of a connection: polls the server every serverPoll interval and hands
 * a failure to the listener, until the connection gets another listener thread or none.
 */
final class DorbevelConnectionListenerClosure implements Runnable {
    private final DorbevelConnection m_conn;

    DorbevelConnectionListenerClosure(DorbevelConnection conn) {
        m_conn = conn;
    }

    public void run() {
        JMSUtils.addDaemon();
        try {
            Thread me = Thread.currentThread();
            // Stops once the connection gets another listener thread or its exception listener is
            // removed.
            while (DorbevelConnection.listenerThreadOf(m_conn) == me && DorbevelConnection.exceptionListenerOf(m_conn) != null) {
                JMSUtils.sleep(DorbevelConnection.pollInterval());
                // Checked again after the sleep, since the thread may have been replaced or the
                // connection closed meanwhile; the listener is then not run.
                if (DorbevelConnection.listenerThreadOf(m_conn) != me || !m_conn.isOpen()) {
                    break;
                }
                DorbevelConnection.runExceptionListener(m_conn);
            }
        } catch (Throwable ex) {
            JMSUtils.warn("exceptionListener", ex);
        } finally {
            JMSUtils.removeDaemon();
        }
    }
}
