/*
 * Contract for tearing an object down while reporting through a supplied Logger.
 */
package com.dorbevel.util;

public interface LoggingDestroyable {
    void destroy(Logger logger);
}
