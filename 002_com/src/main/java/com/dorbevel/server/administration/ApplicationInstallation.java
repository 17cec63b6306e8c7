package com.dorbevel.server.administration;

/**
 * An installation of an application in progress, handed to the application while it is
 * configured; the server's own deployments pass none.
 */
public class ApplicationInstallation
{
}
