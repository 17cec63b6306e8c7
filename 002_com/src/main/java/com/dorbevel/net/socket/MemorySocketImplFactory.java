/*
 * Implements SocketImplFactory by returning a fresh MemorySocketImpl on every call, so sockets
 * never share an implementation instance.
 */
package com.dorbevel.net.socket;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class MemorySocketImplFactory implements SocketImplFactory
{
    public MemorySocketImplFactory()
    {
    }

    public SocketImpl createSocketImpl()
    {
        return new MemorySocketImpl();
    }
}
