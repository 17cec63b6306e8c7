package com.dorbevel.util;

/**
 * A descriptor that holds free-form name/value properties.
 */
public interface PropertyContainer
{
}
