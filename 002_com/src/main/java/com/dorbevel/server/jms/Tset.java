package com.dorbevel.server.jms;

/**
 * A boolean flag shared between threads.
 */
final class Tset {
    private boolean m_val;

    Tset(boolean val) {
        m_val = val;
    }

    synchronized boolean test() {
        return m_val;
    }

    synchronized void set(boolean val) {
        m_val = val;
    }

    /** Sets the flag and returns its previous value. */
    synchronized boolean testAndSet(boolean val) {
        // Reading and writing under one lock means only one of several racing callers sees the old
        // value.
        boolean old = m_val;
        m_val = val;
        return old;
    }

    public String toString() {
        return String.valueOf(test());
    }
}
