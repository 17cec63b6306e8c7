package com.dorbevel.server;

/**
 * Group an application is started in; all callers of the Application constructor pass none.
 */
public class ApplicationGroup
{
}
