package com.sun.corba.ee.internal.util;

public class Utility
{
}
