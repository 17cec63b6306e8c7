package com.dorbevel.server;

import java.security.Policy;

/**
 * Security policy type of the server's static policy field.
 */
public abstract class ApplicationServerPolicy extends Policy
{
}
