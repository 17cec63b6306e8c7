package com.dorbevel.util;

/**
 * What a logger is set up for (an application), handed to Logger.setContext.
 */
public interface LoggerContext
{
}
