/*
 * InstantiationException subtype that only carries a message, so callers can catch it apart from
 * other instantiation failures.
 */
package com.dorbevel.server;

public class ConfigFileNotFoundException
    extends InstantiationException
{
    public ConfigFileNotFoundException(String message) {
        super(message);
    }
}
