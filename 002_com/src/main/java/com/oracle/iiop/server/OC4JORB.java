package com.oracle.iiop.server;

public class OC4JORB
{
}
