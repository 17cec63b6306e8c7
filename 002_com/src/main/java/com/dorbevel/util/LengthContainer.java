package com.dorbevel.util;

/**
 * A naming context that knows the sizes of its entries.
 */
public interface LengthContainer
{
}
