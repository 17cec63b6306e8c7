package com.sun.enterprise.iiop.security;

public class GSSUPName
{
}
