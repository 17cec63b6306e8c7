package com.dorbevel.server.administration;

public class ApplicationInstallation
{
}
