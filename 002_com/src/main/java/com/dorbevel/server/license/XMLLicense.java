package com.dorbevel.server.license;

public class XMLLicense
{
}
