package com.dorbevel.server.jms;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * State of one XA branch of a session: 1 active, 2 suspended, 3 ended; a branch ended with TMFAIL
 * must roll back.
 */
final class Tstate {
    private final Xid m_xid;
    private final long m_start = System.currentTimeMillis();
    /**
     * 0 until the first updateState.
     */
    private int m_state = 0;
    private boolean m_fail = false;

    Tstate(Xid xid) {
        m_xid = xid;
    }

    void updateState(Xid xid, int flags) {
        // TMSUSPEND is checked first, so it wins over other flags. Flags with none of suspend,
        // fail or success, such as TMJOIN or TMRESUME, mark the branch active.
        if ((flags & XAResource.TMSUSPEND) != 0) {
            m_state = 2;
        } else if ((flags & XAResource.TMFAIL) != 0) {
            // m_fail is never cleared, so a failed branch still must roll back after it is
            // resumed.
            m_fail = true;
            m_state = 3;
        } else if ((flags & XAResource.TMSUCCESS) != 0) {
            m_state = 3;
        } else {
            m_state = 1;
        }
    }

    int getState() {
        return m_state;
    }

    boolean doFail() {
        return m_fail;
    }

    /** Seconds since the branch started. */
    int howLong() {
        // Truncated: 1999 ms counts as 1 second.
        return (int) ((System.currentTimeMillis() - m_start) / 1000L);
    }

    public String toString() {
        return "Tstate[" + m_xid + "," + m_state + "," + m_fail + "]";
    }
}
