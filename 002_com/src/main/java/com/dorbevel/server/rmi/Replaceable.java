package com.dorbevel.server.rmi;

/**
 * An object that is written to a stream as another object.
 */
public interface Replaceable {
    Object getReplacement();
}
