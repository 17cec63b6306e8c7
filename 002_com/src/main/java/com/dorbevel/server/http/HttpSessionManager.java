package com.dorbevel.server.http;

/**
 * The type of HttpApplication's sessionManager slot, which nothing sets: a web-app keeps its
 * sessions itself (createSession, getExistingSession, invalidateSession).
 */
public class HttpSessionManager
{
}
