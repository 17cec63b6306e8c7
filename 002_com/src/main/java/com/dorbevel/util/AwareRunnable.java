/*
 * Runnable whose run can also receive a Thread from its caller.
 */
package com.dorbevel.util;

public interface AwareRunnable extends Runnable {
    void run(Thread thread);
}
