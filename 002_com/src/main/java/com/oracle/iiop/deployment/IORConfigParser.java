package com.oracle.iiop.deployment;

public class IORConfigParser
{
}
