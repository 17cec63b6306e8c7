package com.dorbevel.util;

/**
 * The common type of the server and web-application configurations.
 */
public interface Config
{
}
