package com.oracle.iiop.client;

import com.sun.corba.ee.impl.orb.ORBImpl;

/**
 * The ORB of clients outside the server: the plain ORB, which reaches the server's naming through
 * corbaname and corbaloc addresses.
 */
public class OC4JClientORB extends ORBImpl
{
}
